// Stand-in for the IDE's extension points: the extensions that plugin.xml declares, and those
// that the host registers by hand.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
    val extensionList: List<T>
        @Suppress("UNCHECKED_CAST")
        get() = declared.computeIfAbsent(name) { _ ->
            CopyOnWriteArrayList(ApplicationManager.getApplication().pluginExtensions
                .filter { it.first == name }
                .mapNotNull { it.second["implementation"] }
                .map { Class.forName(it).getDeclaredConstructor().newInstance() })
        } as List<T>

    /** The host's registration of an extension, until [parentDisposable] is disposed. */
    fun registerExtension(extension: T, parentDisposable: Disposable? = null) {
        (extensionList as MutableList<T>).add(extension)
        if (parentDisposable != null) Disposer.register(parentDisposable) { (extensionList as MutableList<T>).remove(extension) }
    }

    private companion object {
        val declared = ConcurrentHashMap<String, MutableList<Any>>()
    }
}
