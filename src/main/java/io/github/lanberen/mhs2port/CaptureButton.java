package io.github.lanberen.mhs2port;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;

/**
 * A small floating button over the game: a tap starts a frame capture, a drag moves it.
 */
final class CaptureButton extends View {

    interface Host {
        /** The game folder, where the engine looks for the trigger file. */
        File folder();

        /** The button was dragged to this top-left corner, in window pixels. */
        void moved(int x, int y);

        void tick();
    }

    /** Top-left corner in the window; the host keeps it and the layout params in step. */
    int x, y;

    private final Host host;
    private final Glyphs glyphs = new Glyphs();
    private final int slop;
    /** Where the finger and the button were when the touch began. */
    private float downX, downY;
    private int startX, startY;
    private boolean dragging, pressed;

    CaptureButton(Context context, Host host) {
        super(context);
        this.host = host;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The button's side: 48 dp. */
    int size() {
        return Math.round(48 * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Raw coordinates, because the view itself moves under the finger while dragging.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getRawX();
                downY = e.getRawY();
                startX = x;
                startY = y;
                dragging = false;
                pressed = true;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                // Travel within the touch slop still counts as a tap.
                if (!dragging && Math.hypot(dx, dy) > slop) dragging = true;
                if (dragging) host.moved(startX + Math.round(dx), startY + Math.round(dy));
                break;
            }
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    host.tick();
                    BugReport.capture(host.folder());
                }
                pressed = false;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = getWidth();
        // A round plate with the crosshair icon (9), at 0.45 of the side so the edge stroke fits.
        glyphs.custom(canvas, s / 2f, s / 2f, s * .45f, 1, 9, null, false, pressed, 255, 0, null,
                1f, false);
    }
}
