// Stand-in for the IDE: a disposable object.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
