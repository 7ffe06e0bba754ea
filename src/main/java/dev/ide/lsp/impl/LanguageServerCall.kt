package dev.ide.lsp.impl

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

/**
 * Sends the shutdown request to the wrapper's current server.
 */
internal class LanguageServerCall(
    private val wrapper: LanguageServerWrapper<*>,
) {
    suspend fun call(): Any? {
        val server: SuspendingLanguageServer<*> = wrapper.server
        return server.shutdown()
    }
}
