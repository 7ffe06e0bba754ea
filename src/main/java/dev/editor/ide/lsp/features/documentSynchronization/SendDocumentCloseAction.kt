/*
 * Tells a language server that a document was closed, by sending a textDocument/didClose
 * notification.
 */
package dev.editor.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

internal class SendDocumentCloseAction(
    private val uri: DocumentUri,
) {
    suspend operator fun SuspendingLanguageServer<out LanguageServer>.invoke() {
        textDocumentService.didClose(
            DidCloseTextDocumentParams(
                uri.asIdentifier(),
            ),
        )
    }
}
