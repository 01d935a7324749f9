/*
 * The menu over the game, a Dialog built in code in TextPrompt's look (its palette and helpers, every
 * size times sizeFactor). A page is a title, an optional Back row and a list of rows; page() keeps
 * how to build the page on screen again in current, which confirmations, text prompts and the menu
 * size use to come back. Each row kind is one private method: toggle, stepper, cycle, action and
 * info, plus confirm and prompt. Changes to Controls end with activity.refresh(); mhs2.ini settings
 * go through Ini.
 */
package io.github.lanberen.mhs2port;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * Every row helper below writes into the fields look and rows, which page() replaces before it
 * runs a page's fill, so they work only while a page is being built. A row's click handler runs
 * later, against whatever page is on screen by then.
 */
final class SettingsMenu {
    /** Set by GameActivity before it reopens the menu; show() shows each once, then clears it. */
    static String saveMessage, modMessage, reshadeMessage;

    /** Frame generation's targets, by the index of its cycle ("Off" first). */
    private static final String[] FG_TARGETS = { null, "fg_target_60", "fg_target_90", "fg_target_120" };
    /** The settings kept as files in the game folder, which Reset deletes with mhs2.ini. */
    private static final String[] FLAG_FILES = { "con_barras_sistema", "lsfg", "fg_target_60",
        "fg_target_90", "fg_target_120", "capture_button_on" };

    private final GameActivity activity;
    private final Controls controls;
    /**
     * The one menu dialog. page() swaps its content while it is showing and makes a new dialog
     * only when it is not, so moving between pages keeps the same window. captureKey and prompt
     * show dialogs of their own.
     */
    private Dialog dialog;
    /** Builds the page on screen again. */
    private Runnable current;
    /** The page being built: TextPrompt's helpers at the menu size of the moment, and its rows. */
    private TextPrompt look;
    /**
     * Each page() makes a fresh one, then hands it to a ScrollView, so rows from an earlier page
     * never carry over.
     */
    private LinearLayout rows;

    /**
     * Nothing is built here; the first page appears only when show() or editControl() is called.
     */
    SettingsMenu(GameActivity activity, Controls controls) {
        this.activity = activity;
        this.controls = controls;
    }

    /** The first page: pending messages, Back to the game, then one row per section. */
    void show() {
        // With null for back, the first page has no Back row. The messages are cleared within the
        // same fill, so rebuilding this page through current (as Menu size does) shows each
        // message only once.
        page("Settings", null, () -> {
            for (String message : new String[] { saveMessage, modMessage, reshadeMessage })
                if (message != null) info(message);
            saveMessage = modMessage = reshadeMessage = null;
            // This row is listed only while the activity has a restart pending; otherwise the page
            // starts with Back to the game.
            if (activity.restartPending) action("Restart the game", activity::restartGame);
            action("Back to the game", this::close);
            // The sections: one row each, opening its page method; new sections go here.
            action("Touch controls", this::touchPage);
            action("Controller", this::controllerPage);
            action("Display and speed", this::displayPage);
            action("Save", this::savePage);
            action("Mods and cheats", this::modsPage);
            action("ReShade", this::reshadePage);
            action("Shaders", this::shadersPage);
            action("Other", this::otherPage);
        });
    }

