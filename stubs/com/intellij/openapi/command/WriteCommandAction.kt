// Stand-in for the IDE: a write command runs its block on the event thread.
package com.intellij.openapi.command

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The project and the command name are ignored, so there is no write lock or undo step, unlike the
 * IDE.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T =
    withContext(Dispatchers.EDT) { action() }
