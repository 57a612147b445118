/*
 * A contact tile showing a portrait, a nickname and an optional tip line, with a ring drawn around
 * the avatar area. The constructor inflates the layout, looks up the child views and sets the
 * default portrait; the setters then write straight into those children. onLayout keeps calling
 * setBoundCircle until the portrait has a size. setBoundCircle then draws the ring into a bitmap
 * and sets it as the avatar frame's background. playAvatarAnimation plays a loaded animation on
 * that same frame.
 */
package com.tencent.qlink.widget;

import com.example.qlink.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mobileqq.filemanager.widget.AsyncImageView;

public class QlinkContactView extends RelativeLayout {
	
	RelativeLayout avatarFrame = null;
	RelativeLayout container = null;

	TextView nickView;
	TextView tipsView;

	AsyncImageView portraitView;

	int currentState = 0;
	int pendingState = 0;

	Context context;

	/**
	 * True once a ring has been drawn. After that, onLayout no longer redraws it, even if the
	 * portrait's size changes.
	 */
	boolean boundApplied = false;
	
	public QlinkContactView(Context context) {
		this(context,null);
	}

	public QlinkContactView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public QlinkContactView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.fl_contact_view, this);

		container = (RelativeLayout) findViewById(R.id.contact_view_container);
		nickView = (TextView) findViewById(R.id.contact_nick);
		tipsView = (TextView) findViewById(R.id.contact_tip);
		portraitView = (AsyncImageView) findViewById(R.id.contact_portrait);
		avatarFrame = (RelativeLayout) findViewById(R.id.contact_avatar_frame);
		portraitView.setDefaultImage(R.drawable.h_0);

		this.context = context;
	}

	public void setText(int resId) {
		nickView.setText(resId);
	}

	@SuppressWarnings("deprecation")
	public void setTextLeftDrawable(int resId) {
        // setCompoundDrawables uses the drawable's bounds as they are, so the bounds are set to
        // its minimum size first. Without them the drawable has no area to draw in.
        Drawable d = context.getResources().getDrawable(resId);
        d.setBounds(0,0,d.getMinimumWidth(),d.getMinimumHeight());
        nickView.setCompoundDrawables(d, null, null, null);
	}

	public void setPortrait(String filePath) {
		// The default image is set again before the file is requested, so an earlier contact's
		// picture is replaced first.
		setDefaultPortrait();
		portraitView.setAsyncImage(filePath,true);
	}

	public void setDefaultPortrait() {
		portraitView.setDefaultImage(R.drawable.h_0);
	}

	public void setNick(String nick) {
		nickView.setText(nick);
	}

	//是否显示钥匙标识
	public void setTips(String tips, boolean isOwner) {
	    // INVISIBLE rather than GONE keeps the tip's space in the layout. The key icon appears
	    // only for a non-null tip when isOwner is true.
	    if(null == tips){
	    	tipsView.setVisibility(View.INVISIBLE);
	    	tipsView.setText(tips);
	    	tipsView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	    }
	    else{
	    	tipsView.setVisibility(View.VISIBLE);
	    	tipsView.setText(tips);
	    	if(isOwner) {
	    		tipsView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.img_keyok), null, null, null);
	    	}
	    	else {
	    		tipsView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	    	}
	    }
	}

	public void setTipsTextSize(float size){
		tipsView.setTextSize(size);
	}

	public void playAvatarAnimation(){
		 // Loads a new animation object on every call and plays it on avatarFrame, the view that
		 // carries the ring background.
		 Animation refreshingAnimation = AnimationUtils.loadAnimation(context, R.anim.qlink_avatar_rotate);
		 avatarFrame.startAnimation(refreshingAnimation);
	}

	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The ring is drawn once, at the first layout that gives the portrait a size; setBoundCircle
		// sets the flag only when it draws.
		if (false == boundApplied) {
			setBoundCircle(R.color.qlink_white, 2);
		}
	}
	
	public void setBoundCircle(int colorId, int width) {
		// Nothing is drawn until the portrait has been laid out with a size. The flag stays false,
		// so onLayout tries again.
		int w = portraitView.getWidth();
		int h = portraitView.getHeight();
		if(w <= 0 || h <= 0) {
            return;
		}
		boundApplied = true;
		Bitmap circleBitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(circleBitmap);
		Paint p = new Paint();
		p.setAntiAlias(true);
		// colorId is a color resource id resolved here, and width is the stroke width in pixels.
		p.setColor(getResources().getColor(colorId));
		p.setStrokeWidth(width);
		p.setStyle(Paint.Style.STROKE);
		// A stroke is centred on its path. For a 100 x 100 portrait with width 2, the circle has
		// radius 46 around (50, 50) and its outer edge sits 3 px inside the bitmap edge.
		c.drawCircle(w/2.00f, h/2.00f, (w/2.00f)-4, p);
		Drawable bd = new BitmapDrawable(getResources(),circleBitmap);
		// setBackground exists only from API 16 (JELLY_BEAN), so older versions use the deprecated
		// setBackgroundDrawable.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
			avatarFrame.setBackgroundDrawable(bd);
		}else{
			avatarFrame.setBackground(bd);
		}
		avatarFrame.invalidate();
	}
}
