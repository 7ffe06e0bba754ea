package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.TextDocumentIdentifier
import java.net.URI
import java.nio.file.Path

/**
 * The URI of a document as language servers name it; `file` URIs are normalised.
 */
data class DocumentUri private constructor(val uri: String) {
    fun asIdentifier(): TextDocumentIdentifier = TextDocumentIdentifier(uri)

    override fun toString(): String = uri

    companion object {
        @JvmStatic
        fun of(file: VirtualFile): DocumentUri = DocumentUri(file.toNioPath().toUri().toString())

        @JvmStatic
        fun of(uri: String): DocumentUri =
            DocumentUri(if (uri.startsWith("file:")) Path.of(URI(uri)).toUri().toString() else uri)
    }
}
