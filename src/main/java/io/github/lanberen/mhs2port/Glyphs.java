/*
 * Draws the pieces of an on-screen game controller onto an Android Canvas: face buttons, shoulder
 * buttons and triggers, small round buttons, a d-pad, an analog stick, custom buttons and combo
 * buttons. Every drawing method reuses the same four Paints, one Path and one RectF, setting
 * colours and widths on them before each draw, so calls on one instance must not overlap. Colours
 * are scaled by an opacity from 0 to 255 through withAlpha. In the common case an active flag
 * swaps the wine plate and gold ink for a gold plate and deep ink. fitted writes an aspect-fitted
 * rectangle into the shared box, which drawPicture then draws into and fittedBox hands out.
 */
package io.github.lanberen.mhs2port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Draws the on-screen controller elements onto a canvas.
 */
final class Glyphs {

    /**
     * The palette colours are fully opaque, so withAlpha(colour, opacity) gives them an alpha
     * equal to opacity.
     */
    static final int BRONZE = 0xFFC49646;
    static final int CREAM = 0xFFF0E4C8;
    static final int DEEP = 0xFF281010;
    static final int GOLD = 0xFFE2B65C;
    static final int WINE = 0xFF4A1816;

    /**
     * fill paints button bodies, edge strokes outlines and rings, ink fills pictograms, and text
     * draws labels. Any method may change their colour and width, so each drawing step sets what
     * it needs first.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Bitmap filtering smooths textures that are scaled into their boxes. The alpha is set again
     * before each bitmap draw.
     */
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch rectangle for every shape. It is also the output of fitted, and drawPicture and
     * fittedBox read it from there.
     */
    private final RectF box = new RectF();

    Glyphs() {
        fill.setStyle(Paint.Style.FILL);
        edge.setStyle(Paint.Style.STROKE);
        ink.setStyle(Paint.Style.FILL);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        // With centre alignment, label can pass the centre x straight to drawText.
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
    }

    /** Scales the color's own alpha channel by alpha / 255. */
    private static int withAlpha(int c, int alpha) {
        // The shift uses >>> so an alpha of 0xFF does not sign-extend. For example, GOLD at alpha
        // 128 gives 255*128/255 = 128, which is 0x80E2B65C, and integer division truncates.
        return ((c >>> 24) * alpha / 255 << 24) | (c & 0xFFFFFF);
    }

    /**
     * Sets fill and edge for a button body. An inactive plate is drawn at 90% of opacity, so an
     * opacity of 200 gives 180, and it looks a little dimmer than the outline.
     */
    private void plate(int opacity, boolean active, float strokeWidth) {
        fill.setColor(withAlpha(active ? GOLD : WINE, active ? opacity : opacity * 9 / 10));
        edge.setColor(withAlpha(BRONZE, opacity));
        edge.setStrokeWidth(strokeWidth);
    }

    /**
     * Chooses a pictogram colour that contrasts with the plate: deep on the gold active plate,
     * gold on the wine idle plate.
     */
    private int ink(int opacity, boolean active) {
        return withAlpha(active ? DEEP : GOLD, opacity);
    }

    private void label(Canvas c, String s, float cx, float cy, float size, int color) {
        text.setTextSize(size);
        text.setColor(color);
        Paint.FontMetrics m = text.getFontMetrics();
        // Ascent is negative and descent positive, so shifting the baseline by minus half their
        // sum centres the glyph box on cy. For example, an ascent of -30 and a descent of 8 put
        // the baseline at cy + 11.
        c.drawText(s, cx, cy - (m.ascent + m.descent) / 2f, text);
    }

    void face(Canvas c, float cx, float cy, float r, String mark, boolean active, int opacity) {
        plate(opacity, active, r * 0.07f);
        c.drawCircle(cx, cy, r, fill);
        c.drawCircle(cx, cy, r, edge);
        // plate set edge for the outer outline. The inner ring at 82% of the radius then gets a
        // thinner stroke at half the opacity.
        edge.setStrokeWidth(r * 0.025f);
        edge.setColor(withAlpha(BRONZE, opacity / 2));
        c.drawCircle(cx, cy, r * 0.82f, edge);
        label(c, mark, cx, cy, r * 1.05f, ink(opacity, active));
    }

