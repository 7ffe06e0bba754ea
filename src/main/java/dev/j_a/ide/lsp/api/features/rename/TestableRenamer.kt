package dev.j_a.ide.lsp.api.features.rename

/**
 * A renamer that unit tests can drive with the new name.
 */
interface TestableRenamer {
    fun performRename(newName: String)
}
