package com.midalia.blquan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Decoding, scaling and saving of chat and upload images, and the app's save directory on external
 * storage.
 */
public class ImageHelper {

    private static final String TAG = "ImageHelper";

    /**
     * 本地文件保存根目录 (chat images, voices and logs live below it)
     */
    public static String getFileSavePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/blquan";
    }

    /**
     * Decodes the file so that its longer side is at most maxSize; smaller images keep their size.
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeFile(String path, int maxSize) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        if (longSide <= 0) {
            return null;
        }
        // Subsample by powers of two while the result stays at least maxSize, then scale exactly.
        int sample = 1;
        while (maxSize > 0 && longSide / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = CompressionBitmap(bitmap, maxSize);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Scales the bitmap down so that its longer side is at most size, keeping the aspect ratio.
     * Returns the same bitmap when it already fits; the source is not recycled.
     */
    public static Bitmap CompressionBitmap(Bitmap bitmap, int size) {
        if (bitmap == null || size <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= size && height <= size) {
            return bitmap;
        }
        float scale = (float) size / Math.max(width, height);
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * 生成图片文件路径: save path / owner / friend (or group id) / yyyyMMdd / millis.jpg. The
     * directory is created; the file is not, and a name already taken moves on to the next millis.
     */
    public static String generateFilePath(String owner, String friend) {
        long timestamp = System.currentTimeMillis();
        String dirPath = getFileSavePath() + "/" + owner + "/" + friend + "/"
                + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(timestamp));
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, timestamp + ".jpg");
        while (file.exists()) {
            timestamp++;
            file = new File(dir, timestamp + ".jpg");
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes the bitmap as a JPEG; failures are only logged.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            File parent = new File(path).getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "save bitmap failed: " + path, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 聊天缩略图: imageMaxSize is the size limit of the full image; the thumbnail's longer side is
     * a third of it, the share of the screen a chat bubble shows.
     */
    public static Bitmap generateThumbnail(File file, int imageMaxSize) {
        return decodeFile(file.getAbsolutePath(), imageMaxSize / 3);
    }

    /**
     * Saves a thumbnail of the image at filePath next to the chat's other images and returns its
     * path, or "" when the image cannot be read.
     */
    public static String saveImageToLocal(String filePath, String owner, String friend) {
        Bitmap thumbnail = generateThumbnail(new File(filePath), AppConfig.IMAGE_MAX_SIZE);
        if (thumbnail == null) {
            return "";
        }
        String path = generateFilePath(owner, friend);
        saveBitmapToFile(thumbnail, path);
        thumbnail.recycle();
        return path;
    }
}