    /**
     * A trigger is an asymmetric tab mirrored by left. Any other shoulder button is a pill,
     * because a corner radius of h/2 turns its ends into semicircles.
     */
    void shoulder(Canvas c, float cx, float cy, float w, float h,
                  String side, boolean trigger, boolean left, boolean active, int opacity) {
        plate(opacity, active, h * 0.08f);
        // The path must be reset because addRoundRect and the moveTo calls append to whatever the
        // path already holds.
        path.reset();
        float top = cy - h / 2f, bottom = cy + h / 2f;
        if (trigger) {
            // For the left trigger sign is +1, so the offsets run from the outer edge toward the
            // inner one. For the right trigger sign and both edges swap.
            float sign = left ? 1f : -1f, outer = left ? cx - w / 2f : cx + w / 2f, inner = left ? cx + w / 2f : cx - w / 2f;
            float lean = h * 0.35f;
            path.moveTo(inner, bottom);
            path.lineTo(outer + h * 0.45f * sign, bottom);
            path.quadTo(outer, bottom, outer, bottom - h * 0.45f);
            path.lineTo(outer, top + h * 0.10f);
            // The control point at top - lean raises the outer corner above the box by up to 35%
            // of h, so the trigger reaches beyond its nominal height.
            path.quadTo(outer, top - lean, outer + sign * w * 0.45f, top - lean * 0.4f);
            path.quadTo(inner - sign * w * 0.10f, top, inner, top + h * 0.15f);
            path.close();
        } else {
            box.set(cx - w / 2f, top, cx + w / 2f, bottom);
            path.addRoundRect(box, h / 2f, h / 2f, Path.Direction.CW);
        }
        c.drawPath(path, fill);
        c.drawPath(path, edge);
        // The trigger label sits 5% of h lower to keep it inside the raised tab.
        label(c, side, cx, cy + (trigger ? h * 0.05f : 0f), h * 0.62f, ink(opacity, active));
    }

    void small(Canvas c, float cx, float cy, float r, Small kind, boolean active, int opacity) {
        plate(opacity, active, r * 0.09f);
        c.drawCircle(cx, cy, r, fill);
        c.drawCircle(cx, cy, r, edge);
        int i = ink(opacity, active);
        ink.setColor(i);
        // The bars have a half-length h of 0.5r and a thickness t of 0.16r. Rounding their corners
        // by t/2 gives them semicircular ends.
        float h = r * 0.5f, t = r * 0.16f;
        switch (kind) {
            case MINUS:
                box.set(cx - h, cy - t / 2f, cx + h, cy + t / 2f);
                c.drawRoundRect(box, t / 2f, t / 2f, ink);
                break;
            case PLUS:
                box.set(cx - h, cy - t / 2f, cx + h, cy + t / 2f);
                c.drawRoundRect(box, t / 2f, t / 2f, ink);
                box.set(cx - t / 2f, cy - h, cx + t / 2f, cy + h);
                c.drawRoundRect(box, t / 2f, t / 2f, ink);
                break;
            case MENU:
                // The hole in the gear takes the base colour of the plate, so it looks punched
                // through.
                gear(c, cx, cy, r * 0.62f, i, active ? GOLD : WINE, opacity);
                break;
            case L3:
            case R3:
                // Here edge is a ring in the ink colour, drawn after the plate outline that used
                // edge's earlier settings.
                edge.setColor(i);
                edge.setStrokeWidth(r * 0.08f);
                c.drawCircle(cx, cy - r * .22f, r * .36f, edge);
                c.drawCircle(cx, cy - r * .22f, r * .14f, ink);
                label(c, kind == Small.L3 ? "L3" : "R3", cx, cy + r * .45f, r * 0.46f, i);
                break;
        }
    }

    /**
     * Builds 16 arcs, each spanning pi/8, that alternate between radius r and 0.76r, which gives 8
     * teeth. Starting at -pi/16 centres tooth 0 on the positive x axis. The lineTo between arcs
     * draws the radial sides of each tooth. The caller's color is used as given, while the hole,
     * at 0.34r, is scaled by opacity here.
     */
    void gear(Canvas c, float cx, float cy, float r, int color, int hole, int opacity) {
        path.reset();
        int segments = 16;
        for (int i = 0; i < segments; i++) {
            double a = i * 2 * Math.PI / segments - Math.PI / segments;
            double b = a + Math.PI / 8;
            float rr = i % 2 == 0 ? r : r * .76f;
            float x = cx + (float) Math.cos(a) * rr, y = cy + (float) Math.sin(a) * rr;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            path.lineTo(cx + (float) Math.cos(b) * rr, cy + (float) Math.sin(b) * rr);
        }
        path.close();
        ink.setColor(color);
        c.drawPath(path, ink);
        ink.setColor(withAlpha(hole, opacity));
        c.drawCircle(cx, cy, r * .34f, ink);
    }

