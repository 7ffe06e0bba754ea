package dev.ide.lsp.impl

import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult

/**
 * Sends the `initialize` request with the given parameters to the session.
 */
internal class InitializeCall(
    private val session: LanguageServerWrapper<*>,
    private val params: InitializeParams,
) {
    suspend fun call(): InitializeResult = session.initialize(params)
}
