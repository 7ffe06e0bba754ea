package dev.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer

// Shuts the given servers down, the same as ServerShutdownLambda; servers are registered and
// started by LanguageServerManager.openFile.
internal suspend fun ServerRegistrationLambda(
    manager: LanguageServerManager,
    servers: List<LanguageServerWrapper<LanguageServer>>,
) {
    manager.shutdownServers(servers)
}
