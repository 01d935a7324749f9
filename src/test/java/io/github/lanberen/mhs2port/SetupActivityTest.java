/*
 * Tests the setup screen that finds the game: asking for file access, the folder picker, the scan
 * result and starting GameActivity. game() builds a fake copy on disk, meaning an exefs with an
 * NPDM carrying Game.APP_ID, an NSO carrying Game.BUILD_ID and an optional subsdk0, plus the RomFS
 * marker file. scan() then opens that folder on the only volume and waits for the BuscarJuego
 * scan. A stored scan is what later starts decide on.
 */
package io.github.lanberen.mhs2port;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /** A copy of the game as the scan wants it: an ExeFS of the tested build, and a RomFS. */
    static File game(boolean subsdk) throws IOException {
        File dir = Files.createTempDirectory("volume").toFile(), exefs = new File(dir, "exefs");
        File mfx = new File(dir, "romfs/" + Game.ROMFS_MARKER);
        exefs.mkdirs();
        mfx.getParentFile().mkdirs();
        // The NPDM's ACI0 at 0x80 holds the title id; the NSO header holds the build id at 0x40.
        Files.write(new File(exefs, "main.npdm").toPath(), ByteBuffer.allocate(0x98)
            .order(ByteOrder.LITTLE_ENDIAN).put(0, "META".getBytes()).putInt(0x70, 0x80)
            .put(0x80, "ACI0".getBytes()).putLong(0x90, Game.APP_ID).array());
        // The build id bytes come from the hex of Game.BUILD_ID, so the scan sees the tested
        // build.
        Files.write(new File(exefs, "main").toPath(), ByteBuffer.allocate(0x60)
            .put(0, "NSO0".getBytes()).put(0x40, HexFormat.of().parseHex(Game.BUILD_ID)).array());
        // Left out for the test that reports the missing subsdk0.
        if (subsdk) new File(exefs, "subsdk0").createNewFile();
        mfx.createNewFile();
        return dir;
    }

    private Activity a;
    private View root;

    private void start() {
        a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        root = a.findViewById(android.R.id.content);
    }

    private String started() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is seen once.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** "Use this folder" on the only volume, and the scan. */
    private void scan(File volume) throws InterruptedException {
        // The second argument decides file access; with false the setup screen offers Grant
        // permission instead.
        Ui.device(volume, true);
        start();
        Ui.click(root, "💾  Test storage");
        Ui.click(root, "Use this folder");
        Ui.join("BuscarJuego");
    }

    @Test
    public void withoutAccessAsksForItAndOpensTheSystemPage() throws IOException {
        Ui.device(game(true), false);
        start();
        Ui.click(root, "Grant permission");
        Intent i = shadowOf(a).getNextStartedActivity();
        // The system page for all-files access, aimed at this package by its package: Uri.
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", i.getAction());
        assertEquals("package:io.github.lanberen.mhs2port", i.getDataString());
    }

    @Test
    public void pickerListsVolumeAndSubfoldersAndBackGoesUp() throws IOException {
        File volume = game(true);
        new File(volume, ".hidden").mkdir();
        Ui.device(volume, true);
        start();
        Ui.click(root, "💾  Test storage");
        List<String> top = Ui.texts(root);
        // The first two texts are skipped; the path comes first, then the actions, then the
        // folders sorted with icons, and .hidden is left out.
        assertEquals(List.of(volume.getPath(), "Use this folder", "⬆  Back", "📁  exefs", "📁  romfs"),
            top.subList(2, top.size()));
        Ui.click(root, "📁  romfs");
        // The marker file's folder shows inside romfs.
        assertTrue(Ui.texts(root).contains("📁  nativeNXx64"));
        a.onBackPressed();
        // The back press is handled through the main looper, which must run before the list
        // changes.
        ShadowLooper.idleMainLooper();
        assertEquals(top, Ui.texts(root));
        Ui.click(root, "⬆  Back");
        assertTrue(Ui.texts(root).contains("💾  Test storage"));
    }

    @Test
    public void aGameFolderShowsItsVersionIsStoredAndStarts() throws Exception {
        File volume = game(true);
        scan(volume);
        assertTrue(Ui.texts(root).contains("✓  Game, version 1.5.2"));
        // The scan is stored: it loads again from the folder, and the settings point at this
        // folder as the game.
        assertNotNull(DumpScanner.load(volume));
        assertEquals(volume, SettingsMenu.gameFolder(a));
        Ui.click(root, "Start game");
        assertEquals(GameActivity.class.getName(), started());
    }

    @Test
    public void aFolderWithoutSubsdk0ShowsWhatIsMissing() throws Exception {
        scan(game(false));
        assertNotNull(Ui.find(root, "missing the file subsdk0"));
        assertNull(Ui.find(root, "Start game"));
    }

    @Test
    public void aStoredScanStartsTheGameUnlessItJustStarted() throws Exception {
        scan(game(true));
        // A new start finds the stored scan and launches the game at once.
        start();
        assertEquals(GameActivity.class.getName(), started());
        // Right after that launch, the next start stays on the setup screen, where Start game is
        // still offered.
        start();
        assertNull(started());
        assertNotNull(Ui.find(root, "Start game"));
    }

    @Test
    public void mainPrintsWhatTheScanFinds() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream was = System.out;
        // System.out is swapped to capture what main prints, and the finally block restores it
        // even if main throws.
        System.setOut(new PrintStream(out));
        try {
            DumpScanner.main(new String[] { game(true).getPath() });
        } finally {
            System.setOut(was);
        }
        assertTrue(out.toString().contains("versión: 1.5.2"));
        assertTrue(out.toString().contains("ready: true"));
    }
}
