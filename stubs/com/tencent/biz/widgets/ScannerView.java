/* Stand-in for the host's camera QR-scanner view; the stand-in has no camera, so it reports the camera ready and never scans a code (not part of the plug-in). */
package com.tencent.biz.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScannerView extends FrameLayout {

    public interface ScannerListener {
        void onCameraReady();

        void onCameraError();

        void onScanSucceed(String data);

        void onScanFailed();
    }

    public interface FileDecodeListener {
        void onDecodeSucceed(String result);

        void onDecodeFailed();
    }

    private ScannerListener scanListener;
    private FileDecodeListener fileDecodeListener;
    private final Rect viewFinder = new Rect();

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanListener(ScannerListener listener) {
        scanListener = listener;
    }

    public void setFileDecodeListener(FileDecodeListener listener) {
        fileDecodeListener = listener;
    }

    public void setViewFinder(int left, int top, int right, int bottom) {
        viewFinder.set(left, top, right, bottom);
    }

    /**
     * Tells the listener, on the main thread, that the camera is ready.
     */
    public void openCamera() {
        post(new Runnable() {
            @Override
            public void run() {
                if (scanListener != null) {
                    scanListener.onCameraReady();
                }
            }
        });
    }

    public void closeCamera() {
    }

    public void startScan() {
    }
}