    private void touchPage() {
        // A short local alias that the many lambdas below capture.
        Controls k = controls;
        page("Touch controls", this::show, () -> {
            // One Ini per build of the page: the rows read their starting values from it, and
            // their lambdas write through the same instance.
            Ini ini = ini();
            toggle("Touch controls on", k.touchOn, on -> { k.touchOn = on; activity.refresh(); });
            action("Edit the layout", () -> { close(); activity.startEditing(); });
            stepper("Opacity", k.opacity, 20, 100, 10, v -> v + "%",
                v -> { k.opacity = v; activity.refresh(); });
            stepper("Size", k.size, 60, 160, 10, v -> v + "%", v -> { k.size = v; activity.refresh(); });
            cycle("Vibration", new String[] { "Off", "1", "2", "3" }, k.vibration,
                v -> { k.vibration = v; activity.refresh(); });
            toggle("Slide between buttons", k.slide, on -> { k.slide = on; activity.refresh(); });
            stepper("Stick deadzone", k.touchDeadzone, 0, 50, 1, v -> v + "%",
                v -> { k.touchDeadzone = v; activity.refresh(); });
            toggle("Stick press (a quick tap clicks the stick)", k.stickPress,
                on -> { k.stickPress = on; activity.refresh(); });
            toggle("Camera swipe", k.cameraSwipe, on -> { k.cameraSwipe = on; activity.refresh(); });
            stepper("Swipe speed", k.swipeSpeed, 25, 300, 25, v -> v + "%",
                v -> { k.swipeSpeed = v; activity.refresh(); });
            // The labels follow TOUCH_FPS in order. rate picks the index whose value equals the
            // current touchFps, and it stays 0 (the first choice) when none matches.
            String[] rates = new String[GameActivity.TOUCH_FPS.length];
            int rate = 0;
            for (int i = 0; i < rates.length; i++) {
                rates[i] = GameActivity.TOUCH_FPS[i] + " fps";
                if (GameActivity.TOUCH_FPS[i] == GameActivity.touchFps(ini)) rate = i;
            }
            // A choice stores the fps value itself, not the index, under touch_fps.
            cycle("Redraw rate", rates, rate, i -> {
                ini.set("touch_fps", Integer.toString(GameActivity.TOUCH_FPS[i]));
                activity.refresh();
            });
            toggle("Still controls (from the next start)", ini.on("static_touch_panel"),
                on -> ini.setOn("static_touch_panel", on));
            toggle("Draw the controls on the GPU (from the next start)", GameActivity.touchOnGpu(ini),
                on -> ini.set("touch_gpu", on ? "1" : "0"));
            toggle("Hide them while a pad is connected", k.hideOnPad,
                on -> { k.hideOnPad = on; activity.refresh(); });
            action("Export the layout", () -> { close(); activity.exportLayout(); });
            action("Import a layout", () -> { close(); activity.importLayout(); });
        });
    }

    private void displayPage() {
        page("Display and speed", this::show, () -> {
            Ini ini = ini();
            // Read once per build; the toggles below keep their flag files in this folder.
            File dir = gameFolder(activity);
            toggle("Fill the display cutout (from the next start)", ini.on("cutout"),
                on -> ini.setOn("cutout", on));
            toggle("Keep the system bars (from the next start)", Ini.fileOn(dir, "con_barras_sistema"),
                on -> Ini.setFile(dir, "con_barras_sistema", on));
            // The label is chosen when the page is built, so importing the dll changes it only
            // after the page is rebuilt.
            toggle(GameActivity.hasLosslessDll(activity, dir) ? "Frame generation"
                : "Frame generation (needs Lossless.dll)", Ini.fileOn(dir, "lsfg"),
                on -> { Ini.setFile(dir, "lsfg", on); activity.applyRefreshRate(); });
            // This runs from the last target down to index 1, so the lowest flagged target wins.
            // For example, with the 60 and 120 files both present, target ends as 1 ("60 fps").
            // With none present it stays 0, "Off".
            int target = 0;
            for (int i = FG_TARGETS.length - 1; i > 0; i--)
                if (Ini.fileOn(dir, FG_TARGETS[i])) target = i;
            cycle("Frame generation target", new String[] { "Off", "60 fps", "90 fps", "120 fps" },
                target, i -> {
                    // Only FG_TARGETS[i] is turned on and the others off, so one target file at
                    // most stays. For i == 0 every file is turned off, because t starts at 1 and
                    // never equals 0.
                    for (int t = 1; t < FG_TARGETS.length; t++) Ini.setFile(dir, FG_TARGETS[t], t == i);
                    activity.applyRefreshRate();
                });
            // The row is listed only when GameActivity reports an Adreno GPU.
            if (GameActivity.adreno())
                toggle("Adreno turbo", ini.on("adreno_turbo"),
                    on -> { ini.setOn("adreno_turbo", on); activity.refreshTurbo(); });
            // The value shows as the HUD's turbo label, which reads it back from mhs2.ini.
            stepper("Turbo speed", GameActivity.turboPercent(ini), 25, 1000, 25,
                v -> activity.turboLabel(), v -> ini.set("turbo_speed", Integer.toString(v)));
            toggle("Capture button", Ini.fileOn(dir, "capture_button_on"),
                on -> { Ini.setFile(dir, "capture_button_on", on); activity.showCapture(); });
            // The starting value is the factor as a percentage, e.g. 1.2 gives 120. After writing
            // menu_size, current.run() rebuilds this page with a new TextPrompt, so the rows take
            // the new size. The showing dialog is reused, so its width from page() stays as it
            // was.
            stepper("Menu size", Math.round(sizeFactor(activity) * 100), 70, 150, 10, v -> v + "%",
                v -> { ini.set("menu_size", Integer.toString(v)); current.run(); });
            action("Import Lossless.dll", () -> { close(); activity.importLosslessDll(); });
            info(GameActivity.hasLosslessDll(activity, dir) ? "Lossless.dll: found."
                : "Lossless.dll: none found. Frame generation needs it.");
        });
    }

