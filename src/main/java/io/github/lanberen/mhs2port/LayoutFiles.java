/*
 * Moves a control layout between the app and a shareable zip, and shrinks picked images. export
 * writes layout.json from Controls.toJson, then one PNG entry for each control whose image flag is
 * set, copied from its image file. importFrom reads the whole zip into memory first. It keeps
 * layout.json and only those images/ entries that name a known Ctl and whose bounds decode. The
 * current image files are deleted and the kept ones written only after fromJson succeeds, followed
 * by rescanImages. readImage decodes in two passes: bounds first, then a power-of-two subsample,
 * then an exact scale.
 */
package io.github.lanberen.mhs2port;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Reading and writing shareable layout files: the whole layout - every
 *  control's settings plus its image - in one small zip
 *  (layout.json + an images/ folder of PNGs, exactly as they sit in the
 *  app's own folder). Import is strict about what it writes: only the control
 *  ids this build knows about, and only images that decode (and entries of a
 *  sane size) get in, whatever the file claims. */
final class LayoutFiles {
    /**
     * Longest side, in pixels, of any bitmap readImage returns.
     */
    static final int MAX_SIDE = 256;
    /**
     * Byte limit for a single zip entry; read aborts the whole import past it.
     */
    private static final int MAX_ENTRY = 4 * 1024 * 1024;

    private LayoutFiles() {}

    static Bitmap readImage(ContentResolver cr, Uri uri) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) { BitmapFactory.decodeStream(in, null, o); }
        // The first pass decodes bounds only, so a non-image leaves both sizes unset and is
        // rejected without allocating pixels.
        if (o.outWidth <= 0 || o.outHeight <= 0) throw new IOException("not an image");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // Doubles the sample size while halving once more would still leave the longest side at
        // least MAX_SIDE. A 1000 px side gives 1000/2=500, so the size becomes 2, then 1000/4=250
        // stops the loop, decoding about 500 px.
        while (Math.max(o.outWidth, o.outHeight) / (opts.inSampleSize * 2) >= MAX_SIDE)
            opts.inSampleSize *= 2;
        Bitmap bmp;
        // The stream is reopened because the bounds pass consumed the first one.
        try (InputStream in = cr.openInputStream(uri)) { bmp = BitmapFactory.decodeStream(in, null, opts); }
        if (bmp == null) throw new IOException("not an image");
        int side = Math.max(bmp.getWidth(), bmp.getHeight());
        if (side > MAX_SIDE) {
            // For a 500x300 decode, s=256/500=0.512, giving 256x154; Math.max keeps very thin
            // images at least 1 px wide.
            float s = MAX_SIDE / (float) side;
            Bitmap b2 = Bitmap.createScaledBitmap(bmp,
                    Math.max(1, Math.round(bmp.getWidth() * s)),
                    Math.max(1, Math.round(bmp.getHeight() * s)), true);
            // The original is recycled only when createScaledBitmap returned a different object.
            if (b2 != bmp) bmp.recycle();
            bmp = b2;
        }
        return bmp;
    }

    static void export(Controls controls, ContentResolver cr, Uri uri) throws IOException {
        OutputStream out = cr.openOutputStream(uri, "w");
        if (out == null) throw new IOException("can't write there");
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("layout.json"));
            try {
                zip.write(controls.toJson().toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) { throw new IOException(e.getMessage()); }
            zip.closeEntry();
            for (Controls.Ctl ctl : Controls.Ctl.values()) {
                // The image flags are indexed by the control's ordinal.
                if (!controls.image[ctl.ordinal()]) continue;
                zip.putNextEntry(new ZipEntry("images/" + ctl.name() + ".png"));
                zip.write(Files.readAllBytes(controls.imageFile(ctl).toPath()));
                zip.closeEntry();
            }
        }
    }

    static void importFrom(Controls controls, ContentResolver cr, Uri uri) throws IOException {
        String layout = null;
        Map<String, byte[]> imgs = new HashMap<>();
        InputStream in = cr.openInputStream(uri);
        if (in == null) throw new IOException("can't read it");
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                if (name.equals("layout.json")) {
                    layout = new String(read(zip), StandardCharsets.UTF_8);
                } else if (name.startsWith("images/") && name.endsWith(".png")) {
                    // Strips the 7-character "images/" prefix and 4-character ".png" suffix;
                    // unknown names are skipped unread, and getNextEntry moves past their data.
                    String ctlName = name.substring(7, name.length() - 4);
                    try { Controls.Ctl.valueOf(ctlName); } catch (IllegalArgumentException ignore) { continue; }
                    byte[] data = read(zip);
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, o);
                    // Entries whose bounds don't decode are dropped; with duplicate names, the
                    // later entry replaces the earlier one in the map.
                    if (o.outWidth <= 0 || o.outHeight <= 0) continue;
                    imgs.put(ctlName, data);
                }
            }
        }
        if (layout == null) throw new IOException("no layout.json in it: not a layout file");
        try {
            // A bad layout throws here, before any image file is touched.
            controls.fromJson(new JSONObject(layout));
        } catch (JSONException e) { throw new IOException("not a layout file (" + e.getMessage() + ")"); }

        File dir = controls.imagesDir();
        dir.mkdirs();
        // Every existing image is removed, so controls absent from the zip end up with none.
        for (Controls.Ctl ctl : Controls.Ctl.values()) controls.imageFile(ctl).delete();
        for (Map.Entry<String, byte[]> en : imgs.entrySet())
            try (FileOutputStream fos = new FileOutputStream(new File(dir, en.getKey() + ".png"))) {
                fos.write(en.getValue());
            }
        controls.rescanImages();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        // Size is checked after each chunk, so at most one buffer beyond MAX_ENTRY is held before
        // failing.
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
            if (bo.size() > MAX_ENTRY) throw new IOException("a file in it is too big");
        }
        return bo.toByteArray();
    }
}
