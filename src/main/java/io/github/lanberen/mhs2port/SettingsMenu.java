package io.github.lanberen.mhs2port;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

// PLACEHOLDER for the menu itself (issue 6); the three static helpers below are final.
final class SettingsMenu {
    static String saveMessage, modMessage, reshadeMessage;
    SettingsMenu(GameActivity activity, Controls controls) {}
    void show() {}
    void editControl(Controls.Ctl c) {}
    void editCombo(int slot) {}

    /** The folder the start screen saved in carpeta.txt, or null when there is none. */
    static File gameFolder(Context context) {
        try {
            String path = new String(Files.readAllBytes(
                new File(context.getFilesDir(), "carpeta.txt").toPath())).trim();
            File dir = new File(path);
            return !path.isEmpty() && dir.isDirectory() ? dir : null;
        } catch (IOException e) {
            return null;
        }
    }

    static boolean usesChinese(Context context) {
        return Locale.getDefault().getLanguage().equals("zh");
    }

    /** menu_size in mhs2.ini, a percentage from 70 to 150 (100 when unset), as a factor. */
    static float sizeFactor(Context context) {
        File dir = gameFolder(context);
        int pct = 100;
        try {
            int v = Integer.parseInt(new Ini(dir).get("menu_size").trim());
            if (v >= 70 && v <= 150) pct = v;
        } catch (RuntimeException e) {}
        return pct / 100f;
    }
}
