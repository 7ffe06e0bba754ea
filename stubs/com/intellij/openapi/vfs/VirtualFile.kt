// Stand-in for the IDE's virtual file system: files over local paths, looked up by URL, whose
// changes reach the application's `BulkFileListener`s as events.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class VirtualFile internal constructor(path: String) {
    var path: String = path
        private set

    val name: String get() = path.substringAfterLast('/')
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val url: String get() = "file://$path"
    val isDirectory: Boolean get() = File(path).isDirectory

    fun exists(): Boolean = File(path).exists()

    fun toNioPath(): Path = Path.of(path)

    fun contentsToByteArray(): ByteArray = Files.readAllBytes(toNioPath())

    fun createChildData(requestor: Any?, name: String): VirtualFile {
        // Accepts a name with slashes and makes any missing folders, and it reuses a file that
        // already exists, while the IDE's createChildData throws an error in both cases.
        val child = File(path, name)
        child.parentFile.mkdirs()
        child.createNewFile()
        return VirtualFileManager.getInstance().findFile(child.path)!!
            .also { VirtualFileManager.getInstance().fire(VFileCreateEvent(requestor, it.path, it)) }
    }

    fun setBinaryContent(content: ByteArray, requestor: Any? = null, isFromSave: Boolean = false) {
        Files.write(toNioPath(), content)
        VirtualFileManager.getInstance().fire(VFileContentChangeEvent(requestor, path, this, isFromSave))
    }

    fun rename(requestor: Any?, newName: String) {
        val oldPath = path
        val target = File(File(path).parent, newName)
        check(File(path).renameTo(target)) { "cannot rename $path" }
        VirtualFileManager.getInstance().moved(this, oldPath, target.path)
        path = target.path
        // A rename reaches listeners as a delete and a create, while the IDE sends one
        // property-change event for the name.
        VirtualFileManager.getInstance().fire(VFileDeleteEvent(requestor, oldPath, null), VFileCreateEvent(requestor, path, this))
    }

    fun delete(requestor: Any?) {
        File(path).deleteRecursively()
        VirtualFileManager.getInstance().fire(VFileDeleteEvent(requestor, path, this))
    }

    override fun toString(): String = path
}

class VirtualFileManager {
    private val files = ConcurrentHashMap<String, VirtualFile>()

    fun findFileByUrl(url: String): VirtualFile? =
        if (url.startsWith("file:")) findFile(Path.of(java.net.URI(url.replace("file://", "file:"))).toString()) else null

    fun findFile(path: String): VirtualFile? {
        val normalized = File(path).absoluteFile.normalize().path
        if (!File(normalized).exists()) return null
        return files.computeIfAbsent(normalized) { VirtualFile(it) }
    }

    internal fun moved(file: VirtualFile, oldPath: String, newPath: String) {
        files.remove(oldPath)
        files[newPath] = file
    }

    internal fun fire(vararg events: VFileEvent) {
        // Only after is called, never before, which the IDE's BulkFileListener also receives.
        ApplicationManager.getApplication().messageBus.syncPublisher(VFS_CHANGES).after(events.toList())
    }

    companion object {
        @JvmField
        val VFS_CHANGES = Topic("VFS changes", BulkFileListener::class.java)

        private val instance = VirtualFileManager()

        @JvmStatic
        fun getInstance(): VirtualFileManager = instance
    }
}
