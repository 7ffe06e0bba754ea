/*
 * Exposes every constant of four lsp4j enums as a list in declaration order; JvmField makes each
 * one a plain static field for Java callers.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag

/** The value sets that the client advertises in full. */
object CapabilityValues {
    @JvmField val SYMBOL_KINDS: List<SymbolKind> = SymbolKind.entries
    @JvmField val COMPLETION_ITEM_KINDS: List<CompletionItemKind> = CompletionItemKind.entries
    @JvmField val SYMBOL_TAGS: List<SymbolTag> = SymbolTag.entries
    @JvmField val DIAGNOSTIC_TAGS: List<DiagnosticTag> = DiagnosticTag.entries
}
