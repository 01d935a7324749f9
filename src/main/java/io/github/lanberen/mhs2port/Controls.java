package io.github.lanberen.mhs2port;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The full state of the on-screen buttons: where each control sits, whether it
 * is shown, its style, the 8 button combos, the bindings and the physical-pad
 * mapping, together with saving and loading them.
 */
final class Controls {

    /** Every control that can live on the overlay. */
    enum Ctl {
        LSTICK, RSTICK, DPAD, A, B, X, Y, L, R, ZL, ZR, MINUS, PLUS, L3, R3,
        MENU, MOD, TURBO,
        COMBO1, COMBO2, COMBO3, COMBO4, COMBO5, COMBO6, COMBO7, COMBO8;

        /**
         * Everything from COMBO1 on counts as a combo slot, so the eight combos must stay last and
         * in order. The per-control arrays and HOME rows are indexed by ordinal, so a new control
         * needs a HOME row at the same position.
         */
        boolean combo() {
            return ordinal() >= COMBO1.ordinal();
        }

        /**
         * Only meaningful when combo() is true. Other controls give a negative index.
         */
        int comboIndex() {
            return ordinal() - COMBO1.ordinal();
        }
    }

    /** The masks stored in combos are the ones the pad uses. */
    static final long A = 1L, B = 2L, X = 4L,
            Y = 8L, L = 64L, R = 128L,
            ZL = 256L, ZR = 512L, PLUS = 1024L,
            MINUS = 2048L, LSTICK = 16L, RSTICK = 32L,
            UP = 8192L, DOWN = 32768L,
            LEFT = 4096L, RIGHT = 16384L,
            LS_UP = 131072L, LS_DOWN = 524288L,
            LS_LEFT = 65536L, LS_RIGHT = 262144L,
            RS_UP = 2097152L, RS_DOWN = 8388608L,
            RS_LEFT = 1048576L, RS_RIGHT = 4194304L;

    /** Pad button masks, in the order the mapper shows them. */
    static final long[] BUTTONS = {
        A, B, X, Y,
        L, R, ZL, ZR,
        PLUS, MINUS,
        LSTICK, RSTICK,
        UP, DOWN,
        LEFT, RIGHT,
        LS_UP, LS_DOWN, LS_LEFT, LS_RIGHT,
        RS_UP, RS_DOWN, RS_LEFT, RS_RIGHT,
    };
    /**
     * Parallel to BUTTONS: NAMES[i] names BUTTONS[i]. mapKey and the saved "map_key" + i values
     * are also indexed by position in BUTTONS, so reordering BUTTONS moves saved mappings onto
     * other buttons.
     */
    static final String[] NAMES = {
        "A", "B", "X", "Y", "L", "R", "ZL", "ZR", "+", "−", "L3", "R3",
        "↑", "↓", "←", "→",
        "LS↑", "LS↓", "LS←", "LS→", "RS↑", "RS↓", "RS←", "RS→",
    };

    static final int COMBOS = 8;
    static final int BINDS = 16;

