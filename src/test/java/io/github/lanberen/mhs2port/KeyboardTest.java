/*
 * Tests the text box that GameActivity.askKeyboard opens for the engine: the field, the note and
 * password masking. They also check the keyboardResult line sent back, which is status 1 with the
 * text on OK and status 2 with a null text on Cancel or closeKeyboard. start() gives every test a
 * fresh game screen, and ask() opens a box with fixed arguments and returns the dialog then on
 * screen.
 */
package io.github.lanberen.mhs2port;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private GameActivity a;

    @Before
    public void start() throws IOException {
        Ui.gameFolder();
        a = Ui.game();
    }

    /** The box the engine asks for, as it asks (diag is never shown). */
    private Dialog ask(String value, boolean password) {
        a.askKeyboard("Name", value, "e.g. Rider", "Letters only", "diag", 10, true, password);
        return Ui.dialog();
    }

    @Test
    public void opensWithTheValueTypedInAndTheNoteAndOkSendsTheText() {
        View box = Ui.root(ask("Lute", false));
        TextView field = Ui.find(box, "Lute");
        assertTrue(field instanceof EditText);
        // A plain box has only the text class, with no password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
        // The note is shown as a label, not as a second field.
        assertFalse(Ui.find(box, "Letters only") instanceof EditText);
        field.setText("Ayuria");
        Ui.click(box, "OK");
        assertEquals("status=1 text=Ayuria", Engine.last("keyboardResult"));
    }

    @Test
    public void aPasswordBoxMasksItsText() {
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
            Ui.find(Ui.root(ask("hunter2", true)), "hunter2").getInputType());
    }

    @Test
    public void cancelAndCloseKeyboardSendStatus2() {
        // A first OK puts status 1 in the log, so the status 2 checked next can only have come
        // from the Cancel.
        Ui.click(Ui.root(ask("Lute", false)), "OK");
        Ui.click(Ui.root(ask("Lute", false)), "Cancel");
        assertEquals("status=2 text=null", Engine.last("keyboardResult"));
        // OK again resets the log to status 1 before the closeKeyboard case.
        Ui.click(Ui.root(ask("Lute", false)), "OK");
        // This box is left open for closeKeyboard to dismiss.
        ask("Lute", false);
        a.closeKeyboard();
        assertNull(Ui.dialog());
        assertEquals("status=2 text=null", Engine.last("keyboardResult"));
    }

    @Test
    public void aSecondBoxReplacesTheFirstAndDropsItsAnswer() {
        // Sets the last result to Lute, so any answer sent for the replaced box would change it.
        Ui.click(Ui.root(ask("Lute", false)), "OK");
        Dialog first = ask("First", false);
        View second = Ui.root(ask("Second", false));
        assertFalse(first.isShowing());
        // Still Lute: opening the second box closed the first without sending anything for it.
        assertEquals("status=1 text=Lute", Engine.last("keyboardResult"));
        Ui.click(second, "OK");
        assertEquals("status=1 text=Second", Engine.last("keyboardResult"));
    }
}
