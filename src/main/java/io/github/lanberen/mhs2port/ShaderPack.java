/*
 * Keeps a shader pack and its pipeline caches in an app directory. The pack is little-endian: a
 * 12-byte header with the tag RSPK, version 1 and an unsigned entry count, then entries made of a
 * 16-byte header (fingerprint, kind, data size), the data and a fixed CONTROL block. read
 * validates that layout. install stages an incoming .pack or zip, checks it with read, and merge
 * appends only entries whose fingerprints are unseen. export zips the pack and caches under the
 * plain names that install matches, and the warm marker is deleted whenever the pack gains entries
 * or is removed.
 */
package io.github.lanberen.mhs2port;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Android-side management of the shader pack: reading, merging, importing
 * and exporting it in the app's private dir.
 */
final class ShaderPack {
    /** Bytes of an entry after its 16-byte header, besides the shader data. */
    private static final int CONTROL = 2176;
    /**
     * File name of the installed pack in the directory passed to each method; install stages under
     * this name plus .import.
     */
    static final String NAME = "mhs2_shaders.pack";
    /**
     * Marker file whose length divided by 8 gives done(); install deletes it when a merge adds
     * entries, and remove deletes it with the pack.
     */
    static final String DONE = "spirv_warm.done";
    /** Pipeline caches that are exported and imported alongside the pack. */
    static final String[] CACHES = {"spirv.bin", "pipelines_estado.bin", "pipelines_recientes.bin"};

    private ShaderPack() {}

    /**
     * Result of read: shaders counts every entry, computes counts those of kind 5, and bytes is
     * the whole file length, including any bytes after the last entry.
     */
    static final class Info {
        int shaders;
        int computes;
        long bytes;
    }

    /** Summary from the entry headers, touching a few bytes. null = invalid. */
    static Info read(File pack) {
        try (RandomAccessFile raf = new RandomAccessFile(pack, "r")) {
            long size = raf.length();
            if (size < 12) return null;
            byte[] h = new byte[16];
            raf.readFully(h, 0, 12);
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            if (!new String(h, 0, 4, StandardCharsets.US_ASCII).equals("RSPK")
                    || b.getInt(4) != 1) return null;
            // The count is read unsigned, so a stored -1 becomes 4294967295 and the loop stops on
            // the bounds check instead of running zero times.
            long count = b.getInt(8) & 0xffffffffL;
            Info info = new Info();
            long o = 12;
            for (long i = 0; i < count; i++) {
                if (o + 16 > size) return null;
                raf.seek(o);
                raf.readFully(h);
                int kind = b.getInt(8);
                long ssize = b.getInt(12) & 0xffffffffL;
                // Example: an entry at o = 12 with data size 1000 spans 1000 + 16 + 2176 = 3192
                // bytes, so the next header starts at 3204. A kind outside 0..5 or an extent past
                // the file end invalidates the whole pack.
                o += ssize + 16 + CONTROL;
                if (kind < 0 || kind > 5 || o > size) return null;
                info.shaders++;
                if (kind == 5) info.computes++;
            }
            info.bytes = size;
            return info;
        } catch (IOException e) {
            return null;
        }
    }

    /** Installed state (what currently holds), or null. */
    static Info installed(File dir) {
        File f = new File(dir, NAME);
        return f.isFile() ? read(f) : null;
    }

    /** Number of 8-byte records in the warm marker file (0 if absent). */
    static long done(File dir) {
        // File.length() is 0 for a missing file, so an absent marker gives 0. A 40-byte marker
        // gives 5, and a partial trailing record is dropped by the integer division.
        return new File(dir, DONE).length() / 8;
    }

    static String describe(Info i) {
        // Sizes use binary megabytes, so 3145728 bytes prints as 3.0 MB; Locale.ROOT keeps the
        // decimal point a dot.
        return String.format(Locale.ROOT, "%d shaders (%.1f MB)", i.shaders, i.bytes / 1048576.0);
    }

