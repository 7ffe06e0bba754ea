/*
 * Asks the manager to start the wrapper with its own descriptor and the attempt.
 */
package dev.ide.lsp.impl

internal suspend fun StartServerLambda(
    manager: LanguageServerManager,
    server: LanguageServerWrapper<*>,
    attempt: Int,
) {
    manager.startServer(server, server.descriptor, attempt)
}
