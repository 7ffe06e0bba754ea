/*
 * Builds the lsp4j ClientCapabilities object that a language client sends to a server to declare
 * which workspace, text-document, window and general protocol features it handles. The public
 * entry method runs three private builders for the workspace, text-document and window sections,
 * passes their results to the ClientCapabilities constructor, then attaches the general section.
 * Protocol string values such as encodings, formats, kind names and property names come from
 * decode, which reads a table the static initializer fills once and caches each decoded entry in a
 * parallel array. Fixed kind and tag lists come from CapabilityValues, and semantic token type and
 * modifier names come from the semantic token registries.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Builds the LSP [ClientCapabilities] the IDE advertises.
 */
public final class ClientCapabilityFactory {

    /**
     * Raw entries produced by the static initializer, indexed by slot; decode reads an entry only
     * the first time its slot is requested and never changes this array.
     */
    private static final String[] strings;
    /**
     * Per-slot memo of decoded results, parallel to strings and created empty; a non-null slot
     * means decode has already produced that entry, so later calls skip the work and return the
     * stored value.
     */
    private static final String[] cache;

    // Fills the encoded string table from two length-prefixed chunk sequences.
    static {
        // The table holds 58 entries and count is the next free index; if the two sequences below
        // held more than 58 chunks, the store would throw ArrayIndexOutOfBoundsException while the
        // class initializes, and if they held fewer, the unused slots would stay null and decode
        // would fail on them.
        String[] decoded = new String[58];
        int count = 0;
        // The first sequence is read as chunks: the first chunk's length is fixed by chunkLength
        // below, and each later chunk is preceded by one char whose numeric value gives that
        // chunk's length.
        String encoded = "\037\253\001z\0151\357\246\323\021y\360\206\377=\017\250\217\015\220Z\232\272\266\015?1Q\253\010g\317";
        // Equals encoded.length(), since it measures the same literal; the loop compares the read
        // position against it to tell when the current sequence is used up.
        int encodedLength = "\037\253\001z\0151\357\246\323\021y\360\206\377=\017\250\217\015\220Z\232\272\266\015?1Q\253\010g\317".length();
        // The first chunk has no length prefix, so its length of 2 is set here instead of being
        // read from the data.
        int chunkLength = 2;
        // Starts one before the first char because the loop increments position before it reads;
        // on later rounds the same increment steps past the length-prefix char.
        int position = -1;
        // Combined with the cyclic mask for each char below, so the same char value turns out
        // differently depending on which of the two sequences it sits in.
        int key = 85;
        // Tells the end-of-sequence check whether to load the second sequence or to stop.
        boolean secondPart = false;
        while (true) {
            // On the first round this moves from -1 to 0; on every later round position sits on a
            // length-prefix char, and this skips it so the substring starts at the chunk's first
            // data char.
            position++;
            // A prefix value larger than what remains would make substring throw
            // StringIndexOutOfBoundsException, so each prefix must fit inside its sequence.
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles with period 7 over the char's index within its chunk, so the
                // first and eighth chars of a chunk share a mask.
                switch (index % 7) {
                    case 0:
                        mask = 116;
                        break;
                    case 1:
                        mask = 68;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 113;
                        break;
                    case 4:
                        mask = 54;
                        break;
                    case 5:
                        mask = 53;
                        break;
                    default:
                        mask = 126;
                        break;
                }
                // Each char is XORed with key ^ mask; XOR undoes itself, so one operation serves
                // both directions. With a made-up key of 5 and mask of 3, the combined value is 6,
                // and a char of 65 becomes 71, while 71 would turn back into 65.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning makes equal entries share one String instance; count moves forward once
            // per chunk, so entries land in the table in the order the chunks appear across both
            // sequences.
            decoded[count++] = new String(chars).intern();
            // Moves past the chunk just read; if data remains, the char now at position is the
            // next chunk's length prefix.
            if ((position += chunkLength) < encodedLength) {
                // The char's numeric value is used directly as a length, so one prefix char can
                // describe a chunk of up to 65535 chars.
                chunkLength = encoded.charAt(position);
                continue;
            }
            // Reached only when the current sequence is exhausted; after the second sequence the
            // loop ends, otherwise the second sequence is loaded below.
            if (secondPart) {
                break;
            }
            // Loading the second sequence resets every piece of read state so the same loop body
            // continues filling the table from where count stopped.
            encoded = "'i3\015\246\362}u\371m9\357\366\3045C\001x\002|\220\010\246\000\353\256,\326\323\225\026C\011\215Y\000\030\350\006~\250\032\371\015/#cM\364\017\370\336\363\025\226\223\335G\212\026R\273\005\336\227\200\246\033\011\240\312\011z\250I\002\301b\005$\011\264~\015\006U\353\243Y\350\355\004\023\134O\237\002P}\007V\200s7kz\353\017\035\360t>N\224`\271Z\357F\334h\335\217\001\341\006q\023\314\177\302`\002\246\301\002\223\226\0061n\360\345\363\374\006\247\272\246\326\233\266\002M\013\002\360`\002-\303\002?\211\015S\034\217\373@L\340\205d\357\001\357O\006H\3629\001\267\360\0038M\221\004lMk\306\010z\306\222\370\316Q\234\250\002R\204\003?`I\005\000T\253\307[\003v6\307\011NE\344\274\203f\317E\305\002\320\332\011(\274\227\227\330\250\0244\305\010`#\267T\320\211\274@\011\320>\025\362\231\252~j\002\007`\216\024\267}\024\354\005q]\361\011\361\007`\011\343F\320\014n\012\027\343.v%\332\036\310\226s\020e^{\353\257.\134\356\335\011\240\225{\340\223\337\006a$\311\374\210\254\006#p\273.\260\207\010c\320S\264;\2251\375\006o\004\012U\365\350\006c\017\134\276\031\003\012\274.\272'\351\204\277UA\027\011\372\241\3154\223\334}\272\350\010\034.T\345J\357\340\326\001#\005K'|M\315\020\251\215\217\377\227(S96\027\177~y\351\321s\006\0200=\250\367\035";
            encodedLength = "'i3\015\246\362}u\371m9\357\366\3045C\001x\002|\220\010\246\000\353\256,\326\323\225\026C\011\215Y\000\030\350\006~\250\032\371\015/#cM\364\017\370\336\363\025\226\223\335G\212\026R\273\005\336\227\200\246\033\011\240\312\011z\250I\002\301b\005$\011\264~\015\006U\353\243Y\350\355\004\023\134O\237\002P}\007V\200s7kz\353\017\035\360t>N\224`\271Z\357F\334h\335\217\001\341\006q\023\314\177\302`\002\246\301\002\223\226\0061n\360\345\363\374\006\247\272\246\326\233\266\002M\013\002\360`\002-\303\002?\211\015S\034\217\373@L\340\205d\357\001\357O\006H\3629\001\267\360\0038M\221\004lMk\306\010z\306\222\370\316Q\234\250\002R\204\003?`I\005\000T\253\307[\003v6\307\011NE\344\274\203f\317E\305\002\320\332\011(\274\227\227\330\250\0244\305\010`#\267T\320\211\274@\011\320>\025\362\231\252~j\002\007`\216\024\267}\024\354\005q]\361\011\361\007`\011\343F\320\014n\012\027\343.v%\332\036\310\226s\020e^{\353\257.\134\356\335\011\240\225{\340\223\337\006a$\311\374\210\254\006#p\273.\260\207\010c\320S\264;\2251\375\006o\004\012U\365\350\006c\017\134\276\031\003\012\274.\272'\351\204\277UA\027\011\372\241\3154\223\334}\272\350\010\034.T\345J\357\340\326\001#\005K'|M\315\020\251\215\217\377\227(S96\027\177~y\351\321s\006\0200=\250\367\035".length();
            // As with the first sequence, the opening chunk has no prefix; here its length is set
            // to 16.
            chunkLength = 16;
            position = -1;
            // The second sequence uses a different base key, so its chars are transformed
            // differently from those in the first sequence.
            key = 19;
            secondPart = true;
        }
        // Both fields are assigned only after decoding finishes, so the table is complete before
        // any decode call can read it.
        strings = decoded;
        cache = new String[58];
    }

