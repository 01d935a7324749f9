/*
 * Walks the menu's file pages from end to end. A test taps through to an import or export, hands a
 * document back through the Docs provider, lets the work finish, then checks the game folder, the
 * settings, the picked document or the page text. start builds a fresh game folder, installs Docs
 * and starts the activity before each test. menu taps through pages. pick answers the last started
 * picker activity with a Docs URI. settle idles the main looper, joins the worker threads named in
 * WORKERS and idles again, so that results posted back from those threads land before the asserts
 * run.
 */
package io.github.lanberen.mhs2port;

import static org.junit.Assert.*;
import static io.github.lanberen.mhs2port.ModFilesTest.zip;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class FilePagesTest {
    /** GameActivity's and BugReport's background threads. */
    private static final List<String> WORKERS = Arrays.asList("SaveImport", "SaveExport", "SaveWrite",
        "ModImport", "ReShadeImport", "DllImport", "ShaderPack", "Report");
    private File dir;
    private GameActivity game;

    @Before public void start() throws Exception {
        // The folder comes before the activity start, and Docs must be installed before any pick.
        dir = Ui.gameFolder();
        Docs.install();
        game = Ui.game();
    }

    /** Opens the menu and taps the rows named, page after page; returns the page on screen. */
    private View menu(String... taps) {
        game.openMenu();
        for (String tap : taps) Ui.click(Ui.root(Ui.dialog()), tap);
        // Null when the last tap closed the menu dialog.
        return Ui.dialog() == null ? null : Ui.root(Ui.dialog());
    }

    /** Hands the named document to the picker started last, and lets the job finish. */
    private void pick(String name) throws Exception {
        // getNextStartedActivity takes the picker intent that the tap launched, and receiveResult
        // answers it with RESULT_OK and the document URI as data.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_OK,
            new Intent().setData(Docs.uri(name)));
        settle();
    }

    private static void settle() throws Exception {
        // The first idle runs posted work that may start a worker; after the joins, the second
        // idle delivers what the workers posted back.
        ShadowLooper.idleMainLooper();
        // Threads that have already ended are missing from the snapshot, and t.join on them would
        // return at once anyway.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (WORKERS.contains(t.getName())) t.join();
        ShadowLooper.idleMainLooper();
    }

    private static Map<String, byte[]> entries(byte[] zip) throws Exception {
        Map<String, byte[]> out = new LinkedHashMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // LinkedHashMap keeps the zip's entry order; a repeated name keeps its last contents.
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) out.put(e.getName(), z.readAllBytes());
        }
        return out;
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test public void layoutExportThenImportBringsBackTheLayoutAndAPicture() throws Exception {
        // Reads the activity's private controls field, so the layout can be changed directly
        // without the editor.
        Field f = GameActivity.class.getDeclaredField("controls");
        f.setAccessible(true);
        Controls k = (Controls) f.get(game);
        k.opacity = 40;
        k.setImage(Controls.Ctl.A, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        menu("Touch controls", "Export the layout");
        pick("layout.zip");
        // Both the opacity and the image are changed after the export, so only the import can
        // bring them back.
        k.opacity = 90;
        k.clearImage(Controls.Ctl.A);
        menu("Touch controls", "Import a layout");
        pick("layout.zip");
        // Read from a new Controls built on the activity rather than from k, which was set to 90
        // above.
        assertEquals(40, new Controls(game).opacity);
        assertTrue(k.image[Controls.Ctl.A.ordinal()]);
        assertTrue(k.imageFile(Controls.Ctl.A).isFile());
    }

    @Test public void saveZipImportBacksUpAndAConfirmedRestoreBringsTheOldSaveBack() throws Exception {
        File slot = new File(dir, "save/data00.sav");
        slot.getParentFile().mkdirs();
        Files.write(slot.toPath(), "old".getBytes());
        // The zip helper takes name and contents pairs; both entries sit under MHS2/ and land in
        // the save folder.
        Docs.put("save.zip", zip("MHS2/data00.sav", "new", "MHS2/data01.sav", "new"));
        menu("Save", "Import a save zip");
        pick("save.zip");
        assertEquals("new", text(slot));
        assertEquals("new", text(new File(dir, "save/data01.sav")));
        List<File> sets = SaveFiles.backups(dir);
        // The first backup set holds the slot as it was before the import.
        assertEquals("old", text(new File(sets.get(0), "data00.sav")));
        // Shown on the next start: the game closes to read the new save.
        assertTrue(text(SaveFiles.pendingMessage(dir)).startsWith("2 slot(s) imported."));

        View page = menu("Save");
        assertNotNull(Ui.find(page, "Save: 0 slot(s)"));
        Ui.click(page, "Restore the backup " + sets.get(0).getName());
        assertEquals("new", text(slot));
        // The slot keeps the imported contents until the confirm dialog is answered with Yes.
        Ui.click(Ui.root(Ui.dialog()), "Yes");
        assertEquals("old", text(slot));
        assertTrue(text(SaveFiles.pendingMessage(dir)).contains("restored"));
        // Two backup sets remain after the restore.
        assertEquals(2, SaveFiles.backups(dir).size());
    }

    @Test public void restoringTheOldestOfTenBackupsBringsItsSaveBack() throws Exception {
        File slot = new File(dir, "save/data00.sav");
        slot.getParentFile().mkdirs();
        Files.write(slot.toPath(), "now".getBytes());
        for (int i = 0; i < 10; i++) {
            // The ten names differ only in their last digit, 0 to 9, so the set ending in 0 is the
            // oldest.
            File set = new File(SaveFiles.backupsDir(dir), "2020-01-01 00-00-0" + i);
            set.mkdirs();
            Files.write(new File(set, "data00.sav").toPath(), ("set " + i).getBytes());
        }
        Ui.click(menu("Save"), "Restore the backup 2020-01-01 00-00-00");
        Ui.click(Ui.root(Ui.dialog()), "Yes");
        assertEquals("set 0", text(slot));
        // The restore leaves the count at ten.
        assertEquals(10, SaveFiles.backups(dir).size());
    }

    @Test public void switchExportWritesTheSaveFolder() throws Exception {
        new File(dir, "save").mkdirs();
        Files.write(new File(dir, "save/data00.sav").toPath(), "slot".getBytes());
        menu("Save", "Export for the Switch");
        // Lets the work that the tap started finish before the document is handed back.
        settle();
        Docs.put("switch.zip", new byte[0]);
        pick("switch.zip");
        // Only the slot file goes into the zip, under its save/ path.
        assertEquals(Set.of("save/data00.sav"), entries(Docs.read("switch.zip")).keySet());
        assertNotNull(Ui.find(Ui.root(Ui.dialog()), "Save exported (1 files)"));
    }

    @Test public void steamExportEncryptsForTheStoredId() throws Exception {
        byte[] slot = new byte[8421496];
        // The first byte is set so that the slot is not all zeros.
        slot[0] = 7;
        new File(dir, "save").mkdirs();
        Files.write(new File(dir, "save/data00.sav").toPath(), slot);
        // The system file is written too, yet only remote/data00.sav is expected in the Steam zip.
        Files.write(new File(dir, "save/mhr_sys.sav").toPath(), "list".getBytes());
        new Ini(dir).set("steam_id", "76561198000000001");
        menu("Save", "Export for Steam");
        settle();
        Docs.put("steam.zip", new byte[0]);
        pick("steam.zip");
        Map<String, byte[]> steam = entries(Docs.read("steam.zip"));
        assertEquals(Set.of("remote/data00.sav"), steam.keySet());
        // Decrypting and converting back must give the exact slot bytes.
        assertArrayEquals(slot, SteamSave.toSwitch(SteamSave.decrypt(steam.get("remote/data00.sav"))));
    }

    @Test public void modAndCheatImportsListTheCheatsAndATapTurnsOneOn() throws Exception {
        Docs.put("Cool.zip", zip("romfs/a.txt", "a"));
        menu("Mods and cheats", "Import a mod");
        pick("Cool.zip");
        assertNotNull(Ui.find(Ui.root(Ui.dialog()), "Mod added: Cool"));
        // Two cheat sections: Fast carries one code line and Slow has none.
        Docs.put("Speed.txt", "[Fast]\n04000000 00000000 00000001\n[Slow]\n".getBytes());
        menu("Mods and cheats", "Add cheats");
        pick("Speed.txt");
        View page = menu("Mods and cheats");
        // Rows 4 to 9 of the page: the mod without cheats, then the cheat file with each cheat
        // followed by its Off state.
        assertEquals(Arrays.asList("Cool: no cheats", "Speed:", "Fast", "Off", "Slow", "Off"),
            Ui.texts(page).subList(4, 10));
        Ui.click(page, "Slow");
        // The tap writes the enabled cheat's name, with a newline, into that mod's enabled.txt.
        assertEquals("Slow\n", text(new File(dir, "mods/Speed/cheats/enabled.txt")));
    }

    @Test public void reShadePackWithOnePresetSelectsItAndPresetsNeedTechniques() throws Exception {
        // A pack whose single preset names a technique in a shader it ships, so the import picks
        // that preset and turns ReShade on.
        Docs.put("Look.zip", zip("Look.ini", "Techniques=Sharp@Sharp.fx\n", "Shaders/Sharp.fx", "x"));
        menu("ReShade", "Add a shader pack");
        pick("Look.zip");
        assertEquals("Look.ini", new Ini(dir).get("reshade_preset"));
        assertEquals("1", new Ini(dir).get("reshade"));
        // A preset without a Techniques= line, which the import refuses.
        Docs.put("Plain.ini", "[Sharp.fx]\n".getBytes());
        menu("ReShade", "Add a preset");
        pick("Plain.ini");
        assertNotNull(Ui.find(Ui.root(Ui.dialog()), "no Techniques= line"));

        View page = menu("ReShade");
        assertNotNull(Ui.find(page, "hasn't run yet"));
        assertNotNull(Ui.find(page, "Delete the pack Look"));
        // Off is written out: the reshade folder alone would read as on.
        Ui.click(page, "ReShade on");
        assertFalse(new Ini(dir).on("reshade"));
        Ui.click(page, "Delete the preset Look.ini");
        Ui.click(Ui.root(Ui.dialog()), "Yes");
        // Deleting the preset also clears the reshade_preset setting.
        assertEquals(List.of(), ReShadeFiles.presetNames(dir));
        assertNull(new Ini(dir).get("reshade_preset"));
    }

    /** A shader pack with one empty entry per fingerprint. */
    private static byte[] pack(long... prints) {
        // A 12-byte header (the RSPK tag, version 1, the entry count), then 16 + 2176 bytes per
        // entry, little-endian; pack(1, 2) gives 12 + 2 * 2192 = 4396 bytes.
        ByteBuffer b = ByteBuffer.allocate(12 + prints.length * (16 + 2176)).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RSPK".getBytes()).putInt(1).putInt(prints.length);
        // Each entry holds the fingerprint and a zero long; skipping the position leaves the
        // remaining 2176 bytes at the zeros that allocate gave.
        for (long p : prints) b.putLong(p).putLong(0).position(b.position() + 2176);
        return b.array();
    }

    @Test public void shaderPackImportMergesExportWritesItAndRemoveAsksFirst() throws Exception {
        File installed = new File(dir, ShaderPack.NAME);
        // The installed pack has fingerprint 1 and the picked one has 1 and 2, so the merge counts
        // one new shader and the pack then holds 2.
        Files.write(installed.toPath(), pack(1));
        Docs.put("more.pack", pack(1, 2));
        menu("Shaders", "Import a shader pack");
        pick("more.pack");
        assertEquals("Shader pack: 1 new shaders in the pack. Used from the next start.",
            ShadowToast.getTextOfLatestToast());
        assertNotNull(Ui.find(menu("Shaders"), "Shader pack: 2 shaders (0.0 MB), 0 warmed."));
        menu("Shaders", "Export the shaders");
        pick("shaders.zip");
        // The exported zip holds the installed pack byte for byte under ShaderPack.NAME.
        assertArrayEquals(Files.readAllBytes(installed.toPath()),
            entries(Docs.read("shaders.zip")).get(ShaderPack.NAME));
        menu("Shaders", "Remove the pack");
        // Remove first asks; the file is still there until Yes.
        assertTrue(installed.isFile());
        Ui.click(Ui.root(Ui.dialog()), "Yes");
        assertFalse(installed.exists());
        assertNotNull(Ui.find(Ui.root(Ui.dialog()), "No shader pack installed."));
    }

    @Test public void losslessDllMustStartWithMzAndThenFrameGenerationHasIt() throws Exception {
        View page = menu("Display and speed");
        assertNotNull(Ui.find(page, "Frame generation (needs Lossless.dll)"));
        Docs.put("a.dll", "XX".getBytes());
        Ui.click(page, "Import Lossless.dll");
        pick("a.dll");
        // "XX" doesn't start with MZ, so it is refused and nothing is written.
        assertEquals("Couldn't import it: that isn't a DLL", ShadowToast.getTextOfLatestToast());
        assertFalse(GameActivity.losslessDll(game).exists());
        Docs.put("b.dll", "MZ!".getBytes());
        menu("Display and speed", "Import Lossless.dll");
        pick("b.dll");
        assertEquals("MZ!", text(GameActivity.losslessDll(game)));
        page = menu("Display and speed");
        // Once the DLL is in place, the frame generation row drops its "needs" note.
        assertNull(Ui.find(page, "needs Lossless.dll"));
        assertNotNull(Ui.find(page, "Lossless.dll: found."));
    }

    @Test public void problemReportHoldsTheSettings() throws Exception {
        new Ini(dir).set("turbo_speed", "300");
        // BugReport.ZIP is a path outside the game folder, so the test makes its parent and
        // deletes the zip in finally.
        File zip = new File(BugReport.ZIP);
        zip.getParentFile().mkdirs();
        try {
            menu("Other", "Save a problem report");
            settle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Report saved"));
            // The settings file inside the report must match the game's settings file as UTF-8
            // text, including the turbo_speed just set.
            assertEquals(text(new File(dir, Ini.NAME)),
                new String(entries(Files.readAllBytes(zip.toPath())).get(Ini.NAME), StandardCharsets.UTF_8));
        } finally {
            zip.delete();
        }
    }
}
