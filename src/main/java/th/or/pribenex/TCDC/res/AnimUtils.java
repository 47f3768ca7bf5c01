package th.or.pribenex.TCDC.res;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides of the reader's tool panels, each by the panel's own width or height over 500 ms. The
 * reader hides a panel 500 ms after starting its slide-out.
 */
public class AnimUtils {
	
	private static final long DURATION = 500;
	
	/** Right panel coming in from the right edge. */
	public static Animation getSlideLeftFromRight() {
		return slide(1f, 0f, 0f, 0f, false);
	}
	
	/** Right panel going out past the right edge. */
	public static Animation getSlideRightFromLeft() {
		return slide(0f, 1f, 0f, 0f, true);
	}
	
	/** Top panel going out past the top edge. */
	public static Animation getSlideUpToOver() {
		return slide(0f, 0f, 0f, -1f, true);
	}
	
	/** Bottom panel going out past the bottom edge. */
	public static Animation getSlideDownToBottom() {
		return slide(0f, 0f, 0f, 1f, true);
	}
	
	/** Top panel coming in from above the top edge. */
	public static Animation getSlideDownFromOver() {
		return slide(0f, 0f, -1f, 0f, false);
	}
	
	/** Bottom panel coming in from below the bottom edge. */
	public static Animation getSlideUpFromBottom() {
		return slide(0f, 0f, 1f, 0f, false);
	}
	
	private static Animation slide(float fromX, float toX, float fromY, float toY, boolean isOut) {
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		anim.setDuration(DURATION);
		// A slid-out panel stays out of sight until the reader hides it.
		anim.setFillAfter(isOut);
		return anim;
	}
}
