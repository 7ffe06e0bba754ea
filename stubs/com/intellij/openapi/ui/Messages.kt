// Stand-in for the IDE's dialogs: each prints its text and reads the answer from standard
// input (end of input is cancel).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object Messages {
    private class NamedIcon(private val name: String) : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 0
        override fun getIconHeight() = 0
        override fun toString() = name
    }

    private val error: Icon = NamedIcon("error")
    private val warning: Icon = NamedIcon("warning")
    private val information: Icon = NamedIcon("information")

    @JvmStatic fun getErrorIcon(): Icon = error
    @JvmStatic fun getWarningIcon(): Icon = warning
    @JvmStatic fun getInformationIcon(): Icon = information

    /** Reads one line, byte by byte so that nothing of the input is buffered away; null at its end. */
    private fun readAnswer(): String? = readLine().also { if (System.console() == null) println(it ?: "(cancelled)") }

    private fun readLine(): String? {
        val line = java.io.ByteArrayOutputStream()
        while (true) {
            val b = System.`in`.read()
            if (b < 0) return if (line.size() == 0) null else line.toString(Charsets.UTF_8)
            if (b == '\n'.code) return line.toString(Charsets.UTF_8).trimEnd('\r')
            line.write(b)
        }
    }

    /** Returns the index of the chosen option, -1 when cancelled. */
    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        println("[dialog $icon] $title: $message")
        options.forEachIndexed { index, option -> println("  ${index + 1}) $option") }
        print("choose 1-${options.size} (empty for ${defaultOptionIndex + 1}): ")
        System.out.flush()
        val answer = readAnswer()?.trim() ?: return -1
        return if (answer.isEmpty()) defaultOptionIndex else answer.toIntOrNull()?.minus(1)?.takeIf { it in options.indices } ?: -1
    }

    /** Returns the text entered, [initialValue] for an empty line, null when cancelled. */
    @JvmStatic
    fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?, validator: Any?): String? {
        // The validator is ignored, so any text is returned, while the IDE keeps OK disabled until
        // the validator accepts the input.
        print("[input] $title: $message [${initialValue.orEmpty()}]: ")
        System.out.flush()
        val answer = readAnswer() ?: return null
        return answer.ifEmpty { initialValue }
    }
}