    /**
     * In held, bit 1 is up, 2 is down, 4 is left and 8 is right. With a fitted texture only the
     * picture is drawn, tinted while any bit is set.
     */
    void dpad(Canvas c, float cx, float cy, float r, int held, int opacity, int fillColor, float stroke,
              Bitmap texture, boolean fitTexture) {
        if (texture != null && fitTexture) {
            fitted(texture, cx, cy, r);
            drawPicture(c, texture, opacity, held != 0);
            return;
        }
        float arm = r * 0.36f;
        path.reset();
        // A cross outline with 12 vertices and arms of half-width arm = 0.36r, traced clockwise
        // from the top-left corner of the up arm.
        path.moveTo(cx - arm, cy - r); path.lineTo(cx + arm, cy - r); path.lineTo(cx + arm, cy - arm);
        path.lineTo(cx + r, cy - arm); path.lineTo(cx + r, cy + arm); path.lineTo(cx + arm, cy + arm);
        path.lineTo(cx + arm, cy + r); path.lineTo(cx - arm, cy + r); path.lineTo(cx - arm, cy + arm);
        path.lineTo(cx - r, cy + arm); path.lineTo(cx - r, cy - arm); path.lineTo(cx - arm, cy - arm);
        path.close();
        // The outline width scales with stroke. A stroke of 0 also skips the outline at the end.
        plate(opacity, false, r * 0.05f * stroke);
        // A non-zero fillColor overrides the plate colour, but only the untextured fill uses it.
        if (fillColor != 0) fill.setColor(withAlpha(fillColor, opacity * 9 / 10));
        // The texture is clipped to the cross and stretched over the full 2r square. save and
        // restore undo the clip.
        if (texture != null) {
            c.save();
            c.clipPath(path);
            box.set(cx - r, cy - r, cx + r, cy + r);
            imagePaint.setAlpha(opacity);
            c.drawBitmap(texture, null, box, imagePaint);
            c.restore();
        } else {
            c.drawPath(path, fill);
        }
        // Over a texture the held-arm highlight is drawn at half opacity so the picture stays
        // visible.
        fill.setColor(withAlpha(GOLD, texture != null ? opacity / 2 : opacity));
        if ((held & 1) != 0) { box.set(cx - arm, cy - r, cx + arm, cy - arm); c.drawRect(box, fill); }
        if ((held & 2) != 0) { box.set(cx - arm, cy + arm, cx + arm, cy + r); c.drawRect(box, fill); }
        if ((held & 4) != 0) { box.set(cx - r, cy - arm, cx - arm, cy + arm); c.drawRect(box, fill); }
        if ((held & 8) != 0) { box.set(cx + arm, cy - arm, cx + r, cy + arm); c.drawRect(box, fill); }
        if (stroke > 0f) c.drawPath(path, edge);
        if (texture != null) return;
        // Each arrow has its tip at 0.82r and its base at 0.52r. Its base half-width w comes from
        // swapping dx and dy to get the perpendicular. For d = 0 (up), the tip is at (cx, cy -
        // 0.82r) and the base corners are at (cx ± w, cy - 0.52r). Index d matches the bit order
        // of held, so a pressed arrow takes the active ink.
        float m = r * .82f, t = r * .52f, w = arm * .62f;
        for (int d = 0; d < 4; d++) {
            ink.setColor(ink(opacity, (held & 1 << d) != 0));
            float dx = d == 2 ? -1 : d == 3 ? 1 : 0, dy = d == 0 ? -1 : d == 1 ? 1 : 0;
            path.reset();
            path.moveTo(cx + dx * m, cy + dy * m);
            path.lineTo(cx + dx * t + dy * w, cy + dy * t + dx * w);
            path.lineTo(cx + dx * t - dy * w, cy + dy * t - dx * w);
            path.close();
            c.drawPath(path, ink);
        }
        ink.setColor(withAlpha(BRONZE, opacity));
        c.drawCircle(cx, cy, arm * .35f, ink);
    }

