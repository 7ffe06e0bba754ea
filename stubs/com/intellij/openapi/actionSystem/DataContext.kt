// Stand-in for the IDE's data context and its common keys.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DataKey<T>(val name: String)

interface DataContext {
    fun <T> getData(key: DataKey<T>): T?
}

object CommonDataKeys {
    @JvmField val PROJECT = DataKey<Project>("project")
    @JvmField val EDITOR = DataKey<Editor>("editor")
    @JvmField val VIRTUAL_FILE = DataKey<VirtualFile>("virtualFile")
}
