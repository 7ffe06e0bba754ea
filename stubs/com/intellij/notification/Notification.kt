// Stand-in for the IDE's notifications: each is printed on one line.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType): Notification =
        Notification(displayId, title, content, type)
}

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    /**
     * Ignores project and only prints; the IDE shows it instead.
     */
    fun notify(project: Project?) {
        println("[notification $type] $title: $content")
    }
}
