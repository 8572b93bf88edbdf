// Stand-in for Play services' image loader: reads the image at a Uri off the main thread, answers onImageLoaded(uri, drawable, ok) on the main looper.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public final class ImageManager {
    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean ok);
    }

    private final Context context;

    private ImageManager(Context context) {
        this.context = context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context.getApplicationContext());
    }

    /**
     * Each call reads the image again, with no cache, from any thread; Play services caches loaded
     * images and expects the call on the main thread.
     */
    public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = null;
            String scheme = uri.getScheme();
            boolean web = "http".equals(scheme) || "https".equals(scheme);
            try (InputStream in = web ? new URL(uri.toString()).openStream()
                    : context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // unreadable: answered as a failure below
            }
            final Drawable drawable = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
            main.post(() -> listener.onImageLoaded(uri, drawable, drawable != null));
        }, "ImageManager").start();
    }
}
