/*
 * Downloads and decodes a creative's image; blocking, for the SDK executor. The download is capped
 * at MAX_BYTES, and the image is subsampled by powers of two while it stays at least maxWidth wide,
 * so a large picture is not decoded far wider than it is shown.
 */
package ai.syrivik.sdk.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class ImageLoader {

    private static final int MAX_BYTES = 5 * 1024 * 1024;

    private ImageLoader() {}

    /** The decoded image, or null for an empty URL, a failed download or data that is no image. */
    public static Bitmap load(UrlConnectionTransport transport, String url, int timeoutMs, int maxWidth) {
        if (url == null || url.isEmpty()) return null;
        try {
            byte[] data = transport.getBytes(url, timeoutMs, MAX_BYTES);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (maxWidth > 0 && options.outWidth / (options.inSampleSize * 2) >= maxWidth) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            return null;
        }
    }
}