    /** Fingerprints of a pack, reading only the table (12 + 16 bytes / entry). */
    private static Set<Long> prints(File pack) throws IOException {
        // Walks entries with the same stride as read but without its bounds or tag checks. The
        // fingerprint is the long at header offset 0, and duplicates collapse in the set.
        Set<Long> set = new HashSet<>();
        try (RandomAccessFile raf = new RandomAccessFile(pack, "r")) {
            byte[] h = new byte[16];
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            raf.readFully(h, 0, 12);
            long count = b.getInt(8) & 0xffffffffL;
            long o = 12;
            for (long i = 0; i < count; i++) {
                raf.seek(o);
                raf.readFully(h);
                set.add(b.getLong(0));
                o += (b.getInt(12) & 0xffffffffL) + 16 + CONTROL;
            }
        }
        return set;
    }

    /** Appends the entries of src whose fingerprint is not in dst. */
    private static int merge(File src, File dst) throws IOException {
        // With no installed pack the staged file is copied whole, so the count returned covers
        // every entry it holds, duplicates included.
        if (!dst.isFile()) {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Info i = read(dst);
            return i == null ? 0 : i.shaders;
        }
        // have also grows as entries are appended below, so a fingerprint repeated inside src is
        // copied only once.
        Set<Long> have = prints(dst);
        int added = 0;
        try (RandomAccessFile a = new RandomAccessFile(src, "r");
             RandomAccessFile b = new RandomAccessFile(dst, "rw")) {
            byte[] h = new byte[16];
            ByteBuffer bb = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            a.readFully(h, 0, 12);
            long na = bb.getInt(8) & 0xffffffffL;
            byte[] cnt = new byte[4];
            b.seek(8);
            b.readFully(cnt);
            long nb = ByteBuffer.wrap(cnt).order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xffffffffL;
            // append position = end of the entries of b
            long end = 12;
            // Only each header's size field at offset 12 is read to step over the entries.
            for (long i = 0; i < nb; i++) {
                b.seek(end + 12);
                b.readFully(cnt);
                end += (ByteBuffer.wrap(cnt).order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xffffffffL)
                        + 16 + CONTROL;
            }
            // Truncating to the end of the counted entries drops any bytes past them, such as
            // blocks appended by an earlier merge that stopped before rewriting the count.
            b.setLength(end);
            long o = 12;
            for (long i = 0; i < na; i++) {
                a.seek(o);
                a.readFully(h);
                int size = (int) ((bb.getInt(12) & 0xffffffffL) + 16 + CONTROL);
                if (have.add(bb.getLong(0))) {
                    byte[] block = new byte[size];
                    a.seek(o);
                    a.readFully(block);
                    b.seek(end);
                    b.write(block);
                    end += size;
                    added++;
                    nb++;
                }
                o += size;
            }
            // The count is written last, after every appended block; until then, readers walking
            // the old count see the pack as it was.
            ByteBuffer out = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, (int) nb);
            b.seek(8);
            b.write(out.array());
        }
        return added;
    }

    /** Installs a zip (downloaded pack or export) or a .pack directly. Returns
     *  a line describing what ended up in. */
    static String install(ContentResolver cr, Uri uri, File dir) throws IOException {
        // Both the raw path and the zip path land the pack here, so it is validated with read
        // before the installed file is touched.
        File staged = new File(dir, NAME + ".import");
        boolean hasPack = true;
        int caches = 0;
        try (InputStream in0 = cr.openInputStream(uri)) {
            if (in0 == null) throw new IOException("can't open the file");
            BufferedInputStream in = new BufferedInputStream(in0);
            // mark/reset lets the first four bytes be inspected and still copied; a read shorter
            // than four bytes is treated as not a zip.
            in.mark(4);
            byte[] magic = new byte[4];
            int got = in.read(magic);
            in.reset();
            boolean zip = got == 4 && magic[0] == 'P' && magic[1] == 'K';

            if (!zip) {
                Files.copy(in, staged.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                hasPack = false;
                ZipInputStream zis = new ZipInputStream(in);
                ZipEntry e;
                while ((e = zis.getNextEntry()) != null) {
                    if (e.isDirectory()) continue;
                    // Directory parts of the entry name are dropped, so a pack or cache inside a
                    // folder of the zip is still found.
                    String name = new File(e.getName()).getName();
                    // The .pack suffix is matched case-insensitively. When several packs are
                    // present each one overwrites the staged file, so the last one in the zip
                    // wins.
                    if (name.toLowerCase(Locale.ROOT).endsWith(".pack")) {
                        // The pack is staged first so it can be checked and
                        // merged into the installed one.
                        Files.copy(zis, staged.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        hasPack = true;
                    } else {
                        // Cache names must match exactly, including case; all other entries are
                        // skipped.
                        for (String cache : CACHES) {
                            if (cache.equals(name)) {
                                File tmp = new File(dir, cache + ".import");
                                Files.copy(zis, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                // copied to a temp file first: if it fails halfway, the old cache survives
                                Files.move(tmp.toPath(), new File(dir, cache).toPath(),
                                        StandardCopyOption.REPLACE_EXISTING);
                                caches++;
                            }
                        }
                    }
                }
            }
        }

        // The pack is merged into what is there; the caches only report.
        StringBuilder out = new StringBuilder();
        if (hasPack) {
            if (read(staged) != null) {
                int added = merge(staged, new File(dir, NAME));
                staged.delete();
                // New shaders in the pack: the old marker no longer describes it.
                if (added > 0) new File(dir, DONE).delete();
                out.append(String.format(Locale.ROOT, "%d new shaders in the pack", added));
            } else {
                staged.delete();
                // An invalid pack is an error only when no cache came with it.
                if (caches == 0)
                    throw new IOException("not a shader pack (make one with tools/mhs2_shader_pack.py)");
            }
        }
        if (caches > 0) {
            if (out.length() > 0) out.append(", ");
            out.append(caches).append(" caches replaced");
        }
        // Reached for a zip that has neither a .pack entry nor a known cache.
        if (out.length() == 0) throw new IOException("nothing for the shader pack in that zip");
        return out + ". Used from the next start.";
    }

    /** Packs what is on hand to a zip. Throws if there is nothing yet. */
    static String export(ContentResolver cr, Uri uri, File dir) throws IOException {
        int files = 0;
        long bytes = 0;
        try (OutputStream out = cr.openOutputStream(uri)) {
            if (out == null) throw new IOException("can't write there");
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(out));
            // The pack goes first, then the caches, each under its plain name so that install
            // recognises them when they come back.
            String[] names = new String[CACHES.length + 1];
            names[0] = NAME;
            System.arraycopy(CACHES, 0, names, 1, CACHES.length);
            byte[] buf = new byte[65536];
            for (String name : names) {
                File f = new File(dir, name);
                // Missing files are skipped, so files and bytes count only what was written.
                if (!f.isFile()) continue;
                zos.putNextEntry(new ZipEntry(name));
                try (InputStream fi = new FileInputStream(f)) {
                    int n;
                    while ((n = fi.read(buf)) > 0) zos.write(buf, 0, n);
                }
                zos.closeEntry();
                files++;
                bytes += f.length();
            }
            // finish writes the zip directory and flush empties the BufferedOutputStream. The try
            // block closes only out, so without these two calls the zip would be incomplete.
            zos.finish();
            zos.flush();
        }
        if (files == 0) throw new IOException("nothing to export yet: play a little first");
        return String.format(Locale.ROOT, "%d files exported (%.1f MB)", files, bytes / 1048576.0);
    }

    /** Removes the installed pack and its warm marker. */
    static boolean remove(File dir) {
        // The marker is deleted first and its result is ignored. The return value reports only
        // whether the pack was deleted, and it is false when there was no pack.
        new File(dir, DONE).delete();
        return new File(dir, NAME).delete();
    }
}