    // Decodes and caches one entry of the string table.
    private static String decode(int id, int seed) {
        // XORs the id with a fixed constant and keeps the low 16 bits, so even the negative ids
        // used by callers give a non-negative slot; the result must be below 58 or the array reads
        // throw. For example, an id whose XOR with 53427 has low 16 bits equal to 5 reads slot 5.
        int slot = (id ^ 53427) & 65535;
        // Decoding runs only on a slot's first request; the stored result is returned afterwards
        // regardless of the seed passed later, so each id must always be paired with the same
        // seed, as every call in this class does.
        if (cache[slot] == null) {
            // Works on a copy of the raw entry, so the stored table entry is never altered; an
            // empty entry would make the charArray[0] read below throw
            // ArrayIndexOutOfBoundsException.
            char[] charArray = strings[slot].toCharArray();
            int mask;
            // The low byte of the first char, read before any char is changed, selects one of 256
            // mask values from this table; values outside 0 to 254 fall to the default case.
            switch (charArray[0] & 255) {
                case 0:
                    mask = 93;
                    break;
                case 1:
                    mask = 135;
                    break;
                case 2:
                    mask = 168;
                    break;
                case 3:
                    mask = 145;
                    break;
                case 4:
                    mask = 120;
                    break;
                case 5:
                    mask = 116;
                    break;
                case 6:
                    mask = 244;
                    break;
                case 7:
                    mask = 36;
                    break;
                case 8:
                    mask = 200;
                    break;
                case 9:
                    mask = 143;
                    break;
                case 10:
                    mask = 170;
                    break;
                case 11:
                    mask = 189;
                    break;
                case 12:
                    mask = 213;
                    break;
                case 13:
                    mask = 220;
                    break;
                case 14:
                    mask = 43;
                    break;
                case 15:
                    mask = 223;
                    break;
                case 16:
                    mask = 25;
                    break;
                case 17:
                    mask = 111;
                    break;
                case 18:
                    mask = 110;
                    break;
                case 19:
                    mask = 222;
                    break;
                case 20:
                    mask = 84;
                    break;
                case 21:
                    mask = 16;
                    break;
                case 22:
                    mask = 71;
                    break;
                case 23:
                    mask = 119;
                    break;
                case 24:
                    mask = 226;
                    break;
                case 25:
                    mask = 253;
                    break;
                case 26:
                    mask = 237;
                    break;
                case 27:
                    mask = 40;
                    break;
                case 28:
                    mask = 23;
                    break;
                case 29:
                    mask = 178;
                    break;
                case 30:
                    mask = 69;
                    break;
                case 31:
                    mask = 100;
                    break;
                case 32:
                    mask = 48;
                    break;
                case 33:
                    mask = 180;
                    break;
                case 34:
                    mask = 64;
                    break;
                case 35:
                    mask = 133;
                    break;
                case 36:
                    mask = 190;
                    break;
                case 37:
                    mask = 146;
                    break;
                case 38:
                    mask = 24;
                    break;
                case 39:
                    mask = 159;
                    break;
                case 40:
                    mask = 72;
                    break;
                case 41:
                    mask = 86;
                    break;
                case 42:
                    mask = 98;
                    break;
                case 43:
                    mask = 152;
                    break;
                case 44:
                    mask = 224;
                    break;
                case 45:
                    mask = 198;
                    break;
                case 46:
                    mask = 155;
                    break;
                case 47:
                    mask = 130;
                    break;
                case 48:
                    mask = 10;
                    break;
                case 49:
                    mask = 89;
                    break;
                case 50:
                    mask = 80;
                    break;
                case 51:
                    mask = 149;
                    break;
                case 52:
                    mask = 187;
                    break;
                case 53:
                    mask = 229;
                    break;
                case 54:
                    mask = 49;
                    break;
                case 55:
                    mask = 209;
                    break;
                case 56:
                    mask = 101;
                    break;
                case 57:
                    mask = 171;
                    break;
                case 58:
                    mask = 128;
                    break;
                case 59:
                    mask = 137;
                    break;
                case 60:
                    mask = 176;
                    break;
                case 61:
                    mask = 167;
                    break;
                case 62:
                    mask = 127;
                    break;
                case 63:
                    mask = 129;
                    break;
                case 64:
                    mask = 51;
                    break;
                case 65:
                    mask = 14;
                    break;
                case 66:
                    mask = 92;
                    break;
                case 67:
                    mask = 246;
                    break;
                case 68:
                    mask = 82;
                    break;
                case 69:
                    mask = 227;
                    break;
                case 70:
                    mask = 174;
                    break;
                case 71:
                    mask = 150;
                    break;
                case 72:
                    mask = 238;
                    break;
                case 73:
                    mask = 207;
                    break;
                case 74:
                    mask = 32;
                    break;
                case 75:
                    mask = 96;
                    break;
                case 76:
                    mask = 19;
                    break;
                case 77:
                    mask = 27;
                    break;
                case 78:
                    mask = 141;
                    break;
                case 79:
                    mask = 37;
                    break;
                case 80:
                    mask = 97;
                    break;
                case 81:
                    mask = 184;
                    break;
                case 82:
                    mask = 234;
                    break;
                case 83:
                    mask = 233;
                    break;
                case 84:
                    mask = 17;
                    break;
                case 85:
                    mask = 95;
                    break;
                case 86:
                    mask = 193;
                    break;
                case 87:
                    mask = 202;
                    break;
                case 88:
                    mask = 87;
                    break;
                case 89:
                    mask = 216;
                    break;
                case 90:
                    mask = 94;
                    break;
                case 91:
                    mask = 102;
                    break;
                case 92:
                    mask = 78;
                    break;
                case 93:
                    mask = 99;
                    break;
                case 94:
                    mask = 249;
                    break;
                case 95:
                    mask = 31;
                    break;
                case 96:
                    mask = 228;
                    break;
                case 97:
                    mask = 62;
                    break;
                case 98:
                    mask = 204;
                    break;
                case 99:
                    mask = 68;
                    break;
                case 100:
                    mask = 73;
                    break;
                case 101:
                    mask = 156;
                    break;
                case 102:
                    mask = 138;
                    break;
                case 103:
                    mask = 205;
                    break;
                case 104:
                    mask = 113;
                    break;
                case 105:
                    mask = 21;
                    break;
                case 106:
                    mask = 214;
                    break;
                case 107:
                    mask = 104;
                    break;
                case 108:
                    mask = 108;
                    break;
                case 109:
                    mask = 60;
                    break;
                case 110:
                    mask = 230;
                    break;
                case 111:
                    mask = 211;
                    break;
                case 112:
                    mask = 147;
                    break;
                case 113:
                    mask = 13;
                    break;
                case 114:
                    mask = 177;
                    break;
                case 115:
                    mask = 118;
                    break;
                case 116:
                    mask = 241;
                    break;
                case 117:
                    mask = 203;
                    break;
                case 118:
                    mask = 239;
                    break;
                case 119:
                    mask = 175;
                    break;
                case 120:
                    mask = 188;
                    break;
                case 121:
                    mask = 221;
                    break;
                case 122:
                    mask = 3;
                    break;
                case 123:
                    mask = 179;
                    break;
                case 124:
                    mask = 67;
                    break;
                case 125:
                    mask = 50;
                    break;
                case 126:
                    mask = 219;
                    break;
                case 127:
                    mask = 124;
                    break;
                case 128:
                    mask = 56;
                    break;
                case 129:
                    mask = 165;
                    break;
                case 130:
                    mask = 206;
                    break;
                case 131:
                    mask = 218;
                    break;
                case 132:
                    mask = 106;
                    break;
                case 133:
                    mask = 139;
                    break;
                case 134:
                    mask = 144;
                    break;
                case 135:
                    mask = 53;
                    break;
                case 136:
                    mask = 154;
                    break;
                case 137:
                    mask = 251;
                    break;
                case 138:
                    mask = 2;
                    break;
                case 139:
                    mask = 153;
                    break;
                case 140:
                    mask = 173;
                    break;
                case 141:
                    mask = 252;
                    break;
                case 142:
                    mask = 225;
                    break;
                case 143:
                    mask = 245;
                    break;
                case 144:
                    mask = 132;
                    break;
                case 145:
                    mask = 192;
                    break;
                case 146:
                    mask = 34;
                    break;
                case 147:
                    mask = 107;
                    break;
                case 148:
                    mask = 70;
                    break;
                case 149:
                    mask = 242;
                    break;
                case 150:
                    mask = 105;
                    break;
                case 151:
                    mask = 61;
                    break;
                case 152:
                    mask = 123;
                    break;
                case 153:
                    mask = 45;
                    break;
                case 154:
                    mask = 11;
                    break;
                case 155:
                    mask = 26;
                    break;
                case 156:
                    mask = 166;
                    break;
                case 157:
                    mask = 181;
                    break;
                case 158:
                    mask = 208;
                    break;
                case 159:
                    mask = 210;
                    break;
                case 160:
                    mask = 250;
                    break;
                case 161:
                    mask = 5;
                    break;
                case 162:
                    mask = 231;
                    break;
                case 163:
                    mask = 183;
                    break;
                case 164:
                    mask = 163;
                    break;
                case 165:
                    mask = 63;
                    break;
                case 166:
                    mask = 18;
                    break;
                case 167:
                    mask = 254;
                    break;
                case 168:
                    mask = 121;
                    break;
                case 169:
                    mask = 114;
                    break;
                case 170:
                    mask = 30;
                    break;
                case 171:
                    mask = 240;
                    break;
                case 172:
                    mask = 57;
                    break;
                case 173:
                    mask = 91;
                    break;
                case 174:
                    mask = 85;
                    break;
                case 175:
                    mask = 235;
                    break;
                case 176:
                    mask = 81;
                    break;
                case 177:
                    mask = 232;
                    break;
                case 178:
                    mask = 52;
                    break;
                case 179:
                    mask = 136;
                    break;
                case 180:
                    mask = 90;
                    break;
                case 181:
                    mask = 29;
                    break;
                case 182:
                    mask = 164;
                    break;
                case 183:
                    mask = 195;
                    break;
                case 184:
                    mask = 88;
                    break;
                case 185:
                    mask = 158;
                    break;
                case 186:
                    mask = 8;
                    break;
                case 187:
                    mask = 83;
                    break;
                case 188:
                    mask = 1;
                    break;
                case 189:
                    mask = 0;
                    break;
                case 190:
                    mask = 191;
                    break;
                case 191:
                    mask = 15;
                    break;
                case 192:
                    mask = 65;
                    break;
                case 193:
                    mask = 76;
                    break;
                case 194:
                    mask = 212;
                    break;
                case 195:
                    mask = 162;
                    break;
                case 196:
                    mask = 140;
                    break;
                case 197:
                    mask = 58;
                    break;
                case 198:
                    mask = 160;
                    break;
                case 199:
                    mask = 47;
                    break;
                case 200:
                    mask = 103;
                    break;
                case 201:
                    mask = 172;
                    break;
                case 202:
                    mask = 38;
                    break;
                case 203:
                    mask = 243;
                    break;
                case 204:
                    mask = 186;
                    break;
                case 205:
                    mask = 161;
                    break;
                case 206:
                    mask = 41;
                    break;
                case 207:
                    mask = 54;
                    break;
                case 208:
                    mask = 39;
                    break;
                case 209:
                    mask = 117;
                    break;
                case 210:
                    mask = 55;
                    break;
                case 211:
                    mask = 201;
                    break;
                case 212:
                    mask = 196;
                    break;
                case 213:
                    mask = 126;
                    break;
                case 214:
                    mask = 44;
                    break;
                case 215:
                    mask = 199;
                    break;
                case 216:
                    mask = 169;
                    break;
                case 217:
                    mask = 134;
                    break;
                case 218:
                    mask = 42;
                    break;
                case 219:
                    mask = 59;
                    break;
                case 220:
                    mask = 217;
                    break;
                case 221:
                    mask = 28;
                    break;
                case 222:
                    mask = 248;
                    break;
                case 223:
                    mask = 142;
                    break;
                case 224:
                    mask = 131;
                    break;
                case 225:
                    mask = 33;
                    break;
                case 226:
                    mask = 236;
                    break;
                case 227:
                    mask = 77;
                    break;
                case 228:
                    mask = 151;
                    break;
                case 229:
                    mask = 35;
                    break;
                case 230:
                    mask = 7;
                    break;
                case 231:
                    mask = 185;
                    break;
                case 232:
                    mask = 247;
                    break;
                case 233:
                    mask = 66;
                    break;
                case 234:
                    mask = 148;
                    break;
                case 235:
                    mask = 255;
                    break;
                case 236:
                    mask = 75;
                    break;
                case 237:
                    mask = 112;
                    break;
                case 238:
                    mask = 194;
                    break;
                case 239:
                    mask = 215;
                    break;
                case 240:
                    mask = 20;
                    break;
                case 241:
                    mask = 22;
                    break;
                case 242:
                    mask = 6;
                    break;
                case 243:
                    mask = 125;
                    break;
                case 244:
                    mask = 79;
                    break;
                case 245:
                    mask = 74;
                    break;
                case 246:
                    mask = 46;
                    break;
                case 247:
                    mask = 109;
                    break;
                case 248:
                    mask = 122;
                    break;
                case 249:
                    mask = 115;
                    break;
                case 250:
                    mask = 157;
                    break;
                case 251:
                    mask = 197;
                    break;
                case 252:
                    mask = 9;
                    break;
                case 253:
                    mask = 4;
                    break;
                case 254:
                    mask = 12;
                    break;
                default:
                    mask = 182;
                    break;
            }
            // The even-position key is the seed's low byte minus the mask, wrapped into 0 to 255.
            // With a made-up seed low byte of 4 and mask 10, 4 - 10 = -6, and adding 256 gives
            // 250.
            int evenKey = (seed & 255) - mask;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The odd-position key uses bits 8 to 15 of the seed, taken after masking to 16 bits
            // so the sign of a negative seed does not reach into the shift, and wraps into 0 to
            // 255 the same way.
            int oddKey = ((seed & 65535) >>> 8) - mask;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions each run their own key chain, so both bytes of the seed
            // affect the result.
            for (int index = 0; index < charArray.length; index++) {
                if (index % 2 == 0) {
                    charArray[index] = (char) (charArray[index] ^ evenKey);
                    // After each char is transformed, the key is rotated right by 3 within 8 bits
                    // and XORed with the new char, so every char depends on all earlier chars at
                    // the same parity. For a key of 1, (1 >>> 3) | (1 << 5) = 32, and masking
                    // keeps only the low 8 bits.
                    evenKey = (((evenKey >>> 3) | (evenKey << 5)) ^ charArray[index]) & 255;
                } else {
                    charArray[index] = (char) (charArray[index] ^ oddKey);
                    oddKey = (((oddKey >>> 3) | (oddKey << 5)) ^ charArray[index]) & 255;
                }
            }
            // Stores the interned result so later calls for this slot return the same instance
            // without decoding again.
            cache[slot] = new String(charArray).intern();
        }
        // The cache is read and written without locking, so two threads requesting one slot at the
        // same moment can both decode it; the chain above is deterministic for a given seed, so
        // with the seeds used here they store the same text.
        return cache[slot];
    }

