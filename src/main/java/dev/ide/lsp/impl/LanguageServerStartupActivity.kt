/*
 * Asks for the project's manager and drops the result, since getting the instance is the whole
 * effect of this activity.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import dev.j_a.ide.lsp.api.LanguageServerManager as LanguageServerManagerApi

/** Starts the project's language server manager, which then follows the project's editors and files. */
class LanguageServerStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        LanguageServerManagerApi.getInstance(project)
    }
}
