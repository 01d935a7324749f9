package io.github.lanberen.mhs2port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Locale;

/**
 * On-screen touch controls: sticks, D-pad, buttons and added combination
 * buttons, with an edit mode for moving, sizing and hiding them.
 */
final class TouchPad extends View {

	/** Each touch point is either pressing a control, forwarded as a touch
	 * point, taken by the mod window, or part of the camera-swipe gesture. */
	private static final class Finger {
		int id = -1;
		/** Control this touch is on, or null. */
		Controls.Ctl ctl;
		float downX, downY, x, y;
		/** Where the touch landed minus the control's position, so
		 * dragging the button keeps it under the finger instead of
		 * snapping its centre to it. */
		float dx, dy;
		boolean moved;
		long down;
		/** Folded-in button mask for the core while this control is held. */
		long mask;
		/** Held D-pad direction bits (1 up, 2 down, 4 left, 8 right). */
		int dirs;
		/** This touch is dragging the camera, not pressing a control. */
		boolean camera;
		/** This touch is forwarded to the host as a touch point. */
		boolean hud;
		/** This touch was taken by the mod window. */
		boolean modWindow;
		/** Position last sampled, for the per-move delta. */
		float lastX, lastY;
		long lastT;
	}

	private static final int MAX_FINGERS = 10;
	private final Finger[] fingers = new Finger[MAX_FINGERS];

	/** Drawn state of a control. Only a changed appearance takes a framework
	 * invalidation, so still controls are not recorded again. */
	private static final class Appearance {
		RenderNode node;
		boolean down;
		boolean held;
		boolean click;
		int dirs;
		float x, y;

		boolean set(boolean nd, boolean nh, boolean nc, int nr, float nx, float ny) {
			// Returns whether anything drawn changed. Only a change re-records the glyph.
			if (down == nd && held == nh && click == nc && dirs == nr && x == nx && y == ny) return false;
			down = nd; held = nh; click = nc; dirs = nr; x = nx; y = ny; return true;
		}
	}
	/** Every control can be visible, so every control has a slot. */
	private static final Controls.Ctl[] CONTROLS = Controls.Ctl.values();
	private final Appearance[] artwork = new Appearance[CONTROLS.length];
	/** Controls whose glyph must be recorded again. bit[i]=CONTROLS[i]. */
	private long dirtyGlyphs = -1L;
	/** Holds the accumulated framework damage across a Choreographer frame. */
	private final Rect damage = new Rect();
	/** Animation artwork repaints at this explicit frame interval, derived
	 * from the Redraw setting instead of the display's highest refresh rate. */
	private long animationFrameNs = 1_000_000_000L / 15L;
	private long nextAnimationFrame;
	private boolean animationFramePending;
	private final boolean animateControls;
	private final Choreographer.FrameCallback animationFrame = this::drawAnimatedControls;

	interface Host {
		void send(long buttons, int sticks, float lx, float ly, float rx, float ry);

		/** A touch on no control, forwarded as a touch point. */
		void touchPoint(int action, float x, float y, long eventTimeNs,
				int w, int h);

		/** The on-screen TURBO control's hold state changed. */
		void touchTurbo(boolean on);

		void tick();

		/** Feed a touch to the mod window. Returns whether the touch was
		 * taken. */
		boolean modTouch(int action, int pointerId, float rawX, float rawY);

		/** The MOD control was tapped: show or hide the mod window. */
		void toggleModUi();

		/** The menu control was tapped. */
		void openMenu();

		void editDone();

		void editControl(Controls.Ctl ctl);

		/** A button was added to the layout in the given slot. */
		void addButton(int slot);

		/** A combination button was deleted from the layout. */
		void buttonRemoved();

		/** The layout changed while editing. */
		void layoutChanged();
	}

	private final Host host;
	private final Controls cfg;
	private boolean padConnected;
	private boolean revealed;
	private boolean turboOn;
	private boolean turboTouch;
	private String turboText = "x2";
	private boolean modsAvailable;

	private final Glyphs glyphs;
	/** Reused for the edit bar and the edit-mode grid. */
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	/** Cached per-control fill bitmaps, rebuilt when the pictures change. */
	private final Bitmap[] bitmaps =
			new Bitmap[Controls.Ctl.values().length];
	/**
	 * -1 never matches a config version, so the first bitmap() call decodes.
	 */
	private int bitmapsVersion = -1;
	/** Outline built from each fill's decoded pixels, so buttons with
	 * transparent margins take touches only on the drawn artwork. */
	private final Outline[] shapes = new Outline[Controls.Ctl.values().length];

	/** Opaque span of each bitmap row. */
	private static final class Outline {
		int[] left;
		int[] right;
		boolean usable;

		static Outline of(Bitmap bmp) {
			Outline o = new Outline();
			int w = bmp.getWidth(), h = bmp.getHeight();
			o.left = new int[h];
			o.right = new int[h];
			int[] row = new int[w];
			long opaque = 0;
			for (int y = 0; y < h; y++) {
				bmp.getPixels(row, 0, w, 0, y, w, 1);
				int l = -1, r = -1;
				for (int x = 0; x < w; x++) {
					// A pixel counts as opaque at alpha 40 or more, so faint antialiased fringes
					// do not widen the span. Rows with no such pixel keep -1 in both arrays.
					if (((row[x] >>> 24) >= 40)) {
						if (l < 0) l = x;
						r = x;
					}
				}
				o.left[y] = l;
				o.right[y] = r;
				if (l >= 0) opaque += r - l + 1;
			}
			// A picture counts as traceable only if at least 25% of its area is opaque. Example: a
			// 100×100 bitmap needs 2,500 opaque pixels. Sparser art falls back to the plain shape
			// hit-test.
			o.usable = opaque >= (long) w * h * 25 / 100;
			return o;
		}
	}

	// ─── Layout (fractions of screen height) ───────────────────────────

	private float unit() { return getHeight() * cfg.size / 100f; }

	// Positions change while the user drags controls in edit mode,
	// so these read them from the config on every touch and frame.
	/** A control's centre, in pixels, from its config position. */
	private float cx(Controls.Ctl c) { return cfg.place[c.ordinal()][0] * getWidth(); }
	private float cy(Controls.Ctl c) { return cfg.place[c.ordinal()][1] * getHeight(); }
	private float scale(Controls.Ctl c) { return cfg.place[c.ordinal()][2]; }

