// Stand-in for the IDE's refactoring bundle: it knows the one key that the code asks of it.
package com.intellij.refactoring

object RefactoringBundle {
    @JvmStatic
    fun message(key: String): String = if (key == "action.rename.title") "Rename" else key
}
