// Stand-in for the IDE's message bus: topics, connections and synchronous publishers.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * No broadcast direction, unlike the IDE's Topic; this bus has no parent or child buses, so a
 * message reaches only this bus's subscribers.
 */
class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
    private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun connect(parent: Disposable? = null): MessageBusConnection =
        MessageBusConnection(this).also { if (parent != null) Disposer.register(parent, it) }

    internal fun add(entry: Pair<Topic<*>, Any>) = subscribers.add(entry)

    internal fun remove(entries: List<Pair<Topic<*>, Any>>) = subscribers.removeAll(entries.toSet())

    fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance null
            for ((subscribed, handler) in subscribers) {
                if (subscribed !== topic) continue
                try {
                    method.invoke(handler, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        })
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    private val entries = ArrayList<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        val entry = topic to handler
        entries.add(entry)
        bus.add(entry)
    }

    override fun dispose() {
        bus.remove(entries)
    }
}
