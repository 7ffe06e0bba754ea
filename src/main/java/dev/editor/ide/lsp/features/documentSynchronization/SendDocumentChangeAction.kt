/*
 * Sends a textDocument/didChange notification for one document to a language server. It carries
 * the versioned identifier and the content change events as given.
 */
package dev.editor.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class SendDocumentChangeAction(
    private val identifier: VersionedTextDocumentIdentifier,
    private val changes: List<TextDocumentContentChangeEvent>,
) {
    suspend operator fun SuspendingLanguageServer<out LanguageServer>.invoke() {
        // Under LSP, the version in identifier is the document's version after every change in the
        // list is applied, in list order.
        textDocumentService.didChange(
            DidChangeTextDocumentParams(
                identifier, changes
            )
        )
    }
}
