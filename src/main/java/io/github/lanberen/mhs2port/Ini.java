/*
 * Keeps the port's settings as name = value pairs in mhs2.ini inside a folder, alongside on/off
 * options stored as bare marker files named after the key. set, setEnv and env re-read the file
 * before acting, and the two setters rewrite it after, so edits made to the file between calls
 * survive. get and on use the map from the last load. A null folder makes this an empty store that
 * never writes. Keys starting with "env." hold environment variable pairs.
 */
package io.github.lanberen.mhs2port;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Ini {
    static final String NAME = "mhs2.ini";
    private static final String HEADER =
            "# MH Stories 2 port settings, written by the settings menu. "
            + "name = value; 1 is on.";
    /**
     * Insertion order keeps the file's key order on rewrite; a duplicated key keeps its first
     * position but its last value.
     */
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();
    private final File folder;
    private boolean unread; // the ini is there but couldn't be read, so a save would wipe it

    Ini(File folder) {
        this.folder = folder;
        load();
    }

    /**
     * A missing ini counts as empty and may be created by the next save. Any other read error,
     * including bad UTF-8, sets unread.
     */
    private void load() {
        values.clear();
        unread = false;
        if (folder == null)
            return;
        try {
            for (String line : Files.readAllLines(
                    new File(folder, NAME).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                int eq = line.indexOf('=');
                // Comments, section headers and lines whose '=' is absent or first (empty key) are
                // skipped. For "a = b = c" the key is a and the value is "b = c".
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")
                        || line.startsWith("[") || eq <= 0)
                    continue;
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (NoSuchFileException ignored) {
        } catch (IOException e) {
            unread = true;
        }
    }

    String get(String key) {
        return values.get(key);
    }

    /**
     * A key absent from the ini falls back to a marker file of that name. Otherwise "on", "true",
     * "yes" or any nonzero number mean on: "1" and "0.5" are on, while "0", "off" and "On" are
     * off.
     */
    boolean on(String key) {
        String v = values.get(key);
        if (v == null)
            return folder != null && new File(folder, key).exists();
        if (v.equals("on") || v.equals("true") || v.equals("yes"))
            return true;
        try {
            return Float.parseFloat(v) != 0f;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    void set(String key, String value) {
        // Reloading first means the save writes the current file plus only this change. A null or
        // empty value deletes the key.
        load();
        if (value == null || value.isEmpty())
            values.remove(key);
        else
            values.put(key, value);
        save();
    }

    /**
     * Off removes the key instead of writing 0, so on then falls back to any marker file.
     */
    void setOn(String key, boolean on) {
        set(key, on ? "1" : null);
    }

    /**
     * Clears memory and deletes the ini and the listed marker files. Unlike set, it neither
     * reloads nor saves.
     */
    void reset(String[] fileOptions) {
        values.clear();
        if (folder == null)
            return;
        new File(folder, NAME).delete();
        for (String key : fileOptions)
            new File(folder, key).delete();
    }

    /**
     * Writes a temporary file and moves it atomically over the ini. On failure, or when the ini
     * couldn't be read, the old ini stays, but the in-memory values keep the change.
     */
    private void save() {
        if (folder == null || unread)
            return;
        StringBuilder out = new StringBuilder(HEADER).append('\n');
        for (Map.Entry<String, String> e : values.entrySet())
            out.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        File tmp = new File(folder, NAME + ".tmp");
        try {
            Files.write(tmp.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            // A file system that can't move atomically throws an IOException here, which the catch
            // handles like any other failure, keeping the old ini.
            Files.move(tmp.toPath(), new File(folder, NAME).toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            tmp.delete();
        }
    }

    static boolean fileOn(File folder, String name) {
        return folder != null && name != null && new File(folder, name).exists();
    }

    /**
     * Creates or deletes the marker file that on and fileOn check; any failure is silently
     * dropped.
     */
    static void setFile(File folder, String name, boolean on) {
        if (folder == null || name == null)
            return;
        File f = new File(folder, name);
        try {
            if (on) {
                if (!f.exists())
                    f.createNewFile();
            } else {
                f.delete();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Each env.NAME key becomes NAME=value in file order, so env.FOO = bar gives FOO=bar.
     */
    List<String> env() {
        load();
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : values.entrySet())
            if (e.getKey().startsWith("env."))
                out.add(e.getKey().substring(4) + "=" + e.getValue());
        return out;
    }

    /**
     * Replaces every env. key with the list. Entries with no '=' or with '=' first are dropped,
     * and names and values are trimmed.
     */
    void setEnv(List<String> vars) {
        load();
        values.keySet().removeIf(k -> k.startsWith("env."));
        for (String v : vars) {
            int eq = v.indexOf('=');
            if (eq > 0)
                values.put("env." + v.substring(0, eq).trim(), v.substring(eq + 1).trim());
        }
        save();
    }
}