    private void otherPage() {
        page("Other", this::show, () -> {
            Ini ini = ini();
            // The variables are shown one per line, and the answer is split on newlines before it
            // goes back to setEnv.
            action("Environment variables for the game", () -> prompt("Environment variables",
                String.join("\n", ini.env()), "One NAME=value a line.", true,
                text -> ini.setEnv(Arrays.asList(text.split("\n")))));
            // The address list is read once per build, so a network change shows only after the
            // page is rebuilt.
            List<String> addresses = GameActivity.localAddresses();
            info(addresses.isEmpty() ? "Local play: this phone is on no network."
                : "Local play: this phone's address is " + String.join(", ", addresses) + ".");
            // This goes through a confirmation page. Yes resets the ini and the flag files in
            // FLAG_FILES, and Back returns to this page.
            action("Reset settings", () -> confirm("Reset every setting in " + Ini.NAME
                + " and the option files? The touch controls stay as they are.", () -> {
                    ini.reset(FLAG_FILES);
                    // After the reset, the controls, turbo and capture button are refreshed so the
                    // game shows the reset values at once. Then the first page opens.
                    activity.refresh();
                    activity.refreshTurbo();
                    activity.showCapture();
                    show();
                }));
            action("Restart the game", activity::restartGame);
            // The message is posted to the UI thread before the Toast is shown.
            action("Save a problem report", () -> BugReport.save(gameFolder(activity),
                usesChinese(activity), message -> activity.runOnUiThread(
                    () -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show())));
        });
    }

    private void savePage() {
        page("Save", this::show, () -> {
            File dir = gameFolder(activity);
            // The save summary comes first, in Chinese when the device language is zh.
            info(SaveFiles.describe(dir, usesChinese(activity)));
            action("Import a save folder", () -> { close(); activity.pickSave(true); });
            action("Import a save zip", () -> { close(); activity.pickSave(false); });
            action("Export for the Switch and emulators", () -> { close(); activity.exportSave(false); });
            action("Export for Steam", () -> { close(); activity.exportSave(true); });
            // There is one restore row for each backup set that SaveFiles lists, and each asks for
            // confirmation first.
            for (File set : SaveFiles.backups(dir))
                action("Restore the backup " + set.getName(), () -> confirm("Replace the save with the "
                    + "backup " + set.getName() + "? The save now is backed up first.", () -> {
                        try {
                            // Only a successful restore closes the menu; the message goes to
                            // saveOver.
                            String message = SaveFiles.restore(dir, set);
                            close();
                            // Like an import: the game reads the save only when it starts.
                            activity.saveOver(message);
                        } catch (IOException e) {
                            // On failure the error goes into saveMessage, and show() puts it at
                            // the top of the first page, once.
                            saveMessage = "Couldn't restore it: " + e.getMessage();
                            show();
                        }
                    }));
        });
    }

