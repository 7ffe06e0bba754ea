// Stand-in for the IDE: there is no PSI here, so committing documents has nothing to do.
package com.intellij.psi

import com.intellij.openapi.project.Project

class PsiDocumentManager {
    /**
     * Does nothing, unlike the IDE.
     */
    fun commitAllDocuments() {}

    companion object {
        private val instance = PsiDocumentManager()

        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = instance
    }
}
