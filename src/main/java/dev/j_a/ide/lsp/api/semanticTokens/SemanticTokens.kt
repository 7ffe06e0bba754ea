package dev.j_a.ide.lsp.api.semanticTokens

/** The standard semantic token types of LSP. */
object SemanticTokenTypes {
    @JvmStatic
    fun registeredNames(): List<String> = org.eclipse.lsp4j.SemanticTokenTypes::class.java.fields.map { it.get(null) as String }
}

/** The standard semantic token modifiers of LSP. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames(): List<String> = org.eclipse.lsp4j.SemanticTokenModifiers::class.java.fields.map { it.get(null) as String }
}
