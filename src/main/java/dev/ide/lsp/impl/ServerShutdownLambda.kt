/*
 * Passes the given server wrappers to the manager's shutdownServers and suspends until that call
 * returns.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer

internal suspend fun ServerShutdownLambda(
    manager: LanguageServerManager,
    servers: List<LanguageServerWrapper<LanguageServer>>,
) {
    manager.shutdownServers(servers)
}
