/*
 * Makes a small blurred copy of a bitmap, and stretches a bitmap to a given size. createGaussian
 * shrinks the source into a new ARGB_8888 bitmap and then blurs it in native code through
 * GL2JNILib with radius 25. enlargeBitmap draws a bitmap into a new bitmap of the requested size
 * with anti-aliasing and bitmap filtering.
 */
package com.mitara.notes.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;

import com.android.gl2jni.GL2JNILib;

public class BitmapGaussianBlur {

    public static final int SCALE_VALUE = 8;

    public static Bitmap createGaussian(Bitmap bmap, int hopeHeight) {
        int width = bmap.getWidth();
        int height = bmap.getHeight();
        int newWidth = width / SCALE_VALUE;
        // The width is divided by SCALE_VALUE, and the height works out to hopeHeight / 8. For
        // example, a 1080x1920 source with hopeHeight 960 gives 1920 / 8 / 2 = 120, so the result
        // is 135x120.
        int newHeight = (int) ((height / (float) SCALE_VALUE) / ((float) height / (float) hopeHeight));
        // A result of zero would make createBitmap throw IllegalArgumentException, so a dimension
        // that rounds to zero keeps its full source size.
        if (newWidth == 0) {
            newWidth = width;
        }
        if (newHeight == 0) {
            newHeight = height;
        }
        Bitmap scaleBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(scaleBitmap);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        // Drawing the whole source into the smaller rect scales it down, so the blur runs on, for
        // example, 135x120 pixels instead of 1080x1920.
        canvas.drawBitmap(bmap, new Rect(0, 0, width, height), new Rect(0, 0, newWidth, newHeight), paint);
        int radius = 25;
        // The blurred result is scaleBitmap itself; bmap is not recycled here.
        GL2JNILib.gaussianBlur(scaleBitmap, radius, radius);
        return scaleBitmap;
    }

    public static Bitmap enlargeBitmap(Bitmap bmap, int width, int height) {
        int bwidth = bmap.getWidth();
        int bheight = bmap.getHeight();
        Bitmap scaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(scaleBitmap);
        Paint paint = new Paint();

        paint.setAntiAlias(true);

        // This draw filter adds anti-aliasing and bitmap filtering to every draw on this canvas,
        // which smooths the pixels when they are scaled up.
        PaintFlagsDrawFilter pfdf = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfdf);
        canvas.drawBitmap(bmap, new Rect(0, 0, bwidth, bheight), new Rect(0, 0, width, height), paint);
        return scaleBitmap;
    }
}
