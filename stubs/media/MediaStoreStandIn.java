/*
 * A stand-in for the phone's media store (not under Robolectric): Android hands a camera app a
 * content Uri from the media store in place of the file:// output of an app that targets below
 * 30 (MediaStore.scanFile); the camera stand-in writes to the file behind it.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    private static final List<String> files = new ArrayList<>();

    /** Puts the stand-in in place of the media store. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** MediaStore.scanFile: the file's content Uri. */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        files.add(path);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size() - 1));
        return out;
    }

    /** The file behind a content Uri that the stand-in gave. */
    public static File file(Uri uri) {
        return new File(files.get((int) ContentUris.parseId(uri)));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
