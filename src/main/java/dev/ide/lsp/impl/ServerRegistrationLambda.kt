package dev.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer

internal suspend fun ServerRegistrationLambda(
    manager: LanguageServerManager,
    servers: List<LanguageServerWrapper<LanguageServer>>,
) {
    manager.shutdownServers(servers)
}
