package com.mitara.notes.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.mitara.notes.widget.notespic.AttInfo;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the camera and the crop or edit apps a place to write a picture: the scrap file (for the
 * vendor camera and for edits) and the catch file (for any other camera), both in the app's temp
 * folder. A finished scrap is renamed to a file of its own.
 */
public class TempFileProvider extends ContentProvider {

    /**
     * Only the path decides which file is opened, so the authority just routes Uris to this
     * provider.
     */
    public static final String AUTHORITY = "com.draberen.notes.tempfile";
    public static final Uri SCRAP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/scrapSpace");
    private static final Uri CATCH_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/catchSpace");
    private static final String SCRAP_FILE = ".temp_scrap";
    private static final String CATCH_FILE = ".temp_catch";

    // The picture being cropped or edited, and its extension, kept until the result comes back.
    public static AttInfo sOldPicInfo;
    public static String sOldPicExtention;

    @Override
    public boolean onCreate() {
        // Nothing to set up; the temp folder is created on first use by getTempDir.
        return true;
    }

    private static File getTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "temp");
        // mkdirs returns false when the folder already exists, so its result is not checked. Every
        // caller goes through here, so the folder exists before a file is opened, listed or
        // renamed.
        dir.mkdirs();
        return dir;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name;
        // Any path other than the two fixed ones has no file, so it throws FileNotFoundException.
        if (SCRAP_CONTENT_URI.getPath().equals(uri.getPath())) {
            name = SCRAP_FILE;
        } else if (CATCH_CONTENT_URI.getPath().equals(uri.getPath())) {
            name = CATCH_FILE;
        } else {
            throw new FileNotFoundException(uri.toString());
        }
        // Each Uri always maps to the same fixed name, so a new picture overwrites the previous
        // one unless that one was renamed first.
        File file = new File(getTempDir(getContext()), name);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    public static Uri getCatchFileUri() {
        return CATCH_CONTENT_URI;
    }

    public static void clearCacheDir(Context context) {
        // listFiles returns null when the folder cannot be read. Renamed pictures live in the same
        // folder, so they are deleted too.
        File[] files = getTempDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static boolean isTempFile(Context context, String path) {
        if (path == null) {
            return false;
        }
        // Only files directly in the temp folder count. A file in a subfolder, or a path spelled
        // another way (relative, with ".."), gives false, because File.equals compares path
        // strings.
        File parent = new File(path).getParentFile();
        return parent != null && parent.equals(getTempDir(context));
    }

    /**
     * Moves the scrap file to a name of its own, so the next picture does not overwrite it.
     *
     * @return the file Uri of the renamed picture, or null when there is no scrap
     */
    public static Uri renameScrapFile(String fileExtension, String uniqueIdentifier, Context context) {
        return renameTempFile(SCRAP_FILE, fileExtension, uniqueIdentifier, context);
    }

    /** The same for the catch file, which cameras other than the vendor's write. */
    public static Uri renameCatchFile(String fileExtension, String uniqueIdentifier, Context context) {
        return renameTempFile(CATCH_FILE, fileExtension, uniqueIdentifier, context);
    }

    private static Uri renameTempFile(String name, String fileExtension, String uniqueIdentifier, Context context) {
        File scrap = new File(getTempDir(context), name);
        // Without an identifier the current time in ms is used, so two renames in the same
        // millisecond with the same extension get the same name.
        String id = uniqueIdentifier != null ? uniqueIdentifier : String.valueOf(System.currentTimeMillis());
        // The extension needs its own dot: id "42" and ".jpg" give "temp_42.jpg".
        File renamed = new File(getTempDir(context), "temp_" + id + fileExtension);
        // If the rename fails, the scrap keeps its fixed name and the caller gets null.
        if (!scrap.exists() || !scrap.renameTo(renamed)) {
            return null;
        }
        return Uri.fromFile(renamed);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
