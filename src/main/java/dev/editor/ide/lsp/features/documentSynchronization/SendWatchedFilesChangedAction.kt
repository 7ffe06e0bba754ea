/*
 * Reports file-system changes to a language server as one workspace/didChangeWatchedFiles
 * notification.
 */
package dev.editor.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.services.LanguageServer

internal class SendWatchedFilesChangedAction(
    private val changes: List<FileEvent>,
) {
    suspend operator fun SuspendingLanguageServer<out LanguageServer>.invoke() {
        // All events in the list go out in a single notification, in the order given.
        workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams(changes))
    }
}
