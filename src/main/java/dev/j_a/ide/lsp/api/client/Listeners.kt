package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.PublishDiagnosticsParams

/**
 * Hears of the diagnostics that a server pushes.
 */
interface LanguageServerPushDiagnosticsListener {
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    companion object {
        @JvmField
        val TOPIC = Topic("language server push diagnostics", LanguageServerPushDiagnosticsListener::class.java)
    }
}

/**
 * Hears of a server's requests to refresh what editors show.
 */
interface LanguageServerRefreshListener {
    enum class EditorRefreshReason {
        SemanticTokens, CodeLenses, InlayHints, InlayValues, WorkspaceDiagnostics, TextDocumentPushDiagnostics
    }

    /** [uri] is the document to refresh, null for all. */
    fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {}

    fun afterRefreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {}

    companion object {
        @JvmField
        val TOPIC = Topic("language server refresh", LanguageServerRefreshListener::class.java)
    }
}
