/*
 * Animates seven ring images so that the one at full size and opacity moves back and forth along a
 * fixed ring order, while its neighbours step down in scale and alpha. The constructor inflates
 * the layout, builds six one-step animations and puts the rings into a starting pose. start, stop
 * and reset only post messages, and the handler does all the work on its thread's queue. Each
 * MSG_CYCLE schedules twelve frame messages and the next MSG_CYCLE, and each frame gives
 * applyFrame one animation or the idle marker per ring. isRunning blocks a repeated start or stop,
 * and resetPending decides whether a stop also clears the rings.
 */
package com.tencent.qlink.widget;

import com.example.qlink.R;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.qlink.util.QlinkAppUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 由七个圆环组成的循环缩放动画，每隔 150ms 切换一帧，12 帧为一个周期。
 */
public class QlinkCommonAnim extends RelativeLayout {

	private static String TAG = "QlinkCommonAnim";
	
	private Context context;

	ImageView ringImage1;
	ImageView ringImage2;
	ImageView ringImage3;
	ImageView ringImage4;
	ImageView ringImage5;
	ImageView ringImage6;
	ImageView ringImage7;
	
	/**
	 * This set is never played on any ring. applyFrame compares each argument with this instance
	 * by reference and leaves a ring alone when it is passed.
	 */
	private AnimationSet idleSet = new AnimationSet(true);
	
	/**
	 * Each shrink set steps a ring down one level: scale 1.0 to 0.83, 0.83 to 0.67 and 0.67 to
	 * 0.5, with alpha 1.0 to 0.8, 0.8 to 0.4 and 0.4 to 0.2. Each set starts where the previous
	 * one ends, so chained frames do not jump.
	 */
	private AnimationSet ringShrinkSetA;
	private AnimationSet ringShrinkSetB;
	private AnimationSet ringShrinkSetC;
	
	/**
	 * Each grow set is the exact reverse of the shrink set with the same letter, so GrowA undoes
	 * ShrinkA.
	 */
	private AnimationSet ringGrowSetA;
	private AnimationSet ringGrowSetB;
	private AnimationSet ringGrowSetC;
	
	ArrayList<AnimationSet> animationSets = new ArrayList<AnimationSet>();
	/**
	 * This list sets the ring order used by applyFrame and clearAnimations: index 0 is ring5,
	 * followed by 6, 7, 1, 2, 3 and 4.
	 */
	ArrayList<ImageView> ringImages = new ArrayList<ImageView>();
	
	/**
	 * Set by start and cleared by stop, so a second start or stop in a row only logs a warning.
	 */
	boolean isRunning;
	/**
	 * Set by reset and cleared by start. While it is true, handling MSG_STOP also clears the
	 * rings.
	 */
	boolean resetPending = false;
	
	public QlinkCommonAnim(Context context) {
		this(context,null);
	}

	public QlinkCommonAnim(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public QlinkCommonAnim(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.fl_common_anim, this);
		this.context = context;
		initViews();
	}
	
	private void initViews() {
		// This call must come first, because ringShrinkSetA is handed to two rings below and would
		// still be null otherwise.
		initAnimations();
		ringImage1 = (ImageView) findViewById(R.id.ring_image1);
		ringImage2 = (ImageView) findViewById(R.id.ring_image2);
		ringImage3 = (ImageView) findViewById(R.id.ring_image3);
		ringImage4 = (ImageView) findViewById(R.id.ring_image4);
		ringImage5 = (ImageView) findViewById(R.id.ring_image5);
		
		ringImage6 = (ImageView) findViewById(R.id.ring_image6);
		ringImage7 = (ImageView) findViewById(R.id.ring_image7);

		// Sets the starting pose around ring1, which gets no animation and stays at full size:
		// ring7 and ring2 at 0.83, ring6 and ring3 at 0.67, ring5 and ring4 at 0.5. Step 12 leaves
		// exactly this pose, so cycles join without a jump.
		ringImage5.startAnimation(createRingAnimation(1.0f,0.5f,1.0f,0.2f,0.5f ));
		ringImage6.startAnimation(createRingAnimation(1.0f,0.67f,1.0f,0.4f,0.5f ));
		ringImage7.startAnimation(ringShrinkSetA);
		ringImage2.startAnimation(ringShrinkSetA);
		ringImage3.startAnimation(createRingAnimation(1.0f,0.67f,1.0f,0.4f,0.5f ));
		ringImage4.startAnimation(createRingAnimation(1.0f,0.5f,1.0f,0.2f,0.5f ));
		
		// The order of these calls fixes each ring's index in applyFrame; changing it moves every
		// frame onto different rings.
		ringImages.add(ringImage5);
		ringImages.add(ringImage6);
		ringImages.add(ringImage7);
		ringImages.add(ringImage1);
		ringImages.add(ringImage2);
		ringImages.add(ringImage3);
		ringImages.add(ringImage4);
	}

