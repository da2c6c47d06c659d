/*
 * Copies images that a note's detail text refers to into the app's attachment folder and rewrites
 * the text to point at the copies. onHandleIntent turns a note id into a selection and calls
 * ensureImageSaved, which other code can also call directly. That method scans matching rows,
 * copies each unsaved image source with save, then writes the rewritten detail back and marks the
 * row dirty. sLock makes passes run one at a time, and sIsSaving reports whether a pass is
 * underway.
 */
package com.mitara.notes.data;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ToolsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SaveBitmapService extends IntentService {
    /**
     * Set and cleared only inside the sLock block of ensureImageSaved, and read by
     * isSaveingImages.
     */
    private static boolean sIsSaving = false;
    public static final String INTENT_EXTRAS_NOTES_ID = "notes_id";
    public static final String INTENT_EXTRAS_NOTES_IMG_URLS = "img_urls";
    public static Object sLock = new Object();
    public SaveBitmapService() {
        super("SaveBitmapService");
        // With redelivery on, an intent whose handling was cut short by the process dying is
        // delivered again.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A missing extra yields -1; only rows not marked deleted are touched.
            long noteId = intent.getLongExtra(INTENT_EXTRAS_NOTES_ID, -1);
            String selection = "_id = " + noteId + " AND deleted = 0";
            ensureImageSaved(this, selection, null);
        }
    }

    public static boolean isSaveingImages() {
        return sIsSaving;
    }

    public static void ensureImageSaved(Context ctx, String selection, String[] selectionArgs) {
        synchronized (sLock) {
            // The flag is cleared in the finally block, so an early return or an exception does
            // not leave it set.
            sIsSaving = true;
            Cursor c = null;
            try {
                Uri uri = NotesProvider.CONTENT_URI_NOTES_NO_POS.buildUpon().appendQueryParameter("check_imgs", "false").build();
                final String[] projection = {
                        "_id",
                        "detail"
                };
                // Narrows the query to details containing the text content or file; e.g. '_id = 5
                // AND deleted = 0' becomes that clause AND the LIKE pair.
                selection = concatSelections(selection, "( detail LIKE '%content%' OR detail LIKE '%file%' )");
                c = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (c == null) {
                    return;
                }
                while (c.moveToNext()) {
                    String text = c.getString(c.getColumnIndexOrThrow("detail"));
                    long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                    List<String> srcs = NotesUtil.parseImgInfos(text);
                    boolean needUpdate = false;
                    ArrayList<String> newFiles = new ArrayList<String>();
                    for (String s : srcs) {
                        // The source is the text after name= minus the last character: for
                        // <name=abc>, srcStart is 6, srcEnd is 9 and src is abc.
                        int srcStart = s.indexOf("name=") + "name=".length();
                        int srcEnd = s.length() - 1;
                        String src = srcEnd > srcStart ? s.substring(srcStart, srcEnd) : "";
                        // Names produced by save start with Notes_, so images already copied are
                        // skipped and a repeated pass leaves them alone.
                        if (!src.startsWith("Notes_")) {
                            String newFile;
                            try {
                                newFile = save(ctx, src);
                            } catch (IOException e) {
                                // The copy could not be written: the note keeps its source, and a
                                // later pass tries again.
                                continue;
                            }
                            if (newFile != null) {
                                newFiles.add(newFile);
                                // Pattern.quote makes the source match literally, since URIs can
                                // hold regex characters; only its first occurrence is replaced per
                                // entry.
                                text = text.replaceFirst(Pattern.quote(src), newFile);
                                NotesDebug.d("ensureImageSaved : " + src + "     new: " + newFile);
                            } else {
                                // An undecodable image has its reference dropped from the text.
                                text = text.replaceFirst(Pattern.quote(src), "");
                            }
                            needUpdate = true;
                            // The cached bitmap for the old source is evicted because the text no
                            // longer names it.
                            MemoryCacheUtils.removeFromCache(src, ImageLoader.getInstance().getMemoryCache());
                        }
                    }

                    if (needUpdate) {
                        ContentValues values = new ContentValues();
                        values.put("detail", text);
                        values.put("dirty", 1);
                        String where = "_id = " + id + " AND deleted = 0";
                        // If no row was updated, for instance because the note was deleted
                        // meanwhile, the copies made for it are removed so no files are left
                        // unreferenced.
                        if (ctx.getContentResolver().update(NotesProvider.CONTENT_URI_NOTES, values, where, null) <= 0) {
                            for (String s : newFiles) {
                                File f = new File(ToolsUtil.getAttImageStorageFolder(), s);
                                f.delete();
                            }
                        }
                    }
                }
            } finally {
                sIsSaving = false;
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Returns the new file name, or null when the image cannot be decoded; throws when the copy
     * cannot be written, and leaves no file then. PNG and SVG sources are stored as PNG; everything
     * else is stored as JPEG. The name is based on the current millisecond.
     */
    private static String save(Context ctx, String src) throws IOException {
        String name = null;
        FileOutputStream out = null;
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        String extName;
        String contentType = ctx.getContentResolver().getType(Uri.parse(src));
        if (contentType != null) {
            extName = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        } else {
            extName = NotesUtil.getExtensionByString(src);
        }
        if ("png".equalsIgnoreCase(extName) || "svg".equalsIgnoreCase(extName)) {
            extName = "png";
            format = Bitmap.CompressFormat.PNG;
        }
        // Decodes the source synchronously on the calling thread.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(src);
        if (bitmap == null) {
            return null;
        }
        name = "Notes_" + System.currentTimeMillis() + "." + extName;
        File file = new File(ToolsUtil.getAttImageStorageFolder(), name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            out = new FileOutputStream(file);
            // compress answers false when the stream cannot take the data, storage full for one
            if (!bitmap.compress(format, 100, out)) {
                throw new IOException("Cannot write " + file);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a false from compress, deletes the partial file and is
            // rethrown as IOException, so the caller skips this source.
            file.delete();
            throw new IOException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return name;
    }

    /**
     * Joins two SQL clauses with AND; an empty selection gives args alone, and an empty args gives
     * selection alone.
     */
    private static String concatSelections(String selection, String args) {
        String result = args;
        if (!TextUtils.isEmpty(selection)) {
            if (TextUtils.isEmpty(args)) {
                result = selection;
            } else {
                result = selection + " AND " + args;
            }
        }
        return result;
    }

}