    void stick(Canvas c, float cx, float cy, float base, float gx, float gy, boolean active,
               boolean pickup, int opacity, int shape, int fillColor, float stroke,
               Bitmap texture, boolean fitTexture) {
        // A shape of 1 or less sets the corner to base, which makes the well a circle. Shape 2
        // rounds it by 38%, and any other shape gives a nearly square well at 8%.
        float corner = shape <= 1 ? base : base * (shape == 2 ? .38f : .08f);
        box.set(cx - base, cy - base, cx + base, cy + base);
        fill.setColor(withAlpha(fillColor != 0 ? fillColor : DEEP, opacity * 7 / 10));
        c.drawRoundRect(box, corner, corner, fill);
        if (stroke > 0f) {
            edge.setColor(withAlpha(BRONZE, opacity));
            edge.setStrokeWidth(base * .035f * stroke);
            c.drawRoundRect(box, corner, corner, edge);
            edge.setStrokeWidth(base * .015f * stroke);
            edge.setColor(withAlpha(BRONZE, opacity / 2));
            c.drawCircle(cx, cy, base * .7f, edge);
        }
        ink.setColor(withAlpha(BRONZE, opacity * 3 / 4));
        // Eight diamond studs sit at 0.86 base. Even p falls on multiples of 90°, so the four
        // cardinal studs are larger. Because the loop condition includes stroke > 0, a stroke of 0
        // draws none.
        for (int p = 0; p < 8 && stroke > 0f; p++) {
            double a = p * Math.PI / 4;
            float x = cx + (float) Math.cos(a) * base * .86f, y = cy + (float) Math.sin(a) * base * .86f;
            float sz = base * (p % 2 == 0 ? .06f : .04f);
            path.reset(); path.moveTo(x, y - sz); path.lineTo(x + sz, y); path.lineTo(x, y + sz); path.lineTo(x - sz, y); path.close(); c.drawPath(path, ink);
        }
        // The knob centre moves by travel = base - 0.6 * 0.42 base = 0.748 base per unit of gx or
        // gy. At a deflection of 1 its edge reaches about 1.17 base, beyond the well.
        float stickR = base * .42f, travel = base - stickR * .6f, tx = cx + gx * travel, ty = cy + gy * travel;
        if (texture != null) {
            if (fitTexture) {
                fitted(texture, tx, ty, stickR);
                drawPicture(c, texture, opacity, pickup);
                return;
            }
            path.reset();
            path.addCircle(tx, ty, stickR, Path.Direction.CW);
            c.save();
            c.clipPath(path);
            box.set(tx - stickR, ty - stickR, tx + stickR, ty + stickR);
            // Knob alpha is 60% while picked up, full while active and 90% when idle.
            imagePaint.setAlpha(pickup ? opacity * 6 / 10 : active ? opacity : opacity * 9 / 10);
            c.drawBitmap(texture, null, box, imagePaint);
            c.restore();
            if (stroke > 0f) {
                edge.setColor(withAlpha(pickup ? GOLD : BRONZE, opacity));
                edge.setStrokeWidth(stickR * .10f * stroke);
                c.drawCircle(tx, ty, stickR, edge);
            }
            return;
        }
        // pickup is passed as plate's active flag, so a picked-up knob gets the gold plate.
        plate(opacity, pickup, stickR * .10f * stroke);
        if (fillColor != 0 && !pickup) fill.setColor(withAlpha(fillColor, opacity));
        // When active without pickup, fillColor is used if set, otherwise a fixed colour. This
        // replaces the fillColor-only fill set just above.
        if (active && !pickup) fill.setColor(withAlpha(fillColor != 0 ? fillColor : 0xFF6A2A22, opacity));
        c.drawCircle(tx, ty, stickR, fill);
        if (stroke > 0f) c.drawCircle(tx, ty, stickR, edge);
        // The inner ring and centre dot use the pickup ink, deep on the gold plate or gold on
        // wine.
        edge.setColor(ink(opacity, pickup));
        edge.setStrokeWidth(stickR * .06f);
        c.drawCircle(tx, ty, stickR * .62f, edge);
        ink.setColor(ink(opacity, pickup));
        c.drawCircle(tx, ty, stickR * .12f, ink);
    }

