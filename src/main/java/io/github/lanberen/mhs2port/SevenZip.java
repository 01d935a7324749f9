/*
 * Extracts the files of a 7z archive into a chosen folder, working entirely in memory. extract
 * reads the whole archive, locates the header block through the 32-byte signature header, and
 * first decodes that block when it is itself encoded. It then walks the header's sections: streams
 * and folder build a Streams description, and the FilesInfo loop collects names and empty flags.
 * Files are written in header order: each entry with data takes the next size from Streams.sizes
 * and the next slice of the current folder, which unpackFolder decodes on demand by copying,
 * through the Lzma class, or through the lzma2 chunk loop. Every header parser advances one shared
 * Reader, so sections must be consumed in order to stay aligned.
 */
package io.github.lanberen.mhs2port;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Minimal read-only {@code .7z} extractor. It reads enough of the 7z container to list the files, and unpacks folders
 * that have a single coder: Copy, LZMA or LZMA2.
 *
 * <p>Anything else (filters such as BCJ/Delta, other compression methods, external header data) throws a clear
 * {@link IOException}. Nothing is ever written outside the folder the caller picked — paths are joined and canonicalised
 * first.</p>
 */
final class SevenZip {

    /**
     * The private constructor keeps the class from being instantiated; all entry points are
     * static.
     */
    private SevenZip() {
    }

    /** True if the first six bytes are the 7z signature. */
    static boolean is7z(byte[] head) {
        // Bytes are signed in Java, so 0xBC and 0xAF are masked before comparing; without the mask
        // they would be negative and never equal the int constants. Arrays shorter than six bytes
        // return false instead of indexing past the end.
        return head.length >= 6
                && head[0] == '7' && head[1] == 'z' && (head[2] & 0xFF) == 0xBC
                && (head[3] & 0xFF) == 0xAF && head[4] == 0x27 && head[5] == 0x1C;
    }

