package io.github.lanberen.mhs2port;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Locates the parts of the user's own dump inside a chosen folder and remembers where
 * they are in rutas.txt.
 *
 * <p>No particular layout is assumed: the whole tree is walked looking for the markers
 * of each part (see {@link Game}), wherever they appear.
 */
final class DumpScanner {

    /** Human strings follow the device language; the machine file does not. */
    private static final boolean ES = Locale.getDefault().getLanguage().equals("es");

    /**
     * How deep to look for the markers, and how many folders to visit at most, so that
     * a huge tree cannot stall the scan.
     */
    private static final int MAX_DEPTH = 8;
    /**
     * Both limits end the walk quietly: anything past them is simply not found. Depth 0 is the
     * chosen folder, so nine levels are looked at.
     */
    private static final int MAX_DIRS = 50_000;

    /** A title id inside a name. */
    private static final Pattern TITLE_ID = Pattern.compile(
            "(?i)(?<![0-9a-f])(01[0-9a-f]{14})(?![0-9a-f])");

    /**
     * Counts every folder entered during one scan; each scan makes a fresh DumpScanner, so it
     * starts at zero.
     */
    private int visited;
    private final Result result = new Result();

    /** The human string for the device language, in English otherwise. */
    static String tr(String es, String en) {
        return ES ? es : en;
    }

    /** Result of scanning a folder. Paths of the parts found; null means not found. */
    static final class Result {
        String exefs, romfs;
        String exefsProblem, romfsProblem;
        String version;
        /** Expected length of {@link Game#VERSION_FILE} for the known build, or null. */
        String metadataSize;
        /** Optional notice (an untested version); never blocks the game. */
        String versionNote;
        /** DLC id (1..4095) to the folder that holds its data_dlc*.bin. */
        final TreeMap<Integer, String> dlc = new TreeMap<>();
        /** DLC whose id cannot be read: they are skipped. */
        int unknownDlc;

        boolean ready() {
            return exefs != null && romfs != null;
        }
    }

    /** Scans {@code root} recursively and returns what it finds. */
    static Result scan(File root) {
        DumpScanner s = new DumpScanner();
        // -1 stands for no title id; real ones start with 01, so they are always positive.
        s.visit(root, 0, -1);
        // Runs after the whole walk, so it judges the pair finally kept, not the first RomFS seen.
        s.checkPair();
        return s.result;
    }

    /**
     * When ExeFS and RomFS do not come from the same copy of the game, the RomFS is
     * treated as not found even if files with the marker exist.
     */
    private void checkPair() {
        Result r = result;
        if (r.exefs == null || r.romfs == null || r.metadataSize == null || Game.VERSION_FILE == null)
            return;
        // length() gives 0 for a missing file, which fails the comparison and drops the RomFS.
        long romfsVersion = new File(r.romfs, Game.VERSION_FILE).length();
        // metadataSize is the decimal text taken from KNOWN_BUILDS.
        if (romfsVersion != Long.parseLong(r.metadataSize)) {
            r.romfsProblem = tr(
                    "La RomFS es de otra versión que el ExeFS (" + r.version + "): extrae las dos de "
                    + "la misma copia, con la misma actualización instalada.",
                    "The RomFS is from a different version than the ExeFS (" + r.version + "): extract both "
                    + "from the same copy, with the same update installed.");
            r.romfs = null;
        }
    }

    private void visit(File dir, int depth, long titleId) {
        // The depth test comes first, so folders that are too deep are not counted against
        // MAX_DIRS.
        if (depth > MAX_DEPTH || ++visited > MAX_DIRS) return;
        String[] names = dir.list();
        if (names == null) return; // unreadable or not a folder

        // A title id in a folder name applies to everything below it.
        Matcher m = TITLE_ID.matcher(dir.getName());
        // A deeper name replaces the inherited id. The pattern takes exactly 16 hex digits
        // starting with 01, with no hex digit on either side, so parseLong fits them in a positive
        // long.
        if (m.find()) titleId = Long.parseLong(m.group(1), 16);

        Set<String> children = new HashSet<>(Arrays.asList(names));
        // Tested before the RomFS and DLC checks, so a folder that also holds one of their markers
        // is still checked as an ExeFS.
        boolean exefs = children.contains("main") && children.contains("main.npdm");
        if (exefs) checkExefs(dir);

        if (has(dir, children, Game.ROMFS_MARKER)) {
            checkRomfs(dir, children);
            return; // the RomFS is the end of the line: nothing lives in it to keep looking
        }
        if (has(dir, children, Game.DLC_MARKER)) {
            addDlc(dir, titleId);
            return; // neither does a DLC folder hold other parts
        }

        // Only the visit order depends on this sort. Because the first copy wins, that order
        // decides the result.
        Arrays.sort(names); // so the first copy that appears is chosen on every device
        for (String name : names) {
            File child = new File(dir, name);
            // Hidden folders are skipped.
            if (!name.startsWith(".") && child.isDirectory()) visit(child, depth + 1, titleId);
        }
    }

