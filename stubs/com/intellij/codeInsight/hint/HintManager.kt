// Stand-in for the IDE: an error hint in an editor, printed on one line.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor

class HintManager {
    fun showErrorHint(editor: Editor, text: String) {
        println("[hint ${editor.virtualFile.name}] $text")
    }

    companion object {
        private val instance = HintManager()

        @JvmStatic
        fun getInstance(): HintManager = instance
    }
}
