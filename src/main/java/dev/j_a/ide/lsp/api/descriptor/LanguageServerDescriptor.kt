package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.descriptor.customization.ClientLanguageSyntaxSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Describes a language server: how to start it, which files it supports, and how the client
 * behaves towards it. Subclassed by the library's caller and registered at [EP_NAME].
 */
abstract class LanguageServerDescriptor<out T : LanguageServer>(
    val id: String,
    val serverInterface: Class<out T>,
) {
    /** The server's command line. */
    abstract fun createCommandLine(project: Project): List<String>

    abstract fun isSupported(file: VirtualFile): Boolean

    open fun getLanguageId(file: VirtualFile): String = file.extension ?: "plaintext"

    /** The settings that `workspace/configuration` reads. */
    open val settings: JsonObject get() = JsonObject()

    open val serverSupport = ServerSupport(Logger.getInstance("#language-server.$id"))
    open val clientCustomization = ClientCustomization()
    open val workspaceFolders = WorkspaceFolders()
    open val clientConfiguration = ClientConfiguration(this)

    open class ServerSupport(val logger: Logger)

    open class ClientCustomization {
        open val windowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
        open val languageSyntaxSupport = ClientLanguageSyntaxSupport()
    }

    open class WorkspaceFolders {
        /** By default the project's base directory. */
        open fun findWorkspaceFolders(project: Project): List<VirtualFile> =
            listOfNotNull(VirtualFileManager.getInstance().findFile(project.basePath))
    }

    open class ClientConfiguration(private val descriptor: LanguageServerDescriptor<*>) {
        /** The value at the item's dotted section of the descriptor's settings, JSON null where there is none. */
        open fun getConfigurationValue(item: ConfigurationItem): JsonElement {
            var value: JsonElement = descriptor.settings
            for (key in item.section.orEmpty().split('.').filter { it.isNotEmpty() }) {
                value = (value as? JsonObject)?.get(key) ?: return JsonNull.INSTANCE
            }
            return value
        }
    }

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<LanguageServerDescriptor<*>>("dev.j_a.ide.lsp.languageServer")
    }
}
