package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges

/**
 * The linked ranges that a server gave for an offset of a document, with the text they held.
 */
data class LinkedEditingRangeTarget(
    val initialText: String,
    val uri: DocumentUri,
    val offset: Int,
    val configurationId: String,
    val ranges: LinkedEditingRanges,
)
