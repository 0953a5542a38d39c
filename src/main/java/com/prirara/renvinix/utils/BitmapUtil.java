/*
 * Static image helpers, each standing alone: a box-fitting decode of a file, a uri-to-File lookup,
 * the EXIF rotation of a file and a matrix rotation of a bitmap.
 */
package com.prirara.renvinix.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Decodes the file scaled to fit w x h, keeping its aspect ratio. Returns null when the file
     * cannot be decoded.
     */
    public static Bitmap resizeBitmapFromFile(String path, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels; a file that is not
        // an image leaves the sizes non-positive, caught next.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Largest power of two that keeps the decoded image at least w x h.
        int sample = 1;
        // For a 4000 x 3000 file and a 1000 x 1000 box, sample becomes 2, and the next test fails
        // since 3000 / 4 = 750 is below 1000, so the decode is about 2000 x 1500.
        while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // Continuing the example, scale is min(0.5, 0.667) = 0.5, giving 1000 x 750.
        float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        // A bitmap already inside the box is returned as decoded and never enlarged.
        if (scale >= 1) {
            return bitmap;
        }
        // Math.max keeps each side at least 1 pixel when a thin image would round to 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * A file uri gives its path; a content uri gives the file the media store names for it.
     */
    public static File getFileFromMediaUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            // Asks only for the DATA column and reads the first row; a null cursor or an empty
            // result gives null.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return new File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                    }
                } finally {
                    // Closed in finally, so the cursor is released on the return path too.
                    cursor.close();
                }
            }
            return null;
        }
        // Any scheme other than content, file included, is taken as a plain path.
        return new File(uri.getPath());
    }

    /**
     * Rotation the EXIF orientation of the image asks for: 0, 90, 180 or 270.
     */
    public static int getBitmapDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Flipped or transposed orientations fall through to 0, as do files whose EXIF cannot
            // be read.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Builds a new filtered bitmap and leaves the input as it was.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
