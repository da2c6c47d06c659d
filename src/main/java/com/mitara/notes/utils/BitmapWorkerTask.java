/*
 * Decodes one picture Uri on a background thread and fits it to a target box. A bounds-only pass
 * reads the picture size, a second pass decodes at a power-of-two sample size, and a final scale
 * brings it within the target width and height. The target comes from the ImageView's layout size,
 * from the screen size, or from explicit numbers, and setBitmapScalWH can replace it before the
 * task runs. The view is held weakly so a task that outlives its view does not keep it alive.
 * onPostExecute shows the bitmap in the view if the view still exists, and passes it to the
 * listener if one is set.
 */
package com.mitara.notes.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes a picture Uri (content, file or plain path) off the main thread, downsampled to the
 * wanted size, then shows it in the ImageView and/or hands it to the listener.
 */
public class BitmapWorkerTask extends AsyncTask<Uri, Void, Bitmap> {
    /**
     * Only the application context is kept, so a running task holds no activity; decode uses it
     * for the content resolver.
     */
    private final Context mContext;
    /**
     * Stays null with the size-only constructor, and onPostExecute checks for that.
     */
    private WeakReference<ImageView> mImageViewReference;
    /**
     * Target box in pixels; doInBackground returns null when either side is zero or negative.
     */
    private int mWidth;
    private int mHeight;
    private OnCreateBitmapListener mOnCreateBitmapListener;

    public interface OnCreateBitmapListener {
        void onCreateBitmap(Bitmap bitmap);
    }

    /** Fits the picture to the view's layout size, or to the screen when the view has none. */
    public BitmapWorkerTask(ImageView imageView, Context context) {
        mContext = context.getApplicationContext();
        mImageViewReference = new WeakReference<ImageView>(imageView);
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // Only positive sizes count, and MATCH_PARENT and WRAP_CONTENT are negative constants, so
        // views with those layout sizes get the screen size instead.
        if (lp != null && lp.width > 0 && lp.height > 0) {
            mWidth = lp.width;
            mHeight = lp.height;
        } else {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            mWidth = dm.widthPixels;
            mHeight = dm.heightPixels;
        }
    }

    /** Fits the picture within width x height. */
    public BitmapWorkerTask(Context context, int width, int height) {
        mContext = context.getApplicationContext();
        mWidth = width;
        mHeight = height;
    }

    /**
     * Takes effect only if called before doInBackground reads the fields on the worker thread.
     */
    public void setBitmapScalWH(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setOnCreateBitmapListener(OnCreateBitmapListener listener) {
        mOnCreateBitmapListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Uri... uris) {
        if (uris.length == 0 || uris[0] == null || mWidth <= 0 || mHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so this
        // first call returns no bitmap.
        options.inJustDecodeBounds = true;
        decode(uris[0], options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        // Doubles the sample size only while the next halving still covers both target sides, so
        // the decoded bitmap never falls below the box. For example, 4000x3000 into 1000x700 goes
        // to 2 (2000x1500), then to 4 (1000x750), and stops before 8 because 500 < 1000.
        while (options.outWidth / (options.inSampleSize * 2) >= mWidth
                && options.outHeight / (options.inSampleSize * 2) >= mHeight) {
            options.inSampleSize *= 2;
        }
        // Must be reset, or the second call would again decode only the bounds and return null.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(uris[0], options);
        if (bitmap == null) {
            return null;
        }
        // Continuing the example, 1000x750 gives min(1.0, 0.933) = 0.933 and a 933x700 result. A
        // scale of 1 or more leaves the bitmap as decoded, because it is never enlarged.
        float scale = Math.min((float) mWidth / bitmap.getWidth(), (float) mHeight / bitmap.getHeight());
        if (scale < 1f) {
            // The max(1, ...) keeps a very thin picture from rounding one side down to zero
            // pixels.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap may return the same object when the size does not change;
            // recycling it then would free the bitmap being returned.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * A Uri with no scheme or the file scheme is opened as a plain path, and anything else goes
     * through the content resolver. Any exception is logged and gives null, and the stream is
     * closed in both cases.
     */
    private Bitmap decode(Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                in = new FileInputStream(uri.getPath());
            } else {
                in = mContext.getContentResolver().openInputStream(uri);
            }
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            NotesDebug.e("BitmapWorkerTask: cannot decode " + uri + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null result, from bad input or a failed decode, reaches neither the view nor the
        // listener.
        if (bitmap == null) {
            return;
        }
        // The view may have been collected while the decode ran; the listener still gets the
        // bitmap in that case.
        ImageView imageView = mImageViewReference == null ? null : mImageViewReference.get();
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (mOnCreateBitmapListener != null) {
            mOnCreateBitmapListener.onCreateBitmap(bitmap);
        }
    }
}