    /**
     * A corner radius of r (shape 1) makes a circle, shape 2 rounds the box by 38%, and any other
     * shape makes it nearly square. A fitted texture replaces the plate. Otherwise a clipped
     * texture is laid over it.
     */
    void custom(Canvas c, float cx, float cy, float r, int shape, int icon, String text,
                boolean primary, boolean active, int opacity, int fillColor, Bitmap texture, float stroke,
                boolean fitTexture) {
        plate(opacity, active, r * .07f * stroke);
        // fillColor replaces the plate colour only while inactive, so pressing still shows gold.
        if (fillColor != 0 && !active) fill.setColor(withAlpha(fillColor, opacity * 9 / 10));
        float corner = shape == 1 ? r : shape == 2 ? r * .38f : r * .08f;
        box.set(cx - r, cy - r, cx + r, cy + r);
        if (texture != null && fitTexture) {
            fitted(texture, cx, cy, r);
            drawPicture(c, texture, opacity, active);
        } else {
            // Under a texture the plate is drawn only for fillColor or active. When active, the
            // texture drops to 60% so the plate shows through.
            if (fillColor != 0 || active || texture == null) c.drawRoundRect(box, corner, corner, fill);
            if (texture != null) {
                path.reset(); path.addRoundRect(box, corner, corner, Path.Direction.CW);
                c.save(); c.clipPath(path);
                imagePaint.setAlpha(active ? opacity * 6 / 10 : opacity);
                c.drawBitmap(texture, null, box, imagePaint);
                c.restore();
            }
            if (stroke > 0f) c.drawRoundRect(box, corner, corner, edge);
        }
        int pictogram = ink(opacity, active);
        // A texture suppresses the pictogram. Otherwise icon > 0 wins, then a null text draws the
        // gear, then the label. The label shrinks with text length: 0.95r for up to 2 characters,
        // 0.62r for up to 4, 0.44r for up to 7, and 0.32r beyond that.
        if (texture == null) {
            if (icon > 0) icon(c, cx, cy, r * .55f, icon, pictogram);
            else if (text == null) gear(c, cx, cy, r * .62f, pictogram, active ? GOLD : fillColor != 0 ? fillColor : WINE, opacity);
            else label(c, text, cx, cy, r * (text.length() <= 2 ? .95f : text.length() <= 4 ? .62f : text.length() <= 7 ? .44f : .32f), pictogram);
        }
        if (primary) {
            // The primary marker is a diamond of half-size 0.16r, centred 0.62r up and to the
            // right.
            float x = cx + r * .62f, y = cy - r * .62f, s = r * .16f;
            path.reset(); path.moveTo(x, y - s); path.lineTo(x + s, y); path.lineTo(x, y + s); path.lineTo(x - s, y); path.close();
            ink.setColor(pictogram); c.drawPath(path, ink);
        }
    }

    /**
     * Draws into the current box, so fitted must run first to place it. While active, a
     * translucent SRC_ATOP tint darkens only the opaque pixels of the texture. The filter is
     * cleared afterward because the clipped texture draws share imagePaint and expect no filter.
     */
    private void drawPicture(Canvas c, Bitmap texture, int opacity, boolean active) {
        imagePaint.setAlpha(opacity);
        imagePaint.setColorFilter(active ? new PorterDuffColorFilter(
                0x90281010, PorterDuff.Mode.SRC_ATOP) : null);
        c.drawBitmap(texture, null, box, imagePaint);
        imagePaint.setColorFilter(null);
    }

    /**
     * Scales the longer side to 2 * radius and keeps the aspect ratio. For example, a 200x100
     * bitmap with radius 50 gets a scale of 0.5 and a 100x50 box centred on (cx, cy).
     */
    void fitted(Bitmap texture, float cx, float cy, float radius) {
        float w = texture.getWidth(), h = texture.getHeight();
        float scale = radius * 2f / Math.max(w, h);
        box.set(cx - w * scale / 2f, cy - h * scale / 2f, cx + w * scale / 2f, cy + h * scale / 2f);
    }

    /**
     * Returns the shared box itself, not a copy, so the next drawing call changes it.
     */
    RectF fittedBox() { return box; }

