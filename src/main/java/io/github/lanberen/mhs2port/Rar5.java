/*
 * Reads a whole RAR5 archive into memory, walks its headers one by one, and writes each file entry
 * under an output folder. Stored entries are copied as they are; compressed entries go through a
 * Huffman and LZ decoder. extract drives the loop: it parses vint fields with readVint, rejects
 * encrypted, multi-volume and unsupported entries with a RarException keyed through MESSAGES, and
 * hands compressed data to one shared Unpacker. The Unpacker keeps its history, recent distances
 * and tables from one entry to the next, so solid entries can refer back to earlier output. It
 * decodes with Bits and tables from buildTable, writes into Out, and applies the recorded filters
 * afterwards.
 */
package io.github.lanberen.mhs2port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Extrator Java puro para arquivos <b>RAR5</b>, incluindo o descompressor do formato.
 *
 * <p>Escopo:
 * <ul>
 *   <li>RAR antigo (versão 4) <b>não</b> é suportado — salve como RAR5 ou ZIP;
 * <li>archives <b>multi-volume</b> (split) não são suportados;
 * <li>arquivos <b>criptografados</b> ({@code err_rar_encrypted}) não são suportados;
 * <li>entradas armazenadas (sem compressão) e comprimidas na versão 0 do algoritmo;
 * <li>arquivos com mais de ~2 GB descompactados não são extraídos.
 * </ul>
 * Mensagens de erro são identificadas por chaves {@code err_*}.
 */
final class Rar5 {

