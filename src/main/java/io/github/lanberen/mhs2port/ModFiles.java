package io.github.lanberen.mhs2port;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

// PLACEHOLDER: replaced by the real class (issue 4). The signatures are final.
final class ModFiles {
    static volatile File lastImported;
    static String displayName(ContentResolver resolver, Uri uri) { return null; }
    static String importZip(ContentResolver resolver, Uri uri, File gameFolder) throws IOException { throw new IOException("todo"); }
    static String importCheats(ContentResolver resolver, Uri uri, File gameFolder) throws IOException { throw new IOException("todo"); }
    /** The mods under gameFolder/mods: folder names that don't start with a dot, sorted. */
    static List<String> mods(File gameFolder) { return List.of(); }
    /** The cheat names (the "[...]" lines, without brackets) of a mod's cheats/*.txt, in file order. */
    static List<String> cheats(File gameFolder, String mod) { return List.of(); }
    /** The cheat names turned on, from mods/<mod>/cheats/enabled.txt. */
    static Set<String> enabled(File gameFolder, String mod) { return Set.of(); }
    /** Turns one cheat on or off in enabled.txt. */
    static void setEnabled(File gameFolder, String mod, String cheat, boolean on) throws IOException {}
}
