// Stand-in for the IDE (the host program): the application, its message bus, the plug-in's
// plugin.xml as the host reads it, and the Swing event thread as the IDE's EDT.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import javax.xml.parsers.DocumentBuilderFactory

class Application {
    val messageBus = MessageBus()

    val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test") == "true"

    /** The `<extensions>` of every `META-INF/plugin.xml` on the class path: (qualified name, attributes). */
    val pluginExtensions: List<Pair<String, Map<String, String>>> by lazy {
        javaClass.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
            val xml = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
            val groups = xml.getElementsByTagName("extensions")
            (0 until groups.length).flatMap { i ->
                val group = groups.item(i) as org.w3c.dom.Element
                val ns = group.getAttribute("defaultExtensionNs")
                val children = group.childNodes
                (0 until children.length).mapNotNull { children.item(it) as? org.w3c.dom.Element }.map { child ->
                    val attributes = child.attributes
                    "$ns.${child.tagName}" to (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
                }
            }
        }
    }
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing

/**
 * Runs the block at once on the calling thread and takes no read lock, unlike the IDE's
 * readAction, which runs it under a read lock.
 */
suspend fun <T> readAction(action: () -> T): T = action()