    /** "A+B" → text. Shared with the combo list so they never disagree. */
    static String names(long mask) {
        // Names follow the BUTTONS order, not bit order, and bits absent from BUTTONS are ignored.
        // Example: 3 (A|B) gives "A+B", and 0 gives "".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < BUTTONS.length; i++) {
            if ((BUTTONS[i] & mask) == 0) continue;
            if (text.length() > 0) text.append('+');
            text.append(NAMES[i]);
        }
        return text.toString();
    }

    /** Default position of every control, as fractions of the game image. */
    static final float[][] HOME = {
        {0.12f, 0.46f, 1f},   // left stick
        {0.73f, 0.78f, 1f},   // right stick (off by default)
        {0.26f, 0.79f, 1f},   // d-pad
        {0.935f, 0.46f, 1f},  // A
        {0.875f, 0.60f, 1f},  // B
        {0.875f, 0.32f, 1f},  // X
        {0.815f, 0.46f, 1f},  // Y
        {0.16f, 0.10f, 1f},   // L
        {0.84f, 0.10f, 1f},   // R
        {0.05f, 0.21f, 1f},   // ZL
        {0.95f, 0.21f, 1f},   // ZR
        {0.42f, 0.07f, 1f},   // −
        {0.58f, 0.07f, 1f},   // +
        {0.045f, 0.70f, 1f},  // L3
        {0.585f, 0.90f, 1f},  // R3
        {0.50f, 0.07f, 1f},   // menu
        {0.34f, 0.07f, 1f},   // MOD UI
        {0.66f, 0.07f, 1f},   // turbo
        // combos 1 to 8
        {0.69f, 0.36f, 1f}, {0.69f, 0.56f, 1f},
        {0.62f, 0.36f, 1f}, {0.62f, 0.56f, 1f},
        {0.55f, 0.36f, 1f}, {0.55f, 0.56f, 1f},
        {0.48f, 0.36f, 1f}, {0.48f, 0.56f, 1f},
    };

    static final String[] SHAPES = {
        "Its own", "Circle", "Rounded square", "Square"
    };
    /** Fill colors. The first entry means "the game's own"; "Clear" makes
     *  the button almost fully transparent. */
    static final String[] COLORS = {
        "Wine (the game's)", "Black", "Crimson", "Navy", "Forest", "Purple",
        "Slate", "Clear"
    };
    /**
     * Same length and order as COLORS, picked by the stored color index. "Clear" has alpha 0x01
     * rather than 0, so it never equals the 0 of the first entry.
     */
    static final int[] COLOR_FILLS = {
        0, 0xFF101010, 0xFF8A1420, 0xFF14285A, 0xFF1E4A22, 0xFF4A1E5A,
        0xFF3C4650, 0x01000000,
    };
    static final String[] ICONS = {
        "None (letters)", "Arrow up", "Arrow down", "Arrow left",
        "Arrow right", "Star", "Diamond", "Shield", "Blade", "Crosshair",
        "Dash"
    };

    /** Pad buttons and button pairs offered as triggers. */
    static final long[] PAD_TRIGGERS = {
        0, LSTICK, RSTICK, LSTICK | RSTICK,
        MINUS, PLUS, MINUS | PLUS,
        L | R, ZL | ZR, L | ZL, R | ZR,
        MINUS | L, MINUS | R, PLUS | L, PLUS | R,
    };

    private final SharedPreferences prefs;
    private final File images;

    boolean touchOn = true;
    int opacity = 70;
    int size = 100;
    int vibration = 2;
    boolean slide = true;
    /** Deadzone for the touch sticks; separate from the pad's. */
    int touchDeadzone = 8;
    boolean stickPress = true;

    int padDeadzone = 12;
    int trigger = 35;
    int rightAxes = 0;
    boolean hideOnPad = true;
    boolean rumblePhone = true;
    int rumble = 100;

    /** Bumped whenever a control's image changes. */
    int imageVersion;

    /** Swiping on the screen itself turns the camera. */
    boolean cameraSwipe = true;
    int swipeSpeed = 100;

    final float[][] place = new float[Ctl.values().length][3];
    final boolean[] shown = new boolean[Ctl.values().length];
    final int[] shape = new int[Ctl.values().length];
    final int[] icon = new int[Ctl.values().length];
    final boolean[] hold = new boolean[Ctl.values().length];
    final int[] alpha = new int[Ctl.values().length];
    final int[] color = new int[Ctl.values().length];
    final String[] label = new String[Ctl.values().length];
    final boolean[] image = new boolean[Ctl.values().length];
    /** Outline thickness, in percent (100 by default). */
    final int[] outline = new int[Ctl.values().length];
    final boolean[] fit = new boolean[Ctl.values().length];

    boolean grid = false;

    final long[] combo = new long[COMBOS];
    /** Physical key code for each pad button (0 = unmapped). */
    final int[] mapKey = new int[BUTTONS.length];

    /** The pad buttons each binding presses. */
    final long[] bindButtons = new long[BINDS];
    /** The physical trigger for each binding: a pad combination... */
    final long[] bindPad = new long[BINDS];
    /** ...or a key code. */
    final int[] bindKey = new int[BINDS];

    private boolean migrated;

    Controls(Context context) {
        prefs = context.getSharedPreferences("controles", Context.MODE_PRIVATE);
        images = new File(context.getFilesDir(), "touch_images");
        // resetLayout must run before load, so any setting or control missing from storage keeps
        // its default.
        resetLayout();
        load();
    }

    void resetLayout() {
        // Combos, bindings, mappings and image flags are left untouched here.
        for (Ctl ctl : Ctl.values()) {
            // The row is copied so that moving a control never alters HOME.
            place[ctl.ordinal()] = HOME[ctl.ordinal()].clone();
            shown[ctl.ordinal()] = shownByDefault(ctl);
            shape[ctl.ordinal()] = icon[ctl.ordinal()] = 0;
            hold[ctl.ordinal()] = false;
            alpha[ctl.ordinal()] = 100;
            color[ctl.ordinal()] = 0;
            label[ctl.ordinal()] = null;
            outline[ctl.ordinal()] = 100;
            fit[ctl.ordinal()] = false;
        }
    }

    /** Everything but the right stick is shown by default. */
    static boolean shownByDefault(Ctl ctl) {
        return ctl != Ctl.RSTICK;
    }

    /** The name the editor uses for a control: the combination's name for
     *  combo slots, the default label otherwise */
    String name(Ctl ctl) {
        return ctl.combo() ? comboName(ctl.comboIndex()) : label(ctl);
    }

    /** What a control is called when nobody gave it a name */
    static String label(Ctl ctl) {
        switch (ctl) {
            case LSTICK: return "Left stick";
            case RSTICK: return "Right stick";
            case DPAD: return "D-pad";
            case MENU: return "Menu";
            case MOD: return "MOD UI";
            case TURBO: return "Turbo";
            case MINUS: return "−";
            case PLUS: return "+";
            default: return ctl.name();
        }
    }

    String comboName(int index) {
        long buttons = combo[index];
        if (buttons == 0) return "Empty " + (index + 1);
        boolean single = Long.bitCount(buttons) == 1;
        // Single buttons and combos are numbered separately, in slot order
        int number = 0;
        // Example: combo = {A, A|B, 0, B}. Index 0 gives "Button 1", index 1 gives "Combo 1",
        // index 2 gives "Empty 3" and index 3 gives "Button 2".
        for (int i = 0; i <= index; i++)
            if (combo[i] != 0 && (Long.bitCount(combo[i]) == 1) == single)
                number++;
        return (single ? "Button " : "Combo ") + number;
    }

    private void load() {
        // Each key read here must match the one written in edit(). Renaming either side silently
        // drops the saved value.
        touchOn = prefs.getBoolean("tactil", touchOn);
        opacity = prefs.getInt("opacidad", opacity);
        size = prefs.getInt("tamano", size);
        vibration = prefs.getInt("vibracion", vibration);
        slide = prefs.getBoolean("deslizar", slide);
        touchDeadzone = prefs.getInt("zona_tactil", touchDeadzone);
        stickPress = prefs.getBoolean("toque_stick", stickPress);
        cameraSwipe = prefs.getBoolean("camera_swipe", cameraSwipe);
        swipeSpeed = prefs.getInt("swipe_speed", swipeSpeed);
        padDeadzone = prefs.getInt("zona_mando", padDeadzone);
        trigger = prefs.getInt("gatillo", trigger);
        rightAxes = prefs.getInt("stick_derecho", rightAxes);
        for (int i = 0; i < BUTTONS.length; i++)
            mapKey[i] = prefs.getInt("map_key" + i, 0);
        rumble = prefs.getInt("rumble", rumble);
        rumblePhone = prefs.getBoolean("rumble_phone", rumblePhone);
        hideOnPad = prefs.getBoolean("hide_on_pad", hideOnPad);
        for (int i = 0; i < COMBOS; i++) {
            combo[i] = prefs.getLong("combo" + i, 0);
        }
        for (int i = 0; i < BINDS; i++) {
            bindButtons[i] = prefs.getLong("bind" + i, 0);
            bindPad[i] = prefs.getLong("bind_mando" + i, 0);
            bindKey[i] = prefs.getInt("bind_key" + i, 0);
        }
        // Triggers once stored on the combos themselves are moved into
        // bindings, once
        if (!prefs.getBoolean("binds_moved", false)) {
            for (int i = 0; i < COMBOS; i++) {
                long buttons = prefs.getLong("combo_mando" + i, 0);
                int key = prefs.getInt("combo_key" + i, 0);
                if (combo[i] == 0 || (buttons == 0 && key == 0)) continue;
                addBinding(combo[i], buttons, key);
            }
            // This stays true for the life of this object, so every save from it marks the move as
            // done and drops the old combo trigger keys.
            migrated = true;
        }
        grid = prefs.getBoolean("grid", grid);
        String layout = prefs.getString("disposicion", "");
        // Each entry has the form NAME:x,y,scale,shown,shape,icon,hold,alpha,color,outline,fit.
        // Entries with 3, 7 or 9 fields still load, and fields they lack keep their reset
        // defaults. An empty string or a trailing ';' yields pieces without ':', and those are
        // skipped.
        for (String entry : layout.split(";")) {
            String[] halves = entry.split(":");
            if (halves.length != 2) continue;
            // Fields assigned before a bad number keep their new values. Only the rest of that one
            // entry is lost.
            try {
                Ctl ctl = Ctl.valueOf(halves[0]);
                String[] part = halves[1].split(",");
                place[ctl.ordinal()][0] = Float.parseFloat(part[0]);
                place[ctl.ordinal()][1] = Float.parseFloat(part[1]);
                place[ctl.ordinal()][2] = Float.parseFloat(part[2]);
                // A three-field entry has no shown flag and counts as shown.
                shown[ctl.ordinal()] = part.length < 4 || !part[3].equals("0");
                if (part.length >= 7) {
                    shape[ctl.ordinal()] = Math.max(0,
                        Math.min(SHAPES.length - 1, Integer.parseInt(part[4])));
                    icon[ctl.ordinal()] = Math.max(0,
                        Math.min(ICONS.length - 1, Integer.parseInt(part[5])));
                    hold[ctl.ordinal()] = part[6].equals("1");
                }
                if (part.length >= 9) {
                    alpha[ctl.ordinal()] = Math.max(10,
                        Math.min(100, Integer.parseInt(part[7])));
                    color[ctl.ordinal()] = Math.max(0,
                        Math.min(COLORS.length - 1, Integer.parseInt(part[8])));
                }
                if (part.length >= 11) {
                    outline[ctl.ordinal()] = Math.max(0,
                        Math.min(300, Integer.parseInt(part[9])));
                    fit[ctl.ordinal()] = part[10].equals("1");
                }
            } catch (RuntimeException ignored) {
                // A broken or unknown layout entry: keep the rest
            }
        }
        for (Ctl ctl : Ctl.values()) {
            // edit() removes empty labels, so a label is either null or non-empty after loading.
            label[ctl.ordinal()] = prefs.getString("label_" + ctl.name(), null);
            image[ctl.ordinal()] = new File(images, ctl.name() + ".png").isFile();
        }
        // Layouts saved before version 2 keep the right stick hidden
        int version = prefs.getInt("layout_version", 1);
        // This runs after the layout is parsed, so it overrides any stored shown flag for the
        // right stick. edit() always writes version 2, so it applies only until the next save.
        if (version < 2) {
            shown[Ctl.RSTICK.ordinal()] = false;
        }
    }

    /**
     * apply() writes in the background. saveNow() uses commit() to block until the write finishes.
     */
    void save() {
        edit().apply();
    }

    void saveNow() {
        edit().commit();
    }

    private SharedPreferences.Editor edit() {
        StringBuilder layout = new StringBuilder();
        for (Ctl ctl : Ctl.values()) {
            float[] where = place[ctl.ordinal()];
            // Every control is always written with all 11 fields. load() accepts this and the
            // shorter forms.
            layout.append(ctl.name()).append(':').append(where[0]).append(',')
                .append(where[1]).append(',').append(where[2]).append(',')
                .append(shown[ctl.ordinal()] ? '1' : '0').append(',')
                .append(shape[ctl.ordinal()]).append(',')
                .append(icon[ctl.ordinal()]).append(',')
                .append(hold[ctl.ordinal()] ? '1' : '0').append(',')
                .append(alpha[ctl.ordinal()]).append(',')
                .append(color[ctl.ordinal()]).append(',')
                .append(outline[ctl.ordinal()]).append(',')
                .append(fit[ctl.ordinal()] ? '1' : '0').append(';');
        }
        SharedPreferences.Editor out = prefs.edit()
            .putBoolean("tactil", touchOn)
            .putInt("opacidad", opacity)
            .putInt("tamano", size)
            .putInt("vibracion", vibration)
            .putBoolean("deslizar", slide)
            .putInt("zona_tactil", touchDeadzone)
            .putBoolean("toque_stick", stickPress)
            .putInt("zona_mando", padDeadzone)
            .putInt("gatillo", trigger)
            .putInt("stick_derecho", rightAxes)
            .putBoolean("camera_swipe", cameraSwipe)
            .putInt("swipe_speed", swipeSpeed)
            .putBoolean("grid", grid)
            .putString("disposicion", layout.toString())
            .putInt("layout_version", 2);
        out.putBoolean("rumble_phone", rumblePhone)
            .putInt("rumble", rumble)
            .putBoolean("hide_on_pad", hideOnPad);
        for (int i = 0; i < COMBOS; i++)
            out.putLong("combo" + i, combo[i]);
        for (int i = 0; i < BINDS; i++)
            out.putLong("bind" + i, bindButtons[i])
                .putLong("bind_mando" + i, bindPad[i])
                .putInt("bind_key" + i, bindKey[i]);
        // Once the old combo triggers have been moved into bindings,
        // their keys are dropped
        if (migrated || !prefs.getBoolean("binds_moved", false)) {
            // On later saves from the same object this only rewrites the same flag and removes
            // keys already gone.
            out.putBoolean("binds_moved", true);
            for (int i = 0; i < COMBOS; i++)
                out.remove("combo_mando" + i).remove("combo_key" + i);
        }
        for (Ctl ctl : Ctl.values()) {
            String name = label[ctl.ordinal()];
            if (name == null || name.isEmpty()) out.remove("label_" + ctl.name());
            else out.putString("label_" + ctl.name(), name);
        }
        for (int i = 0; i < BUTTONS.length; i++)
            out.putInt("map_key" + i, mapKey[i]);
        return out;
    }

    /** Where a control's image lives. */
    File imageFile(Ctl ctl) {
        return new File(images, ctl.name() + ".png");
    }

    void setImage(Ctl ctl, Bitmap picture) throws IOException {
        images.mkdirs();
        // The picture goes to a separate file first and replaces the old image only after
        // compression succeeds. A failed write leaves the previous image in place.
        File out = new File(images, ctl.name() + ".png.new");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            if (!picture.compress(Bitmap.CompressFormat.PNG, 100, stream))
                throw new IOException("PNG");
        }
        if (!out.renameTo(imageFile(ctl)))
            throw new IOException("rename");
        image[ctl.ordinal()] = true;
        imageVersion++;
    }

    void clearImage(Ctl ctl) {
        // The flag is cleared even when the file could not be deleted.
        imageFile(ctl).delete();
        image[ctl.ordinal()] = false;
        imageVersion++;
    }

    JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("format", "mhs2-touch-layout").put("version", 1);
        root.put("opacity", opacity).put("size", size).put("slide", slide)
            .put("stickPress", stickPress)
            .put("cameraSwipe", cameraSwipe).put("swipeSpeed", swipeSpeed)
            .put("touchDeadzone", touchDeadzone);
        JSONObject controls = new JSONObject();
        for (Ctl ctl : Ctl.values()) {
            int index = ctl.ordinal();
            JSONObject item = new JSONObject();
            item.put("x", place[index][0]).put("y", place[index][1])
                .put("scale", place[index][2])
                .put("shown", shown[index])
                .put("shape", shape[index]).put("icon", icon[index])
                .put("hold", hold[index]).put("alpha", alpha[index])
                .put("color", color[index]).put("image", image[index])
                .put("outline", outline[index])
                .put("fit", fit[index]);
            if (label[index] != null) item.put("label", label[index]);
            // Only the combo's own buttons are exported. Bindings, key mapping and pad settings
            // are not part of this JSON.
            if (ctl.combo()) item.put("buttons", combo[ctl.comboIndex()]);
            controls.put(ctl.name(), item);
        }
        root.put("controls", controls);
        return root;
    }

    /** Checks again which controls have an image file. */
    void rescanImages() {
        for (Ctl ctl : Ctl.values())
            image[ctl.ordinal()] = imageFile(ctl).isFile();
        imageVersion++;
    }

    File imagesDir() {
        return images;
    }

    /** Loads a layout as written by {@link #toJson()}. */
    void fromJson(JSONObject root) throws JSONException {
        // The older "mhrise-touch-layout" format is still accepted
        String format = root.optString("format");
        // Any other or missing format is rejected before anything is changed.
        if (!"mhs2-touch-layout".equals(format)
            && !"mhrise-touch-layout".equals(format))
            throw new JSONException("not a layout");
        opacity = clampInt(root.optInt("opacity", opacity), 20, 100);
        size = clampInt(root.optInt("size", size), 60, 160);
        slide = root.optBoolean("slide", slide);
        stickPress = root.optBoolean("stickPress", stickPress);
        cameraSwipe = root.optBoolean("cameraSwipe", cameraSwipe);
        swipeSpeed = clampInt(root.optInt("swipeSpeed", swipeSpeed), 25, 300);
        touchDeadzone = clampInt(root.optInt("touchDeadzone", touchDeadzone), 0, 50);
        // A missing "controls" object throws after the global settings above have already been
        // changed.
        JSONObject controls = root.getJSONObject("controls");
        for (Ctl ctl : Ctl.values()) {
            JSONObject item = controls.optJSONObject(ctl.name());
            // A control absent from the JSON keeps its current state.
            if (item == null) continue;
            int index = ctl.ordinal();
            // Position and scale are clamped and fall back to the current values. Example: x of
            // 1.2 becomes 0.98, and scale of 4 becomes 2.5.
            place[index][0] = (float) Math.max(0.02,
                Math.min(0.98, item.optDouble("x", place[index][0])));
            place[index][1] = (float) Math.max(0.03,
                Math.min(0.97, item.optDouble("y", place[index][1])));
            place[index][2] = (float) Math.max(0.5,
                Math.min(2.5, item.optDouble("scale", place[index][2])));
            shown[index] = item.optBoolean("shown", shown[index]);
            // Unlike position, a missing style field resets to its default instead of keeping the
            // current value.
            shape[index] = clampInt(item.optInt("shape", 0), 0, SHAPES.length - 1);
            icon[index] = clampInt(item.optInt("icon", 0), 0, ICONS.length - 1);
            hold[index] = item.optBoolean("hold", false);
            alpha[index] = clampInt(item.optInt("alpha", 100), 10, 100);
            color[index] = clampInt(item.optInt("color", 0), 0, COLORS.length - 1);
            label[index] = item.has("label") ? item.getString("label") : null;
            outline[index] = clampInt(item.optInt("outline", 100), 0, 300);
            fit[index] = item.optBoolean("fit", false);
            // A combo may bring its physical trigger along: it becomes a binding
            if (ctl.combo()) {
                // A combo entry without "buttons" empties the slot.
                combo[ctl.comboIndex()] = item.optLong("buttons", 0);
                long buttons = item.optLong("pad", 0);
                int key = item.optInt("key", 0);
                // When all 16 binding slots are taken, addBinding returns -1 and the imported
                // trigger is dropped.
                if (combo[ctl.comboIndex()] != 0 && (buttons != 0 || key != 0))
                    addBinding(combo[ctl.comboIndex()], buttons, key);
            }
        }
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** The pad buttons a control represents: itself, or its combination. */
    long buttons(Ctl ctl) {
        switch (ctl) {
            case A: return A;
            case B: return B;
            case X: return X;
            case Y: return Y;
            case L: return L;
            case R: return R;
            case ZL: return ZL;
            case ZR: return ZR;
            case PLUS: return PLUS;
            case MINUS: return MINUS;
            case L3: return LSTICK;
            case R3: return RSTICK;
            // The sticks, d-pad, menu, MOD UI and turbo give 0, as does an empty combo slot.
            default: return ctl.combo() ? combo[ctl.comboIndex()] : 0;
        }
    }

    /** Controls that press pad buttons: everything but the sticks, the
     *  d-pad, the menu, MOD UI and turbo. */
    static boolean isButton(Ctl ctl) {
        // A null control is not a button. Combo slots count as buttons even while empty.
        return ctl != null && ctl != Ctl.LSTICK && ctl != Ctl.RSTICK
            && ctl != Ctl.DPAD && ctl != Ctl.MENU && ctl != Ctl.MOD
            && ctl != Ctl.TURBO;
    }

    static boolean isStick(Ctl ctl) {
        return ctl == Ctl.LSTICK || ctl == Ctl.RSTICK;
    }

    /** Whether the control has a shape, icon, hold, color, label, image or
     *  outline other than the default. */
    boolean styled(Ctl ctl) {
        int i = ctl.ordinal();
        // Alpha and fit are not checked, so changing only those does not count as styled.
        return shape[i] != 0 || icon[i] != 0 || hold[i] || color[i] != 0
            || label[i] != null || image[i]
            || outline[i] != 100;
    }

    /** Empties a combo slot and puts its control back to the default look
     *  and place. */
    void removeButton(int slot) {
        // Only the slot and its control are reset. Bindings that press the same buttons stay.
        combo[slot] = 0;
        int control = Ctl.COMBO1.ordinal() + slot;
        place[control] = HOME[control].clone();
        shown[control] = true;
        shape[control] = icon[control] = 0;
        hold[control] = fit[control] = false;
        alpha[control] = outline[control] = 100;
        color[control] = 0;
        label[control] = null;
        if (image[control]) clearImage(Ctl.values()[control]);
    }

    /** The first combination nobody is using, or -1 when there is none. */
    int freeCombo() {
        for (int i = 0; i < COMBOS; i++)
            if (combo[i] == 0) return i;
        return -1;
    }

    /** A free binding slot, or -1 when there are 16 already. */
    int freeBind() {
        for (int i = 0; i < BINDS; i++)
            if (bindButtons[i] == 0) return i;
        return -1;
    }

    /** Adds a binding, or finds the same one already there. Returns its
     *  slot, or -1 when there is no trigger to give it or no room left. */
    int addBinding(long buttons, long pad, int key) {
        // This reads as buttons == 0 || (pad == 0 && key == 0). A binding needs buttons plus at
        // least one trigger, and it may have both a pad and a key trigger.
        if (buttons == 0 || pad == 0 && key == 0) return -1;
        for (int i = 0; i < BINDS; i++)
            if (bindButtons[i] == buttons && bindPad[i] == pad
                && bindKey[i] == key) return i;
        int free = freeBind();
        if (free < 0) return -1;
        bindButtons[free] = buttons;
        bindPad[free] = pad;
        bindKey[free] = key;
        return free;
    }

    void removeBind(int slot) {
        bindButtons[slot] = bindPad[slot] = 0;
        bindKey[slot] = 0;
    }

    String bindName(int slot) {
        long buttons = bindButtons[slot];
        return buttons == 0 ? "Empty" : names(buttons);
    }

    /** The bindings with a pad trigger as flat (pad combination, pad
     *  buttons) pairs. Triggers of more than one button go first. */
    long[] padCombos() {
        long[] out = new long[BINDS * 2];
        int size = 0;
        // Each binding lands in exactly one pass, so 2 * BINDS always fits. Slot order is kept
        // within a pass. Example: pad triggers LSTICK in slot 0 and L|R in slot 1 give {L|R, ...,
        // LSTICK, ...}.
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < BINDS; i++)
                if (bindPad[i] != 0 && bindButtons[i] != 0
                    && (Long.bitCount(bindPad[i]) > 1) == (pass == 0)) {
                    out[size++] = bindPad[i];
                    out[size++] = bindButtons[i];
                }
        return Arrays.copyOf(out, size);
    }

    /** The mapped keys and key bindings as flat (key code, pad buttons)
     *  pairs. */
    long[] padMapping() {
        // Room for every mapped button and every binding. A key that is both mapped and bound
        // yields two pairs.
        long[] out = new long[2 * (BUTTONS.length + BINDS)];
        int size = 0;
        for (int i = 0; i < BUTTONS.length; i++)
            if (mapKey[i] != 0) {
                out[size++] = mapKey[i];
                out[size++] = BUTTONS[i];
            }
        for (int i = 0; i < BINDS; i++)
            if (bindKey[i] != 0 && bindButtons[i] != 0) {
                out[size++] = bindKey[i];
                out[size++] = bindButtons[i];
            }
        return Arrays.copyOf(out, size);
    }

    /** A readable name for a key code. */
    static String keyName(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_BACK: return "Back";
            case KeyEvent.KEYCODE_DPAD_UP: return "D-pad up";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "D-pad down";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "D-pad left";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "D-pad right";
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return "Left stick press";
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return "Right stick press";
            default:
                String name = KeyEvent.keyCodeToString(key);
                if (name.startsWith("KEYCODE_")) name = name.substring(8);
                if (name.startsWith("BUTTON_")) name = name.substring(7);
                // Short names such as "A" or "L1" stay as they are; longer
                // ones become "Select"-style words
                if (name.length() <= 2) return name;
                return name.charAt(0)
                    + name.substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
        }
    }
}
