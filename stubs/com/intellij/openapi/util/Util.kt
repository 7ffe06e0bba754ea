// Stand-in for the IDE: text ranges and the tree of disposables.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

data class TextRange(val startOffset: Int, val endOffset: Int) {
    val length: Int get() = endOffset - startOffset

    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
}

object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) = synchronized(children) {
        // Registering under an already disposed parent is accepted here, while the IDE's Disposer
        // throws.
        children.getOrPut(parent) { ArrayList() }.add(child)
    }

    /** Disposes the children of [disposable], last registered first, then [disposable] itself when it is not a project. */
    @JvmStatic
    fun dispose(disposable: Disposable) {
        val registered = synchronized(children) { children.remove(disposable) }.orEmpty()
        registered.asReversed().forEach { dispose(it) }
        if (disposable !is com.intellij.openapi.project.Project) disposable.dispose()
    }
}
