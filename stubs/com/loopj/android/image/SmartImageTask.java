/*
 * Stand-in for com.loopj.android.image.SmartImageTask (a smart-image-view library that no registry
 * here serves): downloads one image into the cache and hands it to its SmartImageView.
 */
package com.loopj.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class SmartImageTask implements Runnable {

    public interface OnCompleteListener {
        void onComplete(String cachePath);
    }

    private final SmartImageView mView;
    private final String mUrl;
    private final OnCompleteListener mListener;

    SmartImageTask(SmartImageView view, String url, OnCompleteListener listener) {
        mView = view;
        mUrl = url;
        mListener = listener;
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        File dir = new File(mView.getContext().getCacheDir(), "web_image_cache");
        final File cache = new File(dir, Integer.toHexString(mUrl.hashCode()));
        if (!cache.exists()) {
            dir.mkdirs();
            File part = new File(dir, cache.getName() + ".part");
            try {
                InputStream in = new URL(mUrl).openStream();
                OutputStream out = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
            } catch (IOException e) {
                part.delete();
                return;
            }
            part.renameTo(cache);
        }
        final Bitmap bitmap = BitmapFactory.decodeFile(cache.getAbsolutePath());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    mView.show(bitmap);
                }
                if (mListener != null) {
                    mListener.onComplete(cache.getAbsolutePath());
                }
            }
        });
    }
}
