/* Stand-in for the host's list view: a ListView whose touch moves a listener may claim (not part of the plug-in). */
package com.tencent.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class XListView extends ListView {

    public interface MotionEventInterceptor {
        boolean intercept(View view, MotionEvent event);
    }

    private MotionEventInterceptor interceptor;

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The background behind the rows.
     */
    public void setContentBackground(Drawable drawable, boolean tile) {
        setBackground(drawable);
    }

    public void setMotionEventInterceptor(MotionEventInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * A touch the interceptor claims is not handled by the list.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (interceptor != null && interceptor.intercept(this, event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
