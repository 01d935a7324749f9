package io.github.lanberen.mhs2port;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The ReShade side of the app's data folder: effect packs, presets, the status file. */
final class ReShadeFiles {

    /** The preset the last imported pack shipped, if it shipped one. */
    static volatile String lastPreset;

    private ReShadeFiles() {}

    /** Where all of the ReShade files live. */
    static File root(File appData) { return new File(appData, "reshade"); }

    /** Where the effect packs get unpacked, one folder per pack. */
    static File library(File appData) { return new File(root(appData), "library"); }

    /** Where the preset files are kept. */
    static File presets(File appData) { return new File(root(appData), "presets"); }

    /** The effect packs found in the library, by folder name. */
    static List<String> packs(File appData) { return names(library(appData), true, null); }

    /** The preset files found in the presets folder, by file name. */
    static List<String> presetNames(File appData) { return names(presets(appData), false, ".ini"); }

    static List<String> names(File dir, boolean directories, String suffix) {
        List<String> names = new ArrayList<>();
        File[] children = dir.listFiles();
        // A missing or unreadable folder gives an empty list.
        if (children == null) return names;
        for (File child : children) {
            if (child.getName().startsWith(".")) continue;
            // suffix is read only when listing files, so it may be null for folders.
            boolean wanted = directories
                    ? child.isDirectory()
                    : child.isFile() && child.getName().toLowerCase(Locale.ROOT).endsWith(suffix);
            if (wanted) names.add(child.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** The trimmed contents of status.txt in the ReShade folder, or null if it can't be read. */
    static String status(File appData) {
        File file = new File(root(appData), "status.txt");
        try {
            return file.isFile()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()
                    : null;
        } catch (IOException e) {
            // A read failure and a missing file both come back as null.
            return null;
        }
    }

    /** Removes a pack folder from the library. */
    static boolean deletePack(File appData, String name) {
        File dir = new File(library(appData), name);
        return dir.isDirectory() && deleteTree(dir);
    }

    /** Removes a preset file. */
    static boolean deletePreset(File appData, String name) {
        return new File(presets(appData), name).delete();
    }

    /** Unpacks an effect-pack zip into a new folder under the library. Returns a summary line. */
    static synchronized String importPack(ContentResolver resolver, Uri uri, File appData)
            throws IOException {
        // Forget the preset of an earlier import.
        lastPreset = null;
        String name = ModFiles.displayName(resolver, uri);
        if (name != null && !name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            // Only zip archives can be read.
            throw new IOException("only .zip archives (unpack a 7z or RAR and zip it)");
        }

        // Unpack next to the end place, then move into it, so a half-written pack is
        // never mistaken for a finished one.
        File library = library(appData);
        Files.createDirectories(library.toPath());
        // The staging folder's name starts with a dot, so packs() skips it while it is being
        // filled and a half-unpacked import never shows up as a pack.
        File staging = Files.createTempDirectory(library.toPath(), ".import-").toFile();
        int effects = 0;
        int files = 0;
        List<String> presetPaths = new ArrayList<>();
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) throw new IOException("can't open it");
            try (ZipInputStream zip = new ZipInputStream(in)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    String entryName = entry.getName().replace('\\', '/');
                    while (entryName.startsWith("/")) entryName = entryName.substring(1);
                    // Leading slashes were stripped above, so any entry still holding "../", or
                    // left with no name at all, fails the whole import.
                    if (entryName.contains("../") || entryName.isEmpty()) {
                        throw new IOException("the archive has a path that leaves its folder");
                    }
                    File out = new File(staging, entryName);
                    Files.createDirectories(out.getParentFile().toPath());
                    // Copies only the current entry's bytes. A name that repeats in the archive
                    // overwrites the earlier copy, yet both count in files.
                    Files.copy(zip, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    files++;
                    String lower = entryName.toLowerCase(Locale.ROOT);
                    if (lower.endsWith(".fx")) effects++;
                    // Only presets at the top level of the archive are noted.
                    if (lower.endsWith(".ini") && !entryName.contains("/")) {
                        presetPaths.add(entryName);
                    }
                }
            }
        } catch (Throwable e) {
            deleteTree(staging);
            throw e;
        }
        // A pack needs at least one .fx anywhere or one .ini at the top level. Presets only in
        // subfolders don't count.
        if (effects == 0 && presetPaths.isEmpty()) {
            deleteTree(staging);
            throw new IOException("no ReShade effect (.fx) or preset (.ini) in it");
        }

        String folder = folderName(name, "Pack");
        File dest = new File(library, folder);
        // Existing names get a number, e.g. "Pack", then "Pack (2)", "Pack (3)".
        for (int n = 2; dest.exists(); n++) dest = new File(library, folder + " (" + n + ")");
        if (!staging.renameTo(dest)) {
            deleteTree(staging);
            throw new IOException("can't make " + dest.getName());
        }
        var summary = new StringBuilder(dest.getName())
                .append(": ").append(effects).append(" effect(s), ").append(files).append(" file(s)");
        if (presetPaths.size() == 1) {
            // A single top-level preset is copied into the presets folder under its own file
            // name. With several, none of them is picked.
            File preset = new File(dest, presetPaths.get(0));
            // The entry has no slash, so its file name is the entry name. An existing preset with
            // that name is overwritten.
            File saved = new File(presets(appData), preset.getName());
            Files.createDirectories(saved.getParentFile().toPath());
            Files.copy(preset.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Set only once the copy has succeeded, so a failed copy leaves it null.
            lastPreset = saved.getName();
            summary.append(", and its preset ").append(saved.getName());
        }
        return summary.toString();
    }

    /** Copies a single preset file into the presets folder, named after its display name. */
    static synchronized String importPreset(ContentResolver resolver, Uri uri, File appData)
            throws IOException {
        // Always ends in .ini, whatever the source was called: "Cool.ini" stays "Cool.ini",
        // "x.txt" becomes "x.ini".
        String name = folderName(ModFiles.displayName(resolver, uri), "Preset") + ".ini";
        File presets = presets(appData);
        Files.createDirectories(presets.toPath());
        File dest = new File(presets, name);
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) throw new IOException("can't open it");
            // 1 << 20 is 1,048,576 bytes. A file of exactly that size is read; one byte more is
            // refused.
            byte[] text = readAll(in, 1 << 20);
            // Anything without a Techniques line isn't taken as a preset.
            if (!new String(text, StandardCharsets.UTF_8).contains("Techniques")) {
                throw new IOException("not a ReShade preset (no Techniques= line)");
            }
            // Written only after the check passes. A same-named preset is replaced.
            Files.write(dest.toPath(), text);
        }
        return name;
    }

    static byte[] readAll(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
            if (out.size() > maxBytes) throw new IOException("the file is too big");
        }
        return out.toByteArray();
    }

    /**
     * "My Pack.v2.zip" gives "My Pack.v2". Characters in \ / : * ? " < > | become underscores, and
     * leading dots are dropped so the result is never hidden from names(). An empty result falls
     * back.
     */
    static String folderName(String displayName, String fallback) {
        String name = displayName != null ? displayName : fallback;
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        String clean = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        while (clean.startsWith(".")) clean = clean.substring(1);
        return clean.isEmpty() ? fallback : clean;
    }

    static boolean deleteTree(File dir) {
        File[] children = dir.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        // Fails if any child couldn't be deleted, since the folder is then not empty.
        return dir.delete();
    }
}