    /**
     * Entry point: each call creates new capability objects, builds the workspace, text-document
     * and window sections in that argument order, and then adds the general section before
     * returning the result.
     */
    public static final ClientCapabilities createClientCapabilities() {
        // The fourth constructor argument is the experimental section, which is left null; the
        // general section has no constructor parameter, so it is set afterwards.
        ClientCapabilities clientCapabilities = new ClientCapabilities(createWorkspaceCapabilities(), createTextDocumentCapabilities(), createWindowCapabilities(), null);
        GeneralClientCapabilities generalClientCapabilities = new GeneralClientCapabilities();
        // Lists the position encodings the client can work with; under the protocol, the server
        // picks one of these and reports its choice in its own capabilities.
        generalClientCapabilities.setPositionEncodings(CollectionsKt.listOf(new String[]{decode(-12104, 8236), decode(-12159, -23319), decode(-12113, 21468)}));
        // Declares the regular-expression engine name and version the client uses, so that
        // patterns the server sends can match that engine.
        generalClientCapabilities.setRegularExpressions(new RegularExpressionsCapabilities(decode(-12160, 30169), decode(-12123, -58)));
        // Turns on cancellation of stale requests; the empty list means no request method is named
        // for automatic retry after a content-modified error.
        generalClientCapabilities.setStaleRequestSupport(new StaleRequestCapabilities(true, CollectionsKt.emptyList()));
        // Names the Markdown parser and its version, so the server can tailor the Markdown it
        // sends in hovers and documentation.
        MarkdownCapabilities markdownCapabilities = new MarkdownCapabilities(decode(-12150, -18999), decode(-12143, -1501));
        // Restricts which HTML tags the server may embed in Markdown content; the list is built
        // from decoded table entries together with literal values.
        markdownCapabilities.setAllowedTags(CollectionsKt.listOf(new String[]{decode(-12155, 14470), decode(-12118, 1608), decode(-12103, 23008), decode(-12141, -14526), decode(-12107, 7579), decode(-12128, -3595), decode(-12099, 5907), decode(-12124, -27993), decode(-12117, 16444), decode(-12121, 17387), decode(-12119, 16263), decode(-12138, -22626), decode(-12109, 22234), decode(-12129, 27557), decode(-12114, -30898), "", decode(-12115, 12837), decode(-12110, -6496), decode(-12126, 372), decode(-12144, 29668), "", decode(-12106, 31194), decode(-12127, 30636), decode(-12156, -3784), decode(-12142, -20088)}));
        generalClientCapabilities.setMarkdown(markdownCapabilities);
        // Attaching the general section last completes the object; the three sections built
        // earlier are already stored by the constructor.
        clientCapabilities.setGeneral(generalClientCapabilities);
        return clientCapabilities;
    }

