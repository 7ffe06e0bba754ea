package dev.ide.lsp.impl

/**
 * Sends the shutdown request to the wrapper's current server.
 */
internal class LanguageServerCall(
    private val wrapper: LanguageServerWrapper<*>,
) {
    suspend fun call(): Any? {
        return wrapper.server.shutdown()
    }
}