    /**
     * Kinds 1 to 4 are arrows pointing up, down, left and right. Kind 5 is a five-point star, 6 a
     * diamond and 7 a stroked shield outline. Kind 8 is a pointed bar over a crossbar and stem,
     * and 9 a ring with four ticks. Any other kind draws two chevrons.
     */
    private void icon(Canvas c, float x, float y, float s, int kind, int color) {
        ink.setColor(color); edge.setColor(color); edge.setStrokeWidth(s * 0.16f); path.reset();
        if (kind >= 1 && kind < 5) {
            // The arrowhead tip is s along (dx, dy) and its base corners are ±0.8s across the
            // centre. The shaft runs from the centre back 0.9s and is padded 0.22s on each side of
            // the perpendicular axis.
            float dx = kind == 3 ? -1 : kind == 4 ? 1 : 0, dy = kind == 1 ? -1 : kind == 2 ? 1 : 0;
            path.moveTo(x + s * dx, y + s * dy); path.lineTo(x + s * .8f * dy, y + s * .8f * dx);
            path.lineTo(x - s * .8f * dy, y - s * .8f * dx); path.close(); c.drawPath(path, ink);
            float pad = s * .22f, tx = x - s * .9f * dx, ty = y - s * .9f * dy;
            box.set(Math.min(tx, x) - (dx == 0 ? pad : 0), Math.min(ty, y) - (dy == 0 ? pad : 0),
                    Math.max(tx, x) + (dx == 0 ? pad : 0), Math.max(ty, y) + (dy == 0 ? pad : 0));
            c.drawRect(box, ink);
        } else if (kind == 5) {
            for (int i = 0; i < 10; i++) {
                // The star has 10 vertices, starting at the top (-pi/2) and stepping 36°, that
                // alternate between s and 0.42s.
                double a = -Math.PI / 2 + i * Math.PI / 5;
                float rr = i % 2 == 0 ? s : s * .42f;
                float px = x + (float) Math.cos(a) * rr, py = y + (float) Math.sin(a) * rr;
                if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            path.close(); c.drawPath(path, ink);
        } else if (kind == 6) {
            path.moveTo(x, y - s); path.lineTo(x + s * .75f, y); path.lineTo(x, y + s); path.lineTo(x - s * .75f, y); path.close(); c.drawPath(path, ink);
        } else if (kind == 7) {
            path.moveTo(x - s * .8f, y - s * .8f); path.lineTo(x + s * .8f, y - s * .8f); path.lineTo(x + s * .8f, y);
            path.quadTo(x + s * .7f, y + s * .65f, x, y + s); path.quadTo(x - s * .7f, y + s * .65f, x - s * .8f, y);
            path.close(); c.drawPath(path, edge);
        } else if (kind == 8) {
            path.moveTo(x, y - s); path.lineTo(x + s * .2f, y - s * .7f); path.lineTo(x + s * .2f, y + s * .35f);
            path.lineTo(x - s * .2f, y + s * .35f); path.lineTo(x - s * .2f, y - s * .7f); path.close(); c.drawPath(path, ink);
            box.set(x - s * .6f, y + s * .35f, x + s * .6f, y + s * .5f); c.drawRect(box, ink);
            box.set(x - s * .12f, y + s * .5f, x + s * .12f, y + s); c.drawRect(box, ink);
        } else if (kind == 9) {
            float r = s * .62f; c.drawCircle(x, y, r, edge);
            box.set(x - s, y - s * .07f, x - s * .3f, y + s * .07f); c.drawRect(box, ink);
            box.set(x + s * .3f, y - s * .07f, x + s, y + s * .07f); c.drawRect(box, ink);
            box.set(x - s * .07f, y - s, x + s * .07f, y - s * .3f); c.drawRect(box, ink);
            box.set(x - s * .07f, y + s * .3f, x + s * .07f, y + s); c.drawRect(box, ink);
        } else {
            // Two stroked chevrons side by side.
            for (int i = 0; i < 2; i++) {
                float px = x - s * .45f + i * s * .7f;
                path.reset();
                path.moveTo(px - s * .3f, y - s * .75f); path.lineTo(px + s * .35f, y); path.lineTo(px - s * .3f, y + s * .75f);
                c.drawPath(path, edge);
            }
        }
    }

    /**
     * The plate is a rounded rectangle 2s wide and 1.6s tall, with two overlapping rings above the
     * label. text is dereferenced, so it must be non-null. Labels of up to 3 characters use 0.55s,
     * up to 6 use 0.42s, and longer ones 0.32s.
     */
    void combo(Canvas c, float cx, float cy, float size, String text, boolean active, int opacity) {
        float s = size;
        plate(opacity, active, s * .07f);
        box.set(cx - s, cy - s * .8f, cx + s, cy + s * .8f);
        c.drawRoundRect(box, s * .45f, s * .45f, fill);
        c.drawRoundRect(box, s * .45f, s * .45f, edge);
        int color = ink(opacity, active);
        edge.setColor(color); edge.setStrokeWidth(s * .07f);
        float dx = s * .20f, y = cy - s * .28f;
        c.drawCircle(cx - dx, y, s * .26f, edge);
        c.drawCircle(cx + dx, y, s * .26f, edge);
        label(c, text, cx, cy + s * .38f, s * (text.length() <= 3 ? .55f : text.length() <= 6 ? .42f : .32f), color);
    }

    /**
     * Selects the glyph in small(). L3 and R3 share one drawing and differ only in the label.
     */
    enum Small { MINUS, PLUS, MENU, L3, R3 }
}
