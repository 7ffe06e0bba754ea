package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/**
 * How the messages of a server reach the user.
 */
open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Notification, Suppressed }

    enum class LanguageServerMessageGroupType { ServerMessage, RenameError }

    open fun getMessageType(params: MessageParams): MessageDisplayType = MessageDisplayType.Notification

    open fun getMessageGroup(type: LanguageServerMessageGroupType): NotificationGroup = NotificationGroup("language.server.$type")

    open fun showMessage(project: Project, serverName: String, params: MessageParams, displayType: MessageDisplayType) {
        val type = when (params.type) {
            MessageType.Error -> NotificationType.ERROR
            MessageType.Warning -> NotificationType.WARNING
            else -> NotificationType.INFORMATION
        }
        getMessageGroup(LanguageServerMessageGroupType.ServerMessage)
            .createNotification(serverName, params.message, type)
            .notify(project)
    }
}

/**
 * The language's syntax as the client needs it.
 */
open class ClientLanguageSyntaxSupport {
    /** The range of the identifier at or just before [offset], null where there is none. */
    open fun findIdentifierRange(document: Document, offset: Int, hint: Any?): TextRange? {
        val text = document.charsSequence
        var start = offset.coerceIn(0, text.length)
        var end = start
        while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
        while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }
}