	private void initAnimations() {
		ringShrinkSetA = createRingAnimation(1.0f,0.83f,1.0f,0.8f,0.5f );
		ringShrinkSetB = createRingAnimation( 0.83f,0.67f,0.8f,0.4f,0.5f	);
		ringShrinkSetC = createRingAnimation( 0.67f, 0.5f,0.4f,0.2f,0.5f);

		ringGrowSetA = createRingAnimation(0.83f,1.0f,0.8f,1.0f,0.5f );
		ringGrowSetB = createRingAnimation( 0.67f,0.83f,0.4f,0.8f,0.5f	);
		ringGrowSetC = createRingAnimation( 0.5f,0.67f,0.2f,0.4f,0.5f);
	}

   private AnimationSet createRingAnimation(float fromScale, float toScale, float fromAlpha, float toAlpha, float pivot){
	AnimationSet animationSet = new AnimationSet(true);
	// fillAfter keeps a ring at the scale and alpha its last animation ended with, which is how
	// rings passed idleSet hold their level between frames.
	animationSet.setFillAfter(true);
	animationSet.setInterpolator(new AccelerateInterpolator());
	animationSet.setDuration(5);//动画时长为５毫秒

	// The pivot is relative to the ring's own size, so 0.5 scales the ring about its centre. Using
	// the same factor on x and y keeps it round.
	Animation scaleAnimation = new ScaleAnimation(fromScale,toScale,fromScale,toScale,Animation.RELATIVE_TO_SELF,pivot,Animation.RELATIVE_TO_SELF,pivot);
	animationSet.addAnimation(scaleAnimation);

	Animation alphaAnimation = new AlphaAnimation(fromAlpha,toAlpha);
	animationSet.addAnimation(alphaAnimation);

	return  animationSet;
    }
	
	final static int STEP_DELAY_MS = 150;
	
