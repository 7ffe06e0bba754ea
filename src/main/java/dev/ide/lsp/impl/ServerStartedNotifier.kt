/*
 * Picks one of two listener events from the stored attempt number and publishes it with the
 * configuration on the project's message bus.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManagerListener

/**
 * Publishes `serverRestarted` for any attempt after the first, otherwise
 * `serverStarted`.
 */
internal class ServerStartedNotifier(
    private val attempt: Int,
    private val manager: LanguageServerManager,
    private val configuration: LanguageServerConfiguration<*>,
) {
    fun send() {
        val publisher = manager.project.messageBus
            .syncPublisher(LanguageServerManagerListener.TOPIC)
        // Attempt 1 gives serverStarted and attempt 3 gives serverRestarted; values below 1 also
        // fall through to serverStarted.
        if (attempt > 1) {
            publisher.serverRestarted(configuration)
        } else {
            publisher.serverStarted(configuration)
        }
    }
}
