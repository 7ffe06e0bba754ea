package dev.j_a.ide.lsp

import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ServerCapabilitiesStoreImpl : ServerCapabilitiesStore {
    @Volatile
    override var serverCapabilities: ServerCapabilities? = null

    private val registered = ConcurrentHashMap<String, Registration>()
    private val listeners = CopyOnWriteArrayList<ServerCapabilitiesStore.Listener>()

    override val registrations: Collection<Registration> get() = registered.values

    override suspend fun register(registration: Registration) {
        registered[registration.id] = registration
        listeners.forEach { it.registered(registration) }
    }

    override suspend fun unregister(unregistration: Unregistration) {
        registered.remove(unregistration.id)
        listeners.forEach { it.unregistered(unregistration) }
    }

    override fun addListener(listener: ServerCapabilitiesStore.Listener) {
        listeners.add(listener)
    }
}
