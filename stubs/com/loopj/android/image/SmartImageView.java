/*
 * Stand-in for com.loopj.android.image.SmartImageView (a smart-image-view library that no registry
 * here serves): an ImageView that shows an image from a URL, cached in a file.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SmartImageView extends ImageView {
    private boolean mToBackground;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Downloads url off the main thread, shows it and tells listener (may be null) its cache file.
     */
    public void setImageUrl(String url, SmartImageTask.OnCompleteListener listener) {
        new Thread(new SmartImageTask(this, url, listener)).start();
    }

    public void setIconImageUrl(String url) {
        setImageUrl(url, null);
    }

    /**
     * Makes the next image the view's background.
     */
    public void setToBackground() {
        mToBackground = true;
    }

    void show(Bitmap bitmap) {
        if (mToBackground) {
            mToBackground = false;
            setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        } else {
            setImageBitmap(bitmap);
        }
    }
}
