/*
 * Decodes an image file at a reduced size so that its long side is at most 1280 pixels.
 */
package org.peldevo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FlyImg {
    /**
     * 按比例缩小图片：长边超过1280像素时按2的倍数取样读取
     */
    public static Bitmap getimage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without loading any pixels.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // For 4000x3000: 4000 > 1280 gives 2, 2000 > 1280 gives 4, and 1000 stops the loop, so the
        // image loads at about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > 1280) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
