/*
 * Forwards prebuilt didSave parameters unchanged to a language server's text document service as a
 * textDocument/didSave notification.
 */
package dev.editor.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

internal class SendDocumentSaveAction(
    private val params: DidSaveTextDocumentParams,
) {
    suspend operator fun SuspendingLanguageServer<out LanguageServer>.invoke() {
        textDocumentService.didSave(params)
    }
}
