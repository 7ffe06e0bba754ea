// Stand-in for the IDE: the listener of file events.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

/**
 * Only after; the IDE's listener also has before.
 */
interface BulkFileListener {
    fun after(events: List<VFileEvent>) {}
}