    /** A marker that may be a path ("nativeNXx64/appshader/x.mfx") or a glob ("data_dlc*.bin"). */
    private static boolean has(File dir, Set<String> children, String marker) {
        if (marker == null) return false;
        int slash = marker.indexOf('/');
        if (slash >= 0) { // a path: its first folder must be here before the disk is asked
            return children.contains(marker.substring(0, slash)) && new File(dir, marker).isFile();
        }
        // With no wildcard, a plain name is looked up in the listing without touching the disk.
        if (marker.indexOf('?') < 0 && marker.indexOf('*') < 0) return children.contains(marker);
        Pattern pat = globPattern(marker);
        // matches() needs the whole name: "data_dlc*.bin" accepts "data_dlc07.bin" but not
        // "data_dlc07.bin.bak".
        for (String c : children) if (pat.matcher(c).matches()) return true;
        return false;
    }

    /** A glob with * and ? turned into a regular expression; everything else is literal. */
    static Pattern globPattern(String glob) {
        StringBuilder sb = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*') sb.append(".*");
            else if (c == '?') sb.append('.');
            else sb.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString());
    }

    /** First file of {@link Game#EXEFS_EXTRA} that is missing next to main, or null if all are there. */
    static String missingExefsFile(File exefs) {
        if (Game.EXEFS_EXTRA == null) return null;
        // Checks in array order and reports only the first missing file.
        for (String f : Game.EXEFS_EXTRA) if (!new File(exefs, f).isFile()) return f;
        return null;
    }

    private void checkExefs(File dir) {
        if (result.exefs != null) return; // first decrypted copy wins
        // Only the headers are read: up to 64 KiB of the NPDM and the 96-byte NSO header.
        byte[] npdm = read(new File(dir, "main.npdm"), 65536);
        byte[] nso = read(new File(dir, "main"), 96);
        // These minimums cover the ACI0 offset at 0x70..0x73 and the build id at 0x40..0x53.
        if (npdm == null || nso == null || npdm.length < 0x80 || nso.length < 0x60) return;
        if (!magic(npdm, 0, "META") || !magic(nso, 0, "NSO0")) {
            // Only the first problem is kept, and a valid copy found later clears it.
            if (result.exefsProblem == null)
                result.exefsProblem = tr("El ExeFS de \"" + dir.getName()
                                + "\" está cifrado o no es un ExeFS extraído.",
                        "The ExeFS in \"" + dir.getName() + "\" is encrypted or not an extracted ExeFS.");
            return;
        }
        String missing = missingExefsFile(dir);
        if (missing != null) {
            if (result.exefsProblem == null)
                result.exefsProblem = tr("Al ExeFS de \"" + dir.getName() + "\" le falta el archivo " + missing
                                + ": copia la carpeta del ExeFS entera.",
                        "The ExeFS in \"" + dir.getName() + "\" is missing the file " + missing
                                + ": copy the whole ExeFS folder.");
            return;
        }

        // The NPDM points to its ACI0 at 0x70, whose title id is at +0x10; the NSO header
        // carries the build id at 0x40.
        int aci = (int) le(npdm, 0x70, 4);
        // A 4-byte offset of 0x80000000 or more turns negative in the int cast. The 8-byte title
        // id at aci+0x10 must end within the bytes read, hence aci + 0x18.
        if (aci < 0 || aci + 0x18 > npdm.length || !magic(npdm, aci, "ACI0")) return;
        StringBuilder hex = new StringBuilder();
        // 0x40..0x53 is 20 bytes, which gives 40 lowercase hex digits.
        for (int i = 0x40; i < 0x54; i++) hex.append(String.format("%02x", nso[i] & 0xFF));

        if (le(npdm, aci + 0x10, 8) != Game.APP_ID) {
            if (result.exefsProblem == null)
                result.exefsProblem = tr("El ExeFS de \"" + dir.getName() + "\" es de otro juego.",
                        "The ExeFS in \"" + dir.getName() + "\" belongs to a different game.");
            return;
        }
        // The binary changes between builds; the game id does not. The known builds are
        // recognized by their build id, but an unknown one of the same game is not
        // refused: it only gets a notice.
        String build = hex.toString();
        String[] known = null;
        // Build ids are compared as exact strings, so KNOWN_BUILDS must hold them in lowercase.
        for (String[] k : Game.KNOWN_BUILDS) if (build.equals(k[0])) known = k;
        // From here the copy is accepted whether or not its build is known.
        result.exefs = dir.getPath();
        result.exefsProblem = null;
        if (known != null) {
            result.version = known[1];
            // A null or absent third entry leaves metadataSize null, and then checkPair skips the
            // comparison.
            result.metadataSize = known.length > 2 ? known[2] : null;
        } else {
            // The notice shows the first 16 hex digits, which are the first 8 bytes of the build
            // id.
            result.versionNote = tr("Versión no probada (build " + build.substring(0, 16) + "): "
                            + "debería funcionar; probado con la " + Game.VERSION + ". Si algo falla, "
                            + "dilo indicando tu versión.",
                    "Untested version (build " + build.substring(0, 16) + "): it should work; tested with "
                            + Game.VERSION + ". If something breaks, report it with your version.");
        }
    }

    private void checkRomfs(File dir, Set<String> children) {
        if (result.romfs != null) return; // the first one found wins
        // Unlike the ExeFS notice, each RomFS without the update overwrites this one. A RomFS that
        // passes clears it.
        if (Game.UPDATE_MARKER != null && !has(dir, children, Game.UPDATE_MARKER)) {
            result.romfsProblem = tr("La RomFS no trae la actualización: vuelve a extraerla con "
                            + "la actualización aplicada.",
                    "The RomFS does not include the update: extract it again with the update applied.");
            return;
        }
        result.romfs = dir.getPath();
        result.romfsProblem = null;
    }

    private void addDlc(File dir, long inheritedTitleId) {
        // DLC ids count from the base game's title id plus 0x1000.
        long base = inheritedTitleId >= 0 ? inheritedTitleId - (Game.APP_ID + 0x1000) : -1;
        // Without a usable title id, a folder under "aoc" may be named after the id itself.
        File parent = dir.getParentFile();
        if (base <= 0 || base >= 0x1000) {
            if (parent != null && parent.getName().equals("aoc")) {
                // Decimal only: a folder "aoc/12" gives 12, while a name such as "0c" is not an
                // id.
                try { base = Integer.parseInt(dir.getName()); }
                catch (NumberFormatException ignored) { /* not a DLC id */ }
            }
        }
        // Only ids 1..4095 are kept; the rest are counted as unknown.
        if (base <= 0 || base >= 0x1000) {
            result.unknownDlc++;
            return;
        }
        // The first folder found for each id stays, in visit order.
        result.dlc.putIfAbsent((int) base, dir.getPath());
    }

    // ---------------------------------------------------------------- rutas.txt

    /**
     * Writes rutas.txt in {@code root} through a temporary file, so a half-written file
     * never replaces the previous one.
     */
    static void writePaths(File root, Result r) throws IOException {
        // The temporary file sits in the same folder, so the rename stays on one volume.
        File tmp = new File(root, "rutas.txt.tmp");
        try (FileWriter w = new FileWriter(tmp)) {
            w.write("# Written by the app's start screen: where each part of the game files is.\n");
            w.write("exefs=" + r.exefs + "\n");
            w.write("romfs=" + r.romfs + "\n");
            // One "aoc <id>=<path>" line per DLC. The ids come out ascending because dlc is a
            // TreeMap.
            for (Map.Entry<Integer, String> e : r.dlc.entrySet())
                w.write("aoc " + e.getKey() + "=" + e.getValue() + "\n");
        }
        if (!tmp.renameTo(new File(root, "rutas.txt")))
            throw new IOException("cannot write rutas.txt in " + root);
    }

    /** The stored scan, or null when there is none or it points at a folder that moved. */
    static Result load(File root) {
        Result r = new Result();
        try (BufferedReader in = new BufferedReader(new FileReader(new File(root, "rutas.txt")))) {
            String line;
            while ((line = in.readLine()) != null) {
                int eq = line.indexOf('=');
                // Only the first '=' splits the line, so a path may itself contain '='. Lines
                // without one are ignored.
                if (line.startsWith("#") || eq < 0) continue;
                String key = line.substring(0, eq), path = line.substring(eq + 1);
                if (key.equals("exefs")) r.exefs = path;
                else if (key.equals("romfs")) r.romfs = path;
                else if (key.startsWith("aoc ")) r.dlc.put(Integer.parseInt(key.substring(4)), path);
            }
        } catch (IOException | NumberFormatException e) {
            // A missing rutas.txt also ends up here and means no stored scan.
            return null;
        }
        // A stored path outlives its folder: check that the parts are still there.
        String marker = Game.UPDATE_MARKER != null ? Game.UPDATE_MARKER : Game.ROMFS_MARKER;
        // Any lost part discards the whole stored scan, so the caller scans again.
        if (!r.ready() || !new File(r.exefs, "main").isFile()
                || !new File(r.romfs, marker).isFile()
                || missingExefsFile(new File(r.exefs)) != null) return null;
        // Recognize the build again, as the scan does.
        byte[] nso = read(new File(r.exefs, "main"), 96);
        if (nso != null && nso.length >= 0x60) {
            StringBuilder hex = new StringBuilder();
            for (int i = 0x40; i < 0x54; i++) hex.append(String.format("%02x", nso[i] & 0xFF));
            String build = hex.toString();
            for (String[] k : Game.KNOWN_BUILDS) if (build.equals(k[0])) r.version = k[1];
            if (r.version == null) {
                r.versionNote = tr("Versión no probada (build " + build.substring(0, 16) + "): "
                                + "debería funcionar; probado con la " + Game.VERSION + ". Si algo falla, "
                                + "dilo indicando tu versión.",
                        "Untested version (build " + build.substring(0, 16) + "): it should work; tested with "
                                + Game.VERSION + ". If something breaks, report it with your version.");
            }
        }
        return r;
    }

    // ---------------------------------------------------------------- I/O helpers

    /** First bytes of a file, or null if it cannot be read. */
    private static byte[] read(File f, int len) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[len];
            int n = 0;
            while (n < len) {
                int r = in.read(b, n, len - n);
                // read returns -1 at the end of the file. A shorter file gives a shorter array,
                // and an empty file an empty one.
                if (r <= 0) break;
                n += r;
            }
            return Arrays.copyOf(b, n);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean magic(byte[] b, int off, String s) {
        // Compares raw bytes with chars, so s must be four ASCII characters and off+4 must fit in
        // b.
        for (int i = 0; i < 4; i++) if (b[off + i] != s.charAt(i)) return false;
        return true;
    }

    private static long le(byte[] b, int off, int len) {
        long v = 0;
        // Little-endian: bytes 78 56 34 12 give 0x12345678. With len 8, the top byte lands in the
        // sign bit.
        for (int i = len - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /** Prints what a scan of the folder given as the first argument finds. */
    public static void main(String[] args) {
        // Needs the folder as args[0].
        Result r = scan(new File(args[0]));
        System.out.println("exefs: " + r.exefs + (r.exefsProblem != null ? " — " + r.exefsProblem : "")
                + " versión: " + (r.version != null ? r.version : "no probada")
                + (r.versionNote != null ? " — " + r.versionNote : ""));
        System.out.println("romfs: " + r.romfs + (r.romfsProblem != null ? " — " + r.romfsProblem : ""));
        System.out.println("dlc: " + r.dlc.size()
                + (r.dlc.isEmpty() ? "" : " (" + r.dlc.firstKey() + ".." + r.dlc.lastKey() + ")")
                + ", unknown: " + r.unknownDlc + ", ready: " + r.ready());
    }

}
