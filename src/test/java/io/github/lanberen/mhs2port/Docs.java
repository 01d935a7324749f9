/*
 * Stands in for a document provider, so tests can hand the app content URIs as if a file picker
 * had returned them. install points the static dir at a fresh temp folder and registers the
 * provider under the test.docs authority. put writes bytes there and returns the matching URI.
 * query and openFile resolve a URI's last path segment to a file in dir, and read fetches whatever
 * the app wrote back.
 */
package io.github.lanberen.mhs2port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The documents a picker would hand back: content://test.docs/NAME is the file NAME in a temp folder. */
public class Docs extends ContentProvider {
    /**
     * Static, so the helpers and the provider instance that Robolectric creates share one folder;
     * it is null until install runs.
     */
    static File dir;

    /** Registers the provider with a new empty folder; call once a test. */
    static void install() throws IOException {
        dir = Files.createTempDirectory("docs").toFile();
        Robolectric.setupContentProvider(Docs.class, "test.docs");
    }

    static Uri uri(String name) {
        // Uri.encode keeps a name with spaces or slashes in one path segment, and
        // getLastPathSegment decodes it again.
        return Uri.parse("content://test.docs/" + Uri.encode(name));
    }

    static Uri put(String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
        return uri(name);
    }

    static byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Answers with a single row holding the name and size; for a missing file File.length
        // gives 0.
        File f = new File(dir, uri.getLastPathSegment());
        MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        c.addRow(new Object[] { f.getName(), f.length() });
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // parseMode turns the mode string the app asks for, such as "r" or "w", into open flags.
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()),
            ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Type, insert, delete and update aren't served and give back null or 0.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
