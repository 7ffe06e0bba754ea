/*
 * Captures the descriptor, attempt number and error at construction so that send() can report that
 * failure later without needing further arguments.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * Publishes `serverStartFailed` to the project's language server listeners.
 */
internal class ServerStartFailedNotifier(
    private val manager: LanguageServerManager,
    private val descriptor: LanguageServerDescriptor<*>,
    private val attempt: Int,
    private val error: Throwable,
) {
    fun send() {
        // The synchronous publisher runs each subscribed listener before send() returns.
        manager.project.messageBus
            .syncPublisher(LanguageServerManagerListener.TOPIC)
            .serverStartFailed(descriptor, attempt, error)
    }
}
