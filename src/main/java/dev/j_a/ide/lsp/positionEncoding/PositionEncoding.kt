/*
 * Converts between editor offsets, which count UTF-16 chars, and LSP positions, whose character is
 * counted in the server's unit. Both directions start at the line's first offset and walk it one
 * code point at a time, adding each code point's width from units. The function of maps a server's
 * id to an entry, and rangeToTextRange converts both ends of a range.
 */
package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * The unit in which a server counts the characters of a line: UTF-8 bytes, UTF-16 code units
 * or code points.
 */
enum class PositionEncoding(val id: String) {
    Utf8("utf-8"),
    Utf16("utf-16"),
    Utf32("utf-32");

    /**
     * Width of one code point in this unit: U+1F600 takes 4 in UTF-8, 2 in UTF-16 and 1 in UTF-32,
     * and U+00E9 takes 2, 1 and 1. The UTF-8 limits are the standard one-, two- and three-byte
     * boundaries.
     */
    private fun units(codePoint: Int): Int = when (this) {
        Utf8 -> if (codePoint < 0x80) 1 else if (codePoint < 0x800) 2 else if (codePoint < 0x10000) 3 else 4
        Utf16 -> Character.charCount(codePoint)
        Utf32 -> 1
    }

    fun offsetToPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        val text = document.charsSequence
        var index = document.getLineStartOffset(line)
        var character = 0
        while (index < offset) {
            val codePoint = Character.codePointAt(text, index)
            character += units(codePoint)
            index += Character.charCount(codePoint)
        }
        return Position(line, character)
    }

    /** The offset of [position]; a position past the end of its line or of the document is clamped to it. */
    fun positionToOffset(document: Document, position: Position): Int {
        if (position.line >= document.lineCount) return document.textLength
        val text = document.charsSequence
        val end = document.getLineEndOffset(position.line)
        var offset = document.getLineStartOffset(position.line)
        var character = 0
        // The walk stops once the count reaches the requested character, so a character inside a
        // multi-unit code point rounds up past it. For example, in UTF-8, character 2 on a line
        // that begins with a and U+1F600 gives offset 3, after the emoji.
        while (offset < end && character < position.character) {
            val codePoint = Character.codePointAt(text, offset)
            character += units(codePoint)
            offset += Character.charCount(codePoint)
        }
        return offset
    }

    companion object {
        /** The encoding that a server names, utf-16 when it names none. */
        @JvmStatic
        fun of(id: String?): PositionEncoding = entries.firstOrNull { it.id == id } ?: Utf16
    }
}

fun PositionEncoding.rangeToTextRange(document: Document, range: Range): TextRange =
    TextRange(positionToOffset(document, range.start), positionToOffset(document, range.end))
