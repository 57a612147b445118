/*
 * Layout that draws five concentric outline circles behind its children. They are centred on the
 * middle of its bottom edge, in the highlight colour, with sizes tied to the view's height.
 */
package com.tencent.qlink.widget;

import com.example.qlink.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class QlinkWaveBgRelativeLayout extends RelativeLayout {
    public QlinkWaveBgRelativeLayout(Context context) {
        super(context);
    }

    public QlinkWaveBgRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QlinkWaveBgRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The centre sits on the bottom edge, so only the upper halves show. Each ring is one radius
     * plus a fifth of a radius wider than the one before. Example: height 600 gives radius 100 and
     * gap 20, so the radii are 100, 220, 340, 460 and 580.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cy = this.getHeight();
        float cx = this.getWidth() / 2f;
        float circleRadius = this.getHeight() / 6f;
        float circleX = cx;
        float circleY = cy;
        float gap = circleRadius / 5f;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.high_light));
        // A one-pixel stroke with the STROKE style draws rings instead of filled discs.
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);

        float r1 = circleRadius;
        canvas.drawCircle(circleX, circleY, r1, paint);

        float r2 = r1 + circleRadius + gap;
        canvas.drawCircle(circleX, circleY,r2, paint);

        float r3 = r2 + circleRadius + gap;
        canvas.drawCircle(circleX, circleY, r3, paint);

        float r4 = r3 + circleRadius + gap;
        canvas.drawCircle(circleX, circleY, r4, paint);

        float r5 = r4 + circleRadius + gap;
        canvas.drawCircle(circleX, circleY, r5, paint);
    }
}
