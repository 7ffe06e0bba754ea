package dev.j_a.ide.lsp.features.rename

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

class LanguageServerChoosingRenamer(private val dataContext: DataContext) :
  Renamer, TestableRenamer, DumbAware {
  override fun getPresentableText(): String =
    LanguageServerMessageBundle.i18n(decodeString(13411, 17363))

  override fun performRename() {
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
      if (!renameWithLinkedEditingRanges(project, fileUri, virtualFile, editor, document, offset)) {
        performInteractiveLanguageServerRename(project, virtualFile, editor, offset, fileUri)
      }
    }
  }

  override fun performRename(newName: String) {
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
    if (matching.isEmpty()) return

    @Suppress("UnstableApiUsage")
    runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decodeString(13421, 3498))) {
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
    val matching =
      LanguageServerManager
        .getInstance(project)
        .findServerConfigurations { renameRequestSupported(virtualFile, it) }
    var error: ResponseErrorException? = null
    try {
      val fileIdentifier = fileUri.asIdentifier()
      for (configuration in matching) {
        if (performInteractiveLanguageServerRename(project, configuration, editor, editorOffset, virtualFile, fileIdentifier)) return
      }
    } catch (exception: ResponseErrorException) {
      error = exception
    }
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
    withContext(Dispatchers.EDT) { sendRename(configuration, documentIdentifier, position, suggestion) }
    return true
  }

  internal suspend fun sendRename(
    configuration: LanguageServerConfiguration<*>,
    identifier: TextDocumentIdentifier,
    position: Position,
    suggestion: String,
  ): Boolean {
    return try {
      val edit =
        configuration.sendRequestAsync {
          it.textDocumentService.rename(RenameParams(identifier, position, suggestion)).await()
        }
      if (edit != null) {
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
    for (configuration in matching) {
      val position = readAction { configuration.toPosition(document, fileOffset) }
      val request = LinkedEditingRangeParams()
      request.textDocument = fileUri.asIdentifier()
      request.position = position
      val ranges =
        configuration.sendRequestAsync { it.textDocumentService.linkedEditingRange(request).await() }
      if (ranges != null && ranges.ranges.isNotEmpty()) {
        val textRange = readAction { configuration.toTextRange(document, ranges) }
        val initialText = textRange.subSequence(document.charsSequence).toString()
        val target =
          dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget(
            initialText,
            DocumentUri.of(virtualFile),
            fileOffset,
            configuration.id,
            ranges,
          )
        withContext(Dispatchers.EDT) { applyLinkedEditing(editor, target) }
        return true
      }
    }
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

    private val encodedStrings: Array<String?>
    private val decodedStrings = arrayOfNulls<String>(12)

    // Unpacks two segments of length-prefixed chunks, each masked with its segment key
    init {
      val strings = arrayOfNulls<String>(12)
      var count = 0
      var data = ""
      var chunkLength = 19
      var position = -1
      var segmentKey = 69
      var lastSegment = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (segmentKey xor STRING_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        if (lastSegment) break
        data = ""
        chunkLength = 16
        position = -1
        segmentKey = 41
        lastSegment = true
      }
      encodedStrings = strings
    }

    // Decodes and caches the string at the slot derived from id, using a rolling two-byte key
    private fun decodeString(id: Int, seed: Int): String {
      val index = (id xor 0x346a) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = STRING_KEYS[chars[0].code and 0xff]
        var evenKey = (seed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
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

    private fun renameSupported(
      file: VirtualFile,
      configuration: dev.j_a.ide.lsp.api.LanguageServerConfiguration<*>,
    ): Boolean =
      configuration.isSupported(
        file,
        ServerFeatures.TextDocument.rename,
        ClientFeatures.TextDocument.rename,
      )

    private fun renameRequestSupported(
      file: VirtualFile,
      configuration: dev.j_a.ide.lsp.api.LanguageServerConfiguration<*>,
    ): Boolean =
      configuration.isSupported(
        file,
        ServerFeatures.TextDocument.rename,
        ClientFeatures.TextDocument.rename,
      )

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
          prepared == null ->
            configuration.descriptor.clientCustomization
              .languageSyntaxSupport
              .findIdentifierRange(editor.document, offset, null)
          prepared.isFirst ->
            configuration.positionEncoding.rangeToTextRange(editor.document, prepared.first)
          prepared.isSecond ->
            configuration.positionEncoding.rangeToTextRange(
              editor.document,
              prepared.second.range,
            )
          prepared.isThird && prepared.third.isDefaultBehavior ->
            configuration.descriptor.clientCustomization
              .languageSyntaxSupport
              .findIdentifierRange(editor.document, offset, null)
          else -> null
        }
      return range?.subSequence(characters)?.toString()
    }

    private fun LanguageServerConfiguration<*>.applyEdit(edit: WorkspaceEdit) {
      WorkspaceEditApplier.applyWorkspaceEdit(positionEncoding, edit)
    }

    private fun linkedEditingSupported(
      file: VirtualFile,
      configuration: LanguageServerConfiguration<*>,
    ): Boolean =
      configuration.isSupported(
        file,
        ServerFeatures.TextDocument.linkedEditingRange,
        ClientFeatures.TextDocument.linkedEditingRanges,
      )

    private fun LanguageServerConfiguration<*>.toPosition(
      document: Document,
      offset: Int,
    ): Position = positionEncoding.offsetToPosition(document, offset)

    private fun LanguageServerConfiguration<*>.toTextRange(
      document: Document,
      ranges: LinkedEditingRanges,
    ): TextRange = positionEncoding.rangeToTextRange(document, ranges.ranges.first())
  }
}
