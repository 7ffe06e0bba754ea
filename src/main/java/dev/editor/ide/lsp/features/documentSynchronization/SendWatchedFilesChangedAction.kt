package dev.editor.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.services.LanguageServer

internal class SendWatchedFilesChangedAction {
    suspend operator fun SuspendingLanguageServer<out LanguageServer>.invoke() {
        workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams())
    }
}
