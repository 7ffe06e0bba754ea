// Stand-in for the IDE's file events and their listener.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

/**
 * Has no isFromRefresh, which the IDE's VFileEvent provides.
 */
abstract class VFileEvent(val requestor: Any?, val path: String, open val file: VirtualFile?, val isFromSave: Boolean = false)

class VFileCreateEvent(requestor: Any?, path: String, file: VirtualFile?) : VFileEvent(requestor, path, file)

class VFileContentChangeEvent(requestor: Any?, path: String, override val file: VirtualFile, isFromSave: Boolean) :
    VFileEvent(requestor, path, file, isFromSave)

class VFileDeleteEvent(requestor: Any?, path: String, file: VirtualFile?) : VFileEvent(requestor, path, file)
