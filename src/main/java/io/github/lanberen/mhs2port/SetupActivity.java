/*
 * A single-activity setup screen that rebuilds one vertical layout for each step: the permission
 * request, the folder picker, the scan in progress, and the scan result. On each resume it checks
 * all-files access, then reads the folder saved in carpeta.txt and that folder's stored scan
 * through DumpScanner.load. Depending on that scan and a timestamp file, it either starts
 * GameActivity straight away or shows the result. Otherwise it rescans the saved folder or opens
 * the picker. A scan runs on a background thread, then writes rutas.txt and carpeta.txt before the
 * result reaches the screen. The fields root, shown and browsing carry state between these
 * screens.
 */
package io.github.lanberen.mhs2port;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Start screen: asks for the all-files permission, helps find the game files (see
 * {@link DumpScanner}), and starts the game. There are only buttons and prose.
 */
public final class SetupActivity extends Activity {

    /** Human strings follow the device language; the machine file does not. */
    private static final boolean ES = Locale.getDefault().getLanguage().equals("es");

    static String tr(String es, String en) {
        return ES ? es : en;
    }

    /**
     * The one container of every screen: clear empties it and each helper appends to it, so a view
     * belongs only to the screen that added it.
     */
    private LinearLayout root;
    /**
     * Set once a screen has been chosen for this activity, so returning to it (for example from
     * the settings screen) does not rebuild or rescan.
     */
    private boolean shown;
    /** The folder shown in the picker, or null when the picker is not on screen. */
    private File browsing;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Built here once; every screen after this only replaces its children.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = dp(24);
        root.setPadding(p, p, p, p);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without all-files access nothing can be read: ask on every resume until granted.
        boolean allowed = Environment.isExternalStorageManager();
        // Resetting shown means the resume after the permission is granted still goes on to choose
        // a screen.
        if (!allowed) { showPermission(); shown = false; return; }
        if (shown) return;
        shown = true;

