/*
 * Rewrites version-7 ARC archives in place for the target layout. walk finds .arc files under a
 * directory, and port checks each header and decrypts it if needed. port then inflates every
 * entry, routes it by type to texture, material or the SoundPort converters, and rebuilds the
 * archive with freshly deflated entries. Sound entries are converted on a shared, lazily created
 * daemon pool and collected back in entry order. One Result gathers counts and skip reasons for
 * the whole walk, and texture relies on swizzle and the INNER table filled in the static block.
 */
package io.github.lanberen.mhs2port;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 把 PC 版的 .arc 归档<strong>就地</strong>转成 Switch 版：
 * 加密的先解密，纹理转成块线性排列，材质换平台标记，声音件交给 SoundPort 转换，
 * 其余文件原样重新压缩写回。
 */
final class ArcPort {
    private ArcPort() {
    }

    /**
     * ENTRY is the stride of one table record, and records start right after the 8-byte header;
     * DATA_START is the lowest offset at which rebuilt archives place entry data.
     */
    private static final int ENTRY = 144, DATA_START = 32768;
    /** PC 版加密归档的 Blowfish 密钥。 */
    private static final byte[] KEY = "QZHaM;-5:)dV#".getBytes(StandardCharsets.US_ASCII);
    /** 声音转换用的后台线程池，线程数等于处理器数。 */
    private static ExecutorService pool;

    /**
     * The pool is created on first use under the class lock, so archives without sound entries
     * start no threads. Daemon threads let the JVM exit without the pool being shut down.
     */
    private static synchronized ExecutorService pool() {
        if (pool == null) {
            int n = Math.max(1, Runtime.getRuntime().availableProcessors());
            pool = Executors.newFixedThreadPool(n, r -> {
                Thread t = new Thread(r, "ArcPort");
                t.setDaemon(true);
                return t;
            });
        }
        return pool;
    }

    /** 一个 GOB 的字节数。 */
    static final int GOB = 512;
    /** 纹理件的类型号。 */
    static final int TEXTURE = 606035435;
    /** 材质件的类型号。 */
    static final int MATERIAL = 659146920;
    /** 材质头第 16 字节处的平台标记：PC 版和 Switch 版。 */
    static final int MRL_PC = 2049187527;
    static final int MRL_NX = -1478019103;

    /** 一个 GOB 内 16 字节块的偏移，按 [行 % 8][列 % 4] 查。 */
    private static final int[][] INNER = new int[8][4];