	/** A control's drawn radius. Respects the global size from config;
	 * per-control size is applied on top via the place[] scale factor. */
	private float radius(Controls.Ctl c) {
		float u = unit() * scale(c);
		switch (c) {
			case LSTICK: case RSTICK: return u * 0.150f;
			case DPAD: return u * 0.130f;
			case L: case R: return u * 0.075f;
			case ZL: case ZR: return u * 0.060f;
			case MINUS: case PLUS: case MENU: case MOD: case L3: case R3: return u * 0.042f;
			case TURBO: return u * 0.050f;
			case A: case B: case X: case Y: return u * 0.062f;
			default: return u * 0.060f; // combo buttons
		}
	}

	/** Which controls are visible/usable this frame. Normal play only
	 * exposes controls marked as shown; edit mode reveals hidden ones
	 * while designing. The menu control is the exception: it stays
	 * active whenever touch is on or editing, even while hidden by a pad. */
	private boolean active(Controls.Ctl c) {
		if (c == Controls.Ctl.MENU) return cfg.touchOn || editing;
		if (!cfg.touchOn || hiddenByPad()) return false;
		// MOD needs mods to be available; an added button needs a combination.
		if (c == Controls.Ctl.MOD && !modsAvailable) return false;
		// An added-button slot with no buttons assigned is unused and stays inert even in edit
		// mode.
		if (c.combo() && cfg.combo[c.comboIndex()] == 0) return false;
		return cfg.shown[c.ordinal()] || editing;
	}

	/** Whether the artwork covers this point: the picture's opaque rows,
	 * padded a little; null when there is no usable picture to trace. */
	private Boolean insidePicture(Controls.Ctl c, float x, float y) {
		if (!cfg.image[c.ordinal()] || !cfg.fit[c.ordinal()]
				|| Controls.isStick(c)) return null;
		Bitmap bmp = bitmap(c);
		Outline outline = shapes[c.ordinal()];
		if (bmp == null || outline == null || !outline.usable) return null;
		glyphs.fitted(bmp, cx(c), cy(c), radius(c));
		RectF glyph = glyphs.fittedBox();
		float fuzz = radius(c) * 0.12f;
		if (x < glyph.left - fuzz || x > glyph.right + fuzz
				|| y < glyph.top - fuzz || y > glyph.bottom + fuzz)
			return false;
		// bx is left unclamped because a point just outside the picture can still fall within the
		// feathered span. Only by is clamped, since it indexes the row arrays.
		int bx = (int) ((x - glyph.left) / glyph.width() * bmp.getWidth());
		int by = (int) ((y - glyph.top) / glyph.height() * bmp.getHeight());
		by = Math.max(0, Math.min(bmp.getHeight() - 1, by));
		// Converts the screen fuzz into bitmap pixels, with at least 1, so tiny bitmaps still get
		// a margin. Rows within the feather above and below are checked too.
		int feather = Math.max(1,
				(int) (fuzz / glyph.width() * bmp.getWidth()));
		for (int dy = -feather; dy <= feather; dy++) {
			int yy = by + dy;
			if (yy < 0 || yy >= bmp.getHeight() || outline.left[yy] < 0)
				continue;
			if (bx >= outline.left[yy] - feather
					&& bx <= outline.right[yy] + feather)
				return true;
		}
		return false;
	}

	private Bitmap bitmap(Controls.Ctl c) {
		if (bitmapsVersion != cfg.imageVersion) {
			Arrays.fill(bitmaps, null);
			Arrays.fill(shapes, null);
			for (Controls.Ctl ct : Controls.Ctl.values()) {
				if (!cfg.image[ct.ordinal()]) continue;
				bitmaps[ct.ordinal()] = BitmapFactory.decodeFile(
						cfg.imageFile(ct).getPath());
				// A file that fails to decode leaves both the bitmap and its outline null, and the
				// control draws without a picture.
				if (bitmaps[ct.ordinal()] != null)
					shapes[ct.ordinal()] =
							Outline.of(bitmaps[ct.ordinal()]);
			}
			bitmapsVersion = cfg.imageVersion;
		}
		return bitmaps[c.ordinal()];
	}
	private static final int BAR_SMALLER = 0, BAR_BIGGER = 1, BAR_EDIT = 2,
			BAR_ADD = 3, BAR_DELETE = 4, BAR_HIDE = 5, BAR_GRID = 6,
			BAR_RESET = 7, BAR_DONE = 8, BAR_ITEMS = 9;
	boolean editing;
	private Controls.Ctl selected;
	private String hint;

	/** Active control under a point: the one nearest relative to its
	 * reach, so large buttons are not lost to nearby small ones. */
	private Controls.Ctl hit(float x, float y) {
		Controls.Ctl best = null; float bestD = Float.MAX_VALUE;
		for (Controls.Ctl c : Controls.Ctl.values()) {
			if (!active(c)) continue;
			// Only the menu control passes active() while hidden. This keeps a hidden menu from
			// taking touches outside edit mode.
			if (!editing && !cfg.shown[c.ordinal()]) continue;
			float r = radius(c);
			float dx = x - cx(c), dy = y - cy(c);
			boolean shoulderL1 = (c == Controls.Ctl.L || c == Controls.Ctl.R)
					&& cfg.shape[c.ordinal()] == 0;
			// Reach beyond the drawn radius: 1.35 for sticks, 1.15 for flat shoulders and 1.25 for
			// the rest.
			float extra = c == Controls.Ctl.LSTICK || c == Controls.Ctl.RSTICK ? 1.35f : shoulderL1 ? 1.15f : 1.25f;
			float reach = r * extra;
			// L1/R1 are deliberately wider than they are tall. Finger hit-testing,
			// however, should remain easy with a thumb rather than a stylus.
			if (shoulderL1) dy *= 2f;
			int shape = cfg.shape[c.ordinal()];
			// Shapes 2 and up are hit as squares, using the larger axis distance. The D-pad always
			// uses the round test.
			float d = (shape >= 2 && c != Controls.Ctl.DPAD)
					? Math.max(Math.abs(dx), Math.abs(dy))
					: (float) Math.hypot(dx, dy);
			// Buttons with a fitted picture hit-test its opaque area, so
			// transparent margins take no touch.
			Boolean inside = insidePicture(c, x, y);
			if (inside != null) {
				if (!inside) continue;
				// Inside the art takes it first, before shape rules.
				d = Math.min(d, reach * 0.99f);
			}
			// Compares distance as a fraction of each control's reach, so a point 30 px from a
			// large stick can beat one 20 px from a small button.
			if (d <= reach && d / reach < bestD) { best = c; bestD = d / reach; }
		}
		return best;
	}

