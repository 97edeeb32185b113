/*
 * Bitmap helpers: one cuts a picture to a centred circle on a square canvas, and the other writes
 * a picture to a PNG file and returns its path.
 */
package com.belvelix.app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * @return the picture cut to the largest circle around its centre
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap, Uri uri) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The square takes the shorter side, so a 150 by 120 picture gives a 120 by 120 result.
        int side = Math.min(width, height);
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        // SRC_IN keeps the picture's pixels only where the circle was drawn, so everything outside
        // the circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Negative offsets centre the picture. For 150 by 120, x is (120 - 150) / 2 = -15, which
        // trims 15 pixels from each side, and y is 0.
        canvas.drawBitmap(bitmap, (side - width) / 2f, (side - height) / 2f, paint);
        return output;
    }

    /**
     * Writes the picture as dir/name.png.
     *
     * @return the file's path, or null when it can't be written
     */
    public static String savePhoto(Bitmap bitmap, String dir, String name) {
        File file = new File(dir, name + ".png");
        // The stream is closed on every path, the null returns included.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress reports failure by returning false rather than by throwing, so both kinds
            // of failure end in null.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
