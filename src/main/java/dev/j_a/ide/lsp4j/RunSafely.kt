package dev.j_a.ide.lsp4j

/** Names the log of failures that are caught and only logged. */
object RunSafely