    private void modsPage() {
        page("Mods and cheats", this::show, () -> {
            File dir = gameFolder(activity);
            action("Import a mod (zip, RAR or 7z)", () -> { close(); activity.importMod(); });
            action("Add cheats from a text file", () -> { close(); activity.importCheats(); });
            // For each mod there is a heading line, then one toggle per cheat name. The names are
            // matched by text, so two cheats with the same name share one entry in enabled.txt.
            for (String mod : ModFiles.mods(dir)) {
                List<String> cheats = ModFiles.cheats(dir, mod);
                info(cheats.isEmpty() ? mod + ": no cheats" : mod + ":");
                Set<String> enabled = ModFiles.enabled(dir, mod);
                for (String cheat : cheats)
                    toggle(cheat, enabled.contains(cheat), on -> {
                        try {
                            // On failure a Toast shows the reason, and the page is rebuilt so the
                            // toggle shows the state on disk again instead of the tapped one.
                            ModFiles.setEnabled(dir, mod, cheat, on);
                        } catch (IOException e) {
                            Toast.makeText(activity, "Couldn't save it: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                            current.run();
                        }
                    });
            }
        });
    }

    private void reshadePage() {
        page("ReShade", this::show, () -> {
            File dir = gameFolder(activity);
            Ini ini = ini();
            String status = ReShadeFiles.status(dir);
            info(status != null ? status : "ReShade hasn't run yet.");
            // Written as 0 when off: with no entry, the reshade folder itself would read as on.
            toggle("ReShade on", ini.on("reshade"), on -> ini.set("reshade", on ? "1" : "0"));
            List<String> presets = ReShadeFiles.presetNames(dir);
            if (!presets.isEmpty()) {
                // Choice 0 is "None" and the presets follow, shifted by one. indexOf gives -1 for
                // an unset or missing preset, and adding 1 turns that into 0, "None". For example,
                // if the saved preset is the second name, the index is 2.
                String[] choices = new String[presets.size() + 1];
                choices[0] = "None";
                for (int i = 0; i < presets.size(); i++) choices[i + 1] = presets.get(i);
                cycle("Preset", choices, presets.indexOf(ini.get("reshade_preset")) + 1,
                    i -> ini.set("reshade_preset", i == 0 ? null : choices[i]));
            }
            action("Add a shader pack (zip)", () -> { close(); activity.importReShadePack(); });
            action("Add a preset", () -> { close(); activity.importReShadePreset(); });
            // Each pack and preset gets a Delete row behind a confirmation. After Yes,
            // reshadePage() rebuilds the list in place of the confirmation page.
            for (String pack : ReShadeFiles.packs(dir))
                action("Delete the pack " + pack, () -> confirm("Delete the shader pack " + pack + "?",
                    () -> {
                        if (!ReShadeFiles.deletePack(dir, pack)) couldNotDelete();
                        reshadePage();
                    }));
            for (String preset : presets)
                action("Delete the preset " + preset, () -> confirm("Delete the preset " + preset + "?",
                    () -> {
                        if (!ReShadeFiles.deletePreset(dir, preset)) couldNotDelete();
                        else if (preset.equals(ini.get("reshade_preset"))) ini.set("reshade_preset", null);
                        reshadePage();
                    }));
        });
    }

    private void couldNotDelete() {
        Toast.makeText(activity, "Couldn't delete it", Toast.LENGTH_LONG).show();
    }

    private void shadersPage() {
        page("Shaders", this::show, () -> {
            File dir = gameFolder(activity);
            // installed() is read once per build. Its null result both picks the info text and
            // hides the Remove row below.
            ShaderPack.Info pack = ShaderPack.installed(dir);
            info(pack != null ? "Shader pack: " + ShaderPack.describe(pack) + ", "
                + ShaderPack.done(dir) + " warmed." : "No shader pack installed.");
            action("Import a shader pack", () -> { close(); activity.importShaders(); });
            action("Export the shaders", () -> { close(); activity.exportShaders(); });
            if (pack != null)
                action("Remove the pack", () -> confirm("Remove the shader pack?", () -> {
                    if (!ShaderPack.remove(dir)) couldNotDelete();
                    shadersPage();
                }));
        });
    }

    /** The pad: deadzones, rumble, which key presses each button, and the bindings. */
    private void controllerPage() {
        Controls k = controls;
        page("Controller", this::show, () -> {
            // The deadzone steps by 2 from 0 to 50; the other steppers step by 5 or 10.
            stepper("Pad deadzone", k.padDeadzone, 0, 50, 2, v -> v + "%",
                v -> { k.padDeadzone = v; activity.refresh(); });
            stepper("Trigger threshold", k.trigger, 5, 95, 5, v -> v + "%",
                v -> { k.trigger = v; activity.refresh(); });
            cycle("Right stick axes", new String[] { "Z and RZ", "RX and RY" }, k.rightAxes,
                v -> { k.rightAxes = v; activity.refresh(); });
            stepper("Rumble strength", k.rumble, 0, 100, 10, v -> v + "%",
                v -> { k.rumble = v; activity.refresh(); });
            toggle("Rumble on the phone when no pad has motors", k.rumblePhone,
                on -> { k.rumblePhone = on; activity.refresh(); });
            action("Test rumble", () -> {
                if (!activity.rumbleTest())
                    Toast.makeText(activity, "Nothing to rumble: no pad with motors, and the phone's"
                        + " rumble is off or it has none.", Toast.LENGTH_LONG).show();
            });
            info("Button mapping: tap a button, then press the key for it on the pad.");
            // i is a copy of b so that the lambda captures a fixed value. Each row's label shows
            // the key mapped at the time the page was built.
            for (int b = 0; b < Controls.BUTTONS.length; b++) {
                int i = b;
                action(Controls.NAMES[b] + ": " + keyText(k.mapKey[b]), () -> captureKey(
                    "Key for " + Controls.NAMES[i], key -> { k.mapKey[i] = key; activity.refresh(); }));
            }
            info("Bindings: a pad combination or key that presses other buttons.");
            // Slots that press no buttons are empty and get no row. The label joins the two
            // triggers: for example, a pad combination alone shows just its names, a key alone
            // just the key, and both show "pad or key".
            for (int s = 0; s < Controls.BINDS; s++) {
                if (k.bindButtons[s] == 0) continue;
                int slot = s;
                String pad = Controls.names(k.bindPad[s]);
                String key = k.bindKey[s] == 0 ? "" : Controls.keyName(k.bindKey[s]);
                String on = pad.isEmpty() ? key : key.isEmpty() ? pad : pad + " or " + key;
                action("Remove " + k.bindName(s) + " (on " + on + ")",
                    () -> { k.removeBind(slot); activity.refresh(); current.run(); });
            }
            action("Add a binding", this::bindingPage);
        });
    }

    /** A new binding: its trigger, a pad combination or a key, and the buttons it presses. */
    private void bindingPage() {
        // One-element arrays hold the choices so the lambdas can change them. captureKey rebuilds
        // through current, which reruns this same fill with the same arrays, so the picks survive
        // a key capture. Opening bindingPage() again starts from zero.
        long[] buttons = { 0 };
        int[] pad = { 0 }, key = { 0 };
        // The labels follow PAD_TRIGGERS, with index 0 labelled "None". The cycle stores an index
        // into that array, which Add turns back into the value.
        String[] triggers = new String[Controls.PAD_TRIGGERS.length];
        for (int t = 0; t < triggers.length; t++)
            triggers[t] = t == 0 ? "None" : Controls.names(Controls.PAD_TRIGGERS[t]);
        page("New binding", this::controllerPage, () -> {
            cycle("Pad trigger", triggers, pad[0], t -> pad[0] = t);
            action("Key trigger: " + keyText(key[0]),
                () -> captureKey("Key trigger", code -> key[0] = code));
            info("The buttons it presses:");
            for (int b = 0; b < Controls.BUTTONS.length; b++) {
                long mask = Controls.BUTTONS[b];
                toggle(Controls.NAMES[b], (buttons[0] & mask) != 0,
                    on -> buttons[0] = on ? buttons[0] | mask : buttons[0] & ~mask);
            }
            action("Add", () -> {
                // A negative result means the binding was refused. The Toast gives the reasons,
                // and the page stays as it was so the choices can be changed.
                if (controls.addBinding(buttons[0], Controls.PAD_TRIGGERS[pad[0]], key[0]) < 0) {
                    Toast.makeText(activity, "A binding needs a trigger and a button to press, and "
                        + Controls.BINDS + " is the most there can be.", Toast.LENGTH_LONG).show();
                    return;
                }
                activity.refresh();
                // After adding, this goes back to the Controller page, whose list now shows the
                // new binding.
                controllerPage();
            });
        });
    }

    /**
     * 0 stands for "no key" throughout this class, both here and in the Clear button of
     * captureKey.
     */
    private static String keyText(int key) {
        return key == 0 ? "—" : Controls.keyName(key);
    }

    /**
     * A small dialog over the menu: the next key pressed on the pad goes to take (Clear gives it 0),
     * then the page is built again. Back from anything but a pad cancels it.
     */
    private void captureKey(String title, IntConsumer take) {
        // The box is built with the current page's look, so it takes the same colours and menu
        // size as the page under it.
        Dialog box = new Dialog(activity);
        box.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(look.dp(16), look.dp(12), look.dp(16), look.dp(14));
        panel.setBackground(look.plate(0xF0201010, 2, 0));
        panel.addView(look.text(title, 20, Glyphs.GOLD, true));
        panel.addView(look.text("Press a key or button on the pad.", 14, 0xFFB09C84, false));
        // done is the only path that changes anything. It closes the box, hands the key on, then
        // rebuilds the page under it so the row labels show the new key.
        IntConsumer done = key -> { box.dismiss(); take.accept(key); current.run(); };
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setPadding(0, look.dp(12), 0, 0);
        TextView clear = look.button("Clear", false);
        clear.setOnClickListener(v -> done.accept(0));
        TextView cancel = look.button("Cancel", true);
        // Cancel only closes the box, so nothing is stored and the page is not rebuilt.
        cancel.setOnClickListener(v -> box.dismiss());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, look.dp(46), 1f);
        lp.setMargins(look.dp(4), 0, look.dp(4), 0);
        buttons.addView(clear, lp);
        buttons.addView(cancel, new LinearLayout.LayoutParams(lp));
        panel.addView(buttons);
        // The source bits tell pad events from others: a gamepad or joystick source counts as a
        // pad.
        box.setOnKeyListener((d, code, event) -> {
            int src = event.getSource();
            boolean fromPad = (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
            // Returning false for Back from a phone or keyboard lets the dialog handle it as
            // usual, which closes the box. Back pressed on a pad is captured like any other key.
            if (!fromPad && code == KeyEvent.KEYCODE_BACK) return false;
            // Only the key-down of the first key is taken, and only while the box is showing.
            // Returning true keeps the key-up and any other keys from reaching anything else.
            if (event.getAction() == KeyEvent.ACTION_DOWN && box.isShowing()) done.accept(code);
            return true;
        });
        box.setContentView(panel);
        // With a transparent window background, only the panel's plate shows.
        box.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        box.show();
    }

    /** TouchPad's Edit: one control's page. Done goes back to the layout editor. */
    void editControl(Controls.Ctl c) {
        Controls k = controls;
        // i indexes the per-control arrays in Controls (shown, place, shape and the rest) by the
        // control's ordinal.
        int i = c.ordinal();
        // Back is null because this page is opened from the layout editor, not from the menu.
        page(k.name(c), null, () -> {
            action("Done", this::close);
            // The menu control is the way back into the menu, so it can't be hidden.
            if (c != Controls.Ctl.MENU)
                toggle("Shown", k.shown[i], on -> { k.shown[i] = on; activity.refresh(); });
            // The size is kept as a factor, and the stepper works in tenths of it: 1.3 becomes 13,
            // and the range 5 to 25 spans 0.5× to 2.5×. Locale.ROOT keeps a dot as the decimal
            // mark.
            stepper("Size", Math.round(k.place[i][2] * 10), 5, 25, 1,
                v -> String.format(Locale.ROOT, "%.1f×", v / 10f),
                v -> { k.place[i][2] = v / 10f; activity.refresh(); });
            cycle("Shape", Controls.SHAPES, k.shape[i], v -> { k.shape[i] = v; activity.refresh(); });
            cycle("Icon", Controls.ICONS, k.icon[i], v -> { k.icon[i] = v; activity.refresh(); });
            cycle("Colour", Controls.COLORS, k.color[i], v -> { k.color[i] = v; activity.refresh(); });
            stepper("Opacity", k.alpha[i], 10, 100, 10, v -> v + "%",
                v -> { k.alpha[i] = v; activity.refresh(); });
            stepper("Outline", k.outline[i], 0, 300, 25, v -> v + "%",
                v -> { k.outline[i] = v; activity.refresh(); });
            if (Controls.isButton(c) || c == Controls.Ctl.TURBO)
                toggle("Hold (a tap latches it, another lets go)", k.hold[i],
                    on -> { k.hold[i] = on; activity.refresh(); });
            // An empty answer stores null, which this row then shows as "none".
            action("Label: " + (k.label[i] == null ? "none" : k.label[i]), () -> prompt("Label",
                k.label[i] == null ? "" : k.label[i], "Empty removes it.", false,
                text -> { k.label[i] = text.isEmpty() ? null : text; activity.refresh(); }));
            // The menu closes for the picker. The callback reopens this control's page once the
            // image is picked.
            action("Picture: Change", () -> { close(); activity.pickImage(c, () -> editControl(c)); });
            // The Remove and Fit rows appear only when the control has an image.
            if (k.image[i]) {
                action("Picture: Remove", () -> { k.clearImage(c); activity.refresh(); current.run(); });
                toggle("Fit the picture", k.fit[i], on -> { k.fit[i] = on; activity.refresh(); });
            }
            // Only combo controls have their own button set, edited at their comboIndex slot.
            if (c.combo())
                action("Its buttons: " + Controls.names(k.combo[c.comboIndex()]),
                    () -> editCombo(c.comboIndex()));
        });
    }

    /** TouchPad's Add: the buttons an added button presses. Done goes back to the game. */
    void editCombo(int slot) {
        // Like the binding page, each toggle sets or clears one bit, here in controls.combo[slot]
        // itself, so a change takes effect at once.
        page("Buttons it presses", null, () -> {
            action("Done", () -> { close(); activity.refresh(); });
            for (int b = 0; b < Controls.BUTTONS.length; b++) {
                long mask = Controls.BUTTONS[b];
                toggle(Controls.NAMES[b], (controls.combo[slot] & mask) != 0, on -> {
                    controls.combo[slot] = on ? controls.combo[slot] | mask : controls.combo[slot] & ~mask;
                    activity.refresh();
                });
            }
        });
    }

    // ─── Pages and rows ────────────────────────────────────────────────

    /**
     * Shows a page in the menu's dialog (a new one when none is on screen): the title, a Back row
     * running back when it isn't null, then the rows fill adds.
     */
    private void page(String title, Runnable back, Runnable fill) {
        // current is saved before anything is built. This lets rows, confirm, prompt and
        // captureKey rebuild this exact page, with the same title, back and fill, later on.
        current = () -> page(title, back, fill);
        // Each build gets a new TextPrompt, so a changed menu size applies to the whole page.
        look = new TextPrompt(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(look.dp(16), look.dp(12), look.dp(16), look.dp(14));
        panel.setBackground(look.plate(0xF0201010, 2, 0));
        TextView heading = look.text(title, 20, Glyphs.GOLD, true);
        heading.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        panel.addView(heading);
        panel.addView(look.rule(0xFFB0221E, 2));
        panel.addView(look.rule(0xFF508E36, 1));
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        // The Back row comes first, above the rows that fill adds.
        if (back != null) action("‹ Back", back);
        fill.run();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(rows);
        panel.addView(scroll);
        // If the dialog is already on screen, only its content changes, and the window size set
        // when it was made is kept.
        if (dialog != null && dialog.isShowing()) {
            dialog.setContentView(panel);
            return;
        }
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // The width is the smaller of 620 in look's dp and 85% of the screen width. For
            // example, if look.dp(620) gives 1860 on a screen 1080 pixels wide, the width is 918.
            // The height wraps the content.
            window.setLayout(Math.min(look.dp(620), (int) (metrics.widthPixels * 0.85f)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * The field keeps the dismissed dialog. Because it is no longer showing, the next page() makes
     * a new one.
     */
    private void close() {
        if (dialog != null) dialog.dismiss();
    }

    /** A row with the label at its left, added to the page; the row kinds add their parts. */
    private LinearLayout row(String label) {
        // The label has weight 1 and width 0, so it takes the spare width and pushes the value or
        // buttons to the right. In the layout params, -2 is WRAP_CONTENT and -1 is MATCH_PARENT.
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(look.dp(12), look.dp(8), look.dp(12), look.dp(8));
        row.setBackground(look.plate(0xFF3E2616, 1, 4));
        row.setMinimumHeight(look.dp(46));
        row.addView(look.text(label, 16, Glyphs.CREAM, false), new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, look.dp(6), 0, 0);
        rows.addView(row, lp);
        return row;
    }

    /** The value at a row's right. */
    private TextView value(LinearLayout row, String text) {
        TextView view = look.text(text, 16, Glyphs.GOLD, true);
        view.setGravity(Gravity.CENTER);
        row.addView(view);
        return view;
    }

    private void action(String label, Runnable run) {
        row(label).setOnClickListener(v -> run.run());
    }

    /** A tap turns it on or off; the row shows which. */
    private void toggle(String label, boolean on, Consumer<Boolean> change) {
        // The row keeps its own copy of the state and flips it on each tap, so the page needs no
        // rebuild to show the change.
        boolean[] state = { on };
        LinearLayout row = row(label);
        TextView shown = value(row, on ? "On" : "Off");
        row.setOnClickListener(v -> {
            state[0] = !state[0];
            shown.setText(state[0] ? "On" : "Off");
            change.accept(state[0]);
        });
    }

    /** − and + step the value within min to max; format gives its text once change has run. */
    private void stepper(String label, int value, int min, int max, int step,
                         IntFunction<String> format, IntConsumer change) {
        // As in toggle, the state lives in the row, so one tap after another builds on the last
        // value without a rebuild.
        int[] state = { value };
        LinearLayout row = row(label);
        TextView minus = look.button("−", false);
        row.addView(minus, new LinearLayout.LayoutParams(look.dp(44), look.dp(36)));
        TextView shown = value(row, format.apply(value));
        shown.setLayoutParams(new LinearLayout.LayoutParams(look.dp(84), -2));
        TextView plus = look.button("+", false);
        row.addView(plus, new LinearLayout.LayoutParams(look.dp(44), look.dp(36)));
        View.OnClickListener tap = v -> {
            // The step is clamped to min and max. For example, with a value of 95, a step of 10
            // and a max of 100, + gives 100. The next + also gives 100, equal to the state, so the
            // handler returns without calling change.
            int next = Math.max(min, Math.min(max, state[0] + (v == plus ? step : -step)));
            if (next == state[0]) return;
            state[0] = next;
            // change runs before the text is set, so a format that reads back what change wrote,
            // like the turbo label from mhs2.ini, shows the new value.
            change.accept(next);
            shown.setText(format.apply(next));
        };
        minus.setOnClickListener(tap);
        plus.setOnClickListener(tap);
    }

    /** A tap moves to the next choice, after the last back to the first. */
    private void cycle(String label, String[] choices, int index, IntConsumer change) {
        int[] state = { index };
        LinearLayout row = row(label);
        // index must be a valid index into choices; the view shows that choice first.
        TextView shown = value(row, choices[index]);
        row.setOnClickListener(v -> {
            // The index wraps: with 4 choices, a tap at index 3 goes to 0.
            state[0] = (state[0] + 1) % choices.length;
            shown.setText(choices[state[0]]);
            change.accept(state[0]);
        });
    }

    /** A line of plain text. */
    private void info(String text) {
        TextView view = look.text(text, 14, 0xFFB09C84, false);
        view.setPadding(look.dp(4), look.dp(8), look.dp(4), look.dp(4));
        rows.addView(view);
    }

    /** A page asking the question: Yes runs yes, Back returns to the page that asked. */
    private void confirm(String question, Runnable yes) {
        // current is read here, as an argument, before page() replaces it, so Back on this page
        // returns to the page that asked.
        page("Are you sure?", current, () -> {
            info(question);
            action("Yes", yes);
        });
    }

    /**
     * A TextPrompt in place of the menu; answer gets the text when it is confirmed, then the page
     * comes back.
     */
    private void prompt(String title, String initial, String note, boolean multiLine,
                        TextPrompt.Answer answer) {
        // The page to return to is saved before the menu closes. It is rebuilt after the prompt
        // ends, whether it was confirmed or cancelled (when text is null and answer is skipped).
        Runnable back = current;
        close();
        new TextPrompt(activity).show(title, "", initial, note, 0, 0, false, multiLine, text -> {
            if (text != null) answer.done(text);
            back.run();
        });
    }

    private Ini ini() {
        // Each call makes a new Ini on the game folder read from carpeta.txt at that moment.
        return new Ini(gameFolder(activity));
    }

    /** The folder the start screen saved in carpeta.txt, or null when there is none. */
    static File gameFolder(Context context) {
        try {
            // The path is read with the platform's default charset and trimmed of surrounding
            // whitespace.
            String path = new String(Files.readAllBytes(
                new File(context.getFilesDir(), "carpeta.txt").toPath())).trim();
            File dir = new File(path);
            // The result is null for an empty path, a path that is not a directory, or a file that
            // can't be read (the catch below), so callers must expect null.
            return !path.isEmpty() && dir.isDirectory() ? dir : null;
        } catch (IOException e) {
            return null;
        }
    }

    static boolean usesChinese(Context context) {
        // Only the language code is compared, so zh in any region or script counts.
        return Locale.getDefault().getLanguage().equals("zh");
    }

    /** menu_size in mhs2.ini, a percentage from 70 to 150 (100 when unset), as a factor. */
    static float sizeFactor(Context context) {
        File dir = gameFolder(context);
        int pct = 100;
        try {
            // Any RuntimeException from reading or parsing menu_size, like a missing or
            // non-numeric value, is caught below and leaves 100. A value outside 70 to 150 is also
            // ignored. For example, 120 gives 1.2 and 200 gives 1.0.
            int v = Integer.parseInt(new Ini(dir).get("menu_size").trim());
            if (v >= 70 && v <= 150) pct = v;
        } catch (RuntimeException e) {}
        return pct / 100f;
    }
}
