package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project

/**
 * The project's language servers.
 */
interface LanguageServerManager {
    /** The configurations of the running servers that match [filter]. */
    fun findServerConfigurations(filter: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>>

    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager::class.java)
    }
}