	final static int MSG_START = 5;
   final static int MSG_CYCLE = 10;
    final static int MSG_STEP_1 = 11;
    final static int MSG_STEP_2 = 12;
    final static int MSG_STEP_3 = 13;
    final static int MSG_STEP_4 = 14;
    final static int MSG_STEP_5 = 15;
    final static int MSG_STEP_6 = 16;
    final static int MSG_STEP_7 = 17;
    final static int MSG_STEP_8 = 18;
    final static int  MSG_STEP_9 = 19;
    final static int MSG_STEP_10 = 20;
    final static int MSG_STEP_11 = 21;
    final static int MSG_STEP_12 = 22;
    final static int MSG_STOP = 6;
    final static int MSG_RESET = 7;
 
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates this view, and every frame change runs there.
	 */
	Handler handler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
		    switch (msg.what) {
		    case MSG_START:
		    	// Posts the first cycle with no delay; its first frame follows 150 ms later.
		    	handler.sendEmptyMessage(MSG_CYCLE);
				break;
		    case MSG_STOP:
		    	// Drops every queued frame and the next MSG_CYCLE. The rings then stay in the pose
		    	// the last frame left, unless reset was requested.
		    	this.removeMessages(MSG_STEP_1);
		    	this.removeMessages(MSG_STEP_2);
		    	this.removeMessages(MSG_STEP_3);
		    	this.removeMessages(MSG_STEP_4);
		    	this.removeMessages(MSG_STEP_5);
		    	this.removeMessages(MSG_STEP_6);
		    	this.removeMessages(MSG_STEP_7);
		    	this.removeMessages(MSG_STEP_8);
		    	this.removeMessages(MSG_STEP_9);
		    	this.removeMessages(MSG_STEP_10);
		    	this.removeMessages(MSG_STEP_11);
		    	this.removeMessages(MSG_STEP_12);
		    	this.removeMessages(MSG_CYCLE);
		    	if(resetPending) {
		        clearAnimations();
		    	}
				break;
		    case MSG_RESET:
		    	 clearAnimations();
		    	break;
		    case MSG_CYCLE:
		    	// Frames are due every 150 ms, from 150 to 1800 ms. The next MSG_CYCLE, posted
		    	// after MSG_STEP_12 with the same delay, is never due before that frame, so one
		    	// period is 1800 ms.
		    	handler.sendEmptyMessageDelayed(MSG_STEP_1, STEP_DELAY_MS);
		    	handler.sendEmptyMessageDelayed(MSG_STEP_2, STEP_DELAY_MS * 2);
		    	handler.sendEmptyMessageDelayed(MSG_STEP_3, STEP_DELAY_MS * 3);
		    	handler.sendEmptyMessageDelayed(MSG_STEP_4, STEP_DELAY_MS * 4);
		    	handler.sendEmptyMessageDelayed(MSG_STEP_5, STEP_DELAY_MS * 5);
		    	handler.sendEmptyMessageDelayed(MSG_STEP_6, STEP_DELAY_MS * 6);
		    	handler.sendEmptyMessageDelayed(MSG_STEP_7, STEP_DELAY_MS * 7);
		    	handler.sendEmptyMessageDelayed(MSG_STEP_8, STEP_DELAY_MS * 8);
		    	handler.sendEmptyMessageDelayed(MSG_STEP_9, STEP_DELAY_MS * 9);
		    	handler.sendEmptyMessageDelayed(MSG_STEP_10, STEP_DELAY_MS * 10);
		    	handler.sendEmptyMessageDelayed(MSG_STEP_11, STEP_DELAY_MS * 11);
		    	handler.sendEmptyMessageDelayed(MSG_STEP_12, STEP_DELAY_MS * 12);
		    	handler.sendEmptyMessageDelayed(MSG_CYCLE, STEP_DELAY_MS * 12);
				break;
		    	
			// Each step moves the full-size ring one place along ringImages. It reaches index 6
			// (ring4) at step 3, turns back to index 0 (ring5) at step 9, and returns to index 3
			// (ring1) at step 12. Its neighbours get the A sets, the next rings B and the outer
			// ones C.
			case MSG_STEP_1:
				applyFrame(idleSet, ringShrinkSetC, ringShrinkSetB,ringShrinkSetA,ringGrowSetA, ringGrowSetB, ringGrowSetC );
				break;
			case MSG_STEP_2:
				applyFrame(idleSet, idleSet, ringShrinkSetC, ringShrinkSetB, ringShrinkSetA, ringGrowSetA, ringGrowSetB);
				break;
			case MSG_STEP_3:
				applyFrame(idleSet, idleSet, idleSet, ringShrinkSetC, ringShrinkSetB, ringShrinkSetA, ringGrowSetA);
				break;
			case MSG_STEP_4:
				applyFrame(idleSet, idleSet, idleSet, ringGrowSetC, ringGrowSetB, ringGrowSetA, ringShrinkSetA);
				break;
			case MSG_STEP_5:
				applyFrame(idleSet, idleSet, ringGrowSetC, ringGrowSetB, ringGrowSetA, ringShrinkSetA,ringShrinkSetB);
				break;
			case MSG_STEP_6:
				applyFrame(idleSet, ringGrowSetC, ringGrowSetB, ringGrowSetA, ringShrinkSetA,ringShrinkSetB,ringShrinkSetC);
		    	break;
			case MSG_STEP_7:
				applyFrame(ringGrowSetC, ringGrowSetB, ringGrowSetA, ringShrinkSetA,ringShrinkSetB,ringShrinkSetC,idleSet);  
		    	break;  
			case MSG_STEP_8:
				applyFrame(ringGrowSetB, ringGrowSetA, ringShrinkSetA,ringShrinkSetB,ringShrinkSetC,idleSet,idleSet); 
		    	break; 
			case MSG_STEP_9:
				applyFrame(ringGrowSetA, ringShrinkSetA,ringShrinkSetB,ringShrinkSetC,idleSet,idleSet,idleSet); 
		    	break; 
			case MSG_STEP_10:
				applyFrame(ringShrinkSetA, ringGrowSetA, ringGrowSetB, ringGrowSetC, idleSet, idleSet, idleSet);
		    	break;
			case MSG_STEP_11:
				applyFrame(ringShrinkSetB, ringShrinkSetA, ringGrowSetA, ringGrowSetB, ringGrowSetC, idleSet, idleSet);
		    	break;
			case MSG_STEP_12:
				applyFrame(ringShrinkSetC, ringShrinkSetB, ringShrinkSetA, ringGrowSetA, ringGrowSetB, ringGrowSetC, idleSet);
		    	break;
		    default:
				break;
			}
		}

	};
	
	/**
	 * Only marks the state and posts MSG_START. Clearing resetPending means a later stop leaves
	 * the rings as they are unless reset is called again.
	 */
	public void start() {
		QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "UI_LOG: startAnim.");
		if(isRunning) {
			QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "UI_LOG: startAnim. had runing");
			return;
		}
		isRunning = true;
		resetPending = false;
		handler.sendEmptyMessage(MSG_START);
	}
	
	/**
	 * The queued frames are removed only when MSG_STOP is handled, not here.
	 */
	public void stop() {
		QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "UI_LOG: stopAnim.");
		 if(!isRunning) {
			 QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "UI_LOG: startAnim. had stop");
			 return;
		 }
		isRunning = false;
		handler.sendEmptyMessage(MSG_STOP);
		
	}
	
	/**
	 * Also works while the cycle is running: MSG_RESET clears the rings, and the next queued frame
	 * starts animations again on the rings it changes. resetPending stays true, so a later stop
	 * clears the rings too.
	 */
	public void reset() {
		QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.DEFAULT_LEVEL, "UI_LOG: reset.");
		resetPending = true;
		handler.sendEmptyMessage(MSG_RESET);
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// A view leaving its window stops its cycle, so the handler no longer holds it.
		stop();
		super.onDetachedFromWindow();
	}
	
	//为每个圆环启动对应的动画，idleSet 表示该圆环在这一帧保持不变
	private  void applyFrame(AnimationSet ring5Set,AnimationSet  ring6Set,AnimationSet  ring7Set,AnimationSet  ring1Set,AnimationSet  ring2Set,
					AnimationSet  ring3Set,AnimationSet  ring4Set){
		// The position in this array is the ringImages index, with ring5 first.
		AnimationSet aSets[] = { ring5Set, ring6Set, ring7Set, ring1Set, ring2Set, ring3Set,
				ring4Set };

		for (int i = 0; i < aSets.length; i++) {
			if (idleSet != aSets[i]) {
				ringImages.get(i).startAnimation(aSets[i]);
			}
		}
	}
	
	private void clearAnimations() {
		for(Iterator<ImageView> iter = ringImages.iterator();iter.hasNext();) {
			ImageView aImageView = iter.next();
			// Removing the animation also removes its filled-after scale and alpha, so the ring
			// returns to the size and opacity the layout gives it. invalidate requests the redraw
			// that shows this.
			aImageView.clearAnimation();
			aImageView.invalidate();
		}
	}
}
