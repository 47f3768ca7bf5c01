package th.or.pribenex.TCDC.res;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Watches the touches handed to onTouchEvent and reports taps, double taps and swipes to its
 * listener. It only observes: the caller decides whether the touch is consumed.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {
	
	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;
	
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;
	
	private GestureDetector m_detector;
	private SimpleGestureListener m_listener;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		m_detector = new GestureDetector(context, this);
		m_listener = listener;
	}
	
	public void onTouchEvent(MotionEvent event) {
		m_detector.onTouchEvent(event);
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Comes only once the double-tap timeout has passed without a second tap.
		m_listener.onSingleTap();
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		m_listener.onDoubleTap();
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null) {
			return false;
		}
		
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		
		// The longer axis decides the direction.
		if (Math.abs(dx) >= Math.abs(dy)) {
			if (Math.abs(dx) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
				m_listener.onSwipe((dx > 0) ? SWIPE_RIGHT : SWIPE_LEFT);
				return true;
			}
		} else {
			if (Math.abs(dy) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
				m_listener.onSwipe((dy > 0) ? SWIPE_DOWN : SWIPE_UP);
				return true;
			}
		}
		
		return false;
	}
	
	public interface SimpleGestureListener {
		public void onSwipe(int direction);
		public void onDoubleTap();
		public void onSingleTap();
	}
}
