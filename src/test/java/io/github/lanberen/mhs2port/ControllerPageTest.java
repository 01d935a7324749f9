package io.github.lanberen.mhs2port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.os.VibratorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class ControllerPageTest {
    /**
     * Only set once controller() has run.
     */
    private GameActivity activity;

    /** The menu's Controller page, through the first page. */
    private View controller() throws Exception {
        // The game folder has to exist before Ui.game starts the activity.
        Ui.gameFolder();
        activity = Ui.game();
        activity.openMenu();
        View root = Ui.root(Ui.dialog());
        Ui.click(root, "Controller");
        return root;
    }

    private static String pad(String part) {
        String line = Engine.last("nativePad");
        // Cuts from "part=[" to the first ']' after it, inclusive, out of the last nativePad line;
        // for part "mapping" a line holding mapping=[96 4] yields "mapping=[96 4]".
        return line.substring(line.indexOf(part + "=["), line.indexOf(']', line.indexOf(part + "=[")) + 1);
    }

    private static void key(Dialog box, int code, int source) {
        // Each call sends ACTION_DOWN and then ACTION_UP for the same key code.
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            KeyEvent e = new KeyEvent(action, code);
            e.setSource(source);
            box.dispatchKeyEvent(e);
        }
    }

    @Test
    public void mappedKeyReachesTheEngine() throws Exception {
        View root = controller();
        Ui.click(root, "X: —");
        // The tap on the unmapped X row opened a dialog that waits for a key, and a gamepad A
        // press closes it; 96 in the mapping is KEYCODE_BUTTON_A's value.
        key(Ui.dialog(), KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        assertNull(Ui.dialog());
        assertEquals("mapping=[96 4]", pad("mapping"));
        // Back from the phone cancels; Clear unmaps.
        Ui.click(root, "X: " + Controls.keyName(KeyEvent.KEYCODE_BUTTON_A));
        key(Ui.dialog(), KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
        assertNull(Ui.dialog());
        // The same pair as before shows that the cancel left the mapping alone.
        assertEquals("mapping=[96 4]", pad("mapping"));
        Ui.click(root, "X: " + Controls.keyName(KeyEvent.KEYCODE_BUTTON_A));
        Ui.click(Ui.root(Ui.dialog()), "Clear");
        assertEquals("mapping=[]", pad("mapping"));
        assertTrue(Ui.texts(root).contains("X: —"));
    }

    @Test
    public void bindingsReachTheEngineAndGo() throws Exception {
        View root = controller();
        Ui.click(root, "Add a binding");
        Ui.click(root, "Add");
        // With neither a button nor a trigger chosen, Add refuses and shows this toast.
        assertEquals("A binding needs a trigger and a button to press, and 16 is the most there can be.",
            ShadowToast.getTextOfLatestToast());
        Ui.click(root, "A");
        Ui.click(root, "Pad trigger");
        Ui.click(root, "Add");
        Ui.click(root, "Add a binding");
        Ui.click(root, "X");
        // Seven taps step the trigger on to L+R, which the remove row's label confirms; the single
        // tap above gave L3.
        for (int i = 0; i < 7; i++) Ui.click(root, "Pad trigger");
        Ui.click(root, "Add");
        // Each binding takes two numbers, and the later X binding is listed ahead of the earlier A
        // one.
        assertEquals("combos=[192 4 16 1]", pad("combos"));
        Ui.click(root, "Remove X (on L+R)");
        // Removing X leaves only A's pair.
        assertEquals("combos=[16 1]", pad("combos"));
        assertTrue(Ui.texts(root).contains("Remove A (on L3)"));
    }

    @Test
    public void deadzoneReachesTheEngineAsAFraction() throws Exception {
        View root = controller();
        ViewGroup row = (ViewGroup) Ui.find(root, "Pad deadzone").getParent();
        // Taps the last child of the deadzone row; the engine must then get the value as a
        // fraction, 0.14, at the start of its line.
        row.getChildAt(row.getChildCount() - 1).performClick();
        assertTrue(Engine.last("nativePad").startsWith("deadzone=0.14 "));
    }

    @Test
    public void rumbleBuzzesThePhoneOnlyWhileTheGameRuns() throws Exception {
        View root = controller();
        // The shadow of the default vibrator records whether a vibration is running.
        ShadowVibrator phone = shadowOf(
            activity.getSystemService(VibratorManager.class).getDefaultVibrator());
        // Rumble starts out on, so this call buzzes the phone.
        activity.rumble(1f, 0.2f);
        assertTrue(phone.isVibrating());

        Ui.click(root, "Rumble on the phone");
        Ui.click(root, "Test rumble");
        // With the phone toggle off, Test rumble has nothing to drive and says so in a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nothing to rumble"));

        // Turned back on, so the silence after the pause comes from the pause alone.
        Ui.click(root, "Rumble on the phone");
        new Instrumentation().callActivityOnPause(activity);
        activity.rumble(1f, 0.2f);
        assertFalse(phone.isVibrating());
    }
}