    /**
     * Builds the workspace section; every sub-capability is created, filled and then attached, so
     * each object is fully set up before the parent refers to it.
     */
    private static final WorkspaceClientCapabilities createWorkspaceCapabilities() {
        WorkspaceClientCapabilities workspaceClientCapabilities = new WorkspaceClientCapabilities();
        // Lets the server ask the client to apply a workspace edit through a workspace/applyEdit
        // request.
        workspaceClientCapabilities.setApplyEdit(true);
        CodeLensWorkspaceCapabilities codeLensWorkspaceCapabilities = new CodeLensWorkspaceCapabilities();
        // Lets the server request that all code lenses be refreshed.
        codeLensWorkspaceCapabilities.setRefreshSupport(true);
        workspaceClientCapabilities.setCodeLens(codeLensWorkspaceCapabilities);
        // Lets the server pull configuration values from the client with workspace/configuration.
        workspaceClientCapabilities.setConfiguration(true);
        DiagnosticWorkspaceCapabilities diagnosticWorkspaceCapabilities = new DiagnosticWorkspaceCapabilities();
        // Lets the server ask the client to refresh pulled diagnostics.
        diagnosticWorkspaceCapabilities.setRefreshSupport(true);
        workspaceClientCapabilities.setDiagnostics(diagnosticWorkspaceCapabilities);
        DidChangeWatchedFilesCapabilities didChangeWatchedFilesCapabilities = new DidChangeWatchedFilesCapabilities();
        // File-watch registrations may arrive at runtime, and with the next setting their glob
        // patterns may be relative to a base folder.
        didChangeWatchedFilesCapabilities.setDynamicRegistration(true);
        didChangeWatchedFilesCapabilities.setRelativePatternSupport(true);
        workspaceClientCapabilities.setDidChangeWatchedFiles(didChangeWatchedFilesCapabilities);
        // Commands the server can execute may be registered dynamically rather than only through
        // the server's initial capabilities.
        ExecuteCommandCapabilities executeCommandCapabilities = new ExecuteCommandCapabilities();
        executeCommandCapabilities.setDynamicRegistration(true);
        workspaceClientCapabilities.setExecuteCommand(executeCommandCapabilities);
        FileOperationsWorkspaceCapabilities fileOperationsWorkspaceCapabilities = new FileOperationsWorkspaceCapabilities();
        // Enables all six file-operation messages: will-requests sent before a create, delete or
        // rename, which may return edits, and did-notifications sent after the operation.
        fileOperationsWorkspaceCapabilities.setWillCreate(true);
        fileOperationsWorkspaceCapabilities.setWillDelete(true);
        fileOperationsWorkspaceCapabilities.setWillRename(true);
        fileOperationsWorkspaceCapabilities.setDidCreate(true);
        fileOperationsWorkspaceCapabilities.setDidDelete(true);
        fileOperationsWorkspaceCapabilities.setDidRename(true);
        workspaceClientCapabilities.setFileOperations(fileOperationsWorkspaceCapabilities);
        InlayHintWorkspaceCapabilities inlayHintWorkspaceCapabilities = new InlayHintWorkspaceCapabilities();
        // Lets the server ask the client to refresh all inlay hints.
        inlayHintWorkspaceCapabilities.setRefreshSupport(true);
        workspaceClientCapabilities.setInlayHint(inlayHintWorkspaceCapabilities);
        SymbolCapabilities symbolCapabilities = new SymbolCapabilities();
        symbolCapabilities.setDynamicRegistration(true);
        // Workspace symbol results may use any kind in CapabilityValues.SYMBOL_KINDS; the same
        // list is also given to document symbols in the text-document section.
        symbolCapabilities.setSymbolKind(new SymbolKindCapabilities(CapabilityValues.SYMBOL_KINDS));
        // Names the one workspace symbol property the client can fill in later through a resolve
        // request.
        symbolCapabilities.setResolveSupport(new WorkspaceSymbolResolveSupportCapabilities(CollectionsKt.listOf(decode(-12135, -19797))));
        workspaceClientCapabilities.setSymbol(symbolCapabilities);
        WorkspaceEditCapabilities workspaceEditCapabilities = new WorkspaceEditCapabilities();
        // Workspace edits may carry versioned per-document changes instead of only a plain map of
        // URI to edits.
        workspaceEditCapabilities.setDocumentChanges(true);
        // Tells the server the client converts line endings in applied edits to its own
        // convention.
        workspaceEditCapabilities.setNormalizesLineEndings(true);
        // Lists the three resource operations a workspace edit may contain, such as file creates
        // or renames, beyond plain text changes.
        workspaceEditCapabilities.setResourceOperations(CollectionsKt.listOf(new String[]{decode(-12158, -5837), decode(-12097, 10662), decode(-12132, -27512)}));
        // Chooses, from the protocol's fixed set, how the client handles a workspace edit that
        // fails partway through.
        workspaceEditCapabilities.setFailureHandling(decode(-12102, -18533));
        // Leaves change-annotation support unset on workspace edits.
        workspaceEditCapabilities.setChangeAnnotationSupport(null);
        workspaceClientCapabilities.setWorkspaceEdit(workspaceEditCapabilities);
        workspaceClientCapabilities.setWorkspaceFolders(true);
        return workspaceClientCapabilities;
    }

