/*
 * List view that passes every scroll-position change to one optional callback after the base class
 * has handled it.
 */
package com.tencent.qlink.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.widget.XListView;

public class QlinkXListView extends XListView {

    public QlinkXListView(Context context) {
        this(context, null);
    }

    /**
     * Chaining through listViewStyle gives code-built instances the same default style that XML
     * inflation would use.
     */
    public QlinkXListView(Context context, AttributeSet attrs) {
        this(context, attrs,android.R.attr.listViewStyle);
    }

    public QlinkXListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface IScrollChangedLis {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

    /**
     * Only one listener is held; a new call to the setter replaces it, and passing null stops the
     * callbacks.
     */
    private IScrollChangedLis scrollListener = null;

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base class runs first, so the listener sees the list after its own scroll handling
        // is done.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    public void setScrollChangedLis(IScrollChangedLis listener) {
        scrollListener = listener;
    }
}
