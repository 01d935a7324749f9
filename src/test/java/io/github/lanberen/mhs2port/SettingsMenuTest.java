/*
 * Drives GameActivity's settings menu through its dialogs and checks where each choice lands.
 * Destinations include the controles SharedPreferences, keys of the Ini in the game folder, flag
 * files beside it, the touch pad's edit mode and the touch mask sent to the engine. Each test gets
 * a fresh game folder and game screen. menu() fails unless a dialog is showing and returns its
 * root; step() taps a sign in the parent row of a label's text.
 */
package io.github.lanberen.mhs2port;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    private File dir;
    private GameActivity game;

    @Before public void start() throws Exception {
        dir = Ui.gameFolder();
        game = Ui.game();
    }

    /**
     * The pad is found among the activity's windows, not inside the menu dialog.
     */
    private TouchPad pad() {
        for (View v : Ui.windows(game)) if (v instanceof TouchPad) return (TouchPad) v;
        throw new AssertionError("no touch pad");
    }

    private View menu() {
        assertNotNull("no menu on screen", Ui.dialog());
        return Ui.root(Ui.dialog());
    }

    /** Taps − or + on the stepper row called label. */
    private void step(String label, String sign) {
        // The label's parent is the stepper row, so the sign is searched only in that row.
        Ui.click((View) Ui.find(menu(), label).getParent(), sign);
    }

    private SharedPreferences prefs() {
        return game.getSharedPreferences("controles", 0);
    }

    @Test public void menuControlOpensTheMenuAndEditTheLayoutLeavesItForTheEditor() {
        Ui.touch(game, Controls.Ctl.MENU, MotionEvent.ACTION_DOWN);
        // Down then up completes the tap that opens the menu.
        Ui.touch(game, Controls.Ctl.MENU, MotionEvent.ACTION_UP);
        assertEquals(Arrays.asList("Settings", "Back to the game", "Touch controls", "Controller", "Display and speed",
            "Save", "Mods and cheats", "ReShade", "Shaders", "Other"), Ui.texts(menu()));
        Ui.click(menu(), "Touch controls");
        Ui.click(menu(), "Edit the layout");
        // Edit the layout closes the menu and puts the pad in editing mode.
        assertNull(Ui.dialog());
        assertTrue(pad().editing);
    }

    @Test public void pendingMessagesShowOnceWhenTheEngineOpensTheMenu() {
        // Static fields hold the messages, so they outlive the menu they are shown in.
        SettingsMenu.saveMessage = "Save exported";
        SettingsMenu.modMessage = "Mod added";
        SettingsMenu.reshadeMessage = "Preset added";
        game.backToSettings();
        // The pending messages follow the Settings heading in this order, before Back to the game.
        assertEquals(Arrays.asList("Settings", "Save exported", "Mod added", "Preset added",
            "Back to the game"), Ui.texts(menu()).subList(0, 5));
        Ui.click(menu(), "Back to the game");
        assertNull(Ui.dialog());
        game.backToSettings();
        // Reopened, the menu has Back to the game right after the heading, so each message showed
        // once and was cleared.
        assertEquals("Back to the game", Ui.texts(menu()).get(1));
    }

    @Test public void touchTogglesAndSteppersReachTheSavedControls() {
        game.backToSettings();
        Ui.click(menu(), "Touch controls");
        // One tap turns sliding off; the default true in getBoolean shows that the stored false
        // came from this tap.
        Ui.click(menu(), "Slide between buttons");
        step("Opacity", "+");
        step("Opacity", "+");
        assertTrue(Ui.texts(menu()).containsAll(Arrays.asList("Off", "90%")));
        assertFalse(prefs().getBoolean("deslizar", true));
        assertEquals(90, prefs().getInt("opacidad", 0));
        // Stepping stops at the end of the range.
        step("Opacity", "+");
        step("Opacity", "+");
        assertEquals(100, prefs().getInt("opacidad", 0));
    }

    @Test public void iniSettingsAreWrittenAsTheGameReadsThem() throws Exception {
        game.backToSettings();
        Ui.click(menu(), "Display and speed");
        step("Turbo speed", "+");
        // The ini value is written as text: one step up gives 225.
        assertEquals("225", new Ini(dir).get("turbo_speed"));
        // The page's text follows the new value through turboLabel.
        assertNotNull(Ui.find(menu(), game.turboLabel()));
        Ui.click(menu(), "Back");
        Ui.click(menu(), "Touch controls");
        // Read before the tap, since the toggle writes the opposite of what touchOnGpu reports
        // now.
        boolean gpu = GameActivity.touchOnGpu(new Ini(dir));
        Ui.click(menu(), "on the GPU");
        // Written as 0 or 1, never left out: a missing key means the guess by SoC.
        assertEquals(gpu ? "0" : "1", new Ini(dir).get("touch_gpu"));
        Ui.click(menu(), "Redraw rate");
        // One tap on Redraw rate writes 30.
        assertEquals("30", new Ini(dir).get("touch_fps"));
        // An ini edited by hand into bytes that aren't UTF-8 stays whole, not rewritten with one key.
        byte[] edited = "touch_fps = 30\nname = caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(new File(dir, Ini.NAME).toPath(), edited);
        // This tap would change touch_fps, yet the file keeps its bytes.
        Ui.click(menu(), "Redraw rate");
        assertArrayEquals(edited, Files.readAllBytes(new File(dir, Ini.NAME).toPath()));
    }

    @Test public void flagFilesComeAndGoAndTheTargetCycleKeepsOne() {
        game.backToSettings();
        Ui.click(menu(), "Display and speed");
        Ui.click(menu(), "Capture button");
        assertTrue(new File(dir, "capture_button_on").exists());
        Ui.click(menu(), "Capture button");
        assertFalse(new File(dir, "capture_button_on").exists());
        Ui.click(menu(), "Frame generation target");
        Ui.click(menu(), "Frame generation target");
        assertFalse(new File(dir, "fg_target_60").exists());
        assertTrue(new File(dir, "fg_target_90").exists());
        Ui.click(menu(), "Back");
        Ui.click(menu(), "Display and speed");
        // The reopened page reads the target back from the flag file: the second text in the row
        // holding target is 90 fps.
        assertEquals("90 fps", Ui.texts((View) Ui.find(menu(), "target").getParent()).get(1));
    }

    @Test public void environmentBoxWritesEnvKeys() {
        // An env. key in the ini shows in the box as NAME=value.
        new Ini(dir).set("env.OLD", "1");
        game.backToSettings();
        Ui.click(menu(), "Other");
        Ui.click(menu(), "Environment variables");
        EditText box = (EditText) Ui.find(menu(), "OLD=1");
        // Lines without = are dropped and spaces around = are trimmed; the saved set replaces OLD,
        // so env() lists only the two.
        box.setText("DXVK_HUD=fps\nnot a variable\nMESA_NO_ERROR = 1");
        Ui.click(menu(), "OK");
        assertEquals(Arrays.asList("DXVK_HUD=fps", "MESA_NO_ERROR=1"), new Ini(dir).env());
        // OK returns to the Other page, where Reset settings is offered.
        assertNotNull(Ui.find(menu(), "Reset settings"));
    }

    @Test public void resetAsksFirstThenRemovesTheIniAndTheFlagFiles() throws Exception {
        new Ini(dir).set("turbo_speed", "300");
        for (String f : new String[] { "lsfg", "fg_target_120", "con_barras_sistema", "capture_button_on" })
            assertTrue(new File(dir, f).createNewFile());
        game.backToSettings();
        Ui.click(menu(), "Other");
        Ui.click(menu(), "Reset settings");
        Ui.click(menu(), "Back");
        // Back cancelled the reset: the ini and the four flag files are still there.
        assertEquals(5, dir.list().length);
        Ui.click(menu(), "Reset settings");
        Ui.click(menu(), "Yes");
        // Yes removes all five entries and brings the menu back to its top page.
        assertEquals(0, dir.list().length);
        assertEquals("Settings", Ui.texts(menu()).get(0));
    }

    @Test public void editControlChangesWhatControlsSaves() {
        game.editControl(Controls.Ctl.A);
        assertEquals("A", Ui.texts(menu()).get(0));
        step("Size", "+");
        Ui.click(menu(), "Colour");
        Ui.click(menu(), "Done");
        assertNull(Ui.dialog());
        // A fresh Controls built from the activity sees the edits made before Done.
        Controls saved = new Controls(game);
        // Index 2 of place is the size, which one step up leaves at 1.1; one Colour tap sets
        // colour 1.
        assertEquals(1.1f, saved.place[Controls.Ctl.A.ordinal()][2], 1e-6);
        assertEquals(1, saved.color[Controls.Ctl.A.ordinal()]);
    }

    @Test public void editComboSetsTheButtonsTheAddedButtonPresses() {
        // The first added button is COMBO1; its editor lets any number of buttons be picked before
        // Done.
        game.addButton(0);
        Ui.click(menu(), "X");
        Ui.click(menu(), "ZR");
        Ui.click(menu(), "Done");
        assertNull(Ui.dialog());
        Ui.touch(game, Controls.Ctl.COMBO1, MotionEvent.ACTION_DOWN);
        // Touching the combo sends the OR of the bits of the buttons picked, X | ZR.
        assertTrue(Engine.last("nativeTouch").startsWith("buttons=" + (Controls.X | Controls.ZR) + " "));
    }
}