    /**
     * Builds the text-document section; each feature object is created, configured and attached in
     * turn, and most features accept dynamic registration.
     */
    private static final TextDocumentClientCapabilities createTextDocumentCapabilities() {
        TextDocumentClientCapabilities textDocumentClientCapabilities = new TextDocumentClientCapabilities();
        CodeActionCapabilities codeActionCapabilities = new CodeActionCapabilities();
        codeActionCapabilities.setDynamicRegistration(true);
        // Names the one code action property the client can fill in later through
        // codeAction/resolve.
        codeActionCapabilities.setResolveSupport(new CodeActionResolveSupportCapabilities(CollectionsKt.listOf(decode(-12098, 24578))));
        // Makes the client keep the data field of a code action between the list request and the
        // resolve request, so the server can look up its own state.
        codeActionCapabilities.setDataSupport(true);
        // The client can mark a preferred action and show disabled actions with their reasons, and
        // it applies change annotations that code action edits carry.
        codeActionCapabilities.setIsPreferredSupport(true);
        codeActionCapabilities.setDisabledSupport(true);
        codeActionCapabilities.setHonorsChangeAnnotations(true);
        CodeActionLiteralSupportCapabilities codeActionLiteralSupportCapabilities = new CodeActionLiteralSupportCapabilities();
        CodeActionKindCapabilities codeActionKindCapabilities = new CodeActionKindCapabilities();
        // Declares which code action kinds the server may use in CodeAction literals; the literal
        // support object set below also tells the server it may return full CodeAction objects
        // rather than bare Commands.
        codeActionKindCapabilities.setValueSet(CollectionsKt.listOf(new String[]{"", decode(-12140, 9626), decode(-12154, -12356), decode(-12130, 5144), decode(-12125, -15093), decode(-12105, -29083), decode(-12131, 4201), decode(-12101, -4331), decode(-12120, -8446)}));
        codeActionLiteralSupportCapabilities.setCodeActionKind(codeActionKindCapabilities);
        codeActionCapabilities.setCodeActionLiteralSupport(codeActionLiteralSupportCapabilities);
        textDocumentClientCapabilities.setCodeAction(codeActionCapabilities);
        CodeLensCapabilities codeLensCapabilities = new CodeLensCapabilities();
        codeLensCapabilities.setDynamicRegistration(true);
        textDocumentClientCapabilities.setCodeLens(codeLensCapabilities);
        // Completion is assembled bottom-up: the item capabilities are filled over the next lines
        // and attached to the completion object only after all item settings are done.
        CompletionCapabilities completionCapabilities = new CompletionCapabilities();
        completionCapabilities.setDynamicRegistration(true);
        CompletionItemCapabilities completionItemCapabilities = new CompletionItemCapabilities();
        // Lists the item properties the server may send once as list-level defaults instead of
        // repeating them on each item.
        completionCapabilities.setCompletionList(new CompletionListCapabilities(CollectionsKt.listOf(new String[]{decode(-12137, -13150), decode(-12149, -8752)})));
        // The client does not accept commit characters on items, so the server should not expect
        // them to be honored.
        completionItemCapabilities.setCommitCharactersSupport(false);
        // Completion kinds come from CapabilityValues.COMPLETION_ITEM_KINDS; context support makes
        // the client report how completion was triggered.
        completionCapabilities.setCompletionItemKind(new CompletionItemKindCapabilities(CapabilityValues.COMPLETION_ITEM_KINDS));
        completionCapabilities.setContextSupport(true);
        completionItemCapabilities.setDeprecatedSupport(true);
        // Documentation formats the client renders for completion items; the protocol reads the
        // list order as the client's preference.
        completionItemCapabilities.setDocumentationFormat(CollectionsKt.listOf(new String[]{decode(-12108, -32008), decode(-12139, -21404)}));
        // The client accepts insert-and-replace edits and label details, and with preselect turned
        // off the server's preselect flag is not used.
        completionItemCapabilities.setInsertReplaceSupport(true);
        completionItemCapabilities.setLabelDetailsSupport(true);
        completionItemCapabilities.setPreselectSupport(false);
        // Names the one completion item property that may be computed lazily through
        // completionItem/resolve.
        completionItemCapabilities.setResolveSupport(new CompletionItemResolveSupportCapabilities(CollectionsKt.listOf(decode(-12112, 3261))));
        completionItemCapabilities.setSnippetSupport(true);
        // Only the Deprecated tag is declared, so the server may tag items as deprecated in
        // addition to the older deprecated flag enabled above.
        completionItemCapabilities.setTagSupport(new CompletionItemTagSupportCapabilities(CollectionsKt.listOf(CompletionItemTag.Deprecated)));
        completionCapabilities.setCompletionItem(completionItemCapabilities);
        textDocumentClientCapabilities.setCompletion(completionCapabilities);
        ColorProviderCapabilities colorProviderCapabilities = new ColorProviderCapabilities();
        colorProviderCapabilities.setDynamicRegistration(true);
        textDocumentClientCapabilities.setColorProvider(colorProviderCapabilities);
        DefinitionCapabilities definitionCapabilities = new DefinitionCapabilities();
        definitionCapabilities.setDynamicRegistration(true);
        // Allows definition results as LocationLink values, which carry the origin range and the
        // target's selection range.
        definitionCapabilities.setLinkSupport(true);
        textDocumentClientCapabilities.setDefinition(definitionCapabilities);
        DocumentHighlightCapabilities documentHighlightCapabilities = new DocumentHighlightCapabilities();
        documentHighlightCapabilities.setDynamicRegistration(true);
        textDocumentClientCapabilities.setDocumentHighlight(documentHighlightCapabilities);
        DocumentLinkCapabilities documentLinkCapabilities = new DocumentLinkCapabilities();
        documentLinkCapabilities.setDynamicRegistration(true);
        // Document links may carry a tooltip shown by the client.
        documentLinkCapabilities.setTooltipSupport(true);
        textDocumentClientCapabilities.setDocumentLink(documentLinkCapabilities);
        DocumentSymbolCapabilities documentSymbolCapabilities = new DocumentSymbolCapabilities();
        documentSymbolCapabilities.setDynamicRegistration(true);
        // The server may return nested DocumentSymbol trees instead of flat SymbolInformation
        // lists, and the client supports a label for the provider.
        documentSymbolCapabilities.setHierarchicalDocumentSymbolSupport(true);
        documentSymbolCapabilities.setSymbolKind(new SymbolKindCapabilities(CapabilityValues.SYMBOL_KINDS));
        documentSymbolCapabilities.setLabelSupport(true);
        // Document symbols may carry any tag in CapabilityValues.SYMBOL_TAGS.
        documentSymbolCapabilities.setTagSupport(new SymbolTagSupportCapabilities(CapabilityValues.SYMBOL_TAGS));
        textDocumentClientCapabilities.setDocumentSymbol(documentSymbolCapabilities);
        FoldingRangeCapabilities foldingRangeCapabilities = new FoldingRangeCapabilities();
        foldingRangeCapabilities.setDynamicRegistration(true);
        // Folding ranges may start and end in the middle of a line, not just on whole lines.
        foldingRangeCapabilities.setLineFoldingOnly(false);
        FoldingRangeKindSupportCapabilities foldingRangeKindSupportCapabilities = new FoldingRangeKindSupportCapabilities();
        // Declares three folding range kinds the client recognizes.
        foldingRangeKindSupportCapabilities.setValueSet(CollectionsKt.listOf(new String[]{decode(-12136, 21896), decode(-12100, 5041), decode(-12122, 7653)}));
        foldingRangeCapabilities.setFoldingRangeKind(foldingRangeKindSupportCapabilities);
        FoldingRangeSupportCapabilities foldingRangeSupportCapabilities = new FoldingRangeSupportCapabilities();
        // The server may supply the text shown in place of a collapsed range.
        foldingRangeSupportCapabilities.setCollapsedText(true);
        foldingRangeCapabilities.setFoldingRange(foldingRangeSupportCapabilities);
        textDocumentClientCapabilities.setFoldingRange(foldingRangeCapabilities);
        FormattingCapabilities formattingCapabilities = new FormattingCapabilities();
        formattingCapabilities.setDynamicRegistration(true);
        textDocumentClientCapabilities.setFormatting(formattingCapabilities);
        ImplementationCapabilities implementationCapabilities = new ImplementationCapabilities();
        implementationCapabilities.setDynamicRegistration(true);
        // As with definitions, implementation results may be LocationLink values.
        implementationCapabilities.setLinkSupport(true);
        textDocumentClientCapabilities.setImplementation(implementationCapabilities);
        LinkedEditingRangeCapabilities linkedEditingRangeCapabilities = new LinkedEditingRangeCapabilities();
        linkedEditingRangeCapabilities.setDynamicRegistration(true);
        textDocumentClientCapabilities.setLinkedEditingRange(linkedEditingRangeCapabilities);
        RangeFormattingCapabilities rangeFormattingCapabilities = new RangeFormattingCapabilities();
        rangeFormattingCapabilities.setDynamicRegistration(true);
        textDocumentClientCapabilities.setRangeFormatting(rangeFormattingCapabilities);
        OnTypeFormattingCapabilities onTypeFormattingCapabilities = new OnTypeFormattingCapabilities();
        // Unlike most features here, on-type formatting is declared without dynamic registration,
        // so the server must announce it in its initial capabilities.
        onTypeFormattingCapabilities.setDynamicRegistration(false);
        textDocumentClientCapabilities.setOnTypeFormatting(onTypeFormattingCapabilities);
        HoverCapabilities hoverCapabilities = new HoverCapabilities();
        hoverCapabilities.setDynamicRegistration(true);
        // Hover content formats in order of client preference; the signature documentation list
        // below holds the same two decoded entries in the reverse order.
        hoverCapabilities.setContentFormat(CollectionsKt.listOf(new String[]{decode(-12157, 24289), decode(-12153, 20386)}));
        textDocumentClientCapabilities.setHover(hoverCapabilities);
        InlayHintCapabilities inlayHintCapabilities = new InlayHintCapabilities();
        inlayHintCapabilities.setDynamicRegistration(true);
        // Names three inlay hint properties the client can fill in later through
        // inlayHint/resolve.
        inlayHintCapabilities.setResolveSupport(new InlayHintResolveSupportCapabilities(CollectionsKt.listOf(new String[]{decode(-12134, -9577), decode(-12133, -12410), decode(-12111, -18283)})));
        textDocumentClientCapabilities.setInlayHint(inlayHintCapabilities);
        SelectionRangeCapabilities selectionRangeCapabilities = new SelectionRangeCapabilities();
        selectionRangeCapabilities.setDynamicRegistration(true);
        textDocumentClientCapabilities.setSelectionRange(selectionRangeCapabilities);
        ReferencesCapabilities referencesCapabilities = new ReferencesCapabilities();
        referencesCapabilities.setDynamicRegistration(true);
        textDocumentClientCapabilities.setReferences(referencesCapabilities);
        SignatureHelpCapabilities signatureHelpCapabilities = new SignatureHelpCapabilities();
        signatureHelpCapabilities.setDynamicRegistration(true);
        // The client sends signature help context, including whether help was already active, and
        // understands an active parameter set per signature.
        signatureHelpCapabilities.setContextSupport(true);
        SignatureInformationCapabilities signatureInformationCapabilities = new SignatureInformationCapabilities();
        signatureInformationCapabilities.setActiveParameterSupport(true);
        // Same two entries as the hover list but in the opposite order, so the preferred
        // documentation format for signatures differs from the preferred hover format.
        signatureInformationCapabilities.setDocumentationFormat(CollectionsKt.listOf(new String[]{decode(-12153, 20386), decode(-12157, 24289)}));
        signatureHelpCapabilities.setSignatureInformation(signatureInformationCapabilities);
        textDocumentClientCapabilities.setSignatureHelp(signatureHelpCapabilities);
        SynchronizationCapabilities synchronizationCapabilities = new SynchronizationCapabilities();
        synchronizationCapabilities.setDynamicRegistration(true);
        // The client sends will-save and did-save notifications.
        synchronizationCapabilities.setWillSave(true);
        synchronizationCapabilities.setDidSave(true);
        textDocumentClientCapabilities.setSynchronization(synchronizationCapabilities);
        TypeDefinitionCapabilities typeDefinitionCapabilities = new TypeDefinitionCapabilities();
        typeDefinitionCapabilities.setDynamicRegistration(true);
        // Type definition results may also be LocationLink values.
        typeDefinitionCapabilities.setLinkSupport(true);
        textDocumentClientCapabilities.setTypeDefinition(typeDefinitionCapabilities);
        DiagnosticCapabilities diagnosticCapabilities = new DiagnosticCapabilities();
        diagnosticCapabilities.setDynamicRegistration(true);
        // Pulled diagnostics may include reports for related documents besides the one requested.
        diagnosticCapabilities.setRelatedDocumentSupport(true);
        textDocumentClientCapabilities.setDiagnostic(diagnosticCapabilities);
        PublishDiagnosticsCapabilities publishDiagnosticsCapabilities = new PublishDiagnosticsCapabilities();
        publishDiagnosticsCapabilities.setCodeDescriptionSupport(true);
        publishDiagnosticsCapabilities.setDataSupport(true);
        // Published diagnostics may carry a code description link, opaque data, and related
        // locations.
        publishDiagnosticsCapabilities.setRelatedInformation(true);
        // The tag support field holds either a boolean or a tag list; the right side is chosen so
        // the allowed values from CapabilityValues.DIAGNOSTIC_TAGS are sent.
        publishDiagnosticsCapabilities.setTagSupport(Either.forRight(new DiagnosticsTagSupport(CapabilityValues.DIAGNOSTIC_TAGS)));
        // The client reads the document version attached to published diagnostics.
        publishDiagnosticsCapabilities.setVersionSupport(true);
        textDocumentClientCapabilities.setPublishDiagnostics(publishDiagnosticsCapabilities);
        TypeHierarchyCapabilities typeHierarchyCapabilities = new TypeHierarchyCapabilities();
        typeHierarchyCapabilities.setDynamicRegistration(true);
        textDocumentClientCapabilities.setTypeHierarchy(typeHierarchyCapabilities);
        CallHierarchyCapabilities callHierarchyCapabilities = new CallHierarchyCapabilities();
        callHierarchyCapabilities.setDynamicRegistration(true);
        textDocumentClientCapabilities.setCallHierarchy(callHierarchyCapabilities);
        RenameCapabilities renameCapabilities = new RenameCapabilities();
        renameCapabilities.setDynamicRegistration(true);
        // The client sends prepareRename first; when the server answers with the default behavior,
        // the client picks the identifier under the cursor.
        renameCapabilities.setPrepareSupport(true);
        renameCapabilities.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
        renameCapabilities.setHonorsChangeAnnotations(true);
        textDocumentClientCapabilities.setRename(renameCapabilities);
        LinkedEditingRangeCapabilities linkedEditingRangeCapabilities2 = new LinkedEditingRangeCapabilities();
        linkedEditingRangeCapabilities2.setDynamicRegistration(true);
        textDocumentClientCapabilities.setLinkedEditingRange(linkedEditingRangeCapabilities2);
        SemanticTokensCapabilities semanticTokensCapabilities = new SemanticTokensCapabilities();
        semanticTokensCapabilities.setDynamicRegistration(true);
        SemanticTokensClientCapabilitiesRequests semanticTokensClientCapabilitiesRequests = new SemanticTokensClientCapabilitiesRequests();
        SemanticTokensClientCapabilitiesRequestsFull semanticTokensClientCapabilitiesRequestsFull = new SemanticTokensClientCapabilitiesRequestsFull();
        // Full semantic token requests support delta responses, so the server can send only
        // changes since the previous result.
        semanticTokensClientCapabilitiesRequestsFull.setDelta(true);
        // The full setting holds either a boolean or an options object; the right side is chosen
        // so the delta flag can be sent.
        semanticTokensClientCapabilitiesRequests.setFull(Either.forRight(semanticTokensClientCapabilitiesRequestsFull));
        // The left boolean false declares that the client does not request semantic tokens for a
        // range.
        semanticTokensClientCapabilitiesRequests.setRange(Either.forLeft(false));
        semanticTokensCapabilities.setRequests(semanticTokensClientCapabilitiesRequests);
        // Token types and modifiers are taken from the names registered in the semantic token
        // registries when this method runs.
        semanticTokensCapabilities.setTokenTypes(SemanticTokenTypes.registeredNames());
        semanticTokensCapabilities.setTokenModifiers(SemanticTokenModifiers.registeredNames());
        // Declares the single token encoding format the client reads.
        semanticTokensCapabilities.setFormats(CollectionsKt.listOf(decode(-12116, -23007)));
        // Tokens may overlap and span lines, the server may cancel token requests, and the client
        // keeps its own syntax highlighting under semantic tokens.
        semanticTokensCapabilities.setOverlappingTokenSupport(true);
        semanticTokensCapabilities.setMultilineTokenSupport(true);
        semanticTokensCapabilities.setServerCancelSupport(true);
        semanticTokensCapabilities.setAugmentsSyntaxTokens(true);
        textDocumentClientCapabilities.setSemanticTokens(semanticTokensCapabilities);
        return textDocumentClientCapabilities;
    }

