/*
 * Renames the symbol at the caret through language servers. The interactive entry point reads the
 * project, editor, file and caret offset on the EDT. It then runs a modal progress task that first
 * asks each capable server for linked editing ranges. If no server returns any, it prepares a
 * rename, asks the user for a name and sends the rename request. Edits returned by a server are
 * applied in one write command, and failures are shown as an editor hint or as a notification.
 * User-facing text and bundle keys come from a string table that the companion unpacks once, and
 * each entry is decoded the first time it is used.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3

/**
 * Reads the project, editor and file from dataContext each time a rename runs, and does nothing
 * when any of them is missing. DumbAware lets the platform offer this renamer while indexes are
 * being built.
 */
class LanguageServerChoosingRenamer(private val dataContext: DataContext) :
  Renamer, TestableRenamer, DumbAware {
  /**
   * The label is looked up in LanguageServerMessageBundle under a key taken from the string table.
   */
  override fun getPresentableText(): String =
    LanguageServerMessageBundle.i18n(decodeString(13411, 17363))

  override fun performRename() {
    // The document and caret offset are captured here on the EDT, before any background work
    // starts. Every later server request therefore uses the caret position from the moment the
    // action was invoked.
    ThreadingAssertions.assertEventDispatchThread()

    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return
    val editor = dataContext.getData(CommonDataKeys.EDITOR) ?: return
    val virtualFile = dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val document = editor.document
    val offset = editor.caretModel.offset
    val fileUri = DocumentUri.of(virtualFile)

    @Suppress("UnstableApiUsage")
    runWithModalProgressBlocking(
      project,
      LanguageServerMessageBundle.i18n(decodeString(13409, -3540)),
    ) {
      // Linked editing takes priority. The prompt-based rename runs only when no capable server
      // returned a non-empty set of ranges.
      if (!renameWithLinkedEditingRanges(project, fileUri, virtualFile, editor, document, offset)) {
        performInteractiveLanguageServerRename(project, virtualFile, editor, offset, fileUri)
      }
    }
  }

  override fun performRename(newName: String) {
    // This overload takes the new name directly and is meant only for unit-test mode. With
    // assertions enabled, calling it anywhere else fails here.
    assert(ApplicationManager.getApplication().isUnitTestMode) { decodeString(13408, -1975) }
    ThreadingAssertions.assertEventDispatchThread()

    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return
    val editor = dataContext.getData(CommonDataKeys.EDITOR) ?: return
    val virtualFile = dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val document = editor.document
    val offset = editor.caretModel.offset
    val fileUri = DocumentUri.of(virtualFile)
    val matching =
      LanguageServerManager
        .getInstance(project)
        .findServerConfigurations { renameSupported(virtualFile, it) }
    // When no server supports rename for this file, the method returns without showing any
    // progress or message.
    if (matching.isEmpty()) return

    @Suppress("UnstableApiUsage")
    runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decodeString(13421, 3498))) {
      // Every matching configuration receives the same new name, caret offset and document,
      // together with this renamer.
      renameEverywhere(matching, this@LanguageServerChoosingRenamer, fileUri, newName, document, offset)
    }
  }

  private suspend fun performInteractiveLanguageServerRename(
    project: Project,
    virtualFile: VirtualFile,
    editor: Editor,
    editorOffset: Int,
    fileUri: DocumentUri,
  ) {
    // Servers are tried in the order findServerConfigurations returns them.
    val matching =
      LanguageServerManager
        .getInstance(project)
        .findServerConfigurations { renameRequestSupported(virtualFile, it) }
    var error: ResponseErrorException? = null
    try {
      val fileIdentifier = fileUri.asIdentifier()
      for (configuration in matching) {
        // The first server that handles the request ends the method, and no hint is shown. A
        // server is skipped when its prepare step returns nothing or no identifier text can be
        // found.
        if (performInteractiveLanguageServerRename(project, configuration, editor, editorOffset, virtualFile, fileIdentifier)) return
      }
    } catch (exception: ResponseErrorException) {
      // A server error stops the loop immediately, so later servers are not tried. sendRename
      // catches its own ResponseErrorException, so the errors caught here come from the prepare
      // step.
      error = exception
    }
    // This line is reached only when no server handled the rename. That includes the case with no
    // matching servers, where error is null and the generic message is shown.
    withContext(Dispatchers.EDT) { reportOnEdt(editor, error) }
  }

  private suspend fun performInteractiveLanguageServerRename(
    project: Project,
    configuration: LanguageServerConfiguration<*>,
    editor: Editor,
    editorOffset: Int,
    virtualFile: VirtualFile,
    documentIdentifier: TextDocumentIdentifier,
  ): Boolean {
    // The position is converted using this server's own position encoding, inside a read action
    // because it reads the document.
    val position = readAction { configuration.toPosition(editor, editorOffset) }
    val prepared =
      if (configuration.isSupported(virtualFile, ServerFeatures.TextDocument.prepareRename, null))
        configuration
          .sendRequestAsync {
            it.textDocumentService.prepareRename(PrepareRenameParams(documentIdentifier, position)).await()
          }
          ?: return false
      else null
    val suggestion =
      readAction {
        identifierText(editor, prepared, configuration, editorOffset)
      }
        ?: return false
    val newName =
      withContext(Dispatchers.EDT) {
        Messages.showInputDialog(
          project,
          LanguageServerMessageBundle.i18n(decodeString(13417, 5192)),
          RefactoringBundle.message(decodeString(13418, -24600)),
          null,
          suggestion,
          null,
        )
      }
        ?: return true
    // The Boolean returned by sendRename is ignored, because sendRename reports its own failures
    // as notifications.
    withContext(Dispatchers.EDT) { sendRename(configuration, documentIdentifier, position, newName) }
    return true
  }

  private fun reportOnEdt(editor: Editor, error: ResponseErrorException?) {
    // A server error message is HTML-escaped before display. When there is no error, a bundle
    // message is shown instead.
    HintManager.getInstance()
      .showErrorHint(
        editor,
        error?.responseError?.message?.let { MarkupEscaping.escapeForHtml(it) }
          ?: LanguageServerMessageBundle.i18n(decodeString(13422, -7298)),
      )
  }

  /**
   * Returns true when the request succeeds, even if the server sends back no edit. Returns false
   * after reporting a read-only file or a server error.
   */
  internal suspend fun sendRename(
    configuration: LanguageServerConfiguration<*>,
    identifier: TextDocumentIdentifier,
    position: Position,
    newName: String,
  ): Boolean {
    return try {
      val edit =
        configuration.sendRequestAsync {
          it.textDocumentService.rename(RenameParams(identifier, position, newName)).await()
        }
      if (edit != null) {
        // Applying the edit inside writeCommandAction makes the whole rename a single undoable
        // command with a refactoring title.
        writeCommandAction(
          configuration.project,
          @Suppress("DialogTitleCapitalization") RefactoringBundle.message(decodeString(13418, -24600)),
        ) {
          configuration.applyEdit(edit)
        }
      }
      true
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: ReadOnlyModificationException) {
      configuration.descriptor.clientCustomization.windowUserInterfaceSupport
        .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
        .createNotification(
          LanguageServerMessageBundle.i18n(decodeString(13419, -25104)),
          LanguageServerMessageBundle.i18n(decodeString(13420, 846)),
          NotificationType.ERROR,
        )
        .notify(configuration.project)
      false
    } catch (exception: ResponseErrorException) {
      val message =
        if (exception.responseError?.message != null)
          LanguageServerMessageBundle.i18n(
            decodeString(13416, -5423),
            exception.responseError.code,
            MarkupEscaping.escapeForHtml(exception.responseError.message),
          )
        else LanguageServerMessageBundle.i18n(decodeString(13410, 7885))
      configuration.descriptor.clientCustomization.windowUserInterfaceSupport
        .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
        .createNotification(
          LanguageServerMessageBundle.i18n(
            @Suppress("DialogTitleCapitalization")
            decodeString(13423, 7990)
          ),
          message,
          NotificationType.ERROR,
        )
        .notify(configuration.project)
      false
    }
  }

  private suspend fun renameWithLinkedEditingRanges(
    project: Project,
    fileUri: DocumentUri,
    virtualFile: VirtualFile,
    editor: Editor,
    document: Document,
    fileOffset: Int,
  ): Boolean {
    val matching =
      LanguageServerManager
        .getInstance(project)
        .findServerConfigurations { linkedEditingSupported(virtualFile, it) }
    // The loop stops at the first server that returns at least one range. Servers that return null
    // or an empty list are skipped.
    for (configuration in matching) {
      val position = readAction { configuration.toPosition(document, fileOffset) }
      val request = LinkedEditingRangeParams()
      request.textDocument = fileUri.asIdentifier()
      request.position = position
      val ranges =
        configuration.sendRequestAsync { it.textDocumentService.linkedEditingRange(request).await() }
      if (ranges != null && ranges.ranges.isNotEmpty()) {
        // Only the first returned range is used to read the text that is currently being edited.
        val textRange = readAction { configuration.toTextRange(document, ranges) }
        // The chars sequence is read after the read action has ended, using the offsets computed
        // inside it.
        val initialText = textRange.subSequence(document.charsSequence).toString()
        val target =
          LinkedEditingRangeTarget(
            initialText,
            DocumentUri.of(virtualFile),
            fileOffset,
            configuration.id,
            ranges,
          )
        // The full ranges object is kept in the target. Applying the linked editing touches the
        // editor, so it runs on the EDT.
        withContext(Dispatchers.EDT) { applyLinkedEditing(editor, target) }
        return true
      }
    }
    // False means no server produced ranges, including when no server supports linked editing. The
    // caller then falls back to the prompt-based rename.
    return false
  }

  companion object {
    // XOR masks applied per character position while unpacking the string table
    private val STRING_MASKS = intArrayOf(76, 15, 3, 10, 41, 94, 82)

    // per-string key offsets, selected by the first encoded character
    private val STRING_KEYS =
      intArrayOf(
        12, 125, 93, 64, 4, 118, 85, 197, 56, 200, 173, 70, 195, 135, 245, 140,
        81, 77, 73, 66, 188, 138, 37, 162, 15, 122, 254, 27, 99, 252, 123, 75,
        238, 28, 71, 62, 159, 253, 221, 113, 26, 119, 241, 43, 235, 174, 233, 243,
        1, 133, 47, 169, 97, 226, 30, 107, 58, 234, 139, 165, 216, 109, 6, 92,
        132, 117, 150, 25, 80, 145, 79, 115, 156, 210, 61, 65, 3, 87, 40, 194,
        126, 74, 223, 181, 224, 127, 229, 158, 129, 24, 222, 5, 196, 84, 60, 105,
        130, 57, 153, 13, 111, 34, 134, 41, 255, 83, 246, 32, 76, 215, 19, 176,
        100, 131, 193, 155, 146, 206, 148, 191, 167, 152, 14, 179, 9, 69, 46, 36,
        209, 147, 205, 20, 171, 160, 251, 186, 240, 163, 242, 49, 143, 16, 82, 55,
        102, 182, 22, 184, 98, 248, 94, 168, 192, 237, 114, 42, 136, 211, 190, 106,
        52, 218, 23, 54, 116, 39, 103, 120, 232, 86, 67, 244, 170, 91, 247, 189,
        141, 50, 21, 227, 89, 10, 177, 207, 230, 249, 31, 108, 96, 220, 48, 33,
        68, 101, 59, 185, 17, 208, 72, 121, 110, 236, 151, 204, 90, 38, 137, 63,
        212, 225, 213, 199, 18, 203, 144, 178, 7, 53, 202, 44, 128, 0, 172, 104,
        8, 201, 124, 239, 95, 219, 11, 161, 214, 45, 166, 78, 198, 187, 154, 149,
        51, 2, 231, 88, 175, 29, 112, 180, 228, 157, 164, 183, 142, 35, 217, 250,
      )

    /**
     * Holds the table unpacked by init, still encoded per entry, indexed by the slot that
     * decodeString derives from an id.
     */
    private val encodedStrings: Array<String?>
    /**
     * A lazy cache: a slot is filled the first time its id is decoded, and later calls return the
     * same interned string.
     */
    private val decodedStrings = arrayOfNulls<String>(12)

    // Unpacks two segments of length-prefixed chunks, each masked with its segment key
    init {
      val strings = arrayOfNulls<String>(12)
      var count = 0
      var data = "\u00bb\u00a3)\u0014\u0014Z\u00b4\u00f0\u00b0+\u00b8\u000f\u00cd\u0095n\u0098\u0024=\u00bf\u0012\u0008\u000f4O\u00ec3\u00e9\u00a0\u000c\u00c8\u00d4\u00f3\u00c4\u00acp\u00b3A\u00ef\u0014\u0015\u00a8\u0097\u00bb\u0098\u00adgs\u00dd\u00b2\u00ee\u00bc\u0083R\u009e\u0083B\u00b0xY\u000f\u0099\u0081\u0006\u009e\u00aa\u0009!\u00ec\u0002.\u00a1\u0096L\u0086\u00cb"
      // The first chunk's length is fixed. Each later length is read from the single character
      // that follows the previous chunk in the same segment.
      var chunkLength = 19
      // Starting at -1 makes the increment at the top of the loop land on the first character.
      // After that, the increment skips the length character.
      var position = -1
      var segmentKey = 69
      var lastSegment = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with the segment key combined with a mask that repeats every
          // seven positions within the chunk.
          chars[index] = (chars[index].code xor (segmentKey xor STRING_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        // When characters remain, the current one is the next chunk's length. Once the end of the
        // data is reached, the segment is finished.
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        // The second segment is the last one. Reaching its end ends unpacking, after both segments
        // have filled the 12 table slots.
        if (lastSegment) break
        data = "e\u0094x\u00dd\u0084\u0080\u0005<m\u008c\u00bc^\u000c\u009aS\u00e5\u0012\u0082=\u0084\u00e8\u001b&\u00f6\u00e3\u000eAu#\u0011W+-\u00cb\u00dd\u0017\u00eb\u00f2\u00a9\u0011\u00be\u0019B\u0013\u008f\u00b9\u00bbP\u00e2\u009f\u000du\u0012\u00cdf\u005cq\u0094\u00da\u0015\u00fd\u000ek\u008e\u00e6\u00eaIo\u00f9z\u0083\u00fa\u008dk\u0080\u0017\u00ff\u00874\u00cbb\u0014g\u00828\u001f\u008c\u00d8\u0004<P\u00ba\u00be\u005ch\u00b9\u0003\u00ce+W\u00f4\u0015\u0013_\u00fb?0l=\u0018\u0097\u00c4&\u00d7O\u00c1 T\u001f\u0086\u00ca\u00bd/\u0082\u001f\u001c\u00de\u0007\u00eb\u00d1D\u00a4j\u00fdI%\u00efAn\u00deo'\u0093\u00aa\u00bc\u007f0\u00c9\u00d2k-I\u00bfw\u00ff\u00c5I\u00b5\u000a1\u00ef)\u001f~L\u00c38\u0014\u00c8.\u0015\u009f\u000d'\u00eeo\u00e6x\u00ee\u00dfJG\u00fc\u0015\u00ab\u0093\u000f\u009d\u0084x\u00ab\u00eb"
        // The second segment restarts the same loop with its own first chunk length and segment
        // key.
        chunkLength = 16
        position = -1
        segmentKey = 41
        lastSegment = true
      }
      encodedStrings = strings
    }

    // Decodes and caches the string at the slot derived from id, using a rolling two-byte key
    private fun decodeString(id: Int, seed: Int): String {
      // The slot comes from XORing the id with a fixed constant and keeping the low 16 bits. It
      // must fall inside the 12-slot table.
      val index = (id xor 0x346a) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first encoded character selects a shift from STRING_KEYS. That shift
        // adjusts both starting keys.
        val shift = STRING_KEYS[chars[0].code and 0xff]
        // Subtracting the shift can go negative, so 256 is added to wrap back into a byte. For
        // example, a low byte of 10 with a shift of 200 gives -190, which becomes 66.
        var evenKey = (seed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key starts from the second byte of the seed, adjusted by the same shift
        // with the same wraparound.
        var oddKey = ((seed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          // Even and odd positions use two independent keys. Each key changes after every
          // character it decodes.
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by three bits within a byte and then mixed with the
            // character just decoded. For example, a key of 1 rotates to 32 before the XOR, so
            // every later key depends on the earlier decoded characters at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Used by the test-only overload. It matches servers that support rename on the server side
     * and whose client features enable rename.
     */
    private fun renameSupported(
      file: VirtualFile,
      configuration: LanguageServerConfiguration<*>,
    ): Boolean =
      configuration.isSupported(
        file,
        ServerFeatures.TextDocument.rename,
        ClientFeatures.TextDocument.rename,
      )

    /**
     * Used by the interactive path. It performs the same server and client rename check as
     * renameSupported.
     */
    private fun renameRequestSupported(
      file: VirtualFile,
      configuration: LanguageServerConfiguration<*>,
    ): Boolean =
      configuration.isSupported(
        file,
        ServerFeatures.TextDocument.rename,
        ClientFeatures.TextDocument.rename,
      )

    /**
     * Converts an editor offset into a protocol position, using the encoding this server
     * negotiated.
     */
    private fun LanguageServerConfiguration<*>.toPosition(
      editor: Editor,
      offset: Int,
    ): Position = positionEncoding.offsetToPosition(editor.document, offset)

    private fun identifierText(
      editor: Editor,
      prepared: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?,
      configuration: LanguageServerConfiguration<*>,
      offset: Int,
    ): String? {
      val characters = editor.document.charsSequence
      val range =
        when {
          // No prepare step was done, so the client-side identifier finder locates the word at the
          // offset.
          prepared == null ->
            configuration.descriptor.clientCustomization
              .languageSyntaxSupport
              .findIdentifierRange(editor.document, offset, null)
          // A bare Range result is converted directly into document offsets.
          prepared.isFirst ->
            configuration.positionEncoding.rangeToTextRange(editor.document, prepared.first)
          // A result that also carries a placeholder uses only its range. The placeholder text is
          // not used as the suggestion.
          prepared.isSecond ->
            configuration.positionEncoding.rangeToTextRange(
              editor.document,
              prepared.second.range,
            )
          // Default behavior falls back to the client identifier finder, but only when the server
          // sets the flag. Any other result gives null, so the caller skips this server.
          prepared.isThird && prepared.third.isDefaultBehavior ->
            configuration.descriptor.clientCustomization
              .languageSyntaxSupport
              .findIdentifierRange(editor.document, offset, null)
          else -> null
        }
      return range?.subSequence(characters)?.toString()
    }

    /**
     * The edit's ranges are converted with this server's position encoding so they map to the
     * correct document offsets.
     */
    private fun LanguageServerConfiguration<*>.applyEdit(edit: WorkspaceEdit) {
      WorkspaceEditApplier.applyWorkspaceEdit(positionEncoding, edit)
    }

    /**
     * A server is chosen for linked editing only if both the server capability and the client
     * feature are enabled for the file.
     */
    private fun linkedEditingSupported(
      file: VirtualFile,
      configuration: LanguageServerConfiguration<*>,
    ): Boolean =
      configuration.isSupported(
        file,
        ServerFeatures.TextDocument.linkedEditingRange,
        ClientFeatures.TextDocument.linkedEditingRanges,
      )

    /**
     * The same conversion as the editor-based overload, for callers that hold a Document rather
     * than an Editor.
     */
    private fun LanguageServerConfiguration<*>.toPosition(
      document: Document,
      offset: Int,
    ): Position = positionEncoding.offsetToPosition(document, offset)

    /**
     * Only the first linked range is converted. The caller must ensure the list is not empty,
     * which renameWithLinkedEditingRanges checks first.
     */
    private fun LanguageServerConfiguration<*>.toTextRange(
      document: Document,
      ranges: LinkedEditingRanges,
    ): TextRange = positionEncoding.rangeToTextRange(document, ranges.ranges.first())
  }
}
