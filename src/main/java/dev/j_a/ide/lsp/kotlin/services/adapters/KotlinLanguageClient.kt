package dev.j_a.ide.lsp.kotlin.services.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/**
 * A language client whose handlers suspend.
 */
interface KotlinLanguageClient {
    suspend fun registerCapabilities(params: RegistrationParams)
    suspend fun unregisterCapabilities(params: UnregistrationParams)
    suspend fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse
    fun telemetryEvent(params: Any)
    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)
    suspend fun showMessage(params: MessageParams)
    suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?
    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult
    suspend fun logMessage(params: MessageParams)
    suspend fun getWorkspaceFolders(): List<WorkspaceFolder>
    suspend fun getConfiguration(params: ConfigurationParams): List<Any>
    suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams)
    fun notifyProgress(params: ProgressParams)
    fun logTrace(params: LogTraceParams)
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    suspend fun refreshInlayValues()
    suspend fun refreshWorkspaceDiagnostics()
}

/**
 * Serves a [KotlinLanguageClient] to lsp4j: requests become futures and notifications are
 * handled in [scope], in the order they arrive.
 */
class KotlinLanguageClientAdapter(private val client: KotlinLanguageClient, private val scope: CoroutineScope) : LanguageClient {
    private fun <R> request(block: suspend () -> R): CompletableFuture<R> = scope.future { block() }

    private fun refresh(block: suspend () -> Unit): CompletableFuture<Void?> = scope.future { block(); null }

    override fun registerCapability(params: RegistrationParams) = refresh { client.registerCapabilities(params) }
    override fun unregisterCapability(params: UnregistrationParams) = refresh { client.unregisterCapabilities(params) }
    override fun applyEdit(params: ApplyWorkspaceEditParams) = request { client.applyWorkspaceEdit(params) }
    override fun telemetryEvent(params: Any) = client.telemetryEvent(params)
    override fun publishDiagnostics(params: PublishDiagnosticsParams) { scope.launch { client.publishDiagnostics(params) } }
    override fun showMessage(params: MessageParams) { scope.launch { client.showMessage(params) } }
    override fun showMessageRequest(params: ShowMessageRequestParams) = request { client.showMessageRequest(params) }
    override fun showDocument(params: ShowDocumentParams) = request { client.showDocument(params) }
    override fun logMessage(params: MessageParams) { scope.launch { client.logMessage(params) } }
    override fun workspaceFolders() = request { client.getWorkspaceFolders() }
    override fun configuration(params: ConfigurationParams) = request { client.getConfiguration(params) }
    override fun createProgress(params: WorkDoneProgressCreateParams) = refresh { client.createWorkDoneProgress(params) }
    override fun notifyProgress(params: ProgressParams) = client.notifyProgress(params)
    override fun logTrace(params: LogTraceParams) = client.logTrace(params)
    override fun refreshSemanticTokens() = refresh { client.refreshSemanticTokens() }
    override fun refreshCodeLenses() = refresh { client.refreshCodeLenses() }
    override fun refreshInlayHints() = refresh { client.refreshInlayHints() }
    override fun refreshInlineValues() = refresh { client.refreshInlayValues() }
    override fun refreshDiagnostics() = refresh { client.refreshWorkspaceDiagnostics() }
}