	/** Main-action buttons are the ones a press can hold; sticks, menu,
	 * MOD and TURBO each have their own finger rules. */
	private static boolean isButton(Controls.Ctl c) {
		return c != null && c != Controls.Ctl.LSTICK
				&& c != Controls.Ctl.RSTICK && c != Controls.Ctl.MENU
				&& c != Controls.Ctl.MOD && c != Controls.Ctl.TURBO;
	}

	private long pulse;          // stick clicks, held for a short pulse
	private long lastButtons = -1;
	private int sticksOn, lastSticks = -1;
	private final boolean[] latched =
			new boolean[Controls.Ctl.values().length];

	TouchPad(Context ctx, Controls cfg, Host host) {
		this(ctx, cfg, host, !(ctx instanceof GameActivity)
				|| !new Ini(SettingsMenu.gameFolder((GameActivity) ctx))
				.on("static_touch_panel"));
	}

	TouchPad(Context ctx, Controls cfg, Host host, boolean animateControls) {
		super(ctx);
		this.cfg = cfg;
		this.host = host;
		glyphs = new Glyphs();
		this.animateControls = animateControls;
		for (int i = 0; i < artwork.length; i++) artwork[i] = new Appearance();
		for (int i = 0; i < MAX_FINGERS; i++) fingers[i] = new Finger();
		barText.setTextAlign(Paint.Align.CENTER);
		barText.setColor(Glyphs.CREAM);
	}

	void setTurbo(boolean active, String caption) {
		if (turboOn == active && turboText.equals(caption)) return;
		turboOn = active;
		turboText = caption;
		invalidate();
	}

	/** MOD is active only while mods are available. */
	void setModsAvailable(boolean available) {
		if (modsAvailable == available) return;
		modsAvailable = available;
		invalidate();
	}

	/** A connected pad may hide the touch layer. */
	void setPadConnected(boolean connected) {
		if (padConnected == connected) return;
		padConnected = connected;
		revealed = false; // a fresh hide/show cycle each connection
		// Releasing first keeps held buttons and sticks from staying pressed once active() hides
		// their controls.
		if (hiddenByPad()) releaseAll(); // active() is about to turn off
		invalidate();
	}

	/** Hidden while a pad is connected and the option is on, unless
	 * editing or revealed by a touch. */
	private boolean hiddenByPad() {
		return padConnected && cfg.hideOnPad && !editing && !revealed;
	}

	/** Settings applies the user's preferred artwork cadence here. */
	void setRedrawFps(int fps) {
		// Clamped to 15..60 fps. Example: 30 gives 33,333,333 ns between artwork frames.
		animationFrameNs = 1_000_000_000L / Math.max(15, Math.min(60, fps));
	}

	// ─── Touch → buttons and sticks ────────────────────────────────────

	/** Latest stick vectors, sent to the host. */
	private float lx, ly, rx, ry;

	/** Release every touch and hold: cancel forwarded touches, clear latched
	 * buttons and sticks, and send the released state. */
	void releaseAll() {
		for (Finger f : fingers) {
			if (f.modWindow) {
				host.modTouch(MotionEvent.ACTION_CANCEL, f.id, 0, 0);
				f.modWindow = false;
			}
			if (f.hud) host.touchPoint(MotionEvent.ACTION_CANCEL, f.x, f.y,
					SystemClock.uptimeMillis() * 1_000_000L, getWidth(), getHeight());
			f.id = -1; f.ctl = null; f.hud = false; f.camera = false; f.mask = 0;
		}
		removeCallbacks(cameraStop);
		pulse = 0;
		Arrays.fill(latched, false);
		rx = ry = lx = ly = 0; update();
	}

	/** Stops the camera shortly after a swipe pauses. */
	private final Runnable cameraStop = () -> { rx = 0; ry = 0; update(); };

	private void update() { update(false); }

	/** Sends the current buttons and sticks to the host and refreshes the
	 * artwork: moves are batched onto one animation frame, other events
	 * repaint at once. */
	private void update(boolean forceRedraw) {
		long b = pulse;
		if (!editing) {
			// Latched hold controls stay pressed.
			for (Controls.Ctl c : Controls.Ctl.values())
				if (latched[c.ordinal()] && cfg.hold[c.ordinal()]
						&& active(c)) b |= cfg.buttons(c);
		}
		// Held controls add their buttons and mark their sticks.
		int sticks = 0;
		for (Finger f : fingers) if (f.id >= 0 && f.ctl != null && !editing) {
			b |= f.mask;
			if (f.ctl == Controls.Ctl.LSTICK) sticks |= 1;
			if (f.ctl == Controls.Ctl.RSTICK) sticks |= 2;
		}
		for (Finger f : fingers)
			if (f.id >= 0 && f.camera && !editing) sticks |= 2;
		// Keeps the right stick reported while a camera swipe is still decaying after its finger
		// lifted or stopped, until cameraStop zeroes it.
		if (sticks == 0 && (rx != 0 || ry != 0)) sticks |= 2;
		sticksOn = sticks;
		// TURBO mirrors its hold: on while physically held or latched.
		int turboIdx = Controls.Ctl.TURBO.ordinal();
		boolean turbo = !editing && active(Controls.Ctl.TURBO)
				&& (pressed(Controls.Ctl.TURBO) || latched[turboIdx] && cfg.hold[turboIdx]);
		if (turbo != turboTouch) { turboTouch = turbo; host.touchTurbo(turbo); }
		// Send on change, and every time while a stick is on.
		if (b != lastButtons || sticks != 0 || lastSticks != sticks) {
			// Y is negated because screen y grows downward and stick up is positive.
			host.send(b, sticks, lx, -ly, rx, -ry);
			lastButtons = b; lastSticks = sticks;
		}
		if (editing) {
			// The design surface is clearer as static artwork plus a live
			// selection ring. Avoid parking the UI thread in Choreographer.
			invalidate();
			return;
		}
		// Moves arrive in bursts. Only moves go through the paced Choreographer frame; downs and
		// ups sync the artwork at once.
		if (forceRedraw && animateControls) {
			// Schedule at most one frame. The callback still applies the configured
			// FPS clock, so rapid stick/button events cannot raise animation rate.
			if (!animationFramePending) {
				animationFramePending = true;
				Choreographer.getInstance().postFrameCallback(animationFrame);
			}
			return;
		}
		// Without hardware acceleration, only the damaged region is invalidated. With it, the
		// per-control RenderNodes limit re-recording instead.
		if (animateControls && syncAppearance(isHardwareAccelerated() ? null : damage)) {
			if (isHardwareAccelerated()) super.invalidate();
			else super.invalidate(damage);
		}
	}