        File picked = savedFolder();
        DumpScanner.Result found = picked != null ? DumpScanner.load(picked) : null;
        if (found != null) {
            // A stored scan starts the game directly, unless the folder holds
            // "elegir_carpeta" or the game was started less than 10 seconds ago (it came
            // straight back): then the result is shown instead.
            File marker = new File(picked, "elegir_carpeta");
            File lastStart = new File(getFilesDir(), "ultimo_arranque.txt");
            long recent = 0;
            try {
                // A missing or garbled timestamp leaves recent at 0, which counts as long ago.
                recent = Long.parseLong(new String(Files.readAllBytes(lastStart.toPath())).trim());
            } catch (IOException | NumberFormatException ignored) { }
            long now = System.currentTimeMillis();
            // The check now >= recent rejects a timestamp in the future. For example, recent 1000
            // and now 8000 differ by 7000 ms, so the result is shown; at now 20000 the game
            // starts.
            boolean justSaved = now >= recent && now - recent < 10_000;
            if (found.ready() && !marker.exists() && !justSaved) {
                try {
                    // The start time is recorded before launching, so that a return within 10
                    // seconds lands on the result screen instead of looping into the game.
                    Files.write(lastStart.toPath(), Long.toString(now).getBytes());
                } catch (IOException ignored) { }
                startGame();
            } else {
                // Deleting both means the choice screen appears once per request; a later start
                // goes straight to the game again.
                marker.delete(); lastStart.delete(); showResult(picked, found); // the scan stays for the next start
            }
        } else if (picked != null && picked.isDirectory()) {
            // The saved folder still exists but its stored scan is absent or stale, so it is
            // scanned again.
            scan(picked);
        } else {
            showBrowser(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Inside the picker, Back goes up one folder, and at a volume root parentOf gives null,
        // which lists the volumes. On the volume list browsing is null, so Back leaves the
        // activity.
        if (browsing != null) showBrowser(parentOf(browsing));
        else super.onBackPressed();
    }

    // ---------------------------------------------------------------- screens

    private void showPermission() {
        clear(Game.NAME);
        text(tr("Para leer tu juego, la app necesita permiso para ver los archivos. "
                        + "Actívalo en la siguiente pantalla y vuelve.",
                "To read your game files the app needs the \"All files access\" permission. "
                        + "Turn it on in the next screen and come back."));
        Button b = button(tr("Dar permiso", "Grant permission"));
        // Opens the system page for all-files access for this package; the next onResume checks
        // the permission again.
        b.setOnClickListener(v -> startActivity(new Intent(
                "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                Uri.parse("package:" + getPackageName()))));
        b.requestFocus();
    }

    /**
     * Folder picker: the user chooses the folder where they copied their game, and the
     * scan starts there. A null {@code dir} lists the storage volumes.
     */
    private void showBrowser(File dir) {
        // A null dir also leaves browsing null, which is what makes Back exit from the volume
        // list.
        browsing = dir;
        clear(tr("Elige la carpeta de tu juego", "Choose your game folder"));
        text(tr(
                "La carpeta donde copiaste el ExeFS y la RomFS de tu copia del juego (probado con la "
                        + Game.VERSION + "), ya extraídos de tu consola"
                        + (Game.DLC_MARKER != null ? ", y los DLC si los tienes" : "")
                        + ". Ahí se guardarán también tus partidas.",
                "The folder where you copied the ExeFS and RomFS of your own copy of the game "
                        + "(tested with " + Game.VERSION + "), already extracted on your console"
                        + (Game.DLC_MARKER != null ? ", plus any DLC you own" : "")
                        + ". Your saves will be stored there too."));

        // targets and labels are parallel lists: the row clicked at position pos opens
        // targets.get(pos), and a null target is the Back row.
        List<File> targets = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (dir == null) {
            // The top level lists the storage volumes: the device and the SD card.
            StorageManager sm = getSystemService(StorageManager.class);
            for (StorageVolume v : sm.getStorageVolumes()) {
                File d = v.getDirectory();
                // Volumes without a directory, such as unmounted ones, cannot be browsed, so they
                // are left out.
                if (d == null) continue;
                targets.add(d);
                labels.add("💾  " + v.getDescription(this));
            }
        } else {
            // The current folder, a button to use it, and its subfolders below a 'back' entry.
            text(dir.getPath());
            Button pick = button(tr("Usar esta carpeta", "Use this folder"));
            pick.setOnClickListener(v -> scan(dir));
            targets.add(null);
            labels.add(tr("⬆  Atrás", "⬆  Back"));
            File[] kids = dir.listFiles(File::isDirectory);
            if (kids != null) {
                // Sorting ignores case so the order does not depend on what the file system
                // returns.
                Arrays.sort(kids, (x, y) -> x.getName().compareToIgnoreCase(y.getName()));
                for (File k : kids) {
                    if (k.getName().startsWith(".")) continue; // hidden folders are not listed
                    targets.add(k);
                    labels.add("📁  " + k.getName());
                }
            }
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, pos, id) -> {
            File t = targets.get(pos);
            // A null target only occurs when dir is not null, so parentOf always receives a folder
            // here.
            showBrowser(t != null ? t : parentOf(dir)); // null = go up one level
        });
        // A height of 0 with weight 1 lets the list take the space left below the texts and scroll
        // within it.
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        list.requestFocus();
    }

    private void scan(File picked) {
        // Clearing browsing stops Back from redrawing the picker over the scan or its result.
        browsing = null;
        clear(tr("Buscando tu juego…", "Looking for your game…"));
        text(picked.getPath());
        // The scan runs off the UI thread; the bar shows that it is working.
        root.addView(new ProgressBar(this));
        new Thread(() -> {
            // Runs on the worker thread, since walking a large tree can take a while.
            DumpScanner.Result found = DumpScanner.scan(picked);
            // A complete scan is stored so the next start needs no scan; a failure to
            // write it is shown.
            String writeError = null;
            if (found.ready()) {
                try {
                    // rutas.txt is written before carpeta.txt, so the saved folder only ever
                    // points at a folder whose stored scan was written.
                    DumpScanner.writePaths(picked, found);
                    saveFolder(picked);
                } catch (IOException e) {
                    writeError = tr("No puedo escribir en ", "Cannot write to ") + picked + ": " + e.getMessage();
                }
            }
            final String err = writeError;
            // Views may only be touched on the UI thread. The error is added after showResult,
            // because showResult clears the screen first.
            runOnUiThread(() -> {
                showResult(picked, found);
                if (err != null) text("✗  " + err);
            });
        }, "BuscarJuego").start();
    }

    private void showResult(File folder, DumpScanner.Result f) {
        browsing = null;
        clear(Game.NAME);
        text(folder.getPath());

        if (f.exefs != null) {
            // With an ExeFS found but an unknown build, version is null and versionNote explains
            // why.
            text(f.version != null ? tr("✓  Juego, versión ", "✓  Game, version ") + f.version
                            : tr("✓  Juego (versión no probada)", "✓  Game (untested version)"));
            if (f.versionNote != null) text("·  " + f.versionNote);
        } else {
            text("✗  " + (f.exefsProblem != null ? f.exefsProblem
                    : tr("No encuentro el ExeFS del juego (la carpeta con main y main.npdm).",
                         "Game ExeFS not found (the folder that contains main and main.npdm).")));
        }
        if (f.romfs != null) {
            text(tr("✓  RomFS del juego", "✓  Game RomFS"));
        } else {
            // A romfsProblem, such as a version mismatch with the ExeFS, replaces the generic
            // not-found line.
            text("✗  " + (f.romfsProblem != null ? f.romfsProblem
                    : tr("No encuentro la RomFS del juego.", "Game RomFS not found.")));
        }
        // "No DLC" does not fail: the game runs without them.
        text(f.dlc.isEmpty() ? tr("·  Sin DLC (son opcionales)", "·  No DLC (optional)")
                             : "✓  " + f.dlc.size() + " DLC");
        if (f.unknownDlc > 0)
            text("·  " + f.unknownDlc + tr(" DLC sin su id de título en el nombre de la carpeta: no los "
                    + "cargo. Deja las carpetas de los DLC con el nombre que les puso la herramienta "
                    + "con la que los extrajiste.",
                    " DLC without their title ID in the folder name were skipped. Keep the DLC folders "
                    + "named as your extraction tool created them."));

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(row);

        Button other = new Button(this);
        // The second button always reopens the picker at this folder; only its label depends on
        // whether the game can start.
        other.setText(tr(f.ready() ? "Cambiar carpeta" : "Elegir otra carpeta",
                         f.ready() ? "Change folder" : "Choose another folder"));
        other.setOnClickListener(v -> showBrowser(folder));
        // Focus goes to the button most likely wanted, Start when ready and the picker otherwise,
        // which matters when navigating with a controller or keys.
        if (f.ready()) {
            Button play = new Button(this);
            play.setText(tr("Iniciar juego", "Start game"));
            play.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            play.setOnClickListener(v -> startGame());
            row.addView(play);
            play.requestFocus();
        } else {
            other.requestFocus();
        }
        row.addView(other);
    }

    private void startGame() {
        startActivity(new Intent(this, GameActivity.class));
        // Finishing means Back from the game does not return to this screen.
        finish();
    }

    // ---------------------------------------------------------------- storage

    private File savedFolder() {
        try {
            // The stored path is trimmed to drop the newline that saveFolder writes. A missing
            // file makes readAllBytes throw, which yields null.
            File f = new File(new String(Files.readAllBytes(new File(getFilesDir(), "carpeta.txt").toPath())).trim());
            // An empty file counts as no folder saved.
            return f.getPath().isEmpty() ? null : f;
        } catch (IOException e) { return null; }
    }

    private void saveFolder(File folder) throws IOException {
        try (FileWriter w = new FileWriter(new File(getFilesDir(), "carpeta.txt"))) {
            w.write(folder.getPath() + "\n");
        }
    }

    /** Folder above {@code dir}, or null if it is already a volume root. */
    private File parentOf(File dir) {
        StorageManager sm = getSystemService(StorageManager.class);
        // A volume root has no parent inside the picker, so Back from there returns to the volume
        // list.
        for (StorageVolume v : sm.getStorageVolumes())
            if (dir.equals(v.getDirectory())) return null;
        return dir.getParentFile();
    }

    // ---------------------------------------------------------------- views

    private void clear(String title) {
        // Every screen starts here, so each show method begins with a clean layout and a 28sp
        // title.
        root.removeAllViews();
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        root.addView(t);
    }

    private void text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        t.setPadding(0, dp(8), 0, 0);
        root.addView(t);
    }

    private Button button(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        root.addView(b, lp);
        return b;
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding; for example, 24 dp at density 2.0 gives 48 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

}