    /**
     * Maps each err_* key to an English template; RarException formats the template with
     * String.format, so a %s placeholder takes the exception's arguments.
     */
    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put("err_rar_old",        "old RAR (version 4) isn't supported: save it again as RAR5 or ZIP");
        MESSAGES.put("err_rar_encrypted",  "encrypted RAR archives aren't supported");
        MESSAGES.put("err_rar_multivolume","multi-volume RAR archives aren't supported");
        MESSAGES.put("err_rar_version",    "RAR compression version %s isn't supported");
        MESSAGES.put("err_rar_truncated",  "the RAR archive is cut short");
        MESSAGES.put("err_rar_bad_data",   "the RAR archive is damaged");
        MESSAGES.put("err_rar_too_big",    "a file in the RAR archive is too big");
        MESSAGES.put("err_rar_crc",        "checksum mismatch for %s");
        MESSAGES.put("err_unsafe_path",    "the archive has a path that leaves its folder: %s");
    }

    /** Assinatura RAR5: {@code Rar!\x1A\x07\x01\x00}. */
    static final byte[] SIGNATURE =
            new byte[] {'R', 'a', 'r', '!', 0x1A, 0x07, 0x01, 0x00};

    /** Erro de extração (input corrompido ou não suportado). */
    static final class RarException extends RuntimeException {
        RarException(String messageKey, Object... args) {
            // An unknown key falls back to the key itself, which is then formatted with the
            // arguments.
            super(String.format(Locale.ROOT,
                    MESSAGES.getOrDefault(messageKey, messageKey), args));
        }
    }

    private Rar5() {}

    /** Verifica os 8 bytes iniciais (assinatura RAR5). */
    public static boolean isRar5(byte[] data) {
        // Only the first 8 bytes are compared; anything after them is ignored.
        if (data.length < SIGNATURE.length) return false;
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (data[i] != SIGNATURE[i]) return false;
        }
        return true;
    }

    // ----------------------------------------------------------------- helpers

    /** vint: 7 bits úteis por byte, bit alto = continua. */
    private static long[] readVint(byte[] data, int pos) {
        // Returns {value, next position}; for example, bytes 0x85 0x01 give 5 | (1 << 7) = 133 and
        // a position two bytes further on.
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            // Running off the end of the array raises a truncated error rather than an index
            // exception.
            if (pos >= data.length) throw new RarException("err_rar_truncated");
            int b = data[pos++] & 0xFF;
            // Groups past bit 63 are still consumed but dropped, so a long run of continuation
            // bytes never shifts beyond the 64-bit value.
            if (shift < 63) v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
        }
        return new long[] {v, pos};
    }

    // ----------------------------------------------------------------- huffman

    private static final int BITS = 15;

    /** Constrói a tabela de decodificação (2^15 entradas → len | símbolo<<4). */
    static int[] buildTable(int[] lengths, int off, int n) {
        // Counts how many symbols use each code length from 1 to 15; length 0 means the symbol has
        // no code.
        int[] count = new int[16];
        for (int i = 0; i < n; i++) {
            int l = lengths[off + i];
            if (l != 0) count[l]++;
        }
        int[] next = new int[17];
        // next[i] becomes the first canonical code of length i, computed as (code + count[i-1]) <<
        // 1; lengths {1,2,2} give count[1]=1 and count[2]=2, so the codes are 0, 10 and 11.
        int code = 0;
        for (int i = 1; i < 16; i++) {
            code = (i > 1) ? (code + count[i - 1]) << 1 : 0;
            next[i] = code;
        }
        // The table is indexed by the next 15 input bits, so a single peek(15) lookup decodes any
        // symbol; slots that no code covers stay 0, and callers treat them as damaged data.
        int[] table = new int[1 << BITS];
        for (int i = 0; i < n; i++) {
            int l = lengths[off + i];
            if (l == 0) continue;
            int c = next[l]++;
            // A code of length l fills 2^(15-l) consecutive slots; with lengths {1,2,2}, symbol 0
            // fills slots 0..16383 and symbol 1 (code 2) fills 16384..24575.
            int start = c << (BITS - l);
            int end = (c + 1) << (BITS - l);
            // A set of lengths that asks for more codes than exist would run past 2^15 slots, and
            // is reported as damaged.
            if (end > table.length) throw new RarException("err_rar_bad_data");
            Arrays.fill(table, start, end, l | (i << 4));
        }
        return table;
    }

    // ----------------------------------------------------------------- bits

    /** Leitor de bits MSB-primeiro sobre um array do buffer de compressão. */
    static final class Bits {
        final byte[] data;
        /**
         * Counts bits from the start of the array; bit 7 of byte 0 is read first.
         */
        long pos; // posição em bits

        Bits(byte[] data, long bitPos) {
            this.data = data;
            this.pos = bitPos;
        }

        /** Lê 0..24 bits sem consumir. */
        int peek(int n) {
            // Loads three bytes from the current byte and shifts out the bits already used in it;
            // at least 17 valid bits remain, enough for 15-bit lookups and 16-bit reads. For
            // example, pos = 11 starts at byte 1 after shifting 3 bits.
            long off = pos >>> 3;
            // Needs two bytes after the current one; unpack pads its input with 32 zero bytes so
            // reads near the end of the real data stay in range.
            if (off + 2 >= data.length) throw new RarException("err_rar_truncated");
            int byteOff = (int) off;
            int bits = ((data[byteOff] & 0xFF) << 16)
                    | ((data[byteOff + 1] & 0xFF) << 8)
                    | (data[byteOff + 2] & 0xFF);
            bits <<= (int) (pos & 7);
            bits &= 0xFFFFFF;
            return bits >>> (24 - n);
        }

        int read(int n) {
            int v = peek(n);
            pos += n;
            return v;
        }

        /** Lê vários bits encadeando chunks de até 16 bits. */
        int readBig(int n) {
            // Reads in steps of at most 16 bits and joins them most significant first; n = 20
            // reads 16 bits and then 4, giving first << 4 | second.
            int v = 0;
            while (n > 0) {
                int step = Math.min(n, 16);
                v = (v << step) | read(step);
                n -= step;
            }
            return v;
        }
    }

    // ----------------------------------------------------------------- saída

    /** Buffer de saída com crescimento dinâmico. */
    static final class Out {
        /**
         * buf starts at 64 KiB; only buf[0..size) holds output and the rest is spare capacity.
         */
        byte[] buf = new byte[1 << 16];
        int size;

        void put(int b) {
            if (size == buf.length) grow(size + 1);
            buf[size++] = (byte) b;
        }

        void grow(int need) {
            // A negative need comes from an int overflow of size + length in the caller; capacity
            // never goes above Integer.MAX_VALUE - 8.
            if (need < 0 || need > Integer.MAX_VALUE - 8) throw new RarException("err_rar_too_big");
            int cap = buf.length;
            while (cap < need) {
                // Doubles until the need fits; once past 2^30 it jumps straight to the ceiling, so
                // doubling never overflows.
                cap = (cap < (1 << 30)) ? cap << 1 : Integer.MAX_VALUE - 8;
            }
            buf = Arrays.copyOf(buf, cap);
        }

        /** Copia {@code length} bytes a partir de {@code backRef} posições atrás de size. */
        void copy(int length, long backRef) {
            // backRef counts back from size, so 1 means the last byte written; zero or anything
            // reaching before the buffer start is damaged data.
            if (backRef > size || backRef <= 0) throw new RarException("err_rar_bad_data");
            if (size + length > buf.length) grow(size + length);
            int src = (int) (size - backRef);
            // When the distance is shorter than the length, the loop copies byte by byte so bytes
            // written in this same copy are read back: distance 1 and length 4 after "a" give
            // "aaaa". arraycopy behaves as if through a temporary copy and would not repeat the
            // pattern.
            if (backRef >= length) {
                System.arraycopy(buf, src, buf, size, length);
            } else {
                for (int i = 0; i < length; i++) {
                    buf[size + i] = buf[src + i];
                }
            }
            size += length;
        }
    }

    // ----------------------------------------------------------------- filtros

    /** Aplica um filtro de pós-processamento in-place sobre {@code buf[pos..pos+size)}. */
    static void filter(byte[] buf, int pos, int size, int type, int channels) {
        // type comes from the 3-bit filter field that unpack reads: 0 delta, 1 E8, 2 E8E9, 3 ARM.
        switch (type) {
            case 0: { // delta
                // Input holds all bytes of channel 0, then channel 1, and so on; each output byte
                // is the channel's previous output minus the next input byte. With channels 2 and
                // input [1,1,2,2], the output is [255,254,254,252].
                byte[] dst = new byte[size];
                int src = pos;
                for (int c = 0; c < channels; c++) {
                    int prev = 0;
                    for (int i = c; i < size; i += channels) {
                        prev = (prev - buf[src++]) & 0xFF;
                        dst[i] = (byte) prev;
                    }
                }
                System.arraycopy(dst, 0, buf, pos, size);
                break;
            }
            case 1: // E8
            case 2: { // E8E9
                int cmpByte2 = type == 2 ? 0xE9 : 0xE8;
                // Stops 4 bytes before the end, so the 32-bit operand after an opcode byte always
                // lies inside the range.
                for (int i = 0; i + 4 < size; ) {
                    int b = buf[pos + i] & 0xFF;
                    i++;
                    if (b == 0xE8 || b == cmpByte2) {
                        // offset is the operand's position in the buffer passed in, modulo 2^24.
                        long offset = (i + (long) pos) % 0x1000000;
                        int p = pos + i;
                        long addr = readLe32(buf, p);
                        // The operand is read as a signed 32-bit address. A negative one that
                        // turns non-negative when offset is added gets 2^24 added; a non-negative
                        // one below 2^24 has offset subtracted; anything else is left alone. At
                        // offset 0x100, operand 0x180 becomes 0x80.
                        if ((addr & 0x80000000L) != 0) {
                            if (((offset + addr) & 0x80000000L) == 0) {
                                writeLe32(buf, p, (addr + 0x1000000) & 0xFFFFFFFFL);
                            }
                        } else if (((addr - 0x1000000) & 0x80000000L) != 0) {
                            writeLe32(buf, p, (addr - offset) & 0xFFFFFFFFL);
                        }
                        // Skips the 4 operand bytes so an 0xE8 inside an operand is never taken as
                        // an opcode.
                        i += 4;
                    }
                }
                break;
            }
            case 3: { // ARM
                // Walks 4-byte words; in a word whose byte 3 is 0xEB, the 24-bit field in bytes
                // 0..2 is reduced by the word index, position / 4, wrapping modulo 2^24. At
                // position 8, field 0x10 becomes 0x0E.
                for (int i = 0; i < size - 3; i += 4) {
                    if ((buf[pos + i + 3] & 0xFF) == 0xEB) {
                        long offset = ((long) pos + i) / 4;
                        long v = (buf[pos + i] & 0xFF)
                                | ((buf[pos + i + 1] & 0xFF) << 8)
                                | ((buf[pos + i + 2] & 0xFF) << 16);
                        v = (v - offset) & 0xFFFFFF;
                        buf[pos + i] = (byte) v;
                        buf[pos + i + 1] = (byte) (v >>> 8);
                        buf[pos + i + 2] = (byte) (v >>> 16);
                    }
                }
                break;
            }
            default:
                throw new RarException("err_rar_bad_data");
        }
    }

    private static long readLe32(byte[] b, int p) {
        // Returns the 32-bit little-endian value as a non-negative long.
        return (b[p] & 0xFFL) | ((b[p + 1] & 0xFFL) << 8)
                | ((b[p + 2] & 0xFFL) << 16) | ((b[p + 3] & 0xFFL) << 24);
    }

    private static void writeLe32(byte[] b, int p, long v) {
        // Only the low 32 bits of v are stored, least significant byte first.
        b[p] = (byte) v;
        b[p + 1] = (byte) (v >> 8);
        b[p + 2] = (byte) (v >> 16);
        b[p + 3] = (byte) (v >> 24);
    }

    // ----------------------------------------------------------------- descompressor

    static final int MAIN_CODES = 306;
    /**
     * The four table sizes add up to 430 code lengths, read in the order main, distance, low
     * distance, length.
     */
    static final int DIST_CODES = 64;
    static final int LOW_DIST_CODES = 16;
    static final int REV_CODES = 44;
    static final int BIT_LEN_COUNT = 20;
    private static final int HUFF_TABLE = MAIN_CODES + DIST_CODES
            + LOW_DIST_CODES + REV_CODES;

    /** Estado do unpacker, preservado entre os arquivos de um arquivo sólido. */
    static final class Unpacker {
        /**
         * hist keeps all output so far, across solid entries, and back-references index into it.
         */
        final Out hist = new Out();
        /**
         * The four most recent distances, newest first; lastLen is the length of the latest match,
         * which symbol 257 replays.
         */
        long[] oldDist = {0, 0, 0, 0};
        int lastLen;
        /**
         * The four decoding tables; null until a block carries table data.
         */
        int[][] tabs;

        void reset() {
            oldDist = new long[] {0, 0, 0, 0};
            lastLen = 0;
            tabs = null;
        }

        /** Descomprime {@code unpackedSize} bytes a partir do array de compressão. */
        byte[] unpack(byte[] packed, long unpackedSize, boolean solid) {
            // A non-solid entry clears history, distances and tables; a solid entry keeps them, so
            // its matches can reach into earlier files and its blocks can reuse earlier tables.
            if (!solid) {
                hist.size = 0;
                reset();
            }
            // Caps one entry at 2^31 - 65 bytes so the size fits in an int.
            if (unpackedSize > (1L << 31) - 65) throw new RarException("err_rar_too_big");
            final int fileSize = (int) unpackedSize;
            final int start = hist.size;

            // The 32 padding bytes let Bits.peek read past the last real byte near the end of a
            // block.
            final byte[] src = Arrays.copyOf(packed, packed.length + 32);
            final int packBytes = packed.length;
            // Filters are only recorded during decoding and applied afterwards to the returned
            // copy, so hist keeps unfiltered bytes for later matches.
            final List<long[]> filters = new ArrayList<>(); // {offset, size, type, channels}

            // These are written back to the fields after the loop, so the next solid entry
            // continues from them.
            long[] oldDist = this.oldDist;
            int lastLen = this.lastLen;
            int[][] tabs = this.tabs;
            // end is the history position where this entry's output finishes.
            final long end = start + unpackedSize;

            int in = 0;
            while (true) {
                // A block header is a flags byte, a checksum byte, then 1 to 3 little-endian size
                // bytes.
                if (in + 3 > packBytes) throw new RarException("err_rar_truncated");
                int blockFlags = src[in] & 0xFF;
                int checkSum = src[in + 1] & 0xFF;
                // Bits 3 and 4 of flags hold the size byte count minus one; a count of 4 is
                // rejected.
                int byteCount = ((blockFlags >> 3) & 3) + 1;
                if (byteCount == 4) throw new RarException("err_rar_bad_data");
                long blockSize = 0;
                for (int b = 0; b < byteCount; b++) {
                    blockSize |= (src[in + 2 + b] & 0xFFL) << (b * 8);
                }
                // The checksum is 0x5A XOR flags XOR each size byte; flags 0x80 with size 0x10
                // give 0xCA.
                int h = (0x5A ^ blockFlags);
                for (int b = 0; b < byteCount; b++) h ^= (int) ((blockSize >> (b * 8)) & 0xFF);
                if ((h & 0xFF) != checkSum) throw new RarException("err_rar_bad_data");

                // The low 3 bits hold the number of valid bits in the block's last byte, minus
                // one; bit 6 marks the last block and bit 7 says table data comes first.
                int bitSize = (blockFlags & 7) + 1;
                boolean lastBlock = (blockFlags & 0x40) != 0;
                boolean tableInc = (blockFlags & 0x80) != 0;
                in += 2 + byteCount;
                final long nextBlockPos = in + blockSize;
                // Bit position where decoding stops; with in = 10, blockSize 5 and bitSize 3, this
                // is 15 * 8 - 8 + 3 = 115.
                final long blockEndBits = nextBlockPos * 8 - 8 + bitSize;
                if (nextBlockPos > packBytes) throw new RarException("err_rar_truncated");

                // Decoding starts at the first payload byte, and in moves to the next block header
                // whatever number of bits decoding uses.
                Bits bin = new Bits(src, (long) in * 8);
                in = (int) nextBlockPos;

                if (tableInc) {
                    // First come 20 four-bit lengths for the code-length alphabet.
                    int[] bl = new int[BIT_LEN_COUNT];
                    for (int i = 0; i < BIT_LEN_COUNT; ) {
                        int l = bin.read(4);
                        // The value 15 escapes: a following nibble of 0 means a real length 15,
                        // otherwise nibble + 2 zeros are written, so 15 then 3 gives five zeros.
                        if (l == 15) {
                            int zc = bin.read(4);
                            if (zc == 0) {
                                bl[i++] = 15;
                                continue;
                            }
                            zc += 2;
                            while (zc-- > 0 && i < BIT_LEN_COUNT) bl[i++] = 0;
                        } else {
                            bl[i++] = l;
                        }
                    }
                    int[] blt = buildTable(bl, 0, BIT_LEN_COUNT);

                    // The 430 lengths use that alphabet: 0 to 15 are literal lengths; 16 and 17
                    // repeat the previous length 3–10 or 11–138 times; 18 and 19 write 3–10 or
                    // 11–138 zeros.
                    int[] lens = new int[HUFF_TABLE];
                    for (int i = 0; i < HUFF_TABLE; ) {
                        int sym = blt[bin.peek(BITS)];
                        int symLen = sym & 15;
                        if (symLen == 0) throw new RarException("err_rar_bad_data");
                        // The reader moves on only by the matched code's length after the full
                        // 15-bit peek.
                        bin.pos += symLen;
                        sym >>= 4;
                        if (sym < 16) {
                            lens[i++] = sym;
                            continue;
                        }
                        boolean repeatPrev;
                        int cnt;
                        if (sym == 16) {
                            repeatPrev = true;
                            cnt = 3 + bin.read(3);
                        } else if (sym == 17) {
                            repeatPrev = true;
                            cnt = 11 + bin.read(7);
                        } else if (sym == 18) {
                            repeatPrev = false;
                            cnt = 3 + bin.read(3);
                        } else {
                            repeatPrev = false;
                            cnt = 11 + bin.read(7);
                        }
                        // Runs are cut off at the table end and the rest of the count is ignored.
                        if (repeatPrev) {
                            // A repeat at position 0 has no previous length to copy.
                            if (i == 0) throw new RarException("err_rar_bad_data");
                            int prev = lens[i - 1];
                            while (cnt-- > 0 && i < HUFF_TABLE) lens[i++] = prev;
                        } else {
                            while (cnt-- > 0 && i < HUFF_TABLE) lens[i++] = 0;
                        }
                    }
                    // p moves past each table's slice so each buildTable call gets its own
                    // lengths.
                    int p = 0;
                    tabs = new int[][] {
                            buildTable(lens, p, MAIN_CODES),
                            buildTable(lens, p += MAIN_CODES, DIST_CODES),
                            buildTable(lens, p += DIST_CODES, LOW_DIST_CODES),
                            buildTable(lens, p += LOW_DIST_CODES, REV_CODES)
                    };
                }
                // A block without table data before any table exists is damaged.
                if (tabs == null) throw new RarException("err_rar_bad_data");
                int[] mainTab = tabs[0];
                int[] distTab = tabs[1];
                int[] lowTab = tabs[2];
                int[] revTab = tabs[3];

                for (; bin.pos < blockEndBits; ) {
                    // Main symbols are 0–255 literal bytes, 256 filter, 257 repeat last match,
                    // 258–261 reuse one of the four recent distances, and 262 and up a length slot
                    // with a new distance.
                    int mainElem = mainTab[bin.peek(BITS)];
                    int mainBits = mainElem & 15;
                    if (mainBits == 0) throw new RarException("err_rar_bad_data");
                    bin.pos += mainBits;
                    int num = mainElem >> 4;

                    if (num < 256) {
                        hist.put(num);
                        continue;
                    }
                    if (num == 256) { // filtro
                        // Offset and size each come as a 2-bit byte count minus one, then that
                        // many little-endian bytes; b = 1 followed by 0x34, 0x12 gives 0x1234.
                        long[] values = new long[2]; // {offset, tamanho}
                        for (int n = 0; n < 2; n++) {
                            int b = bin.read(2);
                            long o = 0;
                            for (int i = 0; i < b + 1; i++) o += (long) bin.read(8) << (i * 8);
                            values[n] = o;
                        }
                        int ftype = bin.read(3);
                        int channels = ftype == 0 ? bin.read(5) + 1 : 0;
                        // The offset is relative to the current output position and is stored as a
                        // history position, so start is subtracted when the filter is applied.
                        filters.add(new long[] {hist.size + values[0], values[1], ftype, channels});
                        continue;
                    }
                    if (num == 257) { // repetir a última distância/tamanho
                        // Before any match, lastLen is 0 and the symbol writes nothing.
                        if (lastLen != 0) hist.copy(lastLen, oldDist[0]);
                        continue;
                    }
                    if (num < 262) { // uma das 4 últimas distâncias
                        // The chosen distance moves to the front and the newer ones shift down;
                        // {a,b,c,d} with symbol 260 becomes {c,a,b,d}.
                        int idx = num - 258;
                        long backRef = oldDist[idx];
                        for (int i = idx; i > 0; i--) oldDist[i] = oldDist[i - 1];
                        oldDist[0] = backRef;
                        int revElem = revTab[bin.peek(BITS)];
                        int revBits = revElem & 15;
                        if (revBits == 0) throw new RarException("err_rar_bad_data");
                        bin.pos += revBits;
                        lastLen = slotLen(revElem >> 4, bin);
                        hist.copy(lastLen, backRef);
                        continue;
                    }

                    int lengthSlot = num - 262;
                    int length = slotLen(lengthSlot, bin);
                    int distElem = distTab[bin.peek(BITS)];
                    int distBits = distElem & 15;
                    if (distBits == 0) throw new RarException("err_rar_bad_data");
                    bin.pos += distBits;
                    int distSlot = distElem >> 4;
                    long backRef;
                    // Slots 0–3 give distances 1–4. Higher slots give a base of ((2 | slot & 1) <<
                    // nbits) + 1 plus nbits extra bits. Slot 9 gives nbits 3 and base 25, so
                    // distances 25..32.
                    if (distSlot < 4) {
                        backRef = distSlot + 1;
                    } else {
                        int nbits = distSlot / 2 - 1;
                        backRef = ((long) ((distSlot & 1) | 2) << nbits) + 1;
                        if (nbits > 0) {
                            // From 4 extra bits up, the upper nbits - 4 bits are read directly and
                            // the low 4 bits come from the low-distance table.
                            if (nbits >= 4) {
                                if (nbits > 4) backRef += (long) bin.readBig(nbits - 4) << 4;
                                int lowElem = lowTab[bin.peek(BITS)];
                                int lowBits = lowElem & 15;
                                if (lowBits == 0) throw new RarException("err_rar_bad_data");
                                bin.pos += lowBits;
                                backRef += lowElem >> 4;
                            } else {
                                backRef += bin.read(nbits);
                            }
                        }
                    }
                    // Longer distances lengthen the match: +1 above 0x100, +2 above 0x2000, +3
                    // above 0x40000.
                    if (backRef > 0x100) {
                        length++;
                        if (backRef > 0x2000) {
                            length++;
                            if (backRef > 0x40000) length++;
                        }
                    }
                    // The new distance is pushed to the front and the oldest of the four is
                    // dropped.
                    System.arraycopy(oldDist, 0, oldDist, 1, 3);
                    oldDist[0] = backRef;
                    lastLen = length;
                    hist.copy(length, backRef);

                    // Output may run past end because of the last match; more than 64 KiB past it
                    // is damaged.
                    if (hist.size > end + 65536) throw new RarException("err_rar_bad_data");
                }

                // Stops after the last block, or as soon as the entry's output is complete.
                if (lastBlock || hist.size >= end) break;
            }
            this.oldDist = oldDist;
            this.lastLen = lastLen;
            this.tabs = tabs;

            if (hist.size - start < fileSize) throw new RarException("err_rar_bad_data");
            final byte[] data = Arrays.copyOfRange(hist.buf, start, start + fileSize);
            // A filter with size 0, or a range outside this entry's output, is skipped.
            for (long[] f : filters) {
                long fstart = f[0] - start;
                if (f[1] > 0 && fstart >= 0 && fstart + f[1] <= data.length) {
                    filter(data, (int) fstart, (int) f[1], (int) f[2], (int) f[3]);
                }
            }
            // History is trimmed to the entry's end so overshoot bytes don't become history for
            // the next solid entry.
            if (hist.size > start + fileSize) hist.size = start + fileSize;
            return data;
        }
    }

    /** Tamanho a partir do símbolo de slot (caso especial: slot 0..7 ⇒ 2..9). */
    static int slotLen(int slot, Bits bin) {
        // Slots 0–7 give lengths 2–9. From slot 8, lbits = slot / 4 - 1 extra bits are added to 2
        // + ((4 | slot & 3) << lbits); slot 8 gives 10 or 11, and slot 12 gives 18..21.
        if (slot < 8) return 2 + slot;
        int lbits = slot / 4 - 1;
        return 2 + ((4 | (slot & 3)) << lbits) + bin.readBig(lbits);
    }

    // ----------------------------------------------------------------- extração

    /**
     * Extrai todos os arquivos do RAR5 informado para {@code outDir}.
     *
     * @return os arquivos extraídos (caminhos absolutos)
     * @throws RarException erros amigáveis (assinatura RAR4, criptografia, multi-volume,
     *                      versão não suportada, crc)
     */
    public static List<File> extract(File archive, File outDir) throws IOException {
        // The whole archive is held in memory.
        byte[] data = Files.readAllBytes(archive.toPath());
        if (!isRar5(data)) throw new RarException("err_rar_old");

        Unpacker unpacker = new Unpacker();
        List<File> out = new ArrayList<>();
        // Headers start right after the 8-byte signature.
        int pos = 8;
        int total = data.length;

        // Each header is a 4-byte CRC, a size vint, type, flags, then the extra-area size if flag
        // 1 is set and the data size if flag 2 is set.
        while (pos + 7 <= total) {
            pos += 4; // crc32 do cabeçalho (ignorado)
            long[] v = readVint(data, pos);
            long hdrSize = v[0];
            pos = (int) v[1];
            // The header size counts from just after its own vint; afterHeader is where the data
            // area begins.
            int afterHeader = checkedPos(pos + hdrSize, total);

            v = readVint(data, pos);
            long hdrType = v[0];
            v = readVint(data, (int) v[1]);
            long hdrFlags = v[0];
            pos = (int) v[1];

            long extraSize = 0;
            long dataSize = 0;
            if ((hdrFlags & 1) != 0) {
                v = readVint(data, pos);
                extraSize = v[0];
                pos = (int) v[1];
            }
            if ((hdrFlags & 2) != 0) {
                v = readVint(data, pos);
                dataSize = v[0];
                pos = (int) v[1];
            }

            // Type 4 is an encryption header and type 5 ends the archive.
            if (hdrType == 4) throw new RarException("err_rar_encrypted");
            if (hdrType == 5) break; // fim
            // Flags 0x08 and 0x10 mark data that continues from or into another volume.
            if ((hdrFlags & 0x18) != 0) throw new RarException("err_rar_multivolume");

            if (hdrType == 1) { // arquivo principal
                v = readVint(data, pos);
                // Bit 0 of the main header's archive flags marks a volume.
                if ((v[0] & 1) != 0) throw new RarException("err_rar_multivolume");
            } else if (hdrType == 2) { // entrada de arquivo
                // File fields in order: file flags, unpacked size, attributes (skipped), mtime
                // when flag 2 is set, CRC32 when flag 4 is set, compression info, host OS and name
                // length.
                v = readVint(data, pos);
                long fileFlags = v[0];
                v = readVint(data, (int) v[1]);
                long unpackedSize = v[0];
                v = readVint(data, (int) v[1]);
                pos = (int) v[1];
                if ((fileFlags & 2) != 0) pos += 4; // mtime
                Long crc = null;
                if ((fileFlags & 4) != 0) {
                    checkedPos((long) pos + 4, total);
                    crc = readLe32(data, pos);
                    pos += 4;
                }
                v = readVint(data, pos);
                long compInfo = v[0];
                v = readVint(data, (int) v[1]); // host os
                v = readVint(data, (int) v[1]); // tamanho do nome
                pos = (int) v[1];
                // The name must end inside the archive; it is decoded as UTF-8.
                int nameLen = checkedPos(pos + v[0], total) - pos;
                String name = new String(data, pos, nameLen, StandardCharsets.UTF_8);

                // registros extra: tipo 1 recusa o arquivo, tipo 5 faz a entrada ser pulada
                boolean headerEncrypted = false;
                if (extraSize != 0) {
                    // The extra area is the last extraSize bytes of the header; each record is a
                    // size vint, counted from after itself, then a type vint.
                    pos = checkedPos(afterHeader - extraSize, total);
                    while (pos < afterHeader) {
                        v = readVint(data, pos);
                        long xsize = v[0];
                        long xtype = readVint(data, (int) v[1])[0];
                        if (xtype == 1) throw new RarException("err_rar_encrypted");
                        if (xtype == 5) headerEncrypted = true;
                        pos = checkedPos(v[1] + xsize, total);
                    }
                }
                pos = afterHeader;
                // The end of the data area, clamped to the archive length.
                int availableData = (int) (pos + Math.min(dataSize, (long) total - pos));

                // The path is resolved before the directory check, so a rejected name fails for
                // directories too.
                File target = safeJoin(outDir, name);
                if ((fileFlags & 1) != 0) { // diretório
                    target.mkdirs();
                } else if (!headerEncrypted) {
                    // Low 6 bits give the algorithm version, bit 6 marks solid, and bits 7–9 give
                    // the method, where 0 means stored.
                    int version = (int) (compInfo & 63);
                    boolean solid = (compInfo & 64) != 0;
                    byte[] content;
                    if (((compInfo >> 7) & 7) == 0) { // armazenado
                        // Stored data is copied up to unpackedSize, but never past the available
                        // data.
                        content = Arrays.copyOfRange(data, pos, (int) (pos + Math.min(unpackedSize, (long) availableData - pos)));
                    } else {
                        if (version != 0) throw new RarException("err_rar_version", version);
                        content = unpacker.unpack(Arrays.copyOfRange(data, pos, availableData), unpackedSize, solid);
                    }
                    // Only headers with the CRC flag are checked.
                    if (crc != null) {
                        CRC32 c = new CRC32();
                        c.update(content);
                        if (c.getValue() != crc) throw new RarException("err_rar_crc", name);
                    }
                    File parent = target.getParentFile();
                    if (parent != null) parent.mkdirs();
                    try (OutputStream os = new FileOutputStream(target)) {
                        os.write(content);
                    }
                    out.add(target);
                }
            }
            // The next header starts after the data area, clamped to the archive end.
            pos = (int) (afterHeader + Math.min(dataSize, (long) total - afterHeader));
        }
        return out;
    }

    private static int checkedPos(long p, int total) {
        // Positions from 0 to total inclusive are accepted; total itself marks the end of the
        // data.
        if (p < 0 || p > total) throw new RarException("err_rar_truncated");
        return (int) p;
    }

    private static File safeJoin(File parent, String name) throws IOException {
        // Backslashes become slashes, leading slashes and empty or "." parts are dropped, and ".."
        // is rejected; "\\a\\.\\b" becomes "a/b".
        String rel = name.replace('\\', '/');
        while (rel.startsWith("/")) rel = rel.substring(1);
        StringBuilder sb = new StringBuilder();
        for (String part : rel.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) throw new RarException("err_unsafe_path", name);
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        File base = parent.getCanonicalFile();
        File target = sb.length() == 0 ? base : new File(base, sb.toString()).getCanonicalFile();
        // Canonical paths resolve symbolic links, so the result must be the base folder itself or
        // lie under it; an empty name maps to the base folder.
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new RarException("err_unsafe_path", name);
        }
        return target;
    }
}
