// Stand-in for the IDE's project: a base directory, a message bus, services made on first
// use from a `(Project)` constructor (the implementation that plugin.xml names for an
// interface), and dispose.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus

class Project(val basePath: String) : Disposable {
    val name: String get() = basePath.substringAfterLast('/')

    val messageBus = MessageBus()

    @Volatile
    var isDisposed = false
        private set

    private val services = HashMap<Class<*>, Any>()

    fun <T : Any> getService(type: Class<T>): T = type.cast(synchronized(services) { services[type] ?: run {
        val implementation = ApplicationManager.getApplication().pluginExtensions
            .firstOrNull { (name, attributes) -> name == "com.intellij.projectService" && attributes["serviceInterface"] == type.name }
            ?.second?.get("serviceImplementation") ?: type.name
        // getConstructor(Project) throws for a service that has only a no-argument constructor,
        // which the IDE accepts.
        val service = Class.forName(implementation).getConstructor(Project::class.java).newInstance(this)
        if (service is Disposable) Disposer.register(this, service)
        service.also { services[type] = it }
    } })

    override fun dispose() {
        Disposer.dispose(this)
        isDisposed = true
    }
}

interface DumbAware
