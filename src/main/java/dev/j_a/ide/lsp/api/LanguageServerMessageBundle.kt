package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * The plug-in's messages, from `messages/LanguageServerMessageBundle.properties`.
 */
object LanguageServerMessageBundle {
    private val bundle = ResourceBundle.getBundle("messages.LanguageServerMessageBundle")

    @JvmStatic
    fun i18n(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