    static {
        // Example: row 3, column 1 gives 0*256 + 1*64 + 1*32 + 1*16 = 112. All 32 offsets are
        // distinct multiples of 16 below 512.
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 4; x++)
                INNER[y][x] = (x / 2) * 256 + (y / 2) * 64 + (x % 2) * 32 + (y % 2) * 16;
    }

    /** 移植结果，给日志用。 */
    static final class Result {
        /**
         * archives counts rewritten files; the other counters count converted entries across every
         * archive.
         */
        int archives, textures, halved, sounds, materials;
        /** 没转的文件及原因。 */
        final List<String> skipped = new ArrayList<>();

        /**
         * True once at least one archive file has been rewritten on disk.
         */
        boolean changed() {
            return archives > 0;
        }
    }

    /** 把目录树下所有 .arc 就地转换。 */
    static Result portTree(File dir) throws IOException {
        Result all = new Result();
        walk(dir, all);
        return all;
    }

    private static void walk(File dir, Result all) throws IOException {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        // Sorting makes the processing order, and so the order of skipped entries, the same on
        // every run.
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                walk(f, all);
                continue;
            }
            // The root locale keeps the case-insensitive extension test independent of the device
            // language, so names such as X.ARC also match.
            if (!f.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".arc"))
                continue;
            // A null result leaves the file untouched; an IOException from a broken archive
            // propagates and stops the rest of the walk.
            byte[] ported = port(Files.readAllBytes(f.toPath()), all, f.getName());
            if (ported == null)
                continue;
            // 先写临时文件再改名，写到一半不会毁掉原文件
            File tmp = new File(f.getPath() + ".tmp");
            Files.write(tmp.toPath(), ported);
            if (!tmp.renameTo(f)) { // 改名失败就复制过去
                Files.copy(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                tmp.delete();
            }
            // The counter is raised only after the new bytes are in place.
            all.archives++;
        }
    }

    /** 返回 null 表示不用改（不是认得的归档，或没有要转的内容）；改了的统计记进 all。 */
    static byte[] port(byte[] data, Result all, String name) throws IOException {
        // Anything shorter than the 8-byte header, or not starting with ARC, is left alone.
        if (data.length < 8 || data[0] != 'A' || data[1] != 'R' || data[2] != 'C')
            return null;
        // 第 4 字节是 'C' 表示加密的 PC 归档，0 表示未加密
        byte lead = data[3];
        boolean encrypted = lead == 'C';
        if (!encrypted && lead != 0x00)
            return null;
        ByteBuffer info = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (info.getShort(4) != 7) // 只认版本 7
            return null;
        // The count is read as an unsigned 16-bit value from the raw bytes, which decryption never
        // changes because it starts at byte 8.
        int count = info.getShort(6) & 0xFFFF;
        // From here on, every offset is read from the plaintext copy.
        byte[] payload = encrypted ? decrypt(data) : data;
        info = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // The table needs 8 header bytes plus 144 per entry; the long product keeps a large count
        // from overflowing.
        if ((long) count * ENTRY + 8 > payload.length)
            throw new IOException(name + ": broken archive");

        List<byte[]> files = new ArrayList<>(count);
        int[] kinds = new int[count];
        int[] sizeFlags = new int[count];
        List<Integer> soundSlots = new ArrayList<>();
        List<Future<byte[]>> decoding = new ArrayList<>();

        // A decrypted archive is always rewritten, even when no entry changes, so the result is
        // stored unencrypted.
        boolean patched = encrypted;
        for (int i = 0; i < count; i++) {
            int e = i * ENTRY;
            // Each record holds a 128-byte name at +8, then the type at +136, compressed size at
            // +140, size-and-flags at +144 and data offset at +148.
            kinds[i] = info.getInt(e + 136);
            int compressedSize = info.getInt(e + 140);
            int unpackedSize = info.getInt(e + 144);
            int dataOffset = info.getInt(e + 148);
            // The top 3 bits are kept so the rebuilt record can carry them over.
            sizeFlags[i] = unpackedSize & 0xE0000000;
            unpackedSize &= 0x1FFFFFFF; // 低 29 位是解压后的长度，高 3 位是标志
            // Bounds check on the compressed range, dataOffset + compressedSize.
            if (dataOffset < 0 || compressedSize < 0 || (long) dataOffset + compressedSize > payload.length)
                throw new IOException(name + ": broken archive");
            // inflate throws unless the entry expands to exactly unpackedSize bytes.
            byte[] body = inflate(payload, dataOffset, compressedSize, unpackedSize);
            byte[] next;
            if (kinds[i] == TEXTURE)
                next = texture(body, all, path(payload, e + 8));
            else if (kinds[i] == MATERIAL)
                next = material(body, all);
            // 声音件放到线程池里并行转换，下面按原顺序收回
            else if (kinds[i] == SoundPort.WAVE_PC) {
                // A null placeholder keeps files indexed by entry number. soundSlots and decoding
                // grow in step, so the s-th future belongs to slot soundSlots.get(s).
                final byte[] snd = body;
                soundSlots.add(i);
                decoding.add(pool().submit(() -> SoundPort.wave(snd)));
                files.add(null);
                continue;
            }
            else if (kinds[i] == SoundPort.BANK) next = SoundPort.bank(body);
            else if (kinds[i] == SoundPort.REQUEST) next = SoundPort.request(body);
            else next = null;
            // A null from a converter keeps the inflated body and does not mark the archive as
            // patched.
            if (next != null) {
                body = next;
                patched = true;
            }
            files.add(body);
        }
        // 收回声音件：转换成功的换上新类型号，失败的重新解压放回原件
        for (int s = 0; s < soundSlots.size(); s++) {
            int slot = soundSlots.get(s);
            byte[] converted = null;
            try {
                // Futures are awaited in submission order; an exception thrown inside the
                // conversion arrives as ExecutionException and counts as a null result.
                converted = decoding.get(s).get();
            } catch (java.util.concurrent.ExecutionException failed) {
                // 转换出错就按没转处理
            } catch (InterruptedException shutdown) {
                // The interrupt flag is restored before aborting so callers can still see it.
                Thread.currentThread().interrupt();
                throw new IOException("stopped");
            }
            if (converted != null) {
                kinds[slot] = SoundPort.WAVE_NX;
                all.sounds++;
                files.set(slot, converted);
                patched = true;
            } else {
                // The entry is inflated again from its record instead of reusing the array handed
                // to the converter.
                int re = slot * ENTRY;
                files.set(slot, inflate(payload, info.getInt(re + 148), info.getInt(re + 140),
                        info.getInt(re + 144) & 0x1FFFFFFF));
                all.skipped.add(path(payload, re + 8) + " (sound format)");
            }
        }
        // With no decryption and no converted entry, the file on disk stays as it is.
        if (!patched)
            return null;

        ByteArrayOutputStream body = new ByteArrayOutputStream(payload.length);
        // Data starts at 32768, or right after the table rounded up to 16 bytes when the table is
        // longer. Example: 300 entries need 8 + 43200 = 43208 bytes, which rounds to 43216.
        int dataStart = Math.max(DATA_START, (8 + count * ENTRY + 15) & ~15);
        byte[] header = new byte[dataStart];
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // The rebuilt header always carries the unencrypted marker 0 and version 7.
        h.put(new byte[] {'A', 'R', 'C', 0}).putShort((short) 7).putShort((short) count);
        // One Deflater is reused for every entry through reset, and end releases its native memory
        // afterwards.
        Deflater deflate = new Deflater(Deflater.DEFAULT_COMPRESSION);
        byte[] buffer = new byte[65536];
        for (int i = 0; i < count; i++) {
            int e = i * ENTRY;
            System.arraycopy(payload, e + 8, header, e + 8, 128); // 档名
            byte[] file = files.get(i);
            deflate.reset();
            deflate.setInput(file);
            deflate.finish();
            // offset is relative to the data area; dataStart is added when it goes into the
            // record.
            int offset = body.size();
            while (!deflate.finished()) {
                body.write(buffer, 0, deflate.deflate(buffer));
            }
            // The original flag bits are kept, or 0x40000000 is set when the entry had none; the
            // length is masked to 29 bits.
            h.putInt(e + 136, kinds[i]).putInt(e + 140, body.size() - offset)
                    .putInt(e + 144, file.length & 0x1FFFFFFF | (sizeFlags[i] != 0 ? sizeFlags[i] : 0x40000000))
                    .putInt(e + 148, dataStart + offset);
            files.set(i, null); // 写完就释放，省内存
        }
        deflate.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream(dataStart + body.size());
        // The full header, table and zero padding come first, then the data area.
        out.write(header);
        body.writeTo(out);
        return out.toByteArray();
    }

    /**
     * 解密 PC 归档：第 8 字节起按 8 字节一块做 Blowfish/ECB 解密，不满一块的尾巴不动。
     * 解密前后都按 4 字节翻转字节序。
     */
    static byte[] decrypt(byte[] data) throws IOException {
        // Works on a copy, so bytes 0 to 7 pass through unchanged.
        byte[] out = data.clone();
        // Example: a 1003-byte file has 995 bytes after the header, so 124 blocks (992 bytes) are
        // decrypted and the last 3 are kept.
        int usable = ((data.length - 8) & ~7); // ECB 只处理完整的 8 字节块
        try {
            Cipher c = Cipher.getInstance("Blowfish/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "Blowfish"));
            byte[] block = java.util.Arrays.copyOfRange(data, 8, 8 + usable);
            swap(block);
            block = c.doFinal(block);
            swap(block);
            System.arraycopy(block, 0, out, 8, usable);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("can't decrypt a PC archive: " + e.getMessage());
        }
        out[3] = 0x00; // 标成未加密
        return out;
    }

    /** 每 4 字节翻转一次字节序。 */
    private static void swap(byte[] data) {
        // A trailing group of fewer than 4 bytes is left as is; decrypt always passes a multiple
        // of 8, so that case never arises there.
        for (int i = 0; i + 3 < data.length; i += 4) {
            byte t = data[i];
            data[i] = data[i + 3];
            data[i + 3] = t;
            t = data[i + 1];
            data[i + 1] = data[i + 2];
            data[i + 2] = t;
        }
    }

    /**
     * Reads a NUL-terminated name of at most 128 bytes; ISO-8859-1 maps every byte to one
     * character.
     */
    private static String path(byte[] data, int offset) {
        int end = offset;
        while (end < offset + 128 && data[end] != 0)
            end++;
        return new String(data, offset, end - offset, StandardCharsets.ISO_8859_1);
    }

    /**
     * Inflates one entry into a buffer of its declared size, using a fresh Inflater that is ended
     * in finally even when an exception is thrown.
     */
    private static byte[] inflate(byte[] data, int offset, int compressedSize, int unpackedSize) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, offset, compressedSize);
            byte[] out = new byte[unpackedSize];
            int done = 0;
            // Stops when the inflater stalls instead of looping forever, and output shorter than
            // unpackedSize then throws below. Output beyond unpackedSize is never read.
            while (done < unpackedSize && !inflater.finished()) {
                int read = inflater.inflate(out, done, unpackedSize - done);
                if (read == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    break;
                done += read;
            }
            if (done != unpackedSize)
                throw new IOException("a file in the archive is cut short");
            return out;
        } catch (DataFormatException corrupt) {
            throw new IOException("a file in the archive is damaged");
        } finally {
            inflater.end();
        }
    }

    /** 材质件：头部第 16 字节的 PC 标记换成 Switch 标记，其余照搬；不是 PC 材质就返回 null。 */
    static byte[] material(byte[] content, Result all) {
        // At least 20 bytes are needed so the 4-byte marker at offset 16 can be read.
        if (content.length < 20 || content[0] != 'M' || content[1] != 'R' || content[2] != 'L')
            return null;
        ByteBuffer m = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
        if (m.getInt(16) != MRL_PC)
            return null;
        // The marker is changed on a copy, so the caller's inflated body stays unmodified.
        byte[] moved = content.clone();
        ByteBuffer.wrap(moved).order(ByteOrder.LITTLE_ENDIAN).putInt(16, MRL_NX);
        all.materials++;
        return moved;
    }

    /** 每块 16 字节的格式号。 */
    private static final int[] BLOCK16 = { 21, 23, 24, 25, 31, 32, 42, 55, 56 };

    /**
     * 纹理件：线性排列的各层 mip 转成块线性排列，像素格式照搬。
     * 短边不小于 256 且有多层 mip 时丢掉最大一层。认不出的返回 null。
     */
    static byte[] texture(byte[] content, Result all, String name) {
        // The header is 16 bytes: magic, flags, a packed size word and a packed face word.
        if (content.length < 16 || content[0] != 'T' || content[1] != 'E' || content[2] != 'X' || content[3] != 0)
            return null;
        ByteBuffer t = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
        int flags = t.getInt(4);
        int desc = t.getInt(8);
        int face = t.getInt(12);
        if ((flags & 0xFFF) != 0xA3)
            return null;

        // desc packs the mip count in bits 0 to 5, the width in bits 6 to 18 and the height in
        // bits 19 to 31; a 1024x512 texture with 11 mips is 11 | 1024<<6 | 512<<19.
        int mips = desc & 0x3F;
        int width = (desc >>> 6) & 0x1FFF;
        int height = desc >>> 19;
        // face holds the slice count in its low byte and the format number in the next byte.
        int slices = face & 0xFF;
        int format = (face >>> 8) & 0xFF;
        if (mips == 0 || width == 0 || height == 0)
            return null;

        // A table of 8-byte offsets follows the header, one per mip per slice, so the first offset
        // must point just past it; 11 mips and 1 slice give 16 + 88 = 104.
        int imageStart = 16 + mips * 8 * Math.max(1, slices);
        if (content.length < imageStart || t.getLong(16) != imageStart)
            return null;
        if (slices != 1) {
            all.skipped.add(name + " (cube map)");
            return null;
        }

        long[] offs = new long[mips + 1];
        for (int l = 0; l < mips; l++)
            offs[l] = t.getLong(16 + l * 8);
        // With a single mip, offs[1] is the content length, so the first level's size is still
        // defined.
        offs[mips] = content.length;
        long payload = offs[1] - offs[0];

        // Width and height in 4x4 blocks, rounded up.
        int bx = (width + 3) / 4, by = (height + 3) / 4;
        int blockDim;
        int blockBytes;
        // 从第一层的大小推断每块的边长和字节数
        boolean known16 = false;
        for (int f16 : BLOCK16)
            known16 |= (f16 == format);
        // The first level's size picks the layout. A 256x256 level of 32768 bytes is 64*64 blocks
        // of 8 bytes. 65536 bytes means 16-byte blocks only for formats in BLOCK16; any other
        // format meets the per-pixel test first and is read as 1 byte per pixel.
        if (payload == (long) bx * by * 8) {
            blockDim = 4;
            blockBytes = 8;
        } else if (known16 && payload == (long) bx * by * 16) {
            blockDim = 4;
            blockBytes = 16;
        } else if (payload % ((long) width * height) == 0 && payload / ((long) width * height) <= 16) {
            // 非块压缩格式：每像素字节数
            blockDim = 1;
            blockBytes = (int) (payload / ((long) width * height));
        } else if (payload == (long) bx * by * 16) {
            blockDim = 4;
            blockBytes = 16;
        } else {
            all.skipped.add(name + " (format 0x" + Integer.toHexString(format) + ")");
            return null;
        }
        // The unit must divide or be divided by a 16-byte row unit: 1, 2, 4, 8 and 16 bytes pass,
        // 3 and 12 do not.
        if (16 % blockBytes != 0 && blockBytes % 16 != 0) {
            all.skipped.add(name + " (" + blockBytes + " bytes per pixel)");
            return null;
        }

        // Example: 512x256 with 10 mips drops the 512x256 level and keeps 9 levels starting at
        // 256x128.
        boolean half = mips > 1 && Math.min(width, height) >= 256;

        int keep = mips - (half ? 1 : 0);
        int outW = Math.max(1, width >> (half ? 1 : 0));
        int outH = Math.max(1, height >> (half ? 1 : 0));

        List<byte[]> levels = new ArrayList<>(keep);
        int body = 0;
        for (int l = (half ? 1 : 0); l < mips; l++) {
            int lw = Math.max(1, width >> l), lh = Math.max(1, height >> l);
            // The level size is counted in blocks, so a 2x2 mip of a block format still fills one
            // 4x4 block.
            int rowBlocks = (lw + blockDim - 1) / blockDim, rows = (lh + blockDim - 1) / blockDim;
            int rowBytes = rowBlocks * blockBytes;
            long off = offs[l];
            if (off < imageStart || off + (long) rowBytes * rows > content.length) {
                all.skipped.add(name + " (mip sizes)");
                return null;
            }
            // 每行补齐到 16 字节的整数倍
            int rowPitch = (rowBytes + 15) / 16;
            byte[] level = new byte[rowPitch * 16 * rows];
            for (int r = 0; r < rows; r++)
                System.arraycopy(content, (int) offs[l] + r * rowBytes, level, r * rowPitch * 16, rowBytes);
            // Each level chooses its block height from its own row count.
            byte[] swizzled = swizzle(level, rowPitch, rows, blockHeightLog(rows));
            levels.add(swizzled);
            body += swizzled.length;
        }

        // The output header is 20 bytes, followed by one 4-byte data offset per kept level,
        // counted from the end of that table.
        int out = 20 + keep * 4;
        byte[] texs = new byte[out + body];
        ByteBuffer s = ByteBuffer.wrap(texs).order(ByteOrder.LITTLE_ENDIAN);
        int blockLog = blockHeightLog((outH + blockDim - 1) / blockDim);
        // Bits 24 to 27 of the input flags are cleared, and bit 24 is set only when the top
        // level's block height is 4 GOBs or more.
        int codedFlags = (flags & 0xF0FFFFFF) | (blockLog >= 2 ? 0x01000000 : 0);
        // The size word is repacked in the input layout with the new size and mip count, and the
        // total level bytes go at offset 16.
        s.putInt(0, t.getInt(0)).putInt(4, codedFlags)
                .putInt(8, outW << 6 | keep | outH << 19).putInt(12, face).putInt(16, body);

        int dataOffset = 0;
        for (int l = 0; l < keep; l++) {
            s.putInt(20 + l * 4, dataOffset);
            System.arraycopy(levels.get(l), 0, texs, out + dataOffset, levels.get(l).length);
            dataOffset += levels.get(l).length;
        }
        all.textures++;
        if (half)
            all.halved++;
        return texs;
    }

    /** 按块行数选块高（以 GOB 计）的对数，限定在 0 到 4。 */
    static int blockHeightLog(int rows) {
        // log is ceil(log2(rows)) minus 3 for the 8 rows of a GOB. 20 rows give 5 - 3 = 2, so
        // blocks are 4 GOBs (32 rows) tall; 8 or fewer rows give 0.
        int log = rows <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(rows - 1);
        return Math.max(0, Math.min(4, log - 3));
    }

    /**
     * 线性排列转块线性排列。rowUnits 是每行 16 字节单元数，rows 是行数，
     * 一个 GOB 宽 4 个单元、高 8 行，一个块高 2^gobHeightLog 个 GOB。
     */
    static byte[] swizzle(byte[] mip, int rowUnits, int rows, int gobHeightLog) {
        // tileH is the block height in rows, and gobColumns is the number of GOB columns across one
        // row of blocks.
        int tileH = 8 * (1 << gobHeightLog);
        int gobColumns = (rowUnits + 3) / 4;
        // Row groups round up, so the output is padded to whole blocks whose unused bytes stay
        // zero.
        int groups = (rows + tileH - 1) / tileH;
        int blockSize = (1 << gobHeightLog) * GOB; // 一个块的字节数
        byte[] out = new byte[groups * gobColumns * blockSize];
        for (int y = 0; y < rows; y++) {
            // This is the start of the GOB that holds row y: first its block row, then its GOB
            // within the block. Each GOB column lies blockSize further on.
            int block = (y / tileH) * gobColumns * blockSize + ((y / 8) % (1 << gobHeightLog)) * GOB;
            int[] oct = INNER[y % 8];
            int line = y * rowUnits * 16;
            // Example with gobHeightLog 1: unit 5 of row 9 gets 1024 for GOB column 1, plus 512
            // for the second GOB, plus INNER[1][1] = 48, which is 1584 in all.
            for (int x = 0; x < rowUnits; x++)
                System.arraycopy(mip, line + x * 16, out, block + (x / 4) * blockSize + oct[x % 4], 16);
        }
        return out;
    }
}