	private void drawAnimatedControls(long frameTimeNanos) {
		// A frame up to 0.5 ms early still counts as due, so vsync jitter does not skip a whole
		// period. Otherwise the callback re-posts itself until the period has passed.
		if (frameTimeNanos + 500_000L < nextAnimationFrame) {
			Choreographer.getInstance()
					.postFrameCallback(animationFrame);
			return;
		}
		animationFramePending = false;
		// Advance exactly one configured period. Large scheduler delays must not
		// accumulate debt and multiply a Redraw setting into an execution stall.
		nextAnimationFrame = frameTimeNanos >= nextAnimationFrame + animationFrameNs
				? frameTimeNanos + animationFrameNs
				: nextAnimationFrame + animationFrameNs;
		if (editing) return;
		// In the common case there is no changed artwork and no framework
		// invalidation, therefore no GPU redraw.
		if (isHardwareAccelerated()) {
			if (syncAppearance(null)) super.invalidate();
		} else if (syncAppearance(damage)) {
			super.invalidate(damage);
		}
	}

	/** Update every active control's appearance, marking changed glyphs dirty
	 * and collecting their damage; returns whether any appearance changed. */
	private boolean syncAppearance(Rect damage) {
		if (damage != null) damage.setEmpty();
		boolean animated = animateControls && !editing;
		boolean changed = false;
		for (Controls.Ctl c : CONTROLS) {
			if (!active(c)) continue;
			Appearance a = artwork[c.ordinal()];
			boolean ls = c == Controls.Ctl.LSTICK, rs = c == Controls.Ctl.RSTICK;
			// stick-click bits, as pulsed by release()
			long click = ls || c == Controls.Ctl.L3 ? Controls.LSTICK
					: rs || c == Controls.Ctl.R3 ? Controls.RSTICK : 0;
			boolean down = animated && !ls && !rs && c != Controls.Ctl.DPAD
					&& (pressed(c) || latched[c.ordinal()] && cfg.hold[c.ordinal()]);
			boolean stick = animated && (ls && (sticksOn & 1) != 0
					|| rs && (sticksOn & 2) != 0);
			int dirs = animated && c == Controls.Ctl.DPAD ? dpadHeld() : 0;
			float stickX = animated && ls ? lx : (animated && rs ? rx : 0f);
			float stickY = animated && ls ? ly : (animated && rs ? ry : 0f);
			if (a.set(down, stick, animated && (pulse & click) != 0, dirs,
					stickX, stickY)) {
				changed = true;
				// One bit per control ordinal in a long, so this scheme holds at most 64 controls.
				dirtyGlyphs |= 1L << c.ordinal();
				if (damage == null) continue;
				if (cfg.label[c.ordinal()] != null || c.combo()) {
					// Labelled and combination buttons have no fixed footprint;
					// repaint the whole view.
					damage.set(0, 0, getWidth(), getHeight());
				} else {
					// Built-in control damage uses the artwork's real maximum
					// footprint instead of invalidating the whole overlay.
					float reach = radius(c) * 1.25f + 2f;
					damage.union((int)Math.floor(cx(c) - reach),
							(int)Math.floor(cy(c) - reach),
							(int)Math.ceil(cx(c) + reach),
							(int)Math.ceil(cy(c) + reach));
				}
			}
		}
		return changed;
	}

	@Override
	public void invalidate() {
		// Size, editor, renderer and lifecycle changes are all outside the
		// retained artwork's change detector. An explicit full invalidation must
		// therefore replace every display list.
		dirtyGlyphs = -1L;
		super.invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		dirtyGlyphs = -1L;
	}

