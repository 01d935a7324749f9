/*
 * Robolectric tests that start the game screen on a prepared game folder. Each one reads back,
 * through Engine.last, the text logged for the last native call: the nativePad settings line and
 * the button mask of a touch.
 */
package io.github.lanberen.mhs2port;

import android.content.Context;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void startsAndSendsThePadSettingsToTheEngine() throws IOException {
        // commit() writes at once, so the value is stored before Ui.game() starts the activity
        // that reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("controles", Context.MODE_PRIVATE)
            .edit().putInt("zona_mando", 25).commit();
        Ui.gameFolder();
        Ui.game();
        // The stored 25 arrives as deadzone=0.25, so the engine gets the percentage divided by
        // 100.
        assertTrue(Engine.last("nativePad").startsWith("deadzone=0.25 trigger=0.35 "));
    }

    @Test
    public void aTapOnATouchButtonReachesTheEngineAsItsMask() throws IOException {
        Ui.gameFolder();
        Ui.touch(Ui.game(), Controls.Ctl.B, MotionEvent.ACTION_DOWN);
        assertTrue(Engine.last("nativeTouch").startsWith("buttons=" + Controls.B + " "));
    }
}
