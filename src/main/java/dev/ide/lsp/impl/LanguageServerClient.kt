/*
 * Implements the IDE side of a language server connection: it answers the server's requests and
 * notifications for capability registration, workspace edits, diagnostics, messages, document
 * display, workspace folders, configuration and work-done progress. The owner must call
 * setLanguageServer and setConfiguration before handlers that read those lateinit fields; some
 * handlers check isInitialized and return a default, while others assume both are set. Progress
 * notifications go to a ProgressTracker, whose cancel callback sends the cancel back to the server
 * through the wrapper's coroutine scope. Non-progress payloads go to the wrapper's partial-result
 * receivers. Diagnostics and refresh requests are broadcast on the project message bus, and log
 * texts come from a masked string table that decryptString decodes lazily.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.KotlinLanguageClient
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import dev.j_a.ide.lsp.ProgressTracker
import dev.j_a.ide.lsp.ServerCapabilitiesStoreImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

/**
 * IDE-side implementation of [IdeLanguageClient] that handles requests and notifications sent by a language server.
 *
 * @property project the project this client is bound to.
 * @property descriptor descriptor that owns client-side server support, workspace folders, and configuration.
 * @property clientCapabilities client capabilities, used to check requested features.
 */
open class LanguageServerClient(
    private val project: Project,
    val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities,
) : IdeLanguageClient, KotlinLanguageClient {

    /**
     * Companion properties are initialized in declaration order, and that order matters here:
     * logger's initializer calls decryptString, which reads both encodedStrings and
     * decodedStrings, so both arrays must be declared above it.
     */
    companion object {
        /**
         * Built once when the companion loads; the entries are still masked per entry, and
         * decryptString removes that second layer.
         */
        private val encodedStrings: Array<String?> = unpackStrings()

        /**
         * Cache indexed in parallel with encodedStrings; its size of 21 must match the table built
         * in unpackStrings, because decryptString uses the same index for both arrays.
         */
        private val decodedStrings = arrayOfNulls<String>(21)

        /**
         * Uses the entry at index 3, since 3612 xor 0xe1f is 3.
         */
        private val logger = Logger.getInstance(decryptString(3612, 611))

        /**
         * Error and Warning get their own icons; every other MessageType, such as Info or Log,
         * falls back to the information icon.
         */
        private fun messageIcon(type: MessageType): Icon = when (type) {
            MessageType.Error -> Messages.getErrorIcon()
            MessageType.Warning -> Messages.getWarningIcon()
            else -> Messages.getInformationIcon()
        }

        /** Splits the packed string blocks into the masked entries of the string table. */
        private fun unpackStrings(): Array<String?> {
            // Holds exactly 21 slots, so the two blocks together must contain at most 21 chunks,
            // or count runs past the end of the array.
            val strings = arrayOfNulls<String>(21)
            var count = 0
            // The first block is a series of chunks, each one preceded by a character whose code
            // gives the chunk's length; the first chunk has no prefix, so its length comes from
            // the initial chunkLength.
            var packed = "H\u00d8,\u000c\u000a\u008a4\u00d1\u005cb\u00c6)\u00a1\u00fe\u00d0y5\u0018\u00dd[\u00de\u0089\u00fez\u00ee\u00e7\u0094\u00f2\u00c9.\u0097\u0016\u0018c\u0007\u008f\u008d\u008e\u00f9\u0080y\u0095\u00d6^\u00a2y\u009d\u0099\u009d\u0024\u00b0\u00a4\u00ad\u000e\u0003\u00efz\u00f4\u00dbn\u00e9hcbSU<\u0013S\u0010&=\u0087v!\u001d:\u00db\u007f\u00be\u00b9\u0000\u0092\u00fc\u00b2\u0000a_3r#\u0012W\u0097\u00f3\u0001b7\u0017\u00b4^<N9V\u0092W{\u00a4+F\u0018y\u00c81kR\u00ed\u000c1\u00e2\u000e\u00b7t\u00c2\u0018\u0086\u00d3\u00d3\u005c\u00f4\u00d9U\u0024\u00aeg\u00b8\u0082E2\u00ad\u00cb\u0012\u0095\u00d1nx\u00f5\u00fd\u00b2\u00f8\u001f\u001a\u0015\u00f6xK\u00c4w\u00ea\u0094\u00cd\u001f%\u0013\u00c9g)\u00bc\u00a3\u00d4\u00f6\u00c7\u00c5\u00e3\u0015>dRGT\u009a\u00f0\u00c3\u0093\u00e4\u0082\u00f1U.\u00faC\u001c\u00ea\u00deF\u00c03l<\u00e1\u009bF\u001et\u0096}(\u00c1\u00f0]\u00ac\u00d3\u00b8O;x w>n\u00cb\u00ce\u00d2S\u00086\u008d\u001f(=vx|\u00b6=\u00f6,H\u00b8\u00f9X\u009aU<\u0095\u009e\u00e4j\u0010\u0017\u00c6p\u00b9\u00fc\u009b\u00f1\u00f9\u0008\u0097\u00be(WH\u00d47.R \u00c2\u00e7\u000a\u008c\u0097T\u0018\u00f0H\u0017\u0090\u0004Ps\u0017nl?\u0009\u00b5\u00f5\u00aem\u00cc\u00abK\u0017N\u0084\u00ac\u0006\u008ez%`\u00c2S\u009a^*\u0099\u00d7'\u00dd\u0003\u0005\u00e7\u0085'=L/j\u00b7= b\u00ee6\u0096\u00cfX\u0002+\u0016\u000d\u00a5\u00f8\u00e8\u00a9K\u008a\u00eb\u00b1\u0088t\u00abzZ)\u0014\u00e7\u00b6\u0085\u0084\u0022\u0084cG\u00f2X3\u0085s4X\u0022Cm\u00d5\u00c8iYs\u00ba\u00b1%\u0003&\u001e\u00fe\u00e3\u00c8\u00e3\u00db\u00c7\u0015\u00d6\u0082\u0014\u00da\u00f3\u001b\u00a3\u00ac\u009d\u00da\u00d4\u00c4\u00ef.\u008by\u00db\u00aa\u00a6\u00c5h\u00c0\u00ea!\u00df!\u00cdi\u00e8\u000a{\u0024\u00f9\u0081\u009fM\u0083\u0011\u00e8\u00b4[ \u001b\u001aP\u0014V:\u009c6\u00cab\u00d921\u0098\u0084\u0097\u00c2&\u0009\u001cP\u00e2\u00d1\u0081\u0011,\u009ey+\u00f2\u00f2])\u001b\u00112y\u00e7\u0006\u00f6\u00f8(\u00bd\u0087\u009cnO\u00b8i\u005cE'\u009a80\u00ac\u0082\u00c7\u0084\u00a9D\u0005@ ]p\u00de\u00a7\u00b9\u0004\u009d\u00dc\u0016W\u00f1\u00f2\u0098%\u00aa/Q\u00ce\u00f8:\u00a4(\u00ffve\u00b9\u0081\u00ec^\u00c4\u00fb\u000d\u00d3\u00b4\u00fb\u00cb\u0084J\u00f0\u00eaa\u00d4K\u00054\u001e\u00e3\u0080\u001b\u0092>I\u00dc\u0089K\u0087*\u00fd\u00df\u00d3\u00ca\u00149\u008c\u005c\u00e2\u000d\u00eac h\u00a1%\u00abN\u00f5"
            var length = packed.length
            var chunkLength = 3
            // Starting at -1 lets the increment at the top of the loop land on index 0 for the
            // first chunk; for later chunks the same increment steps over the length character.
            var position = -1
            // The key is per block and is combined with the positional mask inside unmask.
            var key = 19
            var lastBlock = false
            // Worked pass: with chunkLength 3, the first pass reads chars 0..2 and leaves position
            // at 3; the char at index 3 gives the next length, and the next pass starts reading at
            // index 4.
            while (true) {
                position++
                strings[count++] = unmask(packed.substring(position, position + chunkLength), key)
                position += chunkLength
                // While characters remain, the character at position is the next length prefix;
                // once a block is used up, the loop either switches to the second block or
                // returns.
                if (position < length) {
                    chunkLength = packed[position].code
                } else if (lastBlock) {
                    return strings
                } else {
                    // The second block starts with a chunk length of 'E'.code, which is 69, and
                    // key 14; setting lastBlock makes the next time the block runs out end the
                    // loop.
                    packed = "+ m\u00d6\u00eb|\u0096\u00b3;\u0006\u0084M \u00c1\u00e8n\u00b9s\u00cbc-\u00e37\u009dW\u0099\u0007\u0012\u009d:\u00bb9\u00d7\u0080Y\u000b\u00be\u0087\u009c;\u008d\u0091OEM\u0006h\u00d0\u00a0wd\u0092\u0084b\u00a9!\u0007\u00b3\u000fM<\u00bc\u00bd{\u00dd\u0080\u00c3\u00db`\u001f:\u00ac\u0097\u00d0\u007f\u00b1\u0080\u00d4\u00a1\u00ee\u0090\u00ccK\u00bd]K\u00a9\u0024\u00ceZQp\u00dc\u009b\u00c8\u00b1#\u00ee\u0024\u0008 (+|\u0083T,\u0011p\u00ad\u0018B\u00b3\u00ad\u00b8\u00a5z\u00e0]\u00a6@A\u008bB\u00fd\u00fc\u00f4]\u00cbw\u00f4\u00f1\u0019\u0098\u00cd\u0011\u00bbRh\u008e\u00bd2"
                    length = packed.length
                    chunkLength = 'E'.code
                    position = -1
                    key = 14
                    lastBlock = true
                }
            }
        }

        /**
         * XORs every character with key xor a mask that cycles through seven constants by
         * position. The chunk must not be empty, because the do-while loop writes chars[0] before
         * it checks the size.
         */
        private fun unmask(chunk: String, key: Int): String {
            val chars = chunk.toCharArray()
            var index = 0
            do {
                // The mask cycles with period 7, so index 8 reuses the mask for index 1, which is
                // 18. With key 19, index 0 is XORed with 19 xor 78, which is 93.
                val mask = when (index % 7) {
                    0 -> 78
                    1 -> 18
                    2 -> 75
                    3 -> 124
                    4 -> 44
                    5 -> 49
                    else -> 3
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            } while (index < chars.size)
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }

        /** Decodes an entry of the string table on first use and caches it. */
        private fun decryptString(id: Int, key: Int): String {
            // Turns the caller's id into a table slot. For example, 3615 xor 0xe1f is 0, 3612
            // gives 3, 3602 gives 13 and 3595 gives 20, so the ids used in this class fall in
            // 0..20.
            val index = (id xor 0xe1f) and 0xffff
            // The work is done only on the first call for a slot; later calls return the cached
            // string.
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the first stored character picks a seed through keySeed, and
                // that seed is subtracted from both key bytes.
                val seed = keySeed(chars[0].code and 0xff)
                // The low byte of the key minus the seed, wrapped into 0..255. For example, key
                // 611 is 0x263 with low byte 99; with a seed of 200, 99 - 200 = -101 becomes 155.
                var evenKey = (key and 0xff) - seed
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The high byte of the key's lower 16 bits, so negative keys work too: -3008 and
                // 0xffff is 0xF440, which gives an oddKey base of 244 here and an evenKey base of
                // 64 above.
                var oddKey = ((key and 0xffff) ushr 8) - seed
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys, and each key advances only on
                // its own positions.
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        // After a character is decoded, its key is rotated right by 3 within 8
                        // bits and XORed with the decoded character. Each step therefore depends
                        // on the previous output, so the characters must be processed in order.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // Writing to the cache here is what lets the check above skip decoding on later
                // calls.
                decodedStrings[index] = String(chars).intern()
            }
            // Never null at this point, because the branch above fills the slot whenever it is
            // empty.
            return decodedStrings[index]!!
        }

        /**
         * Gives the seed for a first-character low byte; the argument is already masked to 0..255,
         * so the else branch is reached only for 255.
         */
        private fun keySeed(value: Int): Int = when (value) {
            0 -> 238
            1 -> 217
            2 -> 126
            3 -> 140
            4 -> 204
            5 -> 189
            6 -> 7
            7 -> 14
            8 -> 113
            9 -> 105
            10 -> 205
            11 -> 176
            12 -> 226
            13 -> 212
            14 -> 206
            15 -> 97
            16 -> 223
            17 -> 231
            18 -> 142
            19 -> 60
            20 -> 151
            21 -> 232
            22 -> 186
            23 -> 31
            24 -> 3
            25 -> 61
            26 -> 66
            27 -> 203
            28 -> 228
            29 -> 100
            30 -> 36
            31 -> 44
            32 -> 115
            33 -> 146
            34 -> 148
            35 -> 198
            36 -> 167
            37 -> 211
            38 -> 111
            39 -> 81
            40 -> 173
            41 -> 127
            42 -> 82
            43 -> 89
            44 -> 120
            45 -> 42
            46 -> 41
            47 -> 22
            48 -> 208
            49 -> 84
            50 -> 125
            51 -> 159
            52 -> 172
            53 -> 183
            54 -> 234
            55 -> 29
            56 -> 76
            57 -> 188
            58 -> 65
            59 -> 245
            60 -> 119
            61 -> 254
            62 -> 18
            63 -> 222
            64 -> 133
            65 -> 53
            66 -> 160
            67 -> 219
            68 -> 1
            69 -> 55
            70 -> 43
            71 -> 243
            72 -> 118
            73 -> 199
            74 -> 137
            75 -> 20
            76 -> 224
            77 -> 23
            78 -> 0
            79 -> 209
            80 -> 141
            81 -> 102
            82 -> 10
            83 -> 49
            84 -> 239
            85 -> 114
            86 -> 93
            87 -> 46
            88 -> 210
            89 -> 124
            90 -> 153
            91 -> 80
            92 -> 21
            93 -> 95
            94 -> 158
            95 -> 71
            96 -> 32
            97 -> 181
            98 -> 251
            99 -> 106
            100 -> 34
            101 -> 180
            102 -> 214
            103 -> 193
            104 -> 215
            105 -> 163
            106 -> 35
            107 -> 123
            108 -> 249
            109 -> 28
            110 -> 8
            111 -> 166
            112 -> 67
            113 -> 110
            114 -> 45
            115 -> 54
            116 -> 220
            117 -> 152
            118 -> 17
            119 -> 40
            120 -> 50
            121 -> 169
            122 -> 179
            123 -> 19
            124 -> 197
            125 -> 101
            126 -> 225
            127 -> 145
            128 -> 244
            129 -> 107
            130 -> 12
            131 -> 162
            132 -> 91
            133 -> 150
            134 -> 87
            135 -> 94
            136 -> 88
            137 -> 52
            138 -> 201
            139 -> 237
            140 -> 103
            141 -> 9
            142 -> 165
            143 -> 25
            144 -> 144
            145 -> 154
            146 -> 184
            147 -> 235
            148 -> 75
            149 -> 98
            150 -> 108
            151 -> 58
            152 -> 168
            153 -> 143
            154 -> 13
            155 -> 90
            156 -> 246
            157 -> 68
            158 -> 83
            159 -> 4
            160 -> 70
            161 -> 221
            162 -> 174
            163 -> 196
            164 -> 74
            165 -> 131
            166 -> 77
            167 -> 51
            168 -> 227
            169 -> 195
            170 -> 112
            171 -> 240
            172 -> 109
            173 -> 11
            174 -> 178
            175 -> 85
            176 -> 171
            177 -> 5
            178 -> 229
            179 -> 185
            180 -> 250
            181 -> 157
            182 -> 99
            183 -> 135
            184 -> 191
            185 -> 122
            186 -> 161
            187 -> 96
            188 -> 136
            189 -> 132
            190 -> 78
            191 -> 253
            192 -> 130
            193 -> 6
            194 -> 57
            195 -> 134
            196 -> 155
            197 -> 248
            198 -> 47
            199 -> 37
            200 -> 92
            201 -> 26
            202 -> 139
            203 -> 129
            204 -> 15
            205 -> 59
            206 -> 69
            207 -> 48
            208 -> 64
            209 -> 230
            210 -> 252
            211 -> 177
            212 -> 117
            213 -> 182
            214 -> 156
            215 -> 30
            216 -> 213
            217 -> 24
            218 -> 121
            219 -> 38
            220 -> 242
            221 -> 192
            222 -> 241
            223 -> 138
            224 -> 247
            225 -> 147
            226 -> 255
            227 -> 33
            228 -> 116
            229 -> 149
            230 -> 62
            231 -> 194
            232 -> 207
            233 -> 175
            234 -> 73
            235 -> 2
            236 -> 236
            237 -> 216
            238 -> 200
            239 -> 16
            240 -> 190
            241 -> 104
            242 -> 128
            243 -> 72
            244 -> 56
            245 -> 233
            246 -> 79
            247 -> 164
            248 -> 187
            249 -> 86
            250 -> 170
            251 -> 39
            252 -> 202
            253 -> 27
            254 -> 63
            else -> 218
        }
    }

    /**
     * Filled and emptied only by registerCapabilities and unregisterCapabilities.
     */
    val capabilitiesStore: ServerCapabilitiesStore = ServerCapabilitiesStoreImpl()

    /**
     * A copy-on-write set, so isManaged can read it from any thread while manage and unmanage copy
     * the array on each write. Adding a URI that is already present is ignored.
     */
    private val managedUris = CopyOnWriteArraySet<DocumentUri>()

    /**
     * Must be set through setLanguageServer before dispatchCustomNotification runs, which reads it
     * without a check; only the progress cancel callback tests isInitialized.
     */
    private lateinit var languageServer: LanguageServerWrapper<out LanguageServer>

    /**
     * Set through setConfiguration. applyWorkspaceEdit and publishDiagnostics check isInitialized
     * and give up; refreshRequested only asserts.
     */
    private lateinit var configuration: LanguageServerConfiguration<*>

    /**
     * The tracker calls this lambda with a progress token and expects the cancellation to be
     * forwarded to the server.
     */
    private val progressTracker = ProgressTracker(project) { token ->
        if (!::languageServer.isInitialized) {
            // Without a server there is nobody to notify, so only a warning containing the token
            // is logged.
            logger.warn(decryptString(3613, -3008) + token)
        } else {
            // The cancel is launched in the wrapper's coroutine scope, so the tracker's callback
            // does not wait for the send.
            languageServer.coroutineScope.launch {
                languageServer.server.cancelProgress(WorkDoneProgressCancelParams(token))
            }
        }
    }

    /**
     * Only URIs added through manage and not yet removed count as managed.
     */
    override fun isManaged(uri: DocumentUri): Boolean = uri in managedUris

    /**
     * Returns false when the file's URI was already managed, because the set ignores duplicates.
     */
    override fun manage(file: VirtualFile): Boolean =
        managedUris.add(DocumentUri.of(file))

    /**
     * Removing a URI that was never managed logs an error and returns false; the set is left
     * unchanged.
     */
    override fun unmanage(uri: DocumentUri): Boolean {
        val removed = managedUris.remove(uri)
        if (!removed) {
            logger.error(decryptString(3602, 19997) + uri)
        }
        return removed
    }

    /** Logs an error when the feature is not part of the client capabilities. */
    private fun requireFeature(feature: ClientFeature) {
        // This only logs; every caller goes on to handle the request even when the feature is
        // missing.
        if (!clientCapabilities.contains(feature)) {
            logger.error(decryptString(3611, 16419) + feature)
        }
    }

    fun setLanguageServer(server: LanguageServerWrapper<*>) {
        this.languageServer = server
    }

    fun setConfiguration(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration
    }

    /**
     * Cancels all tracked progress. A CancellationException is rethrown so that coroutine
     * cancellation still propagates; any other exception is logged as a warning and shutdown
     * continues.
     */
    fun shutdown() {
        try {
            progressTracker.cancelAll()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.getInstance(RunSafely.javaClass).warn(decryptString(3608, -23608), e)
        }
    }

    /**
     * Logs at debug level, then hands the token to the tracker.
     */
    override fun cancelProgress(params: Either<String, Int>) {
        logger.debug(decryptString(3607, 12210) + params)
        progressTracker.cancel(params)
    }

    /**
     * Each registration is passed to the store in the order the server sent it.
     */
    override suspend fun registerCapabilities(params: RegistrationParams) {
        for (reg in params.registrations) {
            capabilitiesStore.register(reg)
        }
    }

    /**
     * The lsp4j property is spelled unregisterations, following the protocol field name.
     */
    override suspend fun unregisterCapabilities(params: UnregistrationParams) {
        for (reg in params.unregisterations) {
            capabilitiesStore.unregister(reg)
        }
    }

    /**
     * Returns false only when no configuration is set. Otherwise the edit runs inside a named
     * write command, the documents are committed, and the method returns true.
     */
    override suspend fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (!::configuration.isInitialized) {
            logger.error(decryptString(3597, -10077))
            return ApplyWorkspaceEditResponse(false)
        }
        // Use the server-provided label when present.
        val commandName =
            params.label ?: LanguageServerMessageBundle.i18n(decryptString(3600, 27722))
        // Uses the configuration's position encoding so that LSP line and character offsets match
        // document offsets.
        writeCommandAction(project, commandName) {
            WorkspaceEditApplier.applyWorkspaceEdit(configuration.positionEncoding, params.edit)
        }
        // Committing after the write command brings PSI up to date with the edited documents
        // before the server gets its reply.
        withContext(Dispatchers.EDT) {
            PsiDocumentManager.getInstance(project).commitAllDocuments()
        }

        return ApplyWorkspaceEditResponse(true)
    }

    // region lsp4j client categories

    override fun telemetryEvent(params: Any) {
    }

    /**
     * Without a configuration, the notification is logged and dropped.
     */
    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        if (!::configuration.isInitialized) {
            logger.error(decryptString(3603, -29617))
            return
        }

        // A sync publisher calls every listener on this thread: first receivedPushDiagnostics,
        // then afterReceivedPushDiagnostics, and then the refresh for the same document.
        val publisher = project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
        publisher.receivedPushDiagnostics(configuration, params)
        publisher.afterReceivedPushDiagnostics(configuration, params)
        // Unlike the refresh* handlers below, this passes the specific document URI converted from
        // the params string.
        refreshRequested(LanguageServerRefreshListener.EditorRefreshReason.TextDocumentPushDiagnostics, DocumentUri.of(params.uri))
    }

    /**
     * Logs every message first, even one that will be suppressed, and then lets the descriptor's
     * window support choose how to show it.
     */
    override suspend fun showMessage(params: MessageParams) {
        val serverSupport = descriptor.serverSupport
        serverSupport.logger.debug(decryptString(3599, -32094) + params.type + decryptString(3615, -13520) + params.message)
        val messageHandler = descriptor.clientCustomization.windowUserInterfaceSupport
        val messageAction = messageHandler.getMessageType(params)
        // When the display type is Suppressed, the message is logged but no UI is shown.
        if (messageAction == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) {
            return
        }

        // Prefers the name the server reported through configuration.serverInfo; if the
        // configuration is unset or has no name, it uses a bundle text.
        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decryptString(3610, 1464))

        // The message UI is shown on the EDT.
        withContext(Dispatchers.EDT) {
            messageHandler.showMessage(project, serverName, params, messageAction)
        }
    }

    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        // no dialogs in unit test mode
        if (ApplicationManager.getApplication().isUnitTestMode) return null

        // Same server-name fallback as in showMessage.
        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decryptString(3609, 29546))

        // The dialog runs on the EDT, and the coroutine waits for the user's choice.
        return withContext(Dispatchers.EDT) {
            // Null actions are treated as an empty list, so no action can be chosen.
            val actions = params.actions.orEmpty()
            // Button titles follow the order of the actions, and button 0 is the default.
            val choice = Messages.showDialog(
                project,
                params.message,
                serverName,
                actions.map { it.title }.toTypedArray(),
                0,
                messageIcon(params.type)
            )
            // Converts the button index back into an action. For example, with actions [Yes, No],
            // clicking No gives 1 and returns No, while closing the dialog gives an index outside
            // the list and returns null.
            actions.getOrNull(choice)
        }
    }

    // requests that the editor opens a document or selects a range
    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult {
        // The VFS lookup and the editor opening both run on the EDT.
        return withContext(Dispatchers.EDT) {
            // Takes params.uri as a VFS URL; if no file is found, the result is false and no
            // editor is opened.
            val file = VirtualFileManager.getInstance().findFileByUrl(params.uri)
            if (file == null) {
                ShowDocumentResult(false)
            } else {
                // A takeFocus of null counts as false.
                FileEditorManager.getInstance(project).openFile(file, params.takeFocus == true)
                ShowDocumentResult(true)
            }
        }
    }

    /**
     * Server log messages go only to the descriptor's debug log and are never shown in the UI.
     */
    override suspend fun logMessage(params: MessageParams) {
        descriptor.serverSupport.logger.debug(decryptString(3614, 4713) + params.type + decryptString(3605, -20777) + params.message)
    }

    /**
     * Asks the descriptor for the project's folders each time and converts each one to its lsp4j
     * form.
     */
    override suspend fun getWorkspaceFolders(): List<WorkspaceFolder> {
        return descriptor.workspaceFolders.findWorkspaceFolders(project).map { workspaceFolder ->
            WorkspaceFolderMapper.map(workspaceFolder)
        }
    }

    /**
     * Returns one value per requested item, in the same order as the items.
     */
    override suspend fun getConfiguration(params: ConfigurationParams): List<Any> {
        val clientConfig = descriptor.clientConfiguration

        return params.items.map { clientConfig.getConfigurationValue(it) }
    }

    //endregion

    // region request to handle intermediary results for long-running operations
    /**
     * Creates a new progress bar.
     */
    override suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams) {
        // A missing capability is only logged; the progress is still created.
        requireFeature(ClientFeatures.Window.workDoneProgressCreate)

        progressTracker.create(params.token)
    }


    /**
     * Notifies the progress to the client.
     *
     * @param params Parameters of the notification.
     */
    override fun notifyProgress(params: ProgressParams) {
        // The left side holds work-done progress notifications for the tracker; the right side
        // holds any other payload, which is treated as partial results.
        if (params.value.isLeft()) {
            requireFeature(ClientFeatures.Window.workDoneProgressCreate)

            // A notification without a token throws IllegalArgumentException.
            val token = requireNotNull(params.token) { decryptString(3606, -23106) }
            val progressValue = params.value.left
            // Any other notification subtype falls through the when without effect. A null
            // cancellable counts as not cancellable.
            when (progressValue) {
                is WorkDoneProgressBegin -> progressTracker.begin(
                    token,
                    progressValue.title,
                    progressValue.message,
                    progressValue.cancellable == true,
                    progressValue.percentage
                )

                is WorkDoneProgressReport -> progressTracker.report(
                    token,
                    progressValue.message,
                    progressValue.cancellable == true,
                    progressValue.percentage
                )

                is WorkDoneProgressEnd -> progressTracker.end(token, progressValue.message)
            }
        } else if (params.value.isRight()) {
            // A token is required here too, because it selects the receiver.
            val token = requireNotNull(params.token) { decryptString(3604, 18514) }
            dispatchCustomNotification(token, params.value.right)
        }
    }

    override fun logTrace(params: LogTraceParams) {
    }
    //endregion

    // region request interface to handle refreshing editors
    override suspend fun refreshSemanticTokens() {
        // All refresh* handlers pass a null URI, which is unlike publishDiagnostics.
        refreshRequested(LanguageServerRefreshListener.EditorRefreshReason.SemanticTokens, null)
    }

    override suspend fun refreshCodeLenses() {
        refreshRequested(LanguageServerRefreshListener.EditorRefreshReason.CodeLenses, null)
    }

    override suspend fun refreshInlayHints() {
        refreshRequested(LanguageServerRefreshListener.EditorRefreshReason.InlayHints, null)
    }

    override suspend fun refreshInlayValues() {
        refreshRequested(LanguageServerRefreshListener.EditorRefreshReason.InlayValues, null)
    }

    override suspend fun refreshWorkspaceDiagnostics() {
        refreshRequested(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceDiagnostics, null)
    }
    //endregion

    private fun refreshRequested(reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri?) {
        // The assert only runs when JVM assertions are enabled; without them, an unset
        // configuration throws UninitializedPropertyAccessException on the next line.
        assert(::configuration.isInitialized) { decryptString(3595, 31906) }
        // Listeners run synchronously: refreshRequested for all of them first, then
        // afterRefreshRequested.
        val publisher = project.messageBus.syncPublisher(LanguageServerRefreshListener.TOPIC)
        publisher.refreshRequested(configuration, reason, uri)
        publisher.afterRefreshRequested(configuration, reason, uri)
    }

    /**
     * Hands a partial result to the receiver registered under the progress token, in that
     * receiver's own coroutine scope.
     */
    private fun dispatchCustomNotification(id: Either<String, Int>, params: Any?) {
        val receiver = languageServer.partialResultReceivers.get(id)
        // If no receiver is registered under this token, the payload is logged at debug level and
        // dropped.
        if (receiver == null) {
            if (logger.isDebugEnabled) {
                logger.debug(decryptString(3598, 15673) + id)
            }
            return
        }

        // A null payload and an empty JsonArray are both delivered to the receiver as null.
        if (params == null) {
            logger.debug(decryptString(3596, -28430) + id)
            receiver.coroutineScope.launch {
                receiver.onProgress(null)
            }
        } else if (params is JsonArray && params.isEmpty) {
            logger.debug(decryptString(3596, -28430) + id)
            receiver.coroutineScope.launch {
                receiver.onProgress(null)
            }
        } else {
            // Any other payload must be a JsonArray; the cast on the next line throws
            // ClassCastException for anything else, even when assertions are off.
            assert(params is JsonArray) { decryptString(3601, -6322) }
            params as JsonArray
            receiver.coroutineScope.launch {
                receiver.onProgress(params)
            }
        }
    }
}
