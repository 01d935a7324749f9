/*
 * Drives the floating capture button of a started GameActivity with synthetic touches and checks
 * what a tap writes, where a drag moves it and how a drag is held inside the screen. The first
 * test creates capture_button_on in the game folder before Ui.game starts the activity; the second
 * leaves it out and expects no button while the touch pad is still there.
 */
package io.github.lanberen.mhs2port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CaptureButtonTest {

    /**
     * Scans the activity's windows for the first CaptureButton; the null when none is found is
     * what the second test asserts.
     */
    private static CaptureButton button(GameActivity a) {
        for (View v : Ui.windows(a)) if (v instanceof CaptureButton) return (CaptureButton) v;
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down and event times and the meta state are all 0; recycle hands the event back to the
        // pool once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void tapCapturesAndDragMovesWithinTheScreen() throws Exception {
        File dir = Ui.gameFolder();
        new File(dir, "capture_button_on").createNewFile();
        GameActivity a = Ui.game();
        CaptureButton b = button(a);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) b.getLayoutParams();

        touch(b, MotionEvent.ACTION_DOWN, 10, 10);
        touch(b, MotionEvent.ACTION_UP, 10, 10);
        assertEquals("completa", new String(Files.readAllBytes(new File(dir, "trazar").toPath())));

        // Removed so that the drag below can be shown not to write it again.
        new File(dir, "trazar").delete();
        touch(b, MotionEvent.ACTION_DOWN, 10, 10);
        touch(b, MotionEvent.ACTION_MOVE, 70, 90);
        touch(b, MotionEvent.ACTION_UP, 70, 90);
        // The finger moved 70 - 10 = 60 across and 90 - 10 = 80 down, and the button's fields and
        // its window layout params both end at (60, 80).
        assertEquals(60, b.x);
        assertEquals(80, b.y);
        assertEquals(60, lp.x);
        assertEquals(80, lp.y);
        assertTrue("a drag is no tap", !new File(dir, "trazar").exists());

        View root = a.getWindow().getDecorView();
        touch(b, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of 5000 right and 5000 up overshoots both edges, so x stops at the root width
        // minus the button size and y stops at 0.
        touch(b, MotionEvent.ACTION_MOVE, 10 + 5000, 10 - 5000);
        assertEquals(root.getWidth() - b.size(), b.x);
        assertEquals(0, b.y);
        assertEquals(b.x, lp.x);
    }

    @Test
    public void noButtonWithoutTheFlag() throws Exception {
        Ui.gameFolder();
        GameActivity a = Ui.game();
        assertTrue(Ui.windows(a).stream().anyMatch(v -> v instanceof TouchPad));
        assertEquals(null, button(a));
    }
}
