// Stand-in for the device's media store, which is Android's (the host's) part, not the app's.
// Registered for the "media" authority by the start and the tests under Robolectric, it lists the
// image and video files of one folder, newest first, with the columns the app reads.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;

public class MediaStoreProvider extends ContentProvider {

    /** The folder whose files make up the media store. */
    public static File folder;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{FileColumns._ID, FileColumns.DATA,
                FileColumns.MIME_TYPE, FileColumns.DATE_MODIFIED, FileColumns.TITLE, FileColumns.MEDIA_TYPE});
        File[] files = folder == null ? null : folder.listFiles(File::isFile);
        if (files == null) return cursor;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        long id = 0;
        for (File file : files) {
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            int type = mime == null ? 0 : mime.startsWith("image/") ? FileColumns.MEDIA_TYPE_IMAGE
                    : mime.startsWith("video/") ? FileColumns.MEDIA_TYPE_VIDEO : 0;
            if (type == 0) continue;
            String name = file.getName();
            cursor.addRow(new Object[]{++id, file.getAbsolutePath(), mime, file.lastModified() / 1000,
                    name.substring(0, name.lastIndexOf('.')), type});
        }
        return cursor;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
