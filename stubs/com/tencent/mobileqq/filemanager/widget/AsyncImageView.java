/* Stand-in for the host's image view that loads a picture file off the main thread (not part of the plug-in). */
package com.tencent.mobileqq.filemanager.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AsyncImageView extends ImageView {

    private int defaultImage;
    private String path;

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultImage(int resId) {
        defaultImage = resId;
        setImageResource(resId);
    }

    /**
     * Shows the default image, then the file decoded in the background, when it is a picture.
     */
    public void setAsyncImage(final String path) {
        this.path = path;
        if (defaultImage != 0) {
            setImageResource(defaultImage);
        }
        if (path == null) {
            return;
        }
        new Thread("AsyncImageView") {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap == null) {
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(AsyncImageView.this.path)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }.start();
    }

    public void setAsyncImage(String path, boolean thumb) {
        setAsyncImage(path);
    }
}
