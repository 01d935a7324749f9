package io.github.lanberen.mhs2port;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Reads and taps what a screen or dialog shows, as a person would. */
final class Ui {
    /** A new empty game folder, saved as the start screen saves it (carpeta.txt). */
    static File gameFolder() throws IOException {
        File dir = Files.createTempDirectory("game").toFile();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        files.mkdirs();
        Files.write(new File(files, "carpeta.txt").toPath(), (dir.getPath() + "\n").getBytes());
        return dir;
    }

    /** The device's part: volume is the only storage volume; allFiles grants all-files access. */
    static void device(File volume, boolean allFiles) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(92, app.getApplicationInfo().uid,
            app.getPackageName(), allFiles ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume.Builder(
            "test", volume, "Test storage", UserHandle.of(0), Environment.MEDIA_MOUNTED).build());
    }

    /** Waits for the app's background thread of that name to end, then runs what it posted. */
    static void join(String thread) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(thread)) t.join();
        ShadowLooper.idleMainLooper();
    }

    /** GameActivity started and on screen, with its touch controls' window shown. */
    static GameActivity game() {
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** One touch of the given action on the touch pad, at the control's default place. */
    static void touch(android.app.Activity a, Controls.Ctl c, int action) {
        float[] home = Controls.HOME[c.ordinal()];
        for (View pad : windows(a))
            if (pad instanceof TouchPad) pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                home[0] * pad.getWidth(), home[1] * pad.getHeight(), 0));
        ShadowLooper.idleMainLooper();
    }

    /** The windows' views the activity added, such as the TouchPad and the CaptureButton. */
    static List<View> windows(android.app.Activity a) {
        return ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
    }

    /** The dialog on screen last, or null. */
    static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static View root(Dialog d) {
        return d.getWindow().getDecorView();
    }

    /** Every shown text below v, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first shown text view below v whose text contains part, or null. */
    static TextView find(View v, String part) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), part);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the text that contains part: the nearest tappable view around it, or its list row. */
    static void click(View root, String part) {
        View v = find(root, part);
        if (v == null) throw new AssertionError("no \"" + part + "\" in " + texts(root));
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)
            && v.getParent() instanceof View) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else v.performClick();
        ShadowLooper.idleMainLooper();
    }
}
