package dev.j_a.ide.lsp.api

import com.google.gson.JsonArray
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/**
 * A running language server as the features see it.
 */
interface LanguageServerConfiguration<out T : LanguageServer> {
    val project: Project
    val descriptor: LanguageServerDescriptor<T>
    val id: String

    /** The server's name and version from `initialize`. */
    val serverInfo: ServerInfo?

    /** Negotiated in `initialize`, utf-16 when the server names none. */
    val positionEncoding: PositionEncoding

    /**
     * True when the descriptor supports the file, the client capabilities contain [clientFeature]
     * and the server has [serverFeature] statically or by a registration that matches the file.
     */
    fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean

    /** Runs [request] with the server, or returns null when the server is not running. */
    suspend fun <R> sendRequestAsync(request: suspend (SuspendingLanguageServer<T>) -> R): R?

    /**
     * Sends [params] with a new partial result token; each batch of partial results for that token
     * is sent to [channel], which is closed after the request.
     */
    suspend fun <R> sendPartialResultRequestAsync(
        params: PartialResultParams,
        channel: Channel<JsonArray?>,
        request: suspend (SuspendingLanguageServer<T>) -> R,
    ): R?
}
