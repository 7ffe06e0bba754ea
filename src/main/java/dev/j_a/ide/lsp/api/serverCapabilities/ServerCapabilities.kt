package dev.j_a.ide.lsp.api.serverCapabilities

import com.google.gson.JsonObject
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * A feature that a server offers statically in its capabilities, or by registering [method].
 */
class ServerFeature(
    val method: String,
    internal val isStatic: (ServerCapabilities) -> Boolean,
    internal val isRegistered: (JsonObject?) -> Boolean = { true },
)

object ServerFeatures {
    object TextDocument {
        val rename = ServerFeature("textDocument/rename", { it.renameProvider.isOn() })
        val prepareRename = ServerFeature(
            "textDocument/rename",
            { it.renameProvider?.right?.prepareProvider == true },
            { it?.get("prepareProvider")?.asBoolean == true },
        )
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange", { it.linkedEditingRangeProvider.isOn() })
    }

    private fun Either<Boolean, *>?.isOn(): Boolean = this != null && (isRight || left == true)
}

/**
 * A server's capabilities: those it gave in `initialize` and those it has registered since.
 */
interface ServerCapabilitiesStore {
    var serverCapabilities: ServerCapabilities?

    val registrations: Collection<Registration>

    suspend fun register(registration: Registration)

    suspend fun unregister(unregistration: Unregistration)

    fun addListener(listener: Listener)

    interface Listener {
        suspend fun registered(registration: Registration) {}

        suspend fun unregistered(unregistration: Unregistration) {}
    }
}
