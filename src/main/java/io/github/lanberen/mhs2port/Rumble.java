package io.github.lanberen.mhs2port;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

/** The phone's vibrator plus any controller with motors. A pad with two or more motors gets
 *  the low tone on the first and the high tone on the second; a one-motor pad gets the
 *  stronger of the two. The overall strength arrives as 0–100 and scales all of it. */
final class Rumble {

    private static final int DURATION_MS = 60;
    /** How often the pads are rescanned while something keeps rumbling. */
    private static final long SCAN_EVERY_MS = 2000;

    private final Context context;
    private final Object lock = new Object();
    /** Ends the test buzz. */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** One entry per controller, its motors in order. */
    private final List<Vibrator[]> pads = new ArrayList<>();
    private Vibrator phone;
    private boolean active;
    private long scannedAt = -SCAN_EVERY_MS;

    Rumble(Context context) {
        this.context = context;
    }

    /** Runs the two tones, each on its side: low to the first motor, high to the second
     *  (with a one-motor pad getting the stronger of the two). strength is the user's 0–100;
     *  phoneReacts is whether the phone's own motor may be used when no pad has one. */
    void set(float low, float high, int strength, boolean phoneReacts) {
        synchronized (lock) {
            if (strength <= 0 || (low <= 0 && high <= 0)) {
                stopLocked();
                return;
            }
            long now = SystemClock.uptimeMillis();
            // Pads are rescanned when a rumble starts and then every 2 s while it goes on. The
            // -SCAN_EVERY_MS start makes the first check pass even at uptime 0.
            if (!active || now - scannedAt >= SCAN_EVERY_MS) {
                scan();
                scannedAt = now;
            }
            active = true;
            // The phone is used only when no pad with motors was found.
            if (pads.isEmpty() && phoneReacts) {
                Vibrator v = phoneVibrator();
                if (v != null) play(v, Math.max(low, high), strength);
                return;
            }
            for (Vibrator[] motors : pads) {
                if (motors.length >= 2) {
                    play(motors[0], low, strength);
                    play(motors[1], high, strength);
                } else {
                    play(motors[0], Math.max(low, high), strength);
                }
            }
        }
    }

    /** Stops every motor. */
    void stop() {
        synchronized (lock) {
            stopLocked();
        }
    }

    /** A short test buzz, stopped after 350 ms. */
    void test(int strength, boolean phoneReacts) {
        // Drops a pending stop from an earlier test so it can't end this one early.
        main.removeCallbacks(endTest);
        set(0.9f, 0.9f, strength, phoneReacts);
        main.postDelayed(endTest, 350);
    }

    /**
     * A single instance, so removeCallbacks matches the one that was posted.
     */
    private final Runnable endTest = this::stop;

    /** Whether something is there to rumble: a controller with motors, or the phone if
     *  phoneReacts allows it. */
    boolean available(boolean phoneReacts) {
        synchronized (lock) {
            // Rescans regardless of the timer and restarts it.
            scan();
            scannedAt = SystemClock.uptimeMillis();
            return !pads.isEmpty() || (phoneReacts && phoneVibrator() != null);
        }
    }

    private void stopLocked() {
        // When nothing is active, nothing is cancelled, the phone included.
        if (!active) return;
        active = false;
        for (Vibrator[] motors : pads) {
            for (Vibrator v : motors) v.cancel();
        }
        if (phone != null) phone.cancel();
    }

    private Vibrator phoneVibrator() {
        if (phone != null) return phone;
        try {
            Vibrator v;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            // A missing vibrator leaves phone null, so it is looked up again next time.
            phone = v != null && v.hasVibrator() ? v : null;
        } catch (RuntimeException e) {
            System.err.println("[rumble] couldn't get the phone's vibrator: " + e);
        }
        return phone;
    }

    private void play(Vibrator v, float level, int strength) {
        boolean capable = v.hasAmplitudeControl();
        int a = amplitude(level, strength);
        // A motor without amplitude control is only started from an amplitude of 48 on;
        // below that, or at zero, it's stopped instead.
        if (a <= 0 || (!capable && a < 48)) {
            v.cancel();
            return;
        }
        // Each call buzzes for DURATION_MS only, so a steady rumble needs set to be called again
        // within about 60 ms.
        v.vibrate(VibrationEffect.createOneShot(DURATION_MS, capable ? a : VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /** Maps a 0–1 level and a 0–100 strength onto a 0–255 amplitude. The 0.7 exponent lifts
     *  the quiet end. */
    static int amplitude(float level, int strength) {
        // E.g. level 0.5 at strength 100: 0.5^0.7 ≈ 0.616, times 255 gives 157. Level 1 at
        // strength 50 gives 128. Levels above 1 and strengths above 100 are capped at 255. Zero,
        // negative and NaN levels give 0.
        return level > 0
                ? Math.round(Math.min(1f, (float) Math.pow(Math.min(1f, level), 0.7) * (strength / 100f)) * 255)
                : 0;
    }

    private void scan() {
        if (active) {
            // The old pads' motors are cancelled before the list is dropped. After the clear,
            // stopLocked can no longer reach them.
            for (Vibrator[] motors : pads) for (Vibrator v : motors) v.cancel();
        }
        pads.clear();
        try {
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice device = InputDevice.getDevice(id);
                // Skip virtual devices.
                if (device == null || device.isVirtual()) continue;
                int src = device.getSources();
                // Gamepads and joysticks only.
                if ((src & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                        && (src & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) continue;
                List<Vibrator> motors = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vm = device.getVibratorManager();
                    for (int vid : vm.getVibratorIds()) {
                        Vibrator v = vm.getVibrator(vid);
                        if (v.hasVibrator()) motors.add(v);
                    }
                } else {
                    Vibrator single = device.getVibrator();
                    if (single != null && single.hasVibrator()) motors.add(single);
                }
                if (!motors.isEmpty()) {
                    pads.add(motors.toArray(new Vibrator[0]));
                }
            }
        } catch (RuntimeException e) {
            // Lose the pads; the phone is still there.
            System.err.println("[rumble] couldn't list the controllers: " + e);
            // Drops any pads found before the failure.
            pads.clear();
        }
    }
}
