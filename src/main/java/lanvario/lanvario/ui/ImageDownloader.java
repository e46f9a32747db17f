/*
 * Downloads an image over an HTTP connection and pairs it with the file name the server suggests.
 * It also crops bitmaps to a centred square for drawer icons. download returns null at each step
 * that fails, so callers get either a decoded bitmap or nothing, and fileName reads the name from
 * the Content-Disposition header.
 */
package lanvario.lanvario.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Turns downloaded images into what the app shows or saves.
 */
class ImageDownloader {

    /**
     * Result of download; bitmap is never null here, because download returns null instead of
     * building one without a bitmap.
     */
    static class DownloadedImage {
        /**
         * The file name the server gives the image, or null.
         */
        final String fileName;
        final Bitmap bitmap;

        DownloadedImage(String fileName, Bitmap bitmap) {
            this.fileName = fileName;
            this.bitmap = bitmap;
        }
    }

    /**
     * A drawer row draws its icon in a square: the avatar or logo is cut to its centred square,
     * so it is not stretched.
     */
    static Bitmap prepare(Bitmap source) {
        int side = Math.min(source.getWidth(), source.getHeight());
        // Example: a 300x200 source gives side 200 and offsets (50, 0), which keeps the middle
        // 200x200.
        return Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
    }

    /**
     * Reads the image of a connected request; null when the server sent no image.
     */
    static DownloadedImage download(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        String contentType = connection.getContentType();
        // A missing type or a non-image one, such as an HTML error page, returns before the body
        // is read.
        if (contentType == null || !contentType.startsWith("image/")) {
            return null;
        }
        Bitmap bitmap;
        try (InputStream input = connection.getInputStream()) {
            bitmap = BitmapFactory.decodeStream(input);
        }
        // decodeStream gives null for bytes it cannot decode.
        if (bitmap == null) {
            return null;
        }
        return new DownloadedImage(fileName(connection.getHeaderField("Content-Disposition")), bitmap);
    }

    // Content-Disposition: attachment; filename="foto.jpg"
    private static String fileName(String disposition) {
        if (disposition == null) {
            return null;
        }
        for (String part : disposition.split(";")) {
            String[] pair = part.trim().split("=", 2);
            // Example: in attachment; filename="foto.jpg" the second part splits into filename and
            // "foto.jpg", and dropping the quotes gives foto.jpg, while filename="" gives null.
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("filename")) {
                String name = pair[1].trim().replace("\"", "");
                return name.isEmpty() ? null : name;
            }
        }
        return null;
    }
}
