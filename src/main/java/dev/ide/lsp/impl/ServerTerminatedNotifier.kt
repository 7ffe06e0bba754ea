/*
 * Reports the end of the wrapped server's run, reading its configuration only when send() is
 * called.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener

/**
 * Publishes `serverTerminated` unless the project is already disposed.
 */
internal class ServerTerminatedNotifier(
    private val manager: LanguageServerManager,
    private val holder: LanguageServerWrapper<*>,
) {
    fun send() {
        // For a disposed project nothing is published and send() simply returns.
        if (!manager.project.isDisposed) {
            manager.project.messageBus
                .syncPublisher(LanguageServerManagerListener.TOPIC)
                .serverTerminated(holder.configuration())
        }
    }
}
