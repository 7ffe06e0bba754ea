// Stand-in for the IDE: a renamer, and the factory through which the host finds renamers.
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext

interface Renamer {
    fun getPresentableText(): String

    fun performRename()
}

interface RenamerFactory {
    fun createRenamers(dataContext: DataContext): Collection<Renamer>
}
