/*
 * Runs the app by hand against a real folder and prints what a person would see. It walks the
 * setup screens from the volume list to the scan, printing each. If the scan offers a start, it
 * opens the game screen, prints the toasts shown and prints the menu that a tap on the menu
 * control brings up. It asserts nothing, so its output is meant to be read.
 */
package io.github.lanberen.mhs2port;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app started on a device whose storage is the folder given as -Dlaunch.folder=DIR, used as a
 * person would, printing each screen: mvn -B -q test -Dtest=Launch -Dlaunch.folder=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Prints a screen's name with every text Ui.texts finds under the view.
     */
    static void print(String screen, View v) {
        System.out.println("== " + screen + ": " + Ui.texts(v));
    }

    @Test
    public void launch() throws Exception {
        // launch.folder must be set: without it getProperty returns null and new File throws a
        // NullPointerException.
        Ui.device(new File(System.getProperty("launch.folder")), true);
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        View screen = setup.findViewById(android.R.id.content);
        print("Volumes", screen);
        Ui.click(screen, "💾");
        print("Folder", screen);
        Ui.click(screen, "Use this folder");
        Ui.join("BuscarJuego");
        print("Scan", screen);
        // Stops quietly when the scan found no game it can start.
        if (Ui.find(screen, "Start game") == null) return;
        Ui.click(screen, "Start game");
        // The setup screen starts the game through an intent, and this shows which activity it
        // named.
        System.out.println("== Started: " + shadowOf(setup).getNextStartedActivity().getComponent());

        GameActivity game = Ui.game();
        // Toast text is read by reflection from the text field of its Robolectric shadow.
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            System.out.println("== Toast: " + ReflectionHelpers.getField(Shadow.extract(t), "text"));
        // Down then up makes a full tap, and only then is the menu dialog looked for.
        Ui.touch(game, Controls.Ctl.MENU, MotionEvent.ACTION_DOWN);
        Ui.touch(game, Controls.Ctl.MENU, MotionEvent.ACTION_UP);
        Dialog menu = Ui.dialog();
        System.out.println("== Menu: " + (menu == null ? "none" : Ui.texts(Ui.root(menu))));
    }
}
