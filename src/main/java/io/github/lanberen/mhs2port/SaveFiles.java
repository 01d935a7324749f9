package io.github.lanberen.mhs2port;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Importing, exporting and backing up the game's save files.
 */
final class SaveFiles {

    static final String STEAM_ID = "steam_id";

    private SaveFiles() {}

    /** How many backups are kept. */
    private static final int KEEP_BACKUPS = 10;

    static File saveDir(File root) {
        return new File(root, "save");
    }

    static File backupsDir(File root) {
        return new File(root, "save_backups");
    }

    // -------------------------------------------------------------------------------------------
    // receiving: whatever shape it comes in, it comes out as name -> bytes
    // -------------------------------------------------------------------------------------------

    /** What was found, by file name only: whatever folders it came from are dropped. */
    static final class Incoming {

        final Map<String, byte[]> files = new LinkedHashMap<>();

        void offer(String path, byte[] data) {
            // When there is no slash, lastIndexOf gives -1 and the whole path is the name. For
            // example, "a/b/x.sav" gives "x.sav".
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (!name.toLowerCase(Locale.ROOT).endsWith(".sav")) {
                return;
            }
            // a name found twice keeps the last one found
            files.put(name, data);
        }
    }

    static Incoming readZip(ContentResolver resolver, Uri uri) throws IOException {
        Incoming saves = new Incoming();
        try (InputStream raw = resolver.openInputStream(uri)) {
            if (raw == null) {
                throw new IOException("can't open it");
            }
            try (ZipInputStream zip = new ZipInputStream(raw)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        // Zips made on Windows may use backslashes; turning them into slashes lets
                        // offer drop their folders too.
                        saves.offer(entry.getName().replace('\\', '/'), readAll(zip));
                    }
                }
            }
        }
        if (saves.files.isEmpty()) {
            throw new IOException("no .sav files in it");
        }
        return saves;
    }

    static Incoming readFolder(ContentResolver resolver, Uri tree) throws IOException {
        Incoming saves = new Incoming();
        walk(resolver, tree, DocumentsContract.getTreeDocumentId(tree), 0, saves);
        if (saves.files.isEmpty()) {
            throw new IOException("no .sav files in that folder");
        }
        return saves;
    }

    private static void walk(ContentResolver resolver, Uri tree, String parent, int depth,
                             Incoming into) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        List<String[]> found = new ArrayList<>();
        // Rows are copied out and the cursor is closed before recursing, so only one cursor is
        // open at a time however deep the walk goes.
        try (Cursor cursor = resolver.query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                found.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        } catch (RuntimeException e) {
            // Providers report failures as runtime exceptions; they surface here as IOException
            // like every other read failure.
            throw new IOException("can't read that folder");
        }
        for (String[] row : found) {
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(row[2])) {
                // subfolders are followed at most a few levels deep
                if (depth < 4) {
                    walk(resolver, tree, row[0], depth + 1, into);
                }
                continue;
            }
            String name = row[1];
            if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".sav")) {
                try (InputStream in = resolver.openInputStream(
                        DocumentsContract.buildDocumentUriUsingTree(tree, row[0]))) {
                    if (in != null) {
                        // Only the name is kept, so the same name in two subfolders keeps
                        // whichever the walk reaches last.
                        into.offer(row[1], readAll(in));
                    }
                }
            }
        }
    }

    /** Replaces the save here with the incoming one, converting Steam slots to the Switch format,
     * backs up the save before, and says what ended up there. */
    static String install(File root, Incoming incoming) throws IOException {
        Map<String, byte[]> toInstall = new LinkedHashMap<>();
        boolean fromSteam = false;
        int steamSlots = 0;
        int switchSlots = 0;
        for (Map.Entry<String, byte[]> entry : incoming.files.entrySet()) {
            byte[] data = entry.getValue();
            // Only these two exact sizes are treated as slots: 8421552 bytes goes through Steam
            // decryption and conversion, 8421496 bytes is copied as it is. Any other size is
            // dropped here, but only matters when a Steam slot is present.
            if (data.length == 8421552) {
                fromSteam = true;
                toInstall.put(entry.getKey(), SteamSave.toSwitch(SteamSave.decrypt(data)));
                steamSlots++;
            } else if (data.length == 8421496) {
                toInstall.put(entry.getKey(), data);
                switchSlots++;
            }
        }
        // no Steam slot: every .sav found goes in as it is
        if (!fromSteam) {
            toInstall.clear();
            toInstall.putAll(incoming.files);
            // The count leaves out the slot list. For example, four files including mhr_sys.sav
            // report 3 slots. Files of any size still count.
            switchSlots = incoming.files.size()
                    - (incoming.files.containsKey("mhr_sys.sav") ? 1 : 0);
        }
        if (toInstall.isEmpty()) {
            throw new IOException("no MH Stories 2 save in it");
        }
        File registerHere = new File(saveDir(root), "mhr_sys.sav");
        boolean registerKept = false;
        if (fromSteam) {
            // Steam's own slot list never replaces the one here
            toInstall.remove("mhr_sys.sav");
            // Checked before anything is written, and mhr_sys.sav was just removed from the set,
            // so this reflects only what was already on disk.
            registerKept = registerHere.isFile();
        }
        // The backup is taken before the first write, so it holds the save as it was. It returns
        // null when the save folder is empty or missing.
        String set = backup(root);
        File save = saveDir(root);
        if (!save.isDirectory() && !save.mkdirs()) {
            throw new IOException("can't write " + save);
        }
        for (Map.Entry<String, byte[]> entry : toInstall.entrySet()) {
            writeFile(new File(save, entry.getKey()), entry.getValue());
        }
        // Runs only after every file was written; a failed write throws before reaching it.
        clearPending(root);
        // When any Steam slot was converted, the message leads with that count; Switch slots are
        // added only alongside them.
        StringBuilder done = new StringBuilder(steamSlots > 0
                ? steamSlots + " Steam slot(s) decrypted and converted"
                : switchSlots + " slot(s) imported");
        if (steamSlots > 0 && switchSlots > 0) {
            done.append(", ").append(switchSlots).append(" Switch slot(s)");
        }
        done.append('.');
        if (fromSteam) {
            done.append(registerKept
                    ? " This save's slot list was kept: a converted slot shows if it has been saved on here."
                    : " There was no save here yet: save once on each slot in the game, then import again.");
        }
        if (set != null) {
            done.append(" The save before is backed up as ").append(set).append('.');
        }
        return done.toString();
    }

    // -------------------------------------------------------------------------------------------
    // exporting
    // -------------------------------------------------------------------------------------------

    static final class Zip {
        final String name;
        final byte[] bytes;
        final String message;

        Zip(String name, byte[] bytes, String message) {
            this.name = name;
            this.bytes = bytes;
            this.message = message;
        }
    }

    static Zip exportSwitch(File root) throws IOException {
        Map<String, byte[]> saves = current(root);
        // Entries go under save/ inside the zip.
        byte[] zip = zip(saves, "save/");
        return new Zip("mhs2-save " + stamp() + ".zip", zip, "Save exported (" + saves.size()
                + " files): for the Switch (JKSV, Checkpoint), Eden or Yuzu as it is.");
    }

    /** The slots here, encrypted for the given Steam account; the slot list is left out. */
    static Zip exportSteam(File root, long steamId) throws IOException {
        Map<String, byte[]> saves = current(root);
        Map<String, byte[]> converted = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : saves.entrySet()) {
            // Only Switch-size files are converted; everything else stays out of the Steam zip.
            if (entry.getValue().length == 8421496) {
                converted.put(entry.getKey(),
                        SteamSave.fromSwitch(entry.getValue(), steamId));
            }
        }
        if (converted.isEmpty()) {
            throw new IOException("no save slot here yet");
        }
        // Entries go under remote/ inside the zip.
        byte[] zip = zip(converted, "remote/");
        return new Zip("mhs2-steam-save " + stamp() + ".zip", zip,
                converted.size() + " slot(s) encrypted for Steam ID " + steamId
                        + ". Put them in Steam's userdata\\<id>\\1277400\\remote (close the game and turn off Steam Cloud for it first); keep that folder's own mhr_sys.sav, and save once on each slot there first.");
    }

    private static Map<String, byte[]> current(File root) throws IOException {
        File save = saveDir(root);
        File[] files = save.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            throw new IOException("no save here yet");
        }
        Map<String, byte[]> saves = new LinkedHashMap<>();
        // Sorted so exported zips list the files in name order.
        Arrays.sort(files);
        for (File file : files) {
            if (!file.getName().endsWith(".tmp")) {
                saves.put(file.getName(), java.nio.file.Files.readAllBytes(file.toPath()));
            }
        }
        return saves;
    }

    // -------------------------------------------------------------------------------------------
    // the history
    // -------------------------------------------------------------------------------------------

    /** Newest first. */
    static List<File> backups(File root) {
        List<File> out = new ArrayList<>();
        File[] list = backupsDir(root).listFiles(File::isDirectory);
        if (list == null) {
            return out;
        }
        // Names start with the stamp "yyyy-MM-dd HH-mm-ss", so descending text order is newest
        // first. A " (2)" set sorts ahead of the plain one from the same second.
        Arrays.sort(list, (a, b) -> b.getName().compareTo(a.getName()));
        out.addAll(Arrays.asList(list));
        return out;
    }

    /** Copies the current save into a dated backup, drops all but the newest KEEP_BACKUPS, and
     * returns the backup's name, or null if there is no save. */
    static String backup(File root) throws IOException {
        File save = saveDir(root);
        File[] current = save.listFiles(File::isFile);
        if (current == null || current.length == 0) {
            return null;
        }
        String name = stamp();
        File set = new File(backupsDir(root), name);
        // A second backup within the same second gets " (2)", then " (3)", and so on, instead of
        // overwriting.
        int same = 2;
        while (set.exists()) {
            set = new File(backupsDir(root), name + " (" + same++ + ")");
        }
        if (!set.mkdirs()) {
            throw new IOException("can't write " + set);
        }
        for (File file : current) {
            java.nio.file.Files.copy(file.toPath(), new File(set, file.getName()).toPath());
        }
        List<File> all = backups(root);
        // The new set is the newest, so it is never dropped. For example, 12 sets lose the two
        // oldest, at indexes 10 and 11.
        for (int drop = KEEP_BACKUPS; drop < all.size(); drop++) {
            ReShadeFiles.deleteTree(all.get(drop));
        }
        return set.getName();
    }

    static String restore(File root, File set) throws IOException {
        File[] files = set.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            throw new IOException("that backup is empty");
        }
        // Read first: the backup below may drop this very set, when it is the oldest one kept.
        byte[][] data = new byte[files.length][];
        for (int i = 0; i < files.length; i++) {
            data[i] = java.nio.file.Files.readAllBytes(files[i].toPath());
        }
        // The current save is backed up before being overwritten. Files in the save folder that
        // this backup lacks are left as they are.
        String kept = backup(root);
        File save = saveDir(root);
        if (!save.isDirectory() && !save.mkdirs()) {
            throw new IOException("can't write " + save);
        }
        for (int i = 0; i < files.length; i++) {
            writeFile(new File(save, files[i].getName()), data[i]);
        }
        clearPending(root);
        return "Save from " + set.getName() + " restored."
                + (kept != null ? " The one before is backed up as " + kept + "." : "");
    }

    /** Drops the pending marker once a save has been replaced. */
    private static void clearPending(File root) {
        new File(new File(root, "save.bak"), ".pendiente").delete();
    }

    static String describe(File root, boolean chinese) {
        File save = saveDir(root);
        File[] files = save.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return chinese
                    ? "还没有存档。"
                    : "No save here yet.";
        }
        long newest = 0;
        int bytes = 0;
        // Only files of the Switch slot size are counted in bytes; every file counts toward the
        // newest write time.
        for (File file : files) {
            newest = Math.max(newest, file.lastModified());
            if (file.length() == 8421496L) {
                bytes++;
            }
        }
        // Locale.ROOT keeps the digits ASCII whatever the device language; the time is shown in
        // the device's time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new java.util.Date(newest));
        return chinese
                ? "共有 " + bytes + " 个存档栏位，" + "上次写入于 " + date + "。"
                : "Save: " + bytes + " slot(s), last written " + date + ".";
    }

    static File pendingMessage(File root) {
        return new File(root, "save_imported.txt");
    }

    // -------------------------------------------------------------------------------------------
    // the disk
    // -------------------------------------------------------------------------------------------

    static void write(ContentResolver resolver, Uri uri, byte[] data) throws IOException {
        // "wt" truncates, so a shorter save leaves no tail of the old file behind.
        try (OutputStream out = resolver.openOutputStream(uri, "wt")) {
            if (out == null) {
                throw new IOException("can't write there");
            }
            out.write(data);
        }
    }

    /**
     * Data goes to a .tmp file, is synced and then renamed over the target, so an interruption
     * leaves either the old file or the new one. current() skips leftover .tmp files.
     */
    private static void writeFile(File file, byte[] data) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
            out.getFD().sync();
        }
        // On failure the temp file is removed and the existing file is left untouched.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("can't write " + file.getName());
        }
    }

    private static byte[] zip(Map<String, byte[]> files, String folder) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(folder + entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static String stamp() {
        // No colons, because the stamp is used in file and folder names.
        return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ROOT).format(new java.util.Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
