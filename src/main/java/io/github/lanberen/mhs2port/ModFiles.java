package io.github.lanberen.mhs2port;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The mods folder of the game: mods unpacked from archives, and the cheats kept in them. */
final class ModFiles {

    /** The folder of the mod importZip installed last. */
    static volatile File lastImported;

    private ModFiles() {}

    /** The picked document's display name, or null when the provider gives none. */
    static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            int column = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            return column >= 0 ? c.getString(column) : null;
        }
    }

    private static File modsFolder(File gameFolder) { return new File(gameFolder, "mods"); }

    /**
     * Unpacks a zip, RAR5 or 7z mod into a new folder under mods/ and ports its PC archives to
     * the Switch format. Returns a summary line.
     */
    static synchronized String importZip(ContentResolver resolver, Uri uri, File gameFolder)
            throws IOException {
        String name = displayName(resolver, uri);
        File mods = modsFolder(gameFolder);
        Files.createDirectories(mods.toPath());
        // Both names start with a dot, so mods() never lists them while the import runs.
        File archive = File.createTempFile(".archive-", ".tmp", mods);
        File staging = Files.createTempDirectory(mods.toPath(), ".import-").toFile();
        try {
            try (InputStream in = resolver.openInputStream(uri)) {
                if (in == null) throw new IOException("can't open it");
                Files.copy(in, archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Enough for the longest signature, RAR5's 8 bytes; a shorter file leaves zeros.
            byte[] head = new byte[8];
            try (InputStream in = Files.newInputStream(archive.toPath())) {
                for (int n = 0, read; n < 8 && (read = in.read(head, n, 8 - n)) > 0; ) n += read;
            }
            int files;
            if (head[0] == 'P' && head[1] == 'K') {
                files = unzip(archive, staging);
            } else if (head[0] == 'R' && head[1] == 'a' && head[2] == 'r' && head[3] == '!') {
                try {
                    files = Rar5.extract(archive, staging).size();
                } catch (Rar5.RarException e) {
                    throw new IOException(e.getMessage());
                }
            } else if (SevenZip.is7z(head)) {
                files = SevenZip.extract(archive, staging).size();
            } else {
                throw new IOException("it isn't a zip, RAR or 7z archive");
            }

            // An archive holding just one folder is that folder's contents, unless the folder is
            // one of a mod's own (romfs/, exefs/, cheats/), which must stay where it is.
            File root = staging;
            File[] top = staging.listFiles();
            if (top != null && top.length == 1 && top[0].isDirectory() && !Set.of("romfs", "exefs", "cheats")
                    .contains(top[0].getName().toLowerCase(Locale.ROOT))) root = top[0];

            // Ported before the move, so a broken archive leaves no half-ported mod behind.
            ArcPort.Result ported = ArcPort.portTree(root);

            String folder = ReShadeFiles.folderName(name, "Mod");
            File dest = new File(mods, folder);
            // Existing names get a number, e.g. "Mod", then "Mod (2)", "Mod (3)".
            for (int n = 2; dest.exists(); n++) dest = new File(mods, folder + " (" + n + ")");
            if (!root.renameTo(dest)) throw new IOException("can't make " + dest.getName());
            lastImported = dest;

            var summary = new StringBuilder(dest.getName()).append(": ").append(count(files, "file"));
            if (ported.changed()) {
                summary.append(", ").append(count(ported.archives, "PC archive")).append(" ported (")
                        .append(count(ported.textures, "texture")).append(", ")
                        .append(count(ported.sounds, "sound")).append(", ")
                        .append(count(ported.materials, "material")).append(")");
            }
            if (!ported.skipped.isEmpty()) {
                summary.append(", ").append(count(ported.skipped.size(), "file")).append(" skipped");
            }
            // A full stop, since GameActivity may add a sentence after it.
            return summary.append('.').toString();
        } finally {
            archive.delete();
            // Gone already when the staging folder itself became the mod.
            ReShadeFiles.deleteTree(staging);
        }
    }

    private static String count(int n, String noun) {
        return n + " " + noun + (n == 1 ? "" : "s");
    }

    /** Unpacks a zip into dest, refusing any path that leaves it. Returns the files written. */
    private static int unzip(File archive, File dest) throws IOException {
        int files = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                String entryName = entry.getName().replace('\\', '/');
                while (entryName.startsWith("/")) entryName = entryName.substring(1);
                if (entryName.contains("../") || entryName.isEmpty()) {
                    throw new IOException("the archive has a path that leaves its folder");
                }
                File out = new File(dest, entryName);
                Files.createDirectories(out.getParentFile().toPath());
                Files.copy(zip, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                files++;
            }
        }
        return files;
    }

    /**
     * Keeps a cheat text as mods/<its name>/cheats/<build id>.txt, where the game looks for the
     * cheats of this build. Returns the mod's name.
     */
    static String importCheats(ContentResolver resolver, Uri uri, File gameFolder)
            throws IOException {
        String mod = ReShadeFiles.folderName(displayName(resolver, uri), "Cheats");
        byte[] text;
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) throw new IOException("can't open it");
            text = ReShadeFiles.readAll(in, 1 << 20);
        }
        if (names(new String(text, StandardCharsets.UTF_8)).isEmpty()) {
            throw new IOException("not a cheat file (no [Cheat name] line)");
        }
        File cheats = cheatsFolder(gameFolder, mod);
        Files.createDirectories(cheats.toPath());
        String file = Game.BUILD_ID.substring(0, 16).toUpperCase(Locale.ROOT) + ".txt";
        Files.write(new File(cheats, file).toPath(), text);
        return mod;
    }

    private static File cheatsFolder(File gameFolder, String mod) {
        return new File(new File(modsFolder(gameFolder), mod), "cheats");
    }

    /** The cheat names of a cheat text: its "[...]" lines without the brackets. */
    private static List<String> names(String text) {
        List<String> names = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.length() < 2 || !line.startsWith("[") || !line.endsWith("]")) continue;
            String name = line.substring(1, line.length() - 1).trim();
            if (!name.isEmpty()) names.add(name);
        }
        return names;
    }

    /** The mods under gameFolder/mods: folder names that don't start with a dot, sorted. */
    static List<String> mods(File gameFolder) {
        return ReShadeFiles.names(modsFolder(gameFolder), true, null);
    }

    /** The cheat names (the "[...]" lines, without brackets) of a mod's cheats/*.txt, in file order. */
    static List<String> cheats(File gameFolder, String mod) {
        List<String> cheats = new ArrayList<>();
        File[] files = cheatsFolder(gameFolder, mod).listFiles();
        if (files == null) return cheats;
        java.util.Arrays.sort(files);
        for (File f : files) {
            String lower = f.getName().toLowerCase(Locale.ROOT);
            if (!f.isFile() || !lower.endsWith(".txt") || lower.equals("enabled.txt")) continue;
            try {
                cheats.addAll(names(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                // An unreadable file adds no cheats.
            }
        }
        return cheats;
    }

    /** The cheat names turned on, from mods/<mod>/cheats/enabled.txt. */
    static Set<String> enabled(File gameFolder, String mod) {
        Set<String> on = new LinkedHashSet<>();
        try {
            for (String line : Files.readAllLines(
                    new File(cheatsFolder(gameFolder, mod), "enabled.txt").toPath())) {
                if (!line.trim().isEmpty()) on.add(line.trim());
            }
        } catch (IOException e) {
            // No file, or an unreadable one: nothing is on.
        }
        return on;
    }

    /** Turns one cheat on or off in enabled.txt. */
    static void setEnabled(File gameFolder, String mod, String cheat, boolean on) throws IOException {
        Set<String> names = enabled(gameFolder, mod);
        if (on) names.add(cheat); else names.remove(cheat);
        File cheats = cheatsFolder(gameFolder, mod);
        Files.createDirectories(cheats.toPath());
        StringBuilder text = new StringBuilder();
        for (String name : names) text.append(name).append('\n');
        Files.write(new File(cheats, "enabled.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