    /**
     * Builds the window section: progress, show-document and show-message settings.
     */
    private static final WindowClientCapabilities createWindowCapabilities() {
        WindowClientCapabilities windowClientCapabilities = new WindowClientCapabilities();
        // Lets the server create and report work-done progress that the client displays.
        windowClientCapabilities.setWorkDoneProgress(true);
        ShowDocumentCapabilities showDocumentCapabilities = new ShowDocumentCapabilities();
        // Lets the server ask the client to open a document with window/showDocument.
        showDocumentCapabilities.setSupport(true);
        windowClientCapabilities.setShowDocument(showDocumentCapabilities);
        WindowShowMessageRequestCapabilities windowShowMessageRequestCapabilities = new WindowShowMessageRequestCapabilities();
        WindowShowMessageRequestActionItemCapabilities windowShowMessageRequestActionItemCapabilities = new WindowShowMessageRequestActionItemCapabilities();
        // Action items in show-message requests may carry extra properties, which the client keeps
        // and returns unchanged with the selected item.
        windowShowMessageRequestActionItemCapabilities.setAdditionalPropertiesSupport(true);
        windowShowMessageRequestCapabilities.setMessageActionItem(windowShowMessageRequestActionItemCapabilities);
        windowClientCapabilities.setShowMessage(windowShowMessageRequestCapabilities);
        return windowClientCapabilities;
    }
}