    /**
     * Extract every file of {@code archive} into {@code dest}.
     *
     * @return the files written (empty files included, directories not)
     * @throws IOException for anything the subset can't handle, or a corrupt/unsafe archive
     */
    static List<File> extract(File archive, File dest) throws IOException {
        // Every offset computed below indexes into this one array; values read from the archive
        // are checked against its length before they are cast to int.
        byte[] data = Files.readAllBytes(archive.toPath());
        // 32 bytes is the signature header, so a shorter array cannot hold the next-header offset
        // and size read at bytes 12 and 20.
        if (data.length < 32 || !is7z(data)) {
            throw new IOException("not a 7z archive");
        }
        // 32-byte signature header: version, start-header CRC, then where and how big the header block is.
        long nextOffset = le64(data, 12);
        long nextSize = le64(data, 20);
        // The next-header offset counts from the end of the signature header, so an offset of 100
        // and a size of 50 place the header block at bytes 132 to 182.
        long headerStart = 32 + nextOffset;
        long headerEnd = headerStart + nextSize;
        // le64 returns a negative value when the top bit is set, so such sizes fail the nextSize
        // test; headerEnd is compared with the archive length before the int casts below.
        if (headerEnd > data.length || nextSize <= 0) {
            throw new IOException("the 7z archive is cut short");
        }
        // Copying the block out makes the Reader's bounds checks apply to the header alone.
        Reader header = new Reader(Arrays.copyOfRange(data, (int) headerStart, (int) headerEnd));

        // The header block itself may be compressed behind one EncodedHeader byte.
        int b = header.u8();
        // 0x17 marks an encoded header: a streams description follows, and folder 0 of it unpacks
        // to the real header, which must then start with the Header byte 0x01.
        if (b == 0x17) {
            byte[] plain = unpackFolder(data, streams(header), 0);
            header = new Reader(plain);
            b = header.u8();
        }
        if (b != 0x01) {
            throw new IOException("unsupported 7z header");
        }

        // Archive properties are (type, size, body) entries ended by a zero type; each body is
        // skipped by its size.
        int t = header.u8();
        if (t == 0x02) { // ArchiveProperties
            while (header.num() != 0) {
                header.skip(header.num());
            }
            t = header.u8();
        }
        if (t == 0x03) { // AdditionalStreams: read and ignored
            // The section is parsed only so the cursor moves past it.
            streams(header);
            t = header.u8();
        }

        // Stays null when the header has no main streams; only empty-stream entries can be
        // extracted then.
        Streams streams = null;
        if (t == 0x04) { // MainStreamsInfo
            streams = streams(header);
            t = header.u8();
        }

        List<String> names = new ArrayList<>();
        // Indexed by position among the entries flagged in isEmpty, not by file index; see taken
        // below.
        boolean[] isEmptyFile = null;
        boolean[] isEmpty = null;
        int fileCount = 0;
        if (t == 0x05) { // FilesInfo
            // Each property is a type byte, a byte size and a body. The body gets its own Reader,
            // so unknown types are skipped by size and a known one that reads less than its size
            // does not misalign the next property.
            fileCount = header.count();
            while (true) {
                int prop = header.u8();
                if (prop == 0) {
                    break;
                }
                long size = header.num();
                Reader r = new Reader(header.bytes((int) size));
                if (prop == 0x0E) { // EmptyStream
                    isEmpty = r.bits(fileCount);
                } else if (prop == 0x0F) { // EmptyFile
                    // EmptyFile holds one bit per entry flagged in EmptyStream, so its length
                    // depends on EmptyStream appearing first; with no EmptyStream, count gives 0.
                    isEmptyFile = r.bits(count(isEmpty));
                } else if (prop == 0x11) { // Name
                    // A nonzero external flag means the names live elsewhere in the archive, which
                    // this reader does not follow.
                    int external = r.u8();
                    if (external != 0) {
                        throw new IOException("unsupported 7z names");
                    }
                    // Names are UTF-16LE strings, each ended by a NUL character, one per file in
                    // file order.
                    String all = new String(r.rest(), StandardCharsets.UTF_16LE);
                    int from = 0;
                    for (int i = 0; i < fileCount; i++) {
                        int nul = all.indexOf(0, from);
                        if (nul < 0) {
                            // Without a trailing NUL the last name runs to the end of the text.
                            nul = all.length();
                        }
                        names.add(all.substring(from, nul));
                        from = nul + 1; // skip the terminating NUL
                    }
                }
            }
        }

        // With no Name property the list stays empty, so any archive with at least one entry fails
        // here.
        if (names.size() != fileCount) {
            throw new IOException("the 7z archive has no file names");
        }

        List<File> written = new ArrayList<>();
        // Stream the output: decompress a folder into memory only while its files are being written, never all of them at once.
        int folderIndex = -1;
        byte[] folderBytes = null;
        int folderUsed = 0;
        int sizeIndex = 0; // next entry of streams.sizes
        // Counts empty-stream entries seen so far, which is the index into isEmptyFile.
        int taken = 0; // index into the entries without a stream
        int offset = 0; // read position inside the current folder

        for (int i = 0; i < fileCount; i++) {
            // Each name is checked and resolved before anything is written for that entry.
            File target = safeJoin(dest, names.get(i));
            boolean empty = isEmpty != null && isEmpty[i];
            if (empty) {
                // Empty-stream entries not flagged as empty files become directories. For entries
                // dir, a.txt and b with EmptyStream bits 1,1,0 and EmptyFile bits 0,1, dir is
                // created as a directory, a.txt as a zero-byte file, and b takes data from a
                // folder.
                boolean asFile = isEmptyFile != null && isEmptyFile[taken++];
                if (asFile) {
                    // Parent folders are created because the archive need not list a directory
                    // entry before its files.
                    Files.createDirectories(target.getParentFile().toPath());
                    Files.write(target.toPath(), new byte[0]);
                    written.add(target);
                } else {
                    Files.createDirectories(target.toPath());
                }
                continue;
            }

            if (streams == null) {
                throw new IOException("the 7z archive has no data");
            }
            // Moves on once the current folder has handed out perFolder streams. A folder with
            // zero streams leaves folderBytes null, so the loop advances again without decoding
            // it. Only one folder's bytes are held at a time; the previous array is dropped when
            // the next is decoded.
            while (folderBytes == null || folderUsed >= streams.perFolder[folderIndex]) {
                folderIndex++;
                if (folderIndex >= streams.folders.size()) {
                    throw new IOException("the 7z archive is cut short");
                }
                // A folder with no streams holds no file data, so there is nothing to unpack.
                folderBytes = streams.perFolder[folderIndex] == 0 ? null : unpackFolder(data, streams, folderIndex);
                folderUsed = 0;
                offset = 0;
            }

            // Sizes are consumed in the same order as the entries with data, which is the order
            // the streams block listed them.
            long size = streams.sizes.get(sizeIndex++);
            // The slice must lie inside the decoded folder; this also bounds the int cast in the
            // write below.
            if (offset + size > folderBytes.length) {
                throw new IOException("the 7z archive is damaged");
            }
            Files.createDirectories(target.getParentFile().toPath());
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                out.write(folderBytes, offset, (int) size);
            }
            written.add(target);
            offset += (int) size;
            folderUsed++;
        }
        return written;
    }

    /**
     * Returns the number of true entries, or 0 for a null array.
     */
    private static int count(boolean[] bits) {
        int n = 0;
        if (bits != null) {
            for (boolean bit : bits) {
                if (bit) {
                    n++;
                }
            }
        }
        return n;
    }

    /** PackInfo + CodersInfo + SubStreamsInfo: where the packed data is, how it is coded, and how it splits into files. */
    private static Streams streams(Reader r) throws IOException {
        // Sections arrive as a type byte and a body, and the list ends with 0x00; each branch must
        // consume its whole body so the next type byte is read in the right place.
        Streams s = new Streams();
        while (true) {
            int t = r.u8();
            if (t == 0x00) {
                break;
            }
            if (t == 0x06) { // PackInfo
                // packPos is relative to the end of the 32-byte signature header; unpackFolder
                // adds 32 back.
                s.packPos = r.num();
                int packs = r.count();
                s.packSizes = new long[packs];
                while (true) {
                    int p = r.u8();
                    if (p == 0x00) {
                        break;
                    }
                    if (p == 0x09) { // PackSize
                        // One variable-length size per pack stream, in the order the streams lie
                        // in the archive.
                        for (int i = 0; i < packs; i++) {
                            s.packSizes[i] = r.num();
                        }
                    } else if (p == 0x0A) { // PackStreamDigests
                        // Pack digests are not checked; crcs only walks past them.
                        crcs(r, packs);
                    } else {
                        throw new IOException("unsupported 7z pack info");
                    }
                }
            } else if (t == 0x07) { // CodersInfo
                // 0x0B introduces the folder list.
                if (r.u8() != 0x0B) {
                    throw new IOException("unsupported 7z folders");
                }
                int folders = r.count();
                // The byte after the folder count is the external flag; 0 means the folder records
                // follow inline.
                if (r.u8() != 0x00) {
                    throw new IOException("unsupported 7z folders"); // external coder data
                }
                // Each folder reports how many output streams it has, which decides how many
                // unpack sizes belong to it below.
                int[] outStreamsPer = new int[folders];
                for (int i = 0; i < folders; i++) {
                    outStreamsPer[i] = folder(r, s);
                }
                // After 0x0C comes one unpack size for each output stream of each folder, folder
                // by folder.
                if (r.u8() != 0x0C) { // CodersUnpackSize
                    throw new IOException("unsupported 7z folders");
                }
                for (int i = 0; i < folders; i++) {
                    long[] sizes = new long[outStreamsPer[i]];
                    for (int j = 0; j < sizes.length; j++) {
                        sizes[j] = r.num();
                    }
                    s.folders.get(i).unpackSizes = sizes;
                }
                while (true) {
                    int p = r.u8();
                    if (p == 0x00) {
                        break;
                    }
                    if (p == 0x0A) {
                        // known is null when every folder has a digest; otherwise its bits say
                        // which ones do.
                        boolean[] known = crcs(r, folders);
                        for (int i = 0; i < folders; i++) {
                            s.folders.get(i).crc = known == null || known[i];
                        }
                    } else {
                        throw new IOException("unsupported 7z folders");
                    }
                }
            } else if (t == 0x08) { // SubStreamsInfo
                // Without NumUnpackStream each folder yields exactly one stream.
                s.perFolder = new int[s.folders.size()];
                Arrays.fill(s.perFolder, 1);
                int p = r.u8();
                if (p == 0x0D) { // NumUnpackStream
                    for (int i = 0; i < s.perFolder.length; i++) {
                        s.perFolder[i] = r.count();
                    }
                    p = r.u8();
                }
                // Sizes are given for all but the last stream of a folder; the last is what
                // remains of the folder's unpack size. A 1000-byte folder with three streams and
                // listed sizes 300 and 200 gives 300, 200 and 500.
                for (int i = 0; i < s.perFolder.length; i++) {
                    if (s.perFolder[i] == 0) {
                        continue; // empty folder: zero streams, not a single size
                    }
                    // The first unpack size is the folder's output for the single-coder folders
                    // that unpackFolder accepts.
                    long whole = s.folders.get(i).unpackSizes[0];
                    long taken = 0;
                    if (p == 0x09) { // Size
                        for (int j = 0; j < s.perFolder[i] - 1; j++) {
                            long size = r.num();
                            s.sizes.add(size);
                            taken += size;
                        }
                    }
                    s.sizes.add(whole - taken);
                }
                if (p == 0x09) {
                    p = r.u8();
                }
                while (p != 0x00) {
                    if (p == 0x0A) {
                        // Counts how many stream digests follow so crcs can step over exactly that
                        // many.
                        int n = 0;
                        for (int i = 0; i < s.perFolder.length; i++) {
                            // A lone file whose folder CRC is already known has no digest here.
                            if (s.perFolder[i] != 1 || !s.folders.get(i).crc) {
                                n += s.perFolder[i];
                            }
                        }
                        crcs(r, n);
                    } else {
                        throw new IOException("unsupported 7z streams");
                    }
                    p = r.u8();
                }
            } else {
                throw new IOException("unsupported 7z streams");
            }
        }
        // Without SubStreamsInfo every folder yields one stream whose size is the folder's whole
        // unpack size.
        if (s.perFolder == null) { // no SubStreamsInfo: one stream per folder
            s.perFolder = new int[s.folders.size()];
            Arrays.fill(s.perFolder, 1);
            for (Folder f : s.folders) {
                s.sizes.add(f.unpackSizes[0]);
            }
        }
        return s;
    }

    /** One folder: its coders, and how many output streams it has (which CodersUnpackSize then sizes). */
    private static int folder(Reader r, Streams s) throws IOException {
        // Reads one folder record and appends it to s.folders; the caller relies on folders being
        // added in order.
        Folder f = new Folder();
        int coders = r.count();
        int inTotal = 0;
        int outTotal = 0;
        for (int i = 0; i < coders; i++) {
            int flags = r.u8();
            Coder c = new Coder();
            // The low four bits of the flags give the coder ID length, 0x10 means explicit in and
            // out stream counts follow, and 0x20 means a properties blob follows; otherwise a
            // coder has one input and one output.
            c.id = r.bytes(flags & 0x0F);
            int in = 1;
            int out = 1;
            if ((flags & 0x10) != 0) {
                in = r.count();
                out = r.count();
            }
            c.props = (flags & 0x20) != 0 ? r.bytes((int) r.num()) : new byte[0];
            // Coders with flag 0x80 set are refused.
            if ((flags & 0x80) != 0) {
                throw new IOException("unsupported 7z coder");
            }
            f.coders.add(c);
            inTotal += in;
            outTotal += out;
        }
        // A folder has one bind pair fewer than its total output streams; their values are read
        // only to keep the cursor aligned.
        for (int i = 0; i < outTotal - 1; i++) {
            r.num(); // bind pairs, read and ignored
            r.num();
        }
        // Inputs not fed by a bind pair are packed. With one simple coder this is 1 - 0 = 1, so no
        // packed-stream indices are listed.
        int packed = inTotal - (outTotal - 1);
        if (packed > 1) {
            for (int i = 0; i < packed; i++) {
                r.num(); // which streams are packed; the rest are unpacked
            }
        }
        s.folders.add(f);
        // The output count tells the caller how many CodersUnpackSize entries follow for this
        // folder.
        return outTotal;
    }

    /** A digest block we have no use for, but have to walk past to stay aligned; returns which are there, or null for all. */
    private static boolean[] crcs(Reader r, int count) throws IOException {
        // A nonzero first byte means every digest is present; otherwise a bit vector says which
        // are. Each present digest takes 4 bytes.
        boolean[] defined = r.u8() == 0 ? r.bits(count) : null;
        for (int i = 0; i < count; i++) {
            if (defined == null || defined[i]) {
                r.skip(4);
            }
        }
        return defined;
    }

    /**
     * Decompress one folder, which is the unit the archive was compressed in, into memory. A folder too big for a
     * {@code byte[]} is refused.
     */
    private static byte[] unpackFolder(byte[] data, Streams s, int index) throws IOException {
        // Pack streams lie back to back from packPos, and packSizes is indexed by folder here, so
        // folder 2 starts after the sizes of pack streams 0 and 1.
        long off = 32 + s.packPos;
        for (int i = 0; i < index; i++) {
            off += s.packSizes[i];
        }
        Folder f = s.folders.get(index);
        if (f.coders.size() != 1) {
            throw new IOException("7z archives with filters (BCJ, delta) aren't supported: zip it instead");
        }
        Coder c = f.coders.get(0);
        long outSize64 = f.unpackSizes[0];
        // Sizes near Integer.MAX_VALUE are refused so the int cast and the output allocation stay
        // in range.
        if (outSize64 > Integer.MAX_VALUE - 64) {
            throw new IOException("a block of the 7z archive is too big");
        }
        int outSize = (int) outSize64;
        // The packed bytes of this folder must lie inside the archive before any decoder reads
        // them.
        if (off + s.packSizes[index] > data.length) {
            throw new IOException("the 7z archive is cut short");
        }

        if (c.id.length == 1 && c.id[0] == 0x00) { // Copy
            return Arrays.copyOfRange(data, (int) off, (int) off + outSize);
        }
        // LZMA properties are five bytes: the lc/lp/pb byte, then a little-endian dictionary size
        // read by dict.
        if (c.id.length == 3 && c.id[0] == 0x03 && c.id[1] == 0x01 && c.id[2] == 0x01) { // LZMA
            if (c.props.length < 5) {
                throw new IOException("the 7z archive is damaged");
            }
            Lzma lzma = new Lzma(data, (int) off, (int) off + (int) s.packSizes[index], outSize, dict(c.props, 1));
            // Order matters: props allocates the literal table that reset fills, and range primes
            // the range coder from the packed bytes before decode reads symbols.
            lzma.props(c.props[0] & 0xFF);
            lzma.reset(true);
            lzma.range((int) off, (int) off + (int) s.packSizes[index]);
            lzma.decode(outSize);
            return lzma.out;
        }
        if (c.id.length == 1 && c.id[0] == 0x21) { // LZMA2
            // A missing properties byte is taken as 0.
            return lzma2(data, (int) off, (int) off + (int) s.packSizes[index], outSize, c.props.length > 0 ? c.props[0] : 0);
        }
        throw new IOException("this 7z compression method isn't supported: zip it instead");
    }

    private static int dict(byte[] props, int at) {
        // Assembles four bytes starting at at as a little-endian int.
        return (props[at] & 0xFF) | ((props[at + 1] & 0xFF) << 8) | ((props[at + 2] & 0xFF) << 16) | ((props[at + 3] & 0xFF) << 24);
    }

    /** LZMA2: a chain of chunks, each either an LZMA stream or a run of stored bytes, each resetting what it must. */
    private static byte[] lzma2(byte[] data, int start, int end, int outSize, int propByte) throws IOException {
        // The dictionary size is 2 or 3 shifted left by propByte / 2 + 11: byte 0 gives 4 KiB,
        // byte 1 gives 6 KiB, byte 18 gives 2 MiB.
        int dict = propByte >= 40 ? 0xFFFFFFFF : (2 | (propByte & 1)) << (propByte / 2 + 11);
        Lzma lzma = new Lzma(data, start, end, outSize, dict);
        // One Lzma instance spans all chunks, so its output position and, in mode 0, its model
        // state carry over from chunk to chunk.
        int p = start;
        boolean first = true;
        while (p < end) {
            int c = data[p++] & 0xFF;
            if (c == 0x00) {
                return lzma.out; // end of stream
            }
            // A control byte below 0x80 introduces stored bytes: a 16-bit big-endian size minus
            // one follows, so 0x00 0x0F means 16 bytes.
            if (c < 0x80) { // stored, uncompressed chunk
                int size = ((data[p++] & 0xFF) << 8 | (data[p++] & 0xFF)) + 1;
                lzma.copy(data, p, size);
                p += size;
                continue;
            }
            // For compressed chunks the low five bits of the control byte are the top bits of the
            // unpacked size minus one, followed by two more bytes; the packed size minus one is 16
            // bits. Control 0xE0 with 0x00 0xFF and 0x00 0x7F gives 256 unpacked and 128 packed
            // bytes in mode 3.
            int unpacked = ((c & 0x1F) << 16 | (data[p++] & 0xFF) << 8 | (data[p++] & 0xFF)) + 1;
            int packed = ((data[p++] & 0xFF) << 8 | (data[p++] & 0xFF)) + 1;
            int mode = (c >> 5) & 3;
            boolean reset = false;
            if (mode >= 2) { // new LZMA stream: coder properties byte, then reset the state
                lzma.props(data[p++] & 0xFF);
                reset = true;
                first = false;
            } else if (first) {
                throw new IOException("the 7z archive is damaged");
            }
            if (mode >= 1) { // keep coder properties, just reset state
                reset = true;
            }
            // Mode 0 keeps the probability state of the previous chunk; modes 1 to 3 reset it.
            // Every compressed chunk restarts the range coder over its own packed bytes.
            lzma.reset(reset);
            lzma.range(p, p + packed);
            lzma.decode(unpacked);
            p += packed;
        }
        throw new IOException("the 7z archive is cut short");
    }

    /**
     * Reads eight bytes as a little-endian long, starting from the highest byte and shifting each
     * earlier one in below it.
     */
    private static long le64(byte[] a, int at) {
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (a[at + i] & 0xFFL);
        }
        return v;
    }

    /** Join an archive-supplied name onto {@code dest} and refuse anything that climbs out of it (zip-slip). */
    private static File safeJoin(File dest, String name) throws IOException {
        // Backslashes become slashes and leading slashes are dropped, so absolute-looking names
        // are treated as relative to dest.
        String clean = name.replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        StringBuilder rel = new StringBuilder();
        // Empty and "." segments are dropped; any ".." segment fails the whole entry, whatever
        // follows it.
        for (String part : clean.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                throw new IOException("the archive has a path that leaves its folder: " + name);
            }
            if (rel.length() > 0) {
                rel.append('/');
            }
            rel.append(part);
        }
        // Canonical paths resolve symbolic links already on disk, so the prefix test compares real
        // locations; appending the separator stops a sibling such as dest-other from passing as
        // inside dest.
        File base = dest.getCanonicalFile();
        // A name that reduces to nothing maps to dest itself.
        File target = rel.length() == 0 ? base : new File(base, rel.toString()).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("the archive has a path that leaves its folder: " + name);
        }
        return target;
    }

    // ---- header model -----------------------------------------------------------------------------------------

    /** What a streams block describes: where packed data starts, what each folder is, and how many files come from it. */
    static final class Streams {
        /**
         * Offset of the first pack stream, counted from the end of the signature header.
         */
        long packPos;
        long[] packSizes = new long[0];
        final List<Folder> folders = new ArrayList<>();
        /**
         * One size per stream that carries data, in file order across all folders.
         */
        final List<Long> sizes = new ArrayList<>();
        /**
         * Streams per folder; null until SubStreamsInfo or the fallback in streams fills it.
         */
        int[] perFolder;
    }

    /**
     * One independently decoded block: its coder chain and the size of each coder output.
     */
    static final class Folder {
        final List<Coder> coders = new ArrayList<>();
        /**
         * One entry per output stream of the folder's coders, filled from CodersUnpackSize.
         */
        long[] unpackSizes;
        boolean crc; // its unpack CRC is in the coders info
    }

    /**
     * A coder's method ID bytes and its properties blob, empty when the flags announce none.
     */
    static final class Coder {
        byte[] id;
        byte[] props;
    }

    /** Cursor over a header's bytes. */
    private static final class Reader {
        final byte[] b;
        /**
         * Read position in b; every reader method advances it past what it consumed.
         */
        int p;

        Reader(byte[] b) {
            this.b = b;
        }

        /**
         * Returns the next byte as 0 to 255 and fails rather than reading past the end.
         */
        int u8() throws IOException {
            if (p >= b.length) {
                throw new IOException("the 7z header is cut short");
            }
            return b[p++] & 0xFF;
        }

        /** 7z's variable-length integer, up to 9 bytes for a 64-bit value. */
        long num() throws IOException {
            // The number of leading 1 bits in the first byte is the number of extra little-endian
            // bytes, and the first byte's remaining low bits supply the top bits. 0x81 0x23 reads
            // one extra byte and gives (0x01 << 8) | 0x23 = 0x123.
            int first = u8();
            long v = 0;
            int mask = 0x80;
            for (int i = 0; i < 8; i++) {
                if ((first & mask) == 0) {
                    return v | ((long) (first & (mask - 1)) << (i * 8));
                }
                v |= (long) u8() << (i * 8);
                mask >>>= 1;
            }
            // A first byte of 0xFF uses all eight following bytes as the value.
            return v;
        }

        /** A count of items still to come in this header, each of which takes at least one byte. */
        int count() throws IOException {
            // Since every item takes at least one byte, a count larger than the bytes left is
            // rejected before any array is sized from it.
            long n = num();
            if (n < 0 || n > b.length - p) {
                throw new IOException("the 7z archive is damaged");
            }
            return (int) n;
        }

        byte[] bytes(int n) throws IOException {
            // The length is checked against the remaining bytes before copying.
            if (n < 0 || n > b.length - p) {
                throw new IOException("the 7z header is cut short");
            }
            byte[] out = Arrays.copyOfRange(b, p, p + n);
            p += n;
            return out;
        }

        void skip(long n) throws IOException {
            // Uses long arithmetic, so a large n fails the check instead of overflowing.
            if (n < 0 || p + n > b.length) {
                throw new IOException("the 7z header is cut short");
            }
            p += (int) n;
        }

        /**
         * Copies everything from the cursor to the end without moving the cursor.
         */
        byte[] rest() {
            return Arrays.copyOfRange(b, p, b.length);
        }

        /** A bit vector, most-significant bit first within each byte. */
        boolean[] bits(int count) throws IOException {
            // Ten bits, for example, read two bytes and use only the top two bits of the second.
            if (count < 0 || count > (long) (b.length - p) * 8) {
                throw new IOException("the 7z header is cut short");
            }
            boolean[] out = new boolean[count];
            int mask = 0;
            int v = 0;
            for (int i = 0; i < count; i++) {
                if (mask == 0) {
                    v = u8();
                    mask = 0x80;
                }
                out[i] = (v & mask) != 0;
                mask >>>= 1;
            }
            return out;
        }
    }

    // ---- LZMA decoder -----------------------------------------------------------------------------------------

    /** A range coder plus the LZMA literal/match state machine, fed and filled entirely in memory. */
    static final class Lzma {

        /**
         * The whole archive; pos and inEnd restrict reads to the current chunk or pack stream.
         */
        final byte[] in;
        int pos;
        int inEnd; // one past the last byte this instance may read
        /**
         * Sized once to the folder's unpack size; decode and copy only write inside it.
         */
        final byte[] out;
        /**
         * Carries over between calls, so LZMA2 chunks append to the same output.
         */
        int outPos;

        // Range decoder.
        int range;
        /**
         * The range coder's current value, compared against range-derived bounds as unsigned
         * 32-bit numbers.
         */
        int code;

        // Properties and probability models.
        int lc;
        /**
         * lc, lp and pb come from the properties byte and shape the literal and position contexts.
         */
        int lp;
        int pb;
        /**
         * Allocated by props, since its size depends on lc and lp.
         */
        short[] literal;
        /**
         * 12 states times 16 position states.
         */
        short[] isMatch = new short[192];
        short[] isRep = new short[12];
        short[] isRepG0 = new short[12];
        short[] isRepG1 = new short[12];
        short[] isRepG2 = new short[12];
        short[] isRep0Long = new short[192];
        /**
         * 4 length groups of 64 slots each.
         */
        short[] posSlot = new short[256];
        short[] posSpecial = new short[114];
        short[] align = new short[16];
        final Len len = new Len();
        final Len repLen = new Len();

        /**
         * rep0 to rep3 hold recent match distances minus one, so rep0 = 0 copies the previous
         * byte.
         */
        int rep0, rep1, rep2, rep3, state;

        /**
         * The output array is allocated at outSize here; nothing later grows it.
         */
        Lzma(byte[] in, int start, int end, int outSize, int dictSize) {
            this.in = in;
            this.pos = start;
            this.inEnd = end;
            this.out = new byte[outSize];
        }

        /** The single lc/lp/pb properties byte. */
        void props(int b) throws IOException {
            // Values up to 224 = 9 * 5 * 5 - 1 are valid. 0x5D is 93, giving lc 3, lp 0 and pb 2.
            if (b >= 225) {
                throw new IOException("the 7z archive is damaged");
            }
            lc = b % 9;
            b /= 9;
            lp = b % 5;
            pb = b / 5;
            // Each literal context needs 0x300 probabilities, and there are 2^(lc+lp) contexts.
            literal = new short[0x300 << (lc + lp)];
        }

        /** 0x400 is the neutral probability; with {@code all} false nothing is reset. */
        void reset(boolean all) {
            if (!all) {
                return;
            }
            // Every probability returns to the midpoint of the 11-bit scale, along with both
            // length coders, the state and the rep distances.
            for (short[] a : new short[][]{literal, isMatch, isRep, isRepG0, isRepG1, isRepG2, isRep0Long,
                    posSlot, posSpecial, align}) {
                Arrays.fill(a, (short) 0x400);
            }
            len.reset();
            repLen.reset();
            state = rep0 = rep1 = rep2 = rep3 = 0;
        }

        /**
         * Points the decoder at a new packed range; the first byte is skipped and the next four
         * seed code, while range starts at 0xFFFFFFFF, written as -1.
         */
        void range(int start, int end) throws IOException {
            pos = start;
            inEnd = end;
            if (end - start < 5) {
                throw new IOException("the 7z archive is cut short");
            }
            pos++; // the range coder's leading byte is skipped
            code = 0;
            range = -1;
            for (int i = 0; i < 4; i++) {
                code = (code << 8) | (in[pos++] & 0xFF);
            }
        }

        /**
         * Appends stored LZMA2 bytes to the output, bounded by the output's size.
         */
        void copy(byte[] from, int at, int n) throws IOException {
            if (outPos + n > out.length) {
                throw new IOException("the 7z archive is damaged");
            }
            System.arraycopy(from, at, out, outPos, n);
            outPos += n;
        }

        private void normalize() {
            // When range's top byte becomes zero, one more input byte is shifted in; past inEnd
            // zeros are fed instead of failing.
            if ((range & 0xFF000000) == 0) {
                range <<= 8;
                code = (code << 8) | (pos < inEnd ? in[pos++] & 0xFF : 0);
            }
        }

        int bit(short[] probs, int i) {
            // Probabilities are 11-bit, with 0x800 as certainty. Flipping the sign bit makes the
            // signed compare behave as unsigned, since code and range use all 32 bits. Each
            // decision moves the probability one thirty-second of the way toward the bit seen.
            int bound = (range >>> 11) * probs[i];
            if ((code ^ 0x80000000) < (bound ^ 0x80000000)) {
                range = bound;
                probs[i] += (0x800 - probs[i]) >>> 5;
                normalize();
                return 0;
            }
            range -= bound;
            code -= bound;
            probs[i] -= probs[i] >>> 5;
            normalize();
            return 1;
        }

        /**
         * Decodes bits with a fixed one-half probability. d is the sign of code minus the halved
         * range, so the bit is 1 when code is at least that range, and then range is subtracted
         * from code.
         */
        int direct(int bits) {
            int v = 0;
            for (int i = 0; i < bits; i++) {
                range >>>= 1;
                int d = (code - range) >>> 31;
                code -= range & (d - 1);
                v = (v << 1) | (1 - d);
                normalize();
            }
            return v;
        }

        /**
         * Reads bits most-significant first, with node index m doubling each step; with 3 bits m
         * ends between 8 and 15, and subtracting 8 gives 0 to 7.
         */
        int tree(short[] probs, int at, int bits) {
            int m = 1;
            for (int i = 0; i < bits; i++) {
                m = (m << 1) | bit(probs, at + m);
            }
            return m - (1 << bits);
        }

        /**
         * Same walk as tree, but each decoded bit lands at the next higher position of the result,
         * least-significant first.
         */
        int reverse(short[] probs, int at, int bits) {
            int m = 1;
            int v = 0;
            for (int i = 0; i < bits; i++) {
                int b = bit(probs, at + m);
                m = (m << 1) | b;
                v |= b << i;
            }
            return v;
        }

        void decode(int unpacked) throws IOException {
            // target is absolute within out, so an LZMA2 chunk decodes on from where the previous
            // one stopped.
            int target = outPos + unpacked;
            if (target > out.length) {
                throw new IOException("the 7z archive is damaged");
            }
            int posMask = (1 << pb) - 1;
            int litMask = (1 << lp) - 1;
            while (outPos < target) {
                int pstate = outPos & posMask;
                // isMatch is indexed by state times 16 plus the position state.
                if (bit(isMatch, (state << 4) + pstate) == 0) { // a literal byte
                    int prev = outPos > 0 ? out[outPos - 1] & 0xFF : 0;
                    // The literal context uses the top lc bits of the previous byte and the low lp
                    // bits of the position: with lc 3, lp 0 and previous byte 0xE5, low is 7 and
                    // the table offset is 0x300 * 7.
                    int low = (prev >>> (8 - lc)) + ((outPos & litMask) << lc);
                    int at = 0x300 * low;
                    int symbol = 1;
                    // While the decoded bits agree with the byte at distance rep0, the
                    // probabilities of the matched half of the table are used; after the first
                    // disagreement, plain literal decoding finishes the byte.
                    if (state >= 7) { // a match byte is predicted before each literal, after a recent match
                        int matchByte = out[outPos - rep0 - 1] & 0xFF;
                        while (true) {
                            int matchBit = (matchByte >>> 7) & 1;
                            matchByte <<= 1;
                            int b = bit(literal, at + ((1 + matchBit) << 8) + symbol);
                            symbol = (symbol << 1) | b;
                            if (matchBit != b) {
                                break;
                            }
                            if (symbol >= 0x100) {
                                break;
                            }
                        }
                    }
                    while (symbol < 0x100) {
                        symbol = (symbol << 1) | bit(literal, at + symbol);
                    }
                    out[outPos++] = (byte) symbol;
                    // After a literal the state falls back: state 2 becomes 0, state 5 becomes 2,
                    // states 8 and 11 both become 5.
                    state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
                } else {
                    int length;
                    // A rep match reuses one of the four recent distances instead of coding a new
                    // one.
                    if (bit(isRep, state) != 0) {
                        if (outPos == 0) {
                            throw new IOException("the 7z archive is damaged");
                        }
                        if (bit(isRepG0, state) == 0) {
                            // With isRep0Long clear, exactly one byte is copied from distance rep0
                            // and no length is decoded.
                            if (bit(isRep0Long, (state << 4) + pstate) == 0) { // a single repeated byte
                                state = state < 7 ? 9 : 11;
                                out[outPos] = out[outPos - rep0 - 1];
                                outPos++;
                                continue;
                            }
                        } else {
                            int distance;
                            // The chosen older distance moves to rep0 and the ones in front of it
                            // shift back one place.
                            if (bit(isRepG1, state) == 0) {
                                distance = rep1;
                            } else {
                                if (bit(isRepG2, state) == 0) {
                                    distance = rep2;
                                } else {
                                    distance = rep3;
                                    rep3 = rep2;
                                }
                                rep2 = rep1;
                            }
                            rep1 = rep0;
                            rep0 = distance;
                        }
                        length = repLen.decode(pstate);
                        state = state < 7 ? 8 : 11;
                    } else {
                        // A new match pushes the recent distances back one place before rep0 is
                        // replaced.
                        rep3 = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        length = len.decode(pstate);
                        state = state < 7 ? 7 : 10;
                        // The slot model is picked by length, capped at 3, so lengths of 5 or more
                        // share one model.
                        int slot = tree(posSlot, Math.min(length, 3) << 6, 6);
                        if (slot < 4) {
                            rep0 = slot;
                        } else {
                            // For slots 4 and up the distance base is 2 or 3 shifted left by slot
                            // / 2 - 1; slot 9 gives 3 bits and base 3 << 3 = 24, and the three
                            // reverse-coded bits add 0 to 7.
                            int bits = (slot >>> 1) - 1;
                            rep0 = (2 | (slot & 1)) << bits;
                            if (slot < 14) {
                                rep0 += reverse(posSpecial, rep0 - slot - 1, bits);
                            } else {
                                // Larger slots take their middle bits at a fixed probability and
                                // the low four bits from the align tree.
                                rep0 += direct(bits - 4) << 4;
                                rep0 += reverse(align, 0, 4);
                            }
                        }
                        // A distance of all ones marks the end of the stream; decoding stops there
                        // even if target has not been reached.
                        if (rep0 == 0xFFFFFFFF) {
                            return; // end-of-stream marker
                        }
                    }
                    // Coded lengths start at 0 for the shortest match of 2 bytes.
                    length += 2;
                    // The distance must reach only bytes already written; a negative rep0 is
                    // rejected as well.
                    if (rep0 >= outPos || rep0 < 0) {
                        throw new IOException("the 7z archive is damaged");
                    }
                    int from = outPos - rep0 - 1;
                    // Bytes are copied one at a time, so a match longer than its distance repeats
                    // the bytes it has just written; the copy stops at target.
                    int n = Math.min(length, target - outPos);
                    for (int i = 0; i < n; i++) {
                        out[outPos++] = out[from++];
                    }
                }
            }
        }

        /** Match-length coder: choice bits, then 3-, 3-, or 8-bit trees by how long the match is. */
        final class Len {
            /**
             * Two choice bits select among the low, mid and high trees.
             */
            final short[] choice = new short[2];
            /**
             * 16 position states times 8 entries each, with mid laid out the same way.
             */
            final short[] low = new short[128];
            final short[] mid = new short[128];
            final short[] high = new short[256];

            void reset() {
                Arrays.fill(choice, (short) 0x400);
                Arrays.fill(low, (short) 0x400);
                Arrays.fill(mid, (short) 0x400);
                Arrays.fill(high, (short) 0x400);
            }

            int decode(int pstate) {
                // Lengths 0 to 7 come from low, 8 to 15 from mid, and 16 to 271 from the 8-bit
                // high tree, which ignores the position state.
                if (bit(choice, 0) == 0) {
                    return tree(low, pstate << 3, 3);
                }
                if (bit(choice, 1) == 0) {
                    return 8 + tree(mid, pstate << 3, 3);
                }
                return 16 + tree(high, 0, 8);
            }
        }
    }
}
