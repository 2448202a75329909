package com.bratavik.framework.swordfish.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ImResizerUtils {
    
    /**
     * 
     *循环压缩， 直到图片的大小小于100K才返回
     *
     */
   
    @SuppressLint("NewApi")
    public Bitmap compressImage(Bitmap bitmap) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bas);
        int size = 100;
        int quality = 100;
        // Sizes are compared in whole kilobytes, so anything from 102400 to 103423 bytes counts as
        // 100K and ends the loop. The loop also ends after the pass at quality 0, so the result can
        // stay above 100K.
        while (bas.toByteArray().length / 1024 > size && quality >= 0) {
            bas.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bas);
            // Each pass lowers the quality by 10. The next pass encodes from the original bitmap,
            // so quality losses do not stack.
            quality -= 10; // 每次都减少10
            
        }
        // The result is a fresh bitmap decoded from the final JPEG bytes. The bitmap passed in is
        // left unchanged.
        ByteArrayInputStream bis = new ByteArrayInputStream(bas.toByteArray());
        Bitmap bitmap2 = BitmapFactory.decodeStream(bis, null, null);
        return bitmap2;
    }
    /**
     * 
     *预先对图片大小进行调整  之后再进行压缩
     *
     */
   
    public Bitmap compressImg(Bitmap bitmap) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bas);
        int offset = bas.toByteArray().length / 1024;
        int light = 1024;
        // Anything over 1024K at quality 100 is re-encoded at quality 50 first, so the bounds and
        // the sampled decode both read the smaller bytes.
        if (offset > light) {
            bas.reset();
            //初始化压缩 
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bas);
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(bas.toByteArray());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        //直接记载锁定图片的宽高
        Bitmap bits2 = BitmapFactory.decodeStream(bis, null, opts);
        opts.inJustDecodeBounds = false;
        // The sample size is based on the longer side: 480 for landscape and square, 800 for
        // portrait. For example, a 1920x1080 image gives 1920/480 = 4.
        float w = opts.outWidth;
        float h = opts.outHeight;
      //这里设置高度为800f
        float osSize = 480f;
        float osNaN = 800f;
        int scale = 1;
        if (w >= h && w > osSize) {
            scale = (int) (opts.outWidth / osSize);
        } else if (w < h && h > osNaN) {
            scale = (int) (opts.outHeight / osNaN);
        }
        if (scale <= 0) {
            // inSampleSize must be at least 1.
            scale = 1;
        }
        opts.inSampleSize = scale;
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // The first decode consumed the stream, so a new stream is needed for the real decode.
        bis = new ByteArrayInputStream(bas.toByteArray());
        bits2 = BitmapFactory.decodeStream(bis, null, opts);
        //下面进行压缩操作 循环压缩  
        Bitmap bits = compressImage(bits2);
        return bits;
    }

    /**
     * 
     *按路径加载图片，先按尺寸采样再循环压缩
     *Returns null when the file cannot be decoded.
     *
     */

  
    public Bitmap getimage(String pathName) {
        //BitmapFactory.Options 用以用来解析Bitmap图片
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        //直接记载锁定图片的宽高
        BitmapFactory.decodeFile(pathName, opts);
        opts.inJustDecodeBounds = false;
        float w = opts.outWidth;
        float h = opts.outHeight;
        //这里设置高度为800f
        float osSize = 480f;
        float osNaN = 800f;
        int scale = 1;
        // The same rule as compressImg applies. A 1080x1920 portrait image gives 1920/800 = 2.
        if (w >= h && w > osSize) {
            scale = (int) (opts.outWidth / osSize);
        } else if (w < h && h > osNaN) {
            scale = (int) (opts.outHeight / osNaN);
        }
        if (scale <= 0) {
            scale = 1;
        }
        opts.inSampleSize = scale;
        Bitmap bits = BitmapFactory.decodeFile(pathName, opts);
        if (bits == null) {
            return null;
        }
        //下面进行压缩操作 循环压缩  
        bits = compressImage(bits);
        return bits;
    }
}