	@Override
	protected void onDetachedFromWindow() {
		Choreographer.getInstance().removeFrameCallback(animationFrame);
		animationFramePending = false;
		// Zero makes the first animation frame after reattaching draw at once.
		nextAnimationFrame = 0L;
		for (Appearance appearance : artwork)
			if (appearance.node != null) appearance.node.discardDisplayList();
		dirtyGlyphs = -1L;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// A touch while the layer is hidden for a connected pad reveals it.
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN && hiddenByPad() && cfg.touchOn) {
			revealed = true;
			invalidate();
		}
		int action = e.getActionMasked();
		int idx = e.getActionIndex();
		long eventNs = e.getEventTime() * 1_000_000L; // SystemClock.uptime base
		switch (action) {
			case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: {
				// With all 10 slots in use, an extra pointer is ignored for its whole life, since
				// later events find no Finger for its id.
				Finger f = free(); if (f == null) break;
				f.id = e.getPointerId(idx);
				f.downX = f.x = e.getX(idx); f.downY = f.y = e.getY(idx);
				f.down = SystemClock.uptimeMillis(); f.moved = false; f.mask = 0; f.dirs = 0;
				f.hud = false;
				// The mod window gets the first say over a touch outside edit mode.
				f.modWindow = !editing && host.modTouch(
						MotionEvent.ACTION_DOWN, f.id, e.getRawX(idx),
						e.getRawY(idx));
				if (f.modWindow) { f.ctl = null; break; }
				// A tap on the edit bar never lands on the controls beneath.
				if (editing && toolbar(f.x, f.y)) { f.ctl = null; break; }
				f.ctl = hit(f.x, f.y);
				if (editing) {
					selected = f.ctl;
					if (f.ctl != null) { f.dx = cx(f.ctl) - f.x; f.dy = cy(f.ctl) - f.y; } // grab point
				} else if (f.ctl == null) {
					// A second free finger gets no forwarded point and can only become a camera
					// swipe.
					if (!hudTaken()) { // only one forwarded touch point at a time
						f.hud = true;
						host.touchPoint(MotionEvent.ACTION_DOWN, f.x, f.y,
								eventNs, getWidth(), getHeight());
					}
				} else press(f, true);
				break;
			}
			case MotionEvent.ACTION_MOVE:
				// Apply the move to every tracked pointer.
				for (int p = 0; p < e.getPointerCount(); p++) {
					Finger f = finger(e.getPointerId(p)); if (f == null) continue;
					if (f.modWindow) {
						host.modTouch(MotionEvent.ACTION_MOVE, f.id,
								e.getRawX(p), e.getRawY(p));
						continue;
					}
					f.x = e.getX(p); f.y = e.getY(p);
					// Travel beyond 2.5% of the view height marks a drag. Example: 27 px on a 1080
					// px tall view.
					if (Math.hypot(f.x - f.downX, f.y - f.downY) > getHeight() * 0.025f)
						f.moved = true;
					if (editing) {
						if (f.ctl != null) {
							float[] pl = cfg.place[f.ctl.ordinal()];
							float cxp = f.x + f.dx, cyp = f.y + f.dy;
							if (cfg.grid) { // snap the centre to the grid
								float g = gridStep();
								cxp = Math.round(cxp / g) * g; cyp = Math.round(cyp / g) * g;
							}
							// Keeps a dragged centre at least 2% in from the sides and 3% from top
							// and bottom, so it can still be grabbed.
							pl[0] = Math.max(.02f, Math.min(.98f, cxp / getWidth()));
							pl[1] = Math.max(.03f, Math.min(.97f, cyp / getHeight()));
						}
					} else if (f.camera) swipe(f, e.getEventTime());
					// A finger on no control becomes a camera swipe once it
					// moves; a forwarded touch point is cancelled first.
					else if (f.ctl == null && cfg.cameraSwipe && f.moved) {
						// The forwarded point is cancelled, not lifted, so the host does not take
						// the swipe as a tap.
						if (f.hud) host.touchPoint(MotionEvent.ACTION_CANCEL,
								f.x, f.y, eventNs, getWidth(), getHeight());
						f.hud = false; f.camera = true;
						f.lastX = f.x; f.lastY = f.y; f.lastT = e.getEventTime();
					} else if (f.hud) host.touchPoint(MotionEvent.ACTION_MOVE,
							f.x, f.y, eventNs, getWidth(), getHeight());
					else if (f.ctl != null) move(f);
				}
				break;
			case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL: {
				boolean cancel = e.getActionMasked() == MotionEvent.ACTION_CANCEL;
				if (editing) host.layoutChanged();
				for (int p = 0; p < e.getPointerCount(); p++) {
					// Cancel ends every pointer; up ends only the pointer at the action index.
					if (!cancel && p != idx) continue;
					Finger f = finger(e.getPointerId(p)); if (f == null) continue;
					if (f.modWindow) {
						host.modTouch(cancel ? MotionEvent.ACTION_CANCEL
										: MotionEvent.ACTION_UP,
								f.id, e.getRawX(p), e.getRawY(p));
						f.modWindow = false;
					} else if (f.hud) host.touchPoint(cancel ? MotionEvent.ACTION_CANCEL
							: MotionEvent.ACTION_UP, e.getX(p), e.getY(p),
							eventNs, getWidth(), getHeight());
					else if (!editing && f.ctl != null) release(f, !cancel);
					// Lifting a swiping finger stops the camera at once instead of waiting for
					// cameraStop.
					if (f.camera) { removeCallbacks(cameraStop); ry = 0; rx = 0; f.camera = false; }
					f.id = -1; f.ctl = null; f.hud = false;
				}
				break;
			}
		}
		// Only moves ask for the paced frame; every other action refreshes immediately.
		update(action == MotionEvent.ACTION_MOVE);
		return true;
	}

	private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }

	/** Per-sample camera swipe: turn the right stick by how fast this move
	 * went, so a quick flick pans quickly and a slow drag barely moves. */
	private void swipe(Finger f, long eventTime) {
		// dt is at least 4 ms, so near-simultaneous samples do not produce a huge speed.
		float dt = Math.max(eventTime - f.lastT, 4) / 1000f;
		// Speed is measured in view heights per second. Example: swipe speed 50 on a 1000 px view
		// gives gain 0.001, and 10 px in 16 ms gives 625 px/s, so 0.625 of full stick.
		float gain = cfg.swipeSpeed * 2f / 100f / getHeight();
		float x = clamp((f.x - f.lastX) / dt * gain, -1, 1);
		float y = clamp((f.y - f.lastY) / dt * gain, -1, 1);
		// Slightly smoothed: keep part of the previous direction.
		rx = rx * 0.40f + x * 0.60f; ry = ry * 0.40f + y * 0.60f; f.lastX = f.x; f.lastY = f.y;
		f.lastT = eventTime;
		// If no move arrives within 70 ms, the swipe has paused and the camera stops.
		removeCallbacks(cameraStop); postDelayed(cameraStop, 70);
	}

	/** (Re)evaluate a held control: sticks track the finger, the D-pad
	 * re-reads the touched sector, menu and MOD act on release, and action
	 * controls fold their buttons into the next frame. */
	private void press(Finger f, boolean tap) {
		Controls.Ctl c = f.ctl;
		if (c == Controls.Ctl.LSTICK || c == Controls.Ctl.RSTICK) { stickTo(f); return; }
		if (c == Controls.Ctl.DPAD) {
			int was = f.dirs; f.dirs = dpadDirs(f); f.mask = dirMask(f.dirs);
			// Ticks only when entering a new, non-centre direction, not on every move inside a
			// sector.
			if (f.dirs != 0 && f.dirs != was) host.tick();
			return;
		}
		if (c == Controls.Ctl.MENU || c == Controls.Ctl.MOD) return;
		int index = c.ordinal();
		// Hold controls feed buttons only through latched[] in update(). A slide onto one calls
		// press with tap set, so it toggles too.
		if (cfg.hold[index]) {
			f.mask = 0;
			if (tap) { latched[index] = !latched[index]; host.tick(); }
			return;
		}
		f.mask = cfg.buttons(c);
		// A non-hold control whose combination maps to no buttons still ticks on the initial tap.
		if (tap || f.mask != 0) host.tick();
	}

	private void move(Finger f) {
		Controls.Ctl c = f.ctl;
		if (c == Controls.Ctl.LSTICK || c == Controls.Ctl.RSTICK) { stickTo(f); return; }
		if (c == Controls.Ctl.DPAD) {
			// With slide on, entering a button leaves the D-pad.
			Controls.Ctl over = cfg.slide ? hit(f.x, f.y) : Controls.Ctl.DPAD;
			// The D-pad keeps re-reading its sector unless the finger reaches a different
			// main-action button; then the slide logic below takes over.
			if (over == Controls.Ctl.DPAD || over == null || !isButton(over)) {
				press(f, false); return;
			}
		}
		if (!cfg.slide) return;
		// A control's area is also a releaser: slide to another button and the
		// first one is no longer manufacturing input.
		Controls.Ctl current = hit(f.x, f.y);
		if (current == null || current == c || !isButton(current)) return;
		// Replacing f.ctl and its mask means the first button's bits stop being folded in on the
		// next update.
		f.ctl = current; f.dirs = 0; press(f, true);
	}

	/** End a held control, treating a quick untraveled release of a stick
	 * as a stick click. */
	private void release(Finger f, boolean tapping) {
		Controls.Ctl c = f.ctl;
		// Menu and MOD act only on a release that never moved, so dragging off them cancels.
		if (c == Controls.Ctl.MENU && tapping && !f.moved) host.openMenu();
		if (c == Controls.Ctl.MOD && tapping && !f.moved) { host.tick(); host.toggleModUi(); }
		if (c == Controls.Ctl.LSTICK || c == Controls.Ctl.RSTICK) {
			// A stick click is a tap under 250 ms that travelled less than 18% of the stick
			// radius.
			if (tapping && cfg.stickPress
					&& SystemClock.uptimeMillis() - f.down < 250
					&& Math.hypot(f.x - f.downX, f.y - f.downY)
							< radius(c) * 0.18f) {
				long m = c == Controls.Ctl.LSTICK ? Controls.LSTICK : Controls.RSTICK;
				pulse |= m; host.tick();
				// Bits 4 and 5 stay set for 90 ms, long enough for the host to see the click, then
				// clear themselves.
				postDelayed(() -> { pulse &= ~m; update(); }, 90);
			}
			if (c == Controls.Ctl.LSTICK) { lx = ly = 0; }
			if (c == Controls.Ctl.RSTICK) { rx = ry = 0; }
		}
		f.mask = 0; f.dirs = 0;
	}

	// ─── Drawing ───────────────────────────────────────────────────────

	@Override
	protected void onDraw(Canvas canvas) {
		// A full invalidation marks all glyphs dirty. Syncing first makes the re-recorded artwork
		// match the current touch state.
		if (dirtyGlyphs == -1L) syncAppearance(null);
		// Example: opacity 80 gives op 204; a control alpha of 50 then draws at 50 × 204 / 100 =
		// 102.
		int op = Math.round(cfg.opacity * 255 / 100f);
		if (editing && cfg.grid) {
			float g = gridStep();
			int line = 0;
			for (float x = 0; x <= getWidth(); x += g, line++) {
				// Every fifth grid line is drawn brighter as a guide.
				barPaint.setColor(line % 5 == 0 ? 0x50C49646 : 0x24C49646);
				canvas.drawRect(x, 0, x + 1, getHeight(), barPaint);
			}
			line = 0;
			for (float y = 0; y <= getHeight(); y += g, line++) {
				barPaint.setColor(line % 5 == 0 ? 0x50C49646 : 0x24C49646);
				canvas.drawRect(0, y, getWidth(), y + 1, barPaint);
			}
		}
		for (Controls.Ctl c : CONTROLS) {
			if (!active(c)) continue;
			int a = cfg.alpha[c.ordinal()] * op / 100; // custom transparency, × opacity
			// Editing shows hidden controls faintly so they can be reshaped
			// and dragged; the one being edited is drawn full strength.
			if (editing && !cfg.shown[c.ordinal()]) a /= 3;
			if (editing && c == selected) a = 255;
			if (!editing && canvas.isHardwareAccelerated()) drawRetained(canvas, c, a);
			else draw(canvas, c, a);
			if (editing && c == selected) { // the selection ring (dashed)
				barPaint.setStyle(Paint.Style.STROKE);
				barPaint.setStrokeWidth(getHeight() * .004f);
				barPaint.setColor(Glyphs.GOLD);
				barPaint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
				canvas.drawCircle(cx(c), cy(c), radius(c) * 1.25f, barPaint);
				barPaint.setPathEffect(null);
			}
		}
		if (editing) drawBar(canvas);
		// Only the hardware path records into retained nodes, so only it may clear the dirty bits.
		// The software path redraws everything each time.
		if (!editing && canvas.isHardwareAccelerated()) dirtyGlyphs = 0L;
	}

	private void drawRetained(Canvas parent, Controls.Ctl c, int alpha) {
		int index = c.ordinal();
		Appearance appearance = artwork[index];
		if (appearance.node == null) appearance.node = new RenderNode(c.name());
		RenderNode node = appearance.node;
		if ((dirtyGlyphs & (1L << index)) != 0 || !node.hasDisplayList()) {
			// The node covers the whole view, so glyphs draw in view coordinates without
			// translation.
			node.setPosition(0, 0, getWidth(), getHeight());
			RecordingCanvas recording = node.beginRecording();
			try {
				draw(recording, c, alpha);
			} finally {
				node.endRecording();
			}
		}
		parent.drawRenderNode(node);
	}

	private void draw(Canvas canvas, Controls.Ctl c, int alpha) {
		float x = cx(c), y = cy(c), r = radius(c), body = r;
		int idx = c.ordinal();
		Appearance artwork = this.artwork[idx];
		boolean pressed = artwork.down;
		int[] co = Controls.COLOR_FILLS;
		Bitmap img =
				cfg.image[idx] ? bitmap(c) : null;
		float stroke = cfg.outline[idx] / 100f;
		boolean fit = cfg.fit[idx];
		if (c == Controls.Ctl.MOD) {
			glyphs.custom(canvas, x, y, r, cfg.shape[idx] == 0 ? 1 : cfg.shape[idx], cfg.icon[idx],
					cfg.label[idx] != null ? cfg.label[idx] : "MOD", false,
					pressed, alpha, co[cfg.color[idx]], img, stroke, fit);
		} else if (c == Controls.Ctl.TURBO) {
			glyphs.custom(canvas, x, y, r, cfg.shape[idx] == 0 ? 1 : cfg.shape[idx], cfg.icon[idx],
					cfg.label[idx] != null ? cfg.label[idx] : turboOn ? turboText : "▶▶", false,
					pressed || turboOn, alpha, co[cfg.color[idx]], img, stroke, fit);
		} else if (c == Controls.Ctl.MENU && cfg.styled(c)) {
			glyphs.custom(canvas, x, y, r, cfg.shape[idx] == 0 ? 1 : cfg.shape[idx], cfg.icon[idx],
					cfg.label[idx], false, pressed, alpha, co[cfg.color[idx]], img, stroke, fit);
		} else if (Controls.isButton(c) && (cfg.styled(c) || single(c))) {
			// Shape 0 means default: a square style (2) for multi-button combinations, otherwise
			// 1.
			int shape = cfg.shape[idx] == 0 ? c.combo() && !single(c) ? 2 : 1 : cfg.shape[idx];
			String text = cfg.label[idx] != null ? cfg.label[idx]
					: c.combo() ? Controls.names(cfg.combo[c.comboIndex()]) : buttonText(c);
			glyphs.custom(canvas, x, y, r, shape, cfg.icon[idx], text, cfg.hold[idx],
					pressed, alpha, co[cfg.color[idx]], img, stroke, fit);
		} else switch (c) {
			case LSTICK: glyphs.stick(canvas, x, y, body, artwork.x,
					artwork.y, artwork.held, artwork.click, alpha,
					cfg.shape[idx], co[cfg.color[idx]], stroke, img,
					fit); break;
			case RSTICK: glyphs.stick(canvas, x, y, body, artwork.x,
					artwork.y, artwork.held, artwork.click, alpha,
					cfg.shape[idx], co[cfg.color[idx]], stroke, img,
					fit); break;
			case DPAD: glyphs.dpad(canvas, x, y, body, artwork.dirs,
					alpha, co[cfg.color[idx]], stroke, img, fit); break;
			case L: glyphs.shoulder(canvas, x, y, body * 2f,
					body * 0.9f, c.name(), false, c == Controls.Ctl.L,
					pressed, alpha); break;
			case R: glyphs.shoulder(canvas, x, y, body * 2f,
					body * 0.9f, c.name(), false, c == Controls.Ctl.L,
					pressed, alpha); break;
			case ZL: glyphs.shoulder(canvas, x, y, body * 2f,
					body * 1.3f, c.name(), true, c == Controls.Ctl.ZL,
					pressed, alpha); break;
			case ZR: glyphs.shoulder(canvas, x, y, body * 2f,
					body * 1.3f, c.name(), true, c == Controls.Ctl.ZL,
					pressed, alpha); break;
			case MINUS: glyphs.small(canvas, x, y, body,
					Glyphs.Small.MINUS, pressed, alpha); break;
			case PLUS: glyphs.small(canvas, x, y, body,
					Glyphs.Small.PLUS, pressed, alpha); break;
			case MENU: glyphs.small(canvas, x, y, body,
					Glyphs.Small.MENU, pressed, alpha); break;
			case L3: glyphs.small(canvas, x, y, body,
					Glyphs.Small.L3, pressed || artwork.click, alpha); break;
			case R3: glyphs.small(canvas, x, y, body,
					Glyphs.Small.R3, pressed || artwork.click, alpha); break;
			case A: glyphs.face(canvas, x, y, body, "A", pressed, alpha); break;
			case B: glyphs.face(canvas, x, y, body, "B", pressed, alpha); break;
			case X: glyphs.face(canvas, x, y, body, "X", pressed, alpha); break;
			case Y: glyphs.face(canvas, x, y, body, "Y", pressed, alpha); break;
			default: glyphs.combo(canvas, x, y, body,
					Controls.names(cfg.combo[c.comboIndex()]), pressed,
					alpha); break;
		}
	}

	private boolean single(Controls.Ctl c) {
		return c.combo() && Long.bitCount(cfg.combo[c.comboIndex()]) == 1;
	}

	private static String buttonText(Controls.Ctl c) {
		switch (c) {
			case MINUS: return "−";
			case PLUS: return "+";
			default: return c.name();
		}
	}

	/** Whether a finger holds this control; the menu control only until
	 * the finger moves. */
	private boolean pressed(Controls.Ctl c) {
		for (Finger f : fingers)
			if (f.id >= 0 && f.ctl == c && !editing)
				return c != Controls.Ctl.MENU || !f.moved;
		return false;
	}
	private int dpadHeld() {
		int held = 0;
		for (Finger f : fingers)
			if (f.id >= 0 && f.ctl == Controls.Ctl.DPAD) held |= f.dirs;
		return held;
	}

	// ─── Helpers ───────────────────────────────────────────────────────

	private void stickTo(Finger f) {
		// Full deflection is reached at 80% of the drawn radius. Past that, the vector is clamped
		// to length 1.
		Controls.Ctl c = f.ctl; float reach = radius(c) * 0.80f;
		float nx = (f.x - cx(c)) / reach, ny = (f.y - cy(c)) / reach;
		float mag = (float) Math.hypot(nx, ny);
		if (mag > 1f) { nx /= mag; ny /= mag; mag = 1f; }
		// Deadzone removes resting jitter while keeping the full range.
		float dz = cfg.touchDeadzone / 100f;
		// Rescales the range outside the deadzone back to 0..1, so full deflection still reaches
		// 1. Example: deadzone 10 and a magnitude of 0.55 give (0.55 - 0.1) / 0.9 = 0.5.
		float response = mag <= dz ? 0f : (mag - dz) / (1f - dz) / mag;
		nx *= response; ny *= response;
		if (c == Controls.Ctl.LSTICK) { lx = nx; ly = ny; }
		else { rx = nx; ry = ny; }
	}

	/** Where a finger sits relative to the D-pad, as direction bits for
	 * its octant (1 up, 2 down, 4 left, 8 right). */
	private int dpadDirs(Finger f) {
		float dx = f.x - cx(Controls.Ctl.DPAD);
		float dy = f.y - cy(Controls.Ctl.DPAD);
		// Inside 22% of the D-pad radius no direction is held, so a resting thumb near the centre
		// presses nothing.
		if (Math.hypot(dx, dy) < radius(Controls.Ctl.DPAD) * .22f) return 0;
		// Each 45° sector owns one direction or diagonal; screen y grows downward.
		double degrees = Math.toDegrees(Math.atan2(dy, dx));
		// The 22.5° offset centres each 45° sector on its direction, so right spans -22.5° to
		// 22.5°. Example: a finger straight below gives 90°, (90 + 382.5) % 360 = 112.5, and 112.5
		// / 45 floors to 2, which is down.
		switch ((int) Math.floor(((degrees + 360d + 22.5d) % 360d) / 45d)) {
			case 0: return 8;        // right
			case 1: return 8 | 2;    // right + down
			case 2: return 2;        // down
			case 3: return 4 | 2;    // left + down
			case 4: return 4;        // left
			case 5: return 4 | 1;    // left + up
			case 6: return 1;        // up
			default: return 8 | 1;   // right + up
		}
	}

	private static long dirMask(int dirs) {
		long m = 0;
		if ((dirs & 1) != 0) m |= Controls.UP;
		if ((dirs & 2) != 0) m |= Controls.DOWN;
		if ((dirs & 4) != 0) m |= Controls.LEFT;
		if ((dirs & 8) != 0) m |= Controls.RIGHT;
		return m;
	}

	private Finger finger(int id) { for (Finger f : fingers) if (f.id == id) return f; return null; }
	private Finger free() { for (Finger f : fingers) if (f.id < 0) return f; return null; }

	/** Whether a touch is already forwarded as the touch point. */
	private boolean hudTaken() {
		for (Finger f : fingers) if (f.id >= 0 && f.hud) return true;
		return false;
	}

	// ─── Edit bar (edit mode) ──────────────────────────────────────────

	private float gridStep() { return getHeight() / 40f; }

	/** Bar item rect: a row of equal cells centred across the screen. */
	private RectF barItem(int i) {
		float h = getHeight() * .085f, w = getHeight() * .17f, gap = h * .30f;
		// Nine cells 0.17 h wide with gaps of 0.0255 h total 1.734 × height. Example: 1,873 px on
		// a 1080 px tall view.
		float total = BAR_ITEMS * w + (BAR_ITEMS - 1) * gap;
		float x0 = (getWidth() - total) / 2f + i * (w + gap);
		float y0 = getHeight() * .18f;
		return new RectF(x0, y0, x0 + w, y0 + h);
	}

	private String barLabel(int i) {
		switch (i) {
			case BAR_SMALLER: return "−";
			case BAR_BIGGER: return "+";
			case BAR_EDIT: return "Edit";
			case BAR_ADD: return "Add";
			case BAR_DELETE: return "Delete";
			case BAR_HIDE: return selected != null && !cfg.shown[selected.ordinal()] ? "Show" : "Hide";
			case BAR_GRID: return cfg.grid ? "Grid ✓" : "Grid";
			case BAR_RESET: return "Reset";
			default: return "Done";
		}
	}

	private boolean toolbar(float x, float y) {
		for (int i = 0; i < BAR_ITEMS; i++) {
			if (!barItem(i).contains(x, y)) continue;
			switch (i) {
				case BAR_SMALLER: case BAR_BIGGER:
					if (selected != null) {
						float[] pl = cfg.place[selected.ordinal()];
						// Each tap changes the control's scale by 0.1, kept within 0.5..2.5.
						pl[2] = clamp(pl[2] + (i == BAR_BIGGER ? .10f : -.10f), .5f, 2.5f);
					}
					break;
				case BAR_EDIT:
					if (selected != null) host.editControl(selected);
					break;
				case BAR_ADD: {
					int slot = cfg.freeCombo();
					if (slot < 0) {
						hint = "All 8 added buttons are in use: delete one first (tap it, then Delete)."; break;
					}
					// Added buttons occupy consecutive ordinals from COMBO1, so slot n is COMBO1 +
					// n.
					Controls.Ctl c = Controls.Ctl.values()[Controls.Ctl.COMBO1.ordinal() + slot];
					float[] pc = cfg.place[c.ordinal()];
					pc[0] = .5f; pc[1] = .5f; pc[2] = 1f;
					cfg.shown[c.ordinal()] = true; // a hidden leftover must show
					selected = c; host.addButton(slot);
					break;
				}
				case BAR_DELETE:
					if (selected == null) { hint = "Tap a button you added, then Delete."; break; }
					if (!selected.combo()) {
						hint = "Only buttons you added can be deleted: Hide takes this one off the screen."; break;
					}
					cfg.removeButton(selected.comboIndex()); selected = null; host.buttonRemoved();
					break;
				case BAR_HIDE:
					// The menu control cannot be hidden; it is the way back into the menu.
					if (selected != null && selected != Controls.Ctl.MENU)
						cfg.shown[selected.ordinal()] = !cfg.shown[selected.ordinal()];
					break;
				case BAR_GRID: cfg.grid = !cfg.grid; break;
				case BAR_RESET: cfg.resetLayout(); break;
				// Done leaves edit mode before the check below, so no layoutChanged is sent for
				// it; editDone is told instead.
				default: editing = false; selected = null; host.editDone(); break;
			}
			// Messages belong to the action that produced them; leaving one
			// behind makes the next Add/Delete explain the previous click.
			if (i != BAR_ADD && i != BAR_DELETE) hint = null;
			if (editing) host.layoutChanged();
			host.tick(); invalidate();
			return true;
		}
		return false;
	}

	/** The edit-mode toolbar and its hint line. */
	private void drawBar(Canvas c) {
		barText.setTextSize(getHeight() * .034f);
		barText.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
		for (int i = 0; i < BAR_ITEMS; i++) {
			RectF r = barItem(i);
			barPaint.setStyle(Paint.Style.FILL);
			barPaint.setColor(i == BAR_DONE ? 0xF0E2B65C : 0xF0281010);
			c.drawRect(r, barPaint);
			barPaint.setStyle(Paint.Style.STROKE);
			barPaint.setStrokeWidth(getHeight() * .003f);
			barPaint.setColor(Glyphs.BRONZE);
			c.drawRect(r, barPaint);
			barText.setColor(i == BAR_DONE ? Glyphs.DEEP : Glyphs.CREAM);
			Paint.FontMetrics m = barText.getFontMetrics();
			c.drawText(barLabel(i), r.centerX(), r.centerY() - (m.ascent + m.descent) / 2f, barText);
		}
		barText.setTextSize(getHeight() * .030f); barText.setColor(Glyphs.CREAM);
		String top = hint != null ? hint
				: selected == null ? "Drag a control to move it; tap it to choose it, then Edit for its size and look."
				: "Chosen: " + label(selected);
		rect.set(barItem(0).left, barItem(0).bottom,
				barItem(BAR_ITEMS - 1).right, barItem(0).bottom + getHeight() * .06f);
		c.drawText(top, rect.centerX(), rect.centerY() + getHeight() * .012f, barText);
	}

	private String label(Controls.Ctl c) {
		String s = cfg.name(c);
		// Names longer than two letters are shown lower case; combination names keep their case.
		return c.combo() || s.length() <= 2 ? s : s.toLowerCase(Locale.ROOT);
	}
}
