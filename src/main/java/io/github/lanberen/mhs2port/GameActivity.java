/*
 * Runs the game as a NativeActivity whose native library is loaded when the class initialises, and
 * lays Java-side touch controls, a capture button, settings dialogs and file imports and exports
 * over it. TouchPad reports presses through the Host callbacks (send, touchPoint, touchTurbo),
 * which pass them straight to native methods. Settings are read from the Ini in
 * SettingsMenu.gameFolder each time they are needed, not cached. onCreate must build Controls
 * before applyPad and TouchPad, then posts showPad and turboWatch, which wait for the window
 * token; onResume and onPause switch the turbo and release held inputs. Every file picker goes
 * through start() with a request code, and onActivityResult sends each code to a handler; the slow
 * work runs on a worker thread that reports back on the UI thread and reopens the settings menu.
 */
package io.github.lanberen.mhs2port;

import android.app.Dialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GameActivity extends NativeActivity implements TouchPad.Host {

    // Touch redraw rates the player can pick; the first one is the default.
    static final int[] TOUCH_FPS = { 15, 30, 60 };

    // The name of a connected external controller, or null when there's none.
    static String controllerConnected() {
        // Any RuntimeException while listing devices ends the scan with null, as if no pad were
        // connected; otherwise the first device that passes every filter wins.
        try {
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice d = InputDevice.getDevice(id);
                // Built-in and virtual devices are skipped, so on-board buttons never count as a
                // controller.
                if (d == null || d.isVirtual() || !d.isExternal()) continue;
                int s = d.getSources();
                // SOURCE_JOYSTICK and SOURCE_GAMEPAD each include a source-class bit, so only a
                // full-mask comparison is exact; a non-zero test would also match any button-class
                // device, such as a keyboard.
                boolean stick = (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
                boolean anyPad = (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || stick;
                if (!anyPad) continue;
                // A null name becomes "", so the filters below can't throw, and a nameless pad
                // still returns non-null ("") and counts as connected.
                String nm = d.getName() == null ? "" : d.getName();
                // Devices that claim pad sources without being a game pad: virtual and uinput
                // devices, on-board keys and remotes, keyboards and fingerprint sensors.
                String low = nm.toLowerCase(java.util.Locale.ROOT);
                if (low.contains("virtual") || low.contains("uinput") || low.contains("gpio")
                    || low.contains("keypad") || low.contains("consumer control") || low.contains("qwerty")
                    || low.contains("fingerprint") || low.contains("-fpc")) continue;
                // hasKeys returns one flag per keycode, in the order given: btn[0] for A, btn[1]
                // for B.
                boolean[] btn = d.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
                // A real pad has an A or B button, or the joystick flag.
                if (btn[0] || btn[1] || stick) return nm;
            }
        } catch (RuntimeException e) {}
        // Reached when no device passes the checks, or when enumeration failed.
        return null;
    }

    static {
        // Loaded in a static block so the native methods are bound before any instance exists; the
        // native calls below still catch UnsatisfiedLinkError for symbols the library lacks.
        System.loadLibrary("nier");
    }

    // Touchscreen -> virtual pad; the Java half owns the layout, the native half routes presses.
    static native void nativeTouch(long buttons, int sticks, float lx, float ly, float rx, float ry);
    /**
     * Deadzone and trigger come in as fractions (see applyPad); combos and mapping are the arrays
     * Controls builds.
     */
    static native void nativePad(float deadzone, float trigger, int rightAxes, long[] combos, long[] mapping);
    // A touch on no control: its action, position and event time, and the pad's size, passed on as
    // it happens.
    static native void nativeTouchPoint(int action, float x, float y, long eventTimeNs, int w, int h);
    // Adreno turbo: on only while the game is on screen and the option is set.
    static native void nativeTurbo(boolean perf);
    // Touch-triggered turbo: feed the switch, read back whether it's running (to light the HUD).
    static native void nativeTurboSet(boolean on);
    /**
     * Only bit 0 is read here (in turboWatch), as "running".
     */
    static native long nativeTurboState();
    // Where the text box's answer goes; called on the UI thread.
    static native void keyboardResult(int status, String text);

    // Adds or removes the capture button, as the setting says.
    void showCapture() {
        // The capture panel borrows the game window's token, so it waits until showPad has added
        // the pad window; showPad calls this again once it succeeds.
        if (!shown) return;
        File dir = SettingsMenu.gameFolder(this);
        // Ini.fileOn gets a null dir only if the first test is skipped; a missing folder means no
        // button.
        boolean want = dir != null && Ini.fileOn(dir, "capture_button_on");
        // Nothing to do when the wanted state already holds: for example, want true with capture
        // non-null returns at once.
        if (want == (capture != null)) return;
        if (!want) {
            // Removal errors are ignored, but capture is still cleared so a later call can add a
            // fresh button.
            try { getWindowManager().removeViewImmediate(capture); } catch (RuntimeException e) {}
            capture = null;
            return;
        }
        // The button reports its folder, its drags (clamped in placeCapture) and its taps (the
        // haptic tick) through this host.
        CaptureButton b = new CaptureButton(this, new CaptureButton.Host() {
            @Override public File folder() { return SettingsMenu.gameFolder(GameActivity.this); }
            @Override public void moved(int x, int y) { placeCapture(x, y); }
            @Override public void tick() { GameActivity.this.tick(); }
        });
        // A square window of the button's size; FLAG_NOT_TOUCH_MODAL sends touches outside the
        // square to the windows behind it, and FLAG_NOT_FOCUSABLE leaves key focus with the game.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            b.size(), b.size(), WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | overlayAcceleration(),
            PixelFormat.TRANSLUCENT);
        // The game's decor token makes this panel a child of the game window.
        lp.token = getWindow().getDecorView().getWindowToken();
        lp.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        // Top-left gravity makes lp.x and lp.y pixel offsets from the top-left corner, which is
        // what placeCapture writes.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setTitle("capture");
        try {
            getWindowManager().addView(b, lp);
            capture = b;
            captureLp = lp;
            // The saved position is clamped to the current screen before the first layout.
            placeCapture(b.x, b.y);
        } catch (RuntimeException e) {
            // On failure capture stays null, so the next showCapture call tries again.
            System.err.println("[controles] couldn't add the capture button: " + e);
        }
    }

    private void placeCapture(int x, int y) {
        if (capture == null) return;
        View root = getWindow().getDecorView();
        int s = capture.size();
        // Keeps the whole square on screen: with width 2400 and size 120, x = 2500 becomes 2280
        // and x = -10 becomes 0; a screen smaller than the button gives 0.
        x = Math.max(0, Math.min(x, root.getWidth() - s));
        y = Math.max(0, Math.min(y, root.getHeight() - s));
        // The window params and the button's own fields are written together, so the stored
        // position always matches where the window sits.
        captureLp.x = capture.x = x;
        captureLp.y = capture.y = y;
        try { getWindowManager().updateViewLayout(capture, captureLp); } catch (RuntimeException e) {}
    }

    // Keeps the HUD's turbo light in step with the native state, every 300 ms while the window lives.
    private final Runnable turboWatch = new Runnable() {
        // Posted once from onCreate, it re-posts itself on the decor view and stops only when the
        // activity is finishing.
        @Override public void run() {
            if (pad != null) {
                // If the library lacks the state call, the light is simply not updated.
                try { pad.setTurbo((nativeTurboState() & 1) != 0, turboLabel()); }
                catch (UnsatisfiedLinkError e) {}
            }
            if (!isFinishing()) getWindow().getDecorView().postDelayed(this, 300);
        }
    };

    static int touchFps(Ini cfg) {
        String v = cfg.get("touch_fps");
        // The value is trimmed and must match exactly: " 30 " gives 30, while "45", "abc" or a
        // missing key fall back to 15.
        for (int f : TOUCH_FPS) if (Integer.toString(f).equals(v == null ? null : v.trim())) return f;
        return TOUCH_FPS[0];
    }

    private int touchFps() {
        File dir = SettingsMenu.gameFolder(this);
        // With no game folder there is no Ini to read, so the default rate is used.
        return dir != null ? touchFps(new Ini(dir)) : TOUCH_FPS[0];
    }

    private void checkPad() {
        // Read into a local so a pad cleared between the check and the call can't cause a null
        // dereference.
        TouchPad p = pad;
        if (p == null) return;
        p.setPadConnected(controllerConnected() != null);
    }

    // The phone's local IPv4 addresses on the interfaces that are up. Best-effort.
    static List<String> localAddresses() {
        // Only IPv4 site-local addresses (10/8, 172.16/12, 192.168/16) on interfaces that are up
        // and not loopback are collected; any failure ends the scan, returning what was found so
        // far.
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (a instanceof java.net.Inet4Address && a.isSiteLocalAddress())
                        out.add(a.getHostAddress());
                }
            }
        } catch (SocketException | RuntimeException e) {}
        return out;
    }

    private InputManager inputs;
    /**
     * Any add, remove or change re-evaluates whether a pad is present; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private final InputManager.InputDeviceListener padListener =
        new InputManager.InputDeviceListener() {
            @Override public void onInputDeviceAdded(int id) { checkPad(); }
            @Override public void onInputDeviceRemoved(int id) { checkPad(); }
            @Override public void onInputDeviceChanged(int id) { checkPad(); }
        };

    // The cutout setting is read once, when the window is made.
    @Override
    protected void onCreate(Bundle state) {
        android.widget.Toast.makeText(this, "APKVISION.ORG", android.widget.Toast.LENGTH_SHORT).show();
        io.avm.r7.s.g(this);
        // Runs before super.onCreate, which starts the native side, so the previous run's exit
        // record is written first.
        noteLastExit();
        super.onCreate(state);
        File dir = SettingsMenu.gameFolder(this);
        // Cutout mode is set on the window attributes here only; changing the setting takes effect
        // on the next start.
        if (dir != null && new Ini(dir).on("cutout")) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(lp);
        }
        // Controls must exist before applyPad and TouchPad, which both read it.
        controls = new Controls(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        rumbler = new Rumble(this);
        applyPad();
        pad = new TouchPad(this, controls, this);
        // Initial state only; padListener keeps it current afterwards.
        pad.setPadConnected(controllerConnected() != null);
        inputs = (InputManager) getSystemService(INPUT_SERVICE);
        // A main-looper Handler makes checkPad run on the UI thread, where the pad is drawn.
        if (inputs != null) inputs.registerInputDeviceListener(padListener, new Handler(Looper.getMainLooper()));
        // Local play uses multicast, which the Wi-Fi stack drops unless this lock is held.
        try {
            WifiManager wm =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                lanLock = wm.createMulticastLock("mhs2port-local-play");
                // Not reference-counted, so the single release in onDestroy frees it however often
                // it was acquired.
                lanLock.setReferenceCounted(false);
                lanLock.acquire();
            }
        } catch (RuntimeException e) { lanLock = null; }
        pad.setRedrawFps(touchFps());
        // The decor view isn't attached yet during onCreate; showPad retries until it is.
        getWindow().getDecorView().post(this::showPad);
        getWindow().getDecorView().post(turboWatch);
        applyRefreshRate();
        // Shows the note a previous save import left before the process was closed.
        showSaveMessage();
    }

    // While frame generation targets a rate, ask for the display's fastest mode at the current
    // resolution; otherwise leave the choice to the system (mode 0).
    void applyRefreshRate() {
        File dir = SettingsMenu.gameFolder(this);
        // Frame generation counts as on only with "lsfg" set and at least one of the three target
        // keys.
        boolean fg = Ini.fileOn(dir, "lsfg")
            && (Ini.fileOn(dir, "fg_target_60") || Ini.fileOn(dir, "fg_target_90")
                || Ini.fileOn(dir, "fg_target_120"));
        Display d = getWindowManager().getDefaultDisplay();
        if (d == null) return;
        Display.Mode cur = d.getMode();
        int want = 0;
        if (fg) {
            float best = 0f;
            // Picks the fastest mode at the current physical resolution: with modes 1080x2400@60
            // (id 1), 1080x2400@120 (id 2) and 720x1600@120 (id 3) on a 1080x2400 screen, want =
            // 2; the strict > keeps the first of equal rates.
            for (Display.Mode m : d.getSupportedModes()) {
                if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                    && m.getPhysicalHeight() == cur.getPhysicalHeight()
                    && m.getRefreshRate() > best) {
                    best = m.getRefreshRate();
                    want = m.getModeId();
                }
            }
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Leaves the attributes alone when the preferred mode is already the wanted one, so
        // repeated refreshes don't reapply them.
        if (lp.preferredDisplayModeId == want) return;
        lp.preferredDisplayModeId = want;
        getWindow().setAttributes(lp);
    }

    /**
     * Indexed by ApplicationExitInfo.getReason(): entry n must match reason constant n, from
     * REASON_UNKNOWN (0) to REASON_PACKAGE_UPDATED (16); any other code prints as "reason n".
     */
    private static final String[] EXIT_REASONS = {
        "unknown", "the game closed itself", "killed by a signal",
        "killed by Android's low memory killer", "a Java crash", "a native crash",
        "not responding (ANR)", "failed to start", "a permission change",
        "too much CPU or memory use", "closed by the user (recent apps)",
        "force-stopped", "a process it depends on died", "other", "frozen",
        "a package change", "the app was updated"
    };

    private void noteLastExit() {
        File dir = SettingsMenu.gameFolder(this);
        if (dir == null) return;
        try {
            android.app.ActivityManager am =
                (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<android.app.ApplicationExitInfo> h =
                am.getHistoricalProcessExitReasons(getPackageName(), 0, 1);
            // With no history, the file from an earlier run is left as it is.
            if (h.isEmpty()) return;
            android.app.ApplicationExitInfo x = h.get(0);
            int r = x.getReason();
            String reason = r >= 0 && r < EXIT_REASONS.length
                ? EXIT_REASONS[r] : "reason " + r;
            // %tF %<tT prints the timestamp's date and time from one argument; PSS and RSS come in
            // kB, so 524288 becomes 512 MB.
            String line = String.format(java.util.Locale.ROOT,
                "last run ended %tF %<tT: %s%s (memory %d MB, %d MB resident)\n",
                x.getTimestamp(), reason,
                x.getDescription() == null ? "" : " (" + x.getDescription() + ")",
                x.getPss() / 1024, x.getRss() / 1024);
            // The file is overwritten on each start, so it only ever holds the latest exit.
            try (java.io.FileOutputStream out =
                     new java.io.FileOutputStream(new File(dir, "last_exit.txt"))) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException | RuntimeException ignored) {}
    }
    /**
     * Request codes that onActivityResult dispatches on; they aren't in order, but each must stay
     * distinct, and a new picker needs an unused one.
     */
    private static final int PICK_IMAGE = 41;
    private static final int EXPORT_LAYOUT = 42;
    private static final int IMPORT_LAYOUT = 43;
    private static final int IMPORT_MOD = 53;
    private static final int IMPORT_CHEATS = 54;
    private static final int IMPORT_RESHADE_PACK = 55;
    private static final int IMPORT_RESHADE_PRESET = 56;
    private static final int IMPORT_DLL = 47;
    private static final int SAVE_FOLDER = 51;
    private static final int SAVE_OUT = 52;
    private static final int IMPORT_SHADERS = 48;
    private static final int EXPORT_SHADERS = 49;
    private static final int SAVE_ZIP = 50;

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Hidden again each time focus comes back.
        if (focus) hideSystemBars();
    }

    private void hideSystemBars() {
        // Unless the player keeps them, the bars are hidden; a swipe from the edge shows them
        // for a moment.
        File dir = SettingsMenu.gameFolder(this);
        // With "con_barras_sistema" on, the bars are left as they are.
        if (Ini.fileOn(dir, "con_barras_sistema")) return;
        // Lets the game draw under where the bars were, instead of in the inset area.
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController c = getWindow().getInsetsController();
        if (c == null) return;
        c.hide(WindowInsets.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    protected void onPause() {
        // Let go of everything held, stop the rumble and write the layout out.
        resumed = false;
        applyTurbo(false);
        // Buttons held when the game loses the screen would otherwise stay pressed on the native
        // side.
        if (pad != null) pad.releaseAll();
        if (rumbler != null) rumbler.stop();
        // Written at once, since a paused process may be killed before a deferred save.
        if (controls != null) controls.saveNow();
        super.onPause();
    }

    // The turbo is on only when asked for, with the option set and on an Adreno SoC.
    private void applyTurbo(boolean perf) {
        File dir = SettingsMenu.gameFolder(this);
        // All four must hold: for example, perf true with the option on but a non-matching SoC
        // gives false, and the turbo is switched off.
        perf = perf && dir != null && new Ini(dir).on("adreno_turbo") && adreno();
        try { nativeTurbo(perf); } catch (UnsatisfiedLinkError e) {}
    }

    static boolean adreno() {
        // API 31 and later report the SoC vendor and model; older releases give only
        // Build.HARDWARE, so "QTI SM8550" becomes "qti sm8550" and matches.
        String s = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : Build.HARDWARE)
            .toLowerCase(java.util.Locale.ROOT);
        return s.contains("qualcomm") || s.contains("qti") || s.contains("qcom")
            || s.startsWith("sm") || s.contains(" sm"); // Snapdragon: "SMxxxx" SoC names
    }

    // Refresh how the turbo is being applied, right now: the setting was just changed.
    void refreshTurbo() { applyTurbo(resumed); }

    // True while the activity is resumed: the only time the turbo may run.
    private volatile boolean resumed;

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume, then the turbo is applied with the current setting.
        resumed = true;
        applyTurbo(true);
    }

    void applyPad() {
        try {
            // The deadzone in the INI is 0-100; the natives take fractions.
            nativePad(controls.padDeadzone / 100f, controls.trigger / 100f, controls.rightAxes,
                      controls.padCombos(), controls.padMapping());
        } catch (UnsatisfiedLinkError e) {
            // A library without nativePad only logs; the touch controls keep working.
            System.err.println("[controles] the loader has no nativePad: " + e);
        }
    }

    private WifiManager.MulticastLock lanLock;
    /**
     * Panel window holding the touch controls; added in showPad, removed in onDestroy.
     */
    private TouchPad pad;
    private Controls controls;
    private CaptureButton capture;
    /**
     * Kept so placeCapture can move the capture window without rebuilding its params.
     */
    private WindowManager.LayoutParams captureLp;
    /**
     * True once the pad window is added; it guards showPad against adding it twice, gates
     * showCapture, and tells onDestroy to remove it.
     */
    private boolean shown;
    /**
     * Set by modPicked when an imported mod carries game files that load only on the next start.
     */
    boolean restartPending;

    // Tap feedback and controller rumble.
    private Vibrator vibrator;
    private Rumble rumbler;

    void rumble(float low, float high) {
        // Ignored before setup and while paused, so no rumble outlives the screen.
        if (rumbler == null || controls == null || !resumed) return;
        rumbler.set(low, high, controls.rumble, controls.rumblePhone);
    }

    @Override
    public void send(long buttons, int sticks, float lx, float ly, float rx, float ry) {
        // Forwards the pad's buttons and stick state unchanged; a missing native symbol drops the
        // update.
        try { nativeTouch(buttons, sticks, lx, ly, rx, ry); } catch (UnsatisfiedLinkError e) {}
    }

    @Override
    public void touchTurbo(boolean on) {
        try {
            // The HUD light is set at once, without waiting for turboWatch's next poll; both calls
            // share the try, so a missing symbol leaves the light unchanged.
            nativeTurboSet(on);
            if (pad != null) pad.setTurbo(on, turboLabel());
        } catch (UnsatisfiedLinkError e) {}
    }

    // What the button multiplies by, for the HUD: a whole number plain, anything else with two
    // significant digits.
    String turboLabel() {
        File dir = SettingsMenu.gameFolder(this);
        int pct = turboPercent(dir == null ? null : new Ini(dir));
        // Whole multiples print plainly: 200 gives "x2" and 1000 gives "x10"; 150 gives "x1.5",
        // 125 gives "x1.3", and 10 gives "x0.10", from %.2g.
        if (pct % 100 == 0) return "x" + (pct / 100);
        return "x" + String.format(java.util.Locale.ROOT, "%.2g", pct / 100.0);
    }

    // The multiplier the button applies, as a percentage from 10 to 1000; 200 when unset or out
    // of range.
    static int turboPercent(Ini cfg) {
        int pct = 200;
        try {
            // A null cfg, a missing key (null before trim), or text such as "abc" all throw into
            // the catch and keep 200, as does 5, which is out of range.
            int v = Integer.parseInt(cfg.get("turbo_speed").trim());
            if (v >= 10 && v <= 1000) pct = v;
        } catch (RuntimeException e) {}
        return pct;
    }

    @Override
    public void touchPoint(int action, float x, float y, long eventTimeNs, int w, int h) {
        // Touches on no control go to the game as raw points, with the pad's size so the native
        // side can scale them.
        try { nativeTouchPoint(action, x, y, eventTimeNs, w, h); } catch (UnsatisfiedLinkError e) {}
    }

    @Override public boolean modTouch(int action, int pointerId, float rawX, float rawY) { return false; }
    @Override public void toggleModUi() {}

    // One sample of the chosen rumble; false when there's nothing to buzz with.
    boolean rumbleTest() {
        // The check and the sample both use the phone-or-controller choice, so the test buzzes
        // only what the setting selects.
        if (rumbler != null && rumbler.available(controls.rumblePhone)) {
            rumbler.test(controls.rumble, controls.rumblePhone);
            return true;
        }
        return false;
    }

    void refresh() {
        // Reapplies everything a settings change can touch: saved layout, native pad config,
        // redraw rate, a redraw, and the display mode.
        controls.save();
        applyPad();
        pad.setRedrawFps(touchFps());
        pad.invalidate();
        applyRefreshRate();
    }

    void startEditing() {
        // Released before editing starts, so a button held at that moment doesn't stay pressed in
        // the game.
        pad.releaseAll();
        pad.editing = true;
        pad.invalidate();
    }

    // Starts the app's launch activity in a fresh task and ends this process.
    void restartGame() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // makeRestartActivityTask clears the task before starting the launch activity; without a
        // launch component the process still ends, just with no restart.
        if (launch != null && launch.getComponent() != null)
            startActivity(Intent.makeRestartActivityTask(launch.getComponent()));
        finishAffinity();
        // Killing the process, not just finishing, resets the native game state along with the
        // Java side.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void tick() {
        int s = controls.vibration;
        // A short buzz per tap, stronger with each intensity step.
        if (s <= 0 || vibrator == null || !vibrator.hasVibrator()) return;
        // Level 1 gives 8 ms at 60, level 2 gives 14 ms at 140, and any level of 3 or more gives
        // 22 ms at 255; devices without amplitude control use their default strength.
        long ms = s == 1 ? 8 : s == 2 ? 14 : 22;
        int amp = s == 1 ? 60 : s == 2 ? 140 : 255;
        vibrator.vibrate(VibrationEffect.createOneShot(
            ms, vibrator.hasAmplitudeControl() ? amp : VibrationEffect.DEFAULT_AMPLITUDE));
    }

    // The touch controls go in a panel window over the game, once the game's window is attached.
    private void showPad() {
        // Re-entry is harmless: a second post, or a call after the window is added, returns here.
        if (shown || isFinishing()) return;
        View root = getWindow().getDecorView();
        if (root.getWindowToken() == null) {   // not attached yet
            // Polled every 50 ms until the decor view has a token, since a panel can't be added
            // without one.
            root.postDelayed(this::showPad, 50);
            return;
        }
        // Full-screen and without FLAG_NOT_TOUCH_MODAL, so the pad window receives every touch;
        // those that hit no control reach the game through touchPoint.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | overlayAcceleration(),
            PixelFormat.TRANSLUCENT);
        lp.token = root.getWindowToken();
        // Lets the controls reach into the display cutout.
        lp.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        lp.setTitle("controles");
        try {
            getWindowManager().addView(pad, lp);
            // shown is set only after addView succeeds, so a failure leaves the capture button
            // absent too.
            shown = true;
            showCapture();
        } catch (RuntimeException e) {
            System.err.println("[controles] couldn't add the touch controls' window: " + e);
        }
    }

    // Whether the overlays use hardware acceleration: the touch_gpu setting when there is one,
    // else on unless the SoC is a MediaTek or Exynos one.
    static boolean touchOnGpu(Ini ini) {
        String s = ini.get("touch_gpu");
        // The key, when present, wins even if it is off; only a missing key falls back to the SoC
        // check.
        return s != null ? ini.on("touch_gpu") : !maliSoc();
    }

    static boolean maliSoc() {
        // API 31 and later add the SoC vendor and model; HARDWARE and BOARD are always included,
        // and everything is lowercased before the tests.
        String soc = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : "")
            + " " + Build.HARDWARE + " " + Build.BOARD).toLowerCase(java.util.Locale.ROOT);
        // \b needs a non-word character before the match: "mt6893" or "board mt6893" match,
        // "smt6893" does not; "s5e" followed by a digit matches the same way.
        return soc.contains("mediatek") || soc.matches(".*\\bmt\\d{4}.*")
            || soc.contains("exynos") || soc.matches(".*\\bs5e\\d.*");
    }

    private int overlayAcceleration() {
        File dir = SettingsMenu.gameFolder(this);
        // Read each time an overlay window is made, so a changed setting applies to windows
        // created after it.
        return (dir != null ? touchOnGpu(new Ini(dir)) : !maliSoc())
            ? WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED : 0;
    }

    @Override
    protected void onDestroy() {
        // Listener, multicast lock and both panel windows are released before super.onDestroy,
        // while the game window that owns the panels still exists.
        if (inputs != null) inputs.unregisterInputDeviceListener(padListener);
        if (lanLock != null && lanLock.isHeld()) lanLock.release();
        if (capture != null) {
            try { getWindowManager().removeViewImmediate(capture); } catch (RuntimeException ignored) {}
            capture = null;
        }
        if (shown) {
            try {
                getWindowManager().removeViewImmediate(pad);
            } catch (RuntimeException ignored) {}
            shown = false;
        }
        super.onDestroy();
    }

    public void backToSettings() {
        // May be called from any thread; the check runs on the UI thread, where pad.editing is
        // changed.
        runOnUiThread(() -> {
            // Not while the layout is being edited.
            if (pad != null && !isFinishing() && !pad.editing) openMenu();
        });
    }

    @Override
    public void openMenu() {
        // Releases held buttons so none stays pressed under the dialog.
        pad.releaseAll();
        new SettingsMenu(this, controls).show();
    }

    @Override
    public void editControl(Controls.Ctl c) {
        new SettingsMenu(this, controls).editControl(c);
    }

    @Override
    public void addButton(int slot) {
        // The pad's slot number is passed straight to SettingsMenu.editCombo.
        new SettingsMenu(this, controls).editCombo(slot);
    }

    @Override
    public void editDone() {
        // Finishing an edit writes with saveNow, while layoutChanged below uses save.
        controls.saveNow();
        pad.invalidate();
    }

    @Override
    public void layoutChanged() {
        controls.save();
    }

    @Override
    public void buttonRemoved() {
        controls.save();
        // Removing a button changes the combos and mapping, so the native side is updated as well
        // as the file.
        applyPad();
    }

    // "Change image": a picker into the named control. 'afterPick' runs once the choice is made,
    // or refused.
    private Controls.Ctl imageFor;
    /**
     * Set by pickImage and cleared in onActivityResult; only one image pick can be pending, and a
     * second call replaces the first.
     */
    private Runnable afterPick;

    void pickImage(Controls.Ctl c, Runnable afterPick) {
        imageFor = c;
        this.afterPick = afterPick;
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*"), PICK_IMAGE);
    }

    // Export/import of the whole layout as one zip.
    void exportLayout() {
        // EXTRA_TITLE is only the suggested file name; the user can change it in the picker.
        start(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/zip").putExtra(Intent.EXTRA_TITLE, "mhs2-touch-layout.zip"),
            EXPORT_LAYOUT);
    }

    void importLayout() {
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed", "application/octet-stream" }),
            IMPORT_LAYOUT);
    }

    // Frame generation needs Lossless.dll, which the user imports.
    void importLosslessDll() {
        // Any type is offered; dllPicked checks the content.
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*"), IMPORT_DLL);
    }

    void importShaders() {
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*"), IMPORT_SHADERS);
    }

    // Packs what's installed into a zip.
    void exportShaders() {
        start(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/zip").putExtra(Intent.EXTRA_TITLE, "mhs2-shaders.zip"),
            EXPORT_SHADERS);
    }

    private void shadersPicked(int req, Uri uri) {
        File dir = SettingsMenu.gameFolder(this);
        // A cancelled picker (null uri) or a missing game folder goes straight back to the menu.
        if (uri == null || dir == null) { new SettingsMenu(this, controls).show(); return; }
        Toast.makeText(this, req == IMPORT_SHADERS ? "Importing shaders…" : "Exporting shaders…",
            Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String msg;
            try {
                // The same worker serves both directions, chosen by the request code; the result
                // text comes from ShaderPack.
                msg = req == IMPORT_SHADERS
                    ? "Shader pack: " + ShaderPack.install(getContentResolver(), uri, dir)
                    : "Shaders: " + ShaderPack.export(getContentResolver(), uri, dir);
            } catch (java.io.IOException | RuntimeException e) {
                msg = (req == IMPORT_SHADERS ? "Couldn't import it: " : "Couldn't export them: ")
                    + e.getMessage();
            }
            // Copied to an effectively final local so the UI-thread lambda can capture it.
            String out = msg;
            runOnUiThread(() -> {
                Toast.makeText(this, out, Toast.LENGTH_LONG).show();
                // The menu isn't reopened once the activity is finishing.
                if (!isFinishing()) new SettingsMenu(this, controls).show();
            });
        }, "ShaderPack").start();
    }

    // A save comes in as a folder, or as a zip.
    void pickSave(boolean folder) {
        // A folder uses the tree picker, a zip the document picker; onActivityResult sends both to
        // savePicked.
        if (folder) start(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), SAVE_FOLDER);
        else start(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed", "application/octet-stream" }),
            SAVE_ZIP);
    }

    // The Switch save, or a Steam one encrypted for the Steam ID in the Ini (asked for when missing).
    void exportSave(boolean steam) {
        File dir = SettingsMenu.gameFolder(this);
        if (dir == null) return;
        // id 0 means there is no usable ID, so askSteamId asks for one and calls this method again
        // once it is stored.
        long id = steam ? SteamSave.parseSteamId(String.valueOf(new Ini(dir).get("steam_id"))) : 0;
        if (steam && id == 0) { askSteamId(dir, ""); return; }
        Toast.makeText(this, steam ? "Encrypting for Steam…" : "Packing…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                SaveFiles.Zip zip = steam ? SaveFiles.exportSteam(dir, id)
                                          : SaveFiles.exportSwitch(dir);
                // The zip is built off the UI thread, then the save-as picker opens on it;
                // saveWritten writes the bytes later.
                runOnUiThread(() -> saveZip(zip));
            } catch (java.io.IOException | RuntimeException e) {
                saveDone("Couldn't export it: " + e.getMessage());
            }
        }, "SaveExport").start();
    }

    // Asks until a valid Steam ID is given or the box is cancelled, then keeps it and exports.
    void askSteamId(File dir, String note) {
        Ini ini = new Ini(dir);
        String was = ini.get("steam_id");
        new TextPrompt(this).show("Steam ID to encrypt for", "17 digits, starting with 7656",
            was == null ? "" : was, note, 0, 24, false, false, s -> {
                // A cancelled box (null) goes back to the menu with no new message.
                if (s == null) { saveDone(null); return; }
                long id = SteamSave.parseSteamId(s);
                if (id == 0) {
                    // An invalid entry asks again with this note, until a valid ID or a cancel
                    // ends it.
                    askSteamId(dir, "That isn't a Steam ID. It's the 17-digit number on your "
                        + "Steam profile's page (steamid.io finds it from the profile's link).");
                    return;
                }
                // The ID is stored under "steam_id" before exportSave(true) runs, so that call
                // reads it back and carries on to the export.
                ini.set("steam_id", Long.toString(id));
                exportSave(true);
            });
    }

    /**
     * Holds the built zip across the save-as picker, from saveZip until saveWritten.
     */
    private SaveFiles.Zip outgoing;

    private void saveZip(SaveFiles.Zip zip) {
        outgoing = zip;
        start(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/zip").putExtra(Intent.EXTRA_TITLE, zip.name), SAVE_OUT);
    }

    private void savePicked(int req, Uri uri) {
        File dir = SettingsMenu.gameFolder(this);
        if (uri == null || dir == null) { new SettingsMenu(this, controls).show(); return; }
        Toast.makeText(this, "Reading the save…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                // The reader depends on the request code: a tree for SAVE_FOLDER, a zip file
                // otherwise; both feed SaveFiles.install.
                SaveFiles.Incoming in = req == SAVE_FOLDER
                    ? SaveFiles.readFolder(getContentResolver(), uri)
                    : SaveFiles.readZip(getContentResolver(), uri);
                String msg = SaveFiles.install(dir, in);
                // A successful install closes the game through saveOver, since the save is only
                // read at startup.
                runOnUiThread(() -> saveOver(msg));
            } catch (java.io.IOException | RuntimeException e) {
                saveDone("Couldn't import it: " + e.getMessage());
            }
        }, "SaveImport").start();
    }

    private void saveWritten(Uri uri) {
        // Cleared before use, so a zip is never written twice from a repeated result.
        SaveFiles.Zip zip = outgoing;
        outgoing = null;
        // A cancelled save-as, or no pending zip, returns to the menu with no new message.
        if (uri == null || zip == null) { saveDone(null); return; }
        new Thread(() -> {
            try {
                SaveFiles.write(getContentResolver(), uri, zip.bytes);
                saveDone(zip.message);
            } catch (java.io.IOException | RuntimeException e) {
                saveDone("Couldn't write it: " + e.getMessage());
            }
        }, "SaveWrite").start();
    }

    private void saveDone(String msg) {
        runOnUiThread(() -> {
            // A null message keeps whatever SettingsMenu.saveMessage already held; worker threads
            // can call this, since it hops to the UI thread.
            if (msg != null) SettingsMenu.saveMessage = msg;
            if (!isFinishing()) new SettingsMenu(this, controls).show();
        });
    }

    // The imported save is only read when the game starts, so the game closes; the message is
    // kept in a file and shown on the next start.
    void saveOver(String msg) {
        File dir = SettingsMenu.gameFolder(this);
        if (dir != null) {
            // Written before the process is killed so showSaveMessage finds it on the next
            // onCreate; a write failure only loses the note.
            try { Files.write(SaveFiles.pendingMessage(dir).toPath(),
                msg.getBytes(StandardCharsets.UTF_8)); } catch (java.io.IOException ignored) {}
        }
        Toast.makeText(this, "Save in place. The game closes now; open it again to play it.",
            Toast.LENGTH_LONG).show();
        // The 2.5 s delay leaves the toast on screen before finishAffinity and the kill.
        getWindow().getDecorView().postDelayed(() -> {
            finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
        }, 2500);
    }

    // Shows, once, the message the last save import left behind.
    private void showSaveMessage() {
        File dir = SettingsMenu.gameFolder(this);
        if (dir == null) return;
        File f = SaveFiles.pendingMessage(dir);
        if (!f.isFile()) return;
        try {
            String msg = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // Deleted before the toast so the note shows only once, even if the toast fails.
            f.delete();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } catch (java.io.IOException ignored) {}
    }

    // Mods: one archive at a time (zip, rar or 7z).
    void importMod() {
        // One request code covers zip, rar and 7z; ModFiles decides how to read the archive.
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed",
                "application/vnd.rar", "application/x-rar-compressed", "application/x-rar",
                "application/x-7z-compressed", "application/octet-stream" }), IMPORT_MOD);
    }

    // Adds cheats, from a text file, into a mod.
    void importCheats() {
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "text/plain", "application/octet-stream" }), IMPORT_CHEATS);
    }

    private void modPicked(int req, Uri uri) {
        File dir = SettingsMenu.gameFolder(this);
        if (uri == null || dir == null) { new SettingsMenu(this, controls).show(); return; }
        Toast.makeText(this, req == IMPORT_MOD ? "Adding the mod…" : "Adding the cheats…",
            Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String msg; boolean files = false;
            try {
                if (req == IMPORT_MOD) {
                    // ModFiles.lastImported is read on the same worker thread right after the
                    // import, before another import can change it.
                    msg = "Mod added: " + ModFiles.importZip(getContentResolver(), uri, dir);
                    // A mod with a romfs/ folder has game files, which load when the game starts.
                    files = ModFiles.lastImported != null
                        && new File(ModFiles.lastImported, "romfs").isDirectory();
                } else {
                    msg = "Cheats added to the mod " + ModFiles.importCheats(getContentResolver(),
                        uri, dir) + ". Turn them on below; they work within a second.";
                }
            } catch (java.io.IOException | RuntimeException e) {
                msg = "Couldn't add it: " + e.getMessage();
            }
            // Copied to finals for the UI-thread lambda.
            boolean ask = files; String out = msg;
            runOnUiThread(() -> {
                // restartPending and the message are set on the UI thread, where the menu reads
                // them.
                if (ask) restartPending = true;
                SettingsMenu.modMessage = out + (ask
                    ? " Its game files load the next time the game starts." : "");
                if (!isFinishing()) new SettingsMenu(this, controls).show();
            });
        }, "ModImport").start();
    }

    // ReShade: a shader pack (zip) or a preset (text).
    void importReShadePack() {
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed", "application/octet-stream" }),
            IMPORT_RESHADE_PACK);
    }

    void importReShadePreset() {
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "text/plain", "application/octet-stream" }), IMPORT_RESHADE_PRESET);
    }

    private void reshadePicked(int req, Uri uri) {
        File dir = SettingsMenu.gameFolder(this);
        if (uri == null || dir == null) { new SettingsMenu(this, controls).show(); return; }
        Toast.makeText(this, req == IMPORT_RESHADE_PACK
            ? "Adding the shader pack…" : "Adding the preset…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String msg, preset = null;
            try {
                if (req == IMPORT_RESHADE_PACK) {
                    // A pack may bring its own preset, read back from ReShadeFiles.lastPreset
                    // right after the import.
                    msg = "Shader pack added: " + ReShadeFiles.importPack(getContentResolver(),
                        uri, dir);
                    preset = ReShadeFiles.lastPreset;
                } else {
                    // A preset import returns the preset's name, which becomes the selection.
                    preset = ReShadeFiles.importPreset(getContentResolver(), uri, dir);
                    msg = "Preset added: " + preset;
                }
                // A new preset is selected and ReShade turned on.
                if (preset != null) msg += ". It's the preset in use now.";
            } catch (java.io.IOException | RuntimeException e) {
                msg = "Couldn't add it: " + e.getMessage();
            }
            String out = msg; String chosen = preset;
            runOnUiThread(() -> {
                if (chosen != null) {
                    // The Ini is written on the UI thread after a successful import: the new
                    // preset selected, and "reshade" switched on.
                    Ini ini = new Ini(dir);
                    ini.set("reshade_preset", chosen);
                    ini.set("reshade", "1");
                }
                SettingsMenu.reshadeMessage = out;
                if (!isFinishing()) new SettingsMenu(this, controls).show();
            });
        }, "ReShadeImport").start();
    }

    // Where the imported DLL is kept.
    static File losslessDll(Context ctx) {
        // Kept in the app's private files directory, where dllPicked copies it.
        return new File(ctx.getFilesDir(), "Lossless.dll");
    }

    static boolean hasLosslessDll(Context ctx, File gameDir) {
        // Any one of the four locations counts as having the DLL.
        return losslessDll(ctx).isFile()
            || (gameDir != null && new File(new File(gameDir, "lsfg"), "Lossless.dll").isFile())
            // A copy left in Download counts too.
            || new File("/storage/emulated/0/Download/Lossless.dll").isFile()
            || new File("/storage/emulated/0/Download/lsfg-vk.dll").isFile();
    }

    private void dllPicked(Uri uri) {
        File dest = losslessDll(this);
        if (uri == null) { new SettingsMenu(this, controls).show(); return; }
        Toast.makeText(this, "Copying Lossless.dll…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            // The temp file sits in the same directory as the destination, so the final move stays
            // on one filesystem.
            File tmp = new File(dest.getParentFile(), "Lossless.dll.tmp");
            String msg;
            try {
                if (!dest.getParentFile().isDirectory() && !dest.getParentFile().mkdirs())
                    throw new java.io.IOException("can't make " + dest.getParentFile());
                // Copied to a temp name and moved in only if it starts like a DLL ("MZ").
                long n;
                try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new java.io.IOException("can't open it");
                    // n is the byte count copied, used for the size in the message.
                    n = Files.copy(in, tmp.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                byte[] magic = new byte[2];
                try (java.io.FileInputStream in = new java.io.FileInputStream(tmp)) {
                    // An empty or one-byte file fails the read; so does anything not starting with
                    // "MZ".
                    if (in.read(magic) != 2 || magic[0] != 'M' || magic[1] != 'Z')
                        throw new java.io.IOException("that isn't a DLL");
                }
                // The old DLL is replaced only after the check passes, so a bad pick leaves it
                // untouched.
                Files.move(tmp.toPath(), dest.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // Divides by 2^20: 5242880 bytes prints as "5.0 MB".
                msg = String.format(java.util.Locale.ROOT,
                    "Lossless.dll imported (%.1f MB). It's used from the next start.", n / 1.048576e6);
            } catch (java.io.IOException | RuntimeException e) {
                // The temp file goes on any failure; the installed DLL, if there is one, stays as
                // it was.
                tmp.delete();
                msg = "Couldn't import it: " + e.getMessage();
            }
            String out = msg;
            runOnUiThread(() -> {
                Toast.makeText(this, out, Toast.LENGTH_LONG).show();
                if (!isFinishing()) new SettingsMenu(this, controls).show();
            });
        }, "DllImport").start();
    }

    // One door for every picker: release the pad first, and when there's no picker at all, say so.
    private void start(Intent i, int req) {
        // Held buttons are released before the picker covers the game.
        if (pad != null) pad.releaseAll();
        try {
            startActivityForResult(i, req);
        } catch (android.content.ActivityNotFoundException e) {
            // With no app to handle the intent, no result ever arrives, so the menu isn't reopened
            // here.
            Toast.makeText(this, "No file picker on this phone", Toast.LENGTH_LONG).show();
        }
    }

    // Text box for the game: the serial tells a stale answer from the current box's.
    private int keyboardSerial;
    /**
     * The open text box, or null; replaced when a new box opens and cleared by its callback.
     */
    private Dialog keyboard;

    public void askKeyboard(String title, String value, String example, String note, String diag,
                            int maxLength, boolean dismissible, boolean password) {
        // Runs on the UI thread, so any caller thread may ask for a box.
        runOnUiThread(() -> {
            try {
                if (pad != null) pad.releaseAll();
                int serial = ++keyboardSerial;
                // An older box is dismissed first; should its callback fire, the serial check
                // drops its answer.
                if (keyboard != null) keyboard.dismiss();
                keyboard = new TextPrompt(this, SettingsMenu.usesChinese(this)).show(title, example, value,
                    note, 0, maxLength, password, false, (String result) -> {
                    if (serial != keyboardSerial) return;   // a newer one is on screen
                    keyboard = null;
                    if (pad != null) pad.releaseAll();      // the tap that ended it
                    // keyboardResult gets 1 with the text when entered, 2 with null when
                    // cancelled; 3 below means the box couldn't be shown.
                    keyboardResult(result != null ? 1 : 2, result);   // 1 entered, 2 cancelled
                });
            } catch (RuntimeException e) {
                System.err.println("[keyboard] couldn't show the text box: " + e);
                keyboardResult(3, null);
            }
        });
    }

    // Closes the text box, if one is open.
    public void closeKeyboard() {
        // keyboard itself is cleared by the box's callback, not here.
        runOnUiThread(() -> { if (keyboard != null) keyboard.dismiss(); });
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // A cancelled picker or missing data gives a null uri, and each handler below treats null
        // as a cancel.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (req == IMPORT_DLL) { dllPicked(uri); return; }
        // Each branch returns, so a request code reaches only its own handler.
        if (req == IMPORT_MOD || req == IMPORT_CHEATS) { modPicked(req, uri); return; }
        if (req == IMPORT_RESHADE_PACK || req == IMPORT_RESHADE_PRESET) {
            reshadePicked(req, uri); return;
        }
        if (req == SAVE_OUT) { saveWritten(uri); return; }
        if (req == SAVE_FOLDER || req == SAVE_ZIP) { savePicked(req, uri); return; }
        if (req == IMPORT_SHADERS || req == EXPORT_SHADERS) { shadersPicked(req, uri); return; }
        if (req == PICK_IMAGE) {
            // A cancelled pick or a lost target skips the image and the refresh, but afterPick
            // still runs.
            if (uri != null && imageFor != null) {
                try {
                    controls.setImage(imageFor, LayoutFiles.readImage(getContentResolver(), uri));
                } catch (java.io.IOException | RuntimeException e) {
                    Toast.makeText(this, "Couldn't use that image: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
                }
                refresh();
            }
            // Both fields are cleared before afterPick runs, so afterPick can start a new pick
            // without it being cleared straight away.
            Runnable go = afterPick;
            imageFor = null;
            afterPick = null;
            if (go != null) go.run();
            return;
        }
        // A cancelled layout export or import does nothing, and no menu is reopened.
        if ((req == EXPORT_LAYOUT || req == IMPORT_LAYOUT) && uri != null) {
            try {
                if (req == EXPORT_LAYOUT) {
                    LayoutFiles.export(controls, getContentResolver(), uri);
                    Toast.makeText(this, "Layout exported", Toast.LENGTH_SHORT).show();
                } else {
                    LayoutFiles.importFrom(controls, getContentResolver(), uri);
                    // An imported layout is written at once and then applied through refresh, like
                    // any other settings change.
                    controls.saveNow();
                    refresh();
                    Toast.makeText(this, "Layout imported", Toast.LENGTH_SHORT).show();
                }
            } catch (java.io.IOException | RuntimeException e) {
                Toast.makeText(this, (req == EXPORT_LAYOUT
                    ? "Export failed: " : "Import failed: ") + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
