package io.github.lanberen.mhs2port;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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

    /** GameActivity started and on screen, with its touch controls' window shown. */
    static GameActivity game() {
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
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

    /** Taps the text that contains part, or the nearest tappable view around it. */
    static void click(View root, String part) {
        View v = find(root, part);
        if (v == null) throw new AssertionError("no \"" + part + "\" in " + texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }
}
