/*
 * Hosts AdvanceFragments and keeps a list of their tags alongside the FragmentManager back stack.
 * The ToBackStack methods push a class-name tag before committing; popBackStack, onBackPressed and
 * the detach methods remove tags, and popAllBackStack clears them. The tags let the activity find
 * the newest fragment to pop and answer containsBackStack, and the list is written to the saved
 * state and read back in onCreate. It also tracks screen size in pixels, display density and a
 * single progress dialog that fragments open and close through it.
 */
package th.or.pribenex.TCDC.core;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.ArrayList;
import java.util.Vector;

public class AdvanceFragmentActivity extends FragmentActivity {

	/**
	 * Held by each activity, so another activity's tags are never popped; it is saved with the
	 * instance state, so it survives activity recreation along with the fragment back stack.
	 */
	private Vector<String> v_backStackTag = new Vector<String>();
	/**
	 * Created with the activity on the main thread, so its callbacks run there. Here it is used
	 * only for delayed removals.
	 */
	private final Handler m_handler = new Handler();
	/**
	 * The one tracked progress dialog; each showProgressDialog replaces it, and it is kept after
	 * being dismissed.
	 */
	private ProgressDialog m_progress;
    /**
     * Screen size in pixels, measured in onCreate and again in onConfigurationChanged.
     */
    private int screenWidth, screenHeight;
    private DisplayMetrics m_metrics;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restored before super.onCreate, which recreates saved fragments, so the list is filled
		// before they are created.
		if (savedInstanceState != null) v_backStackTag.addAll(savedInstanceState.getStringArrayList("v_backStackTag"));
		
        // Display.getSize exists only from API 13 (HONEYCOMB_MR2); older versions use the
        // deprecated getWidth and getHeight.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }
        
        // The metrics are read only here and are not refreshed on a configuration change, so
        // getDensity keeps this value.
        Display m_display = getWindowManager().getDefaultDisplay();
    	m_metrics = new DisplayMetrics();
    	m_display.getMetrics(m_metrics);
    	
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(
			android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Runs only for changes the activity declares it handles; other changes recreate the
        // activity, and onCreate measures again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }
	}

	public void addFragmentToBackStack (int id, AdvanceFragment m_advFragment) {
		// The tag is pushed before the commit. add keeps the earlier fragment in the container
		// underneath this one.
		v_backStackTag.add(m_advFragment.getClassTag());
		
		FragmentTransaction m_fmTransaction = getSupportFragmentManager().beginTransaction();
		m_fmTransaction.add(id, m_advFragment, m_advFragment.getClassTag());
		m_fmTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// The entry has no name, so pops go by order, and the newest entry matches the last tag in
		// v_backStackTag.
		m_fmTransaction.addToBackStack(null);
		m_fmTransaction.commit();
	}

	public void addFragmentToBackStack (int id, AdvanceFragment m_advFragment, 
			android.support.v4.app.FragmentManager.OnBackStackChangedListener listener) {

		v_backStackTag.add(m_advFragment.getClassTag());
		FragmentManager m_fmManager = getSupportFragmentManager();
		// A listener given again is registered once, so it is not called twice per change.
		m_fmManager.removeOnBackStackChangedListener(listener);
		m_fmManager.addOnBackStackChangedListener(listener);

		FragmentTransaction m_fmTransaction = m_fmManager.beginTransaction();
		m_fmTransaction.add(id, m_advFragment, m_advFragment.getClassTag());
		m_fmTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		m_fmTransaction.addToBackStack(null);
		m_fmTransaction.commit();
	}

	/**
	 * No back-stack entry and no recorded tag are made, so popBackStack and containsBackStack do
	 * not see this fragment, though findFragmentByTag still does.
	 */
	public void addFragment (int id, AdvanceFragment m_advFragment) {
		FragmentTransaction m_fmTransaction = getSupportFragmentManager().beginTransaction();
		m_fmTransaction.add(id, m_advFragment, m_advFragment.getClassTag());
		m_fmTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		m_fmTransaction.commit();
	}

	public void replaceFragment (int id, AdvanceFragment m_advFragment) {
		FragmentTransaction m_fmTransaction = getSupportFragmentManager().beginTransaction();
		// No tag is given here, so removeFragment and findFragmentByTag cannot find this fragment
		// by its class name.
		m_fmTransaction.replace(id, m_advFragment);
		m_fmTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		m_fmTransaction.commit();
	}

	public void replaceFragmentToBackStack (int id, AdvanceFragment m_advFragment) {
		v_backStackTag.add(m_advFragment.getClassTag());

		FragmentTransaction m_fmTransaction = getSupportFragmentManager().beginTransaction();
		m_fmTransaction.replace(id, m_advFragment, m_advFragment.getClassTag());
		m_fmTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		m_fmTransaction.addToBackStack(null);
		m_fmTransaction.commit();
	}

	/**
	 * Commits at once, and commit throws IllegalStateException once the state has been saved. The
	 * tag list is not changed.
	 */
	public void removeFragment(final String tag) {
				FragmentManager m_fmManager = getSupportFragmentManager();
				m_fmManager.beginTransaction().remove(m_fmManager
						.findFragmentByTag(tag)).commit();
	}

	public void removeFragmentWithDelayed(final String tag, final int delayMillis) {
		// Runs on the main thread; a removal still waiting when the activity is destroyed is
		// dropped, and one due after the state is saved is not kept in that state.
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				FragmentManager m_fmManager = getSupportFragmentManager();
				m_fmManager.beginTransaction().remove(m_fmManager
						.findFragmentByTag(tag)).commitAllowingStateLoss();
			}
		}, delayMillis);

	}

	/**
	 * Tags are class names, so this is true if any fragment of that class still has its tag in the
	 * list. It scans the whole list in linear time.
	 */
	public boolean containsBackStack (String tag) {
		for (int i = 0, i_size = v_backStackTag.size(); i < i_size; i++) {
			if (v_backStackTag.get(i).equals(tag)) {
				return true;
			}
		}
		
		return false;
	}

	public boolean hasBackStack () {
		return v_backStackTag.size() > 0;
	}

	public void popBackStack () {
		if (v_backStackTag.size() != 0) {
			FragmentManager m_fmManager = getSupportFragmentManager();
			// The newest tag names the top fragment. The cast requires an AdvanceFragment to be
			// found under that tag.
			AdvanceFragment m_advFragment = (AdvanceFragment) m_fmManager.
					findFragmentByTag(v_backStackTag.get(v_backStackTag.size() - 1));
			// Its state listener is dropped here, before the pop, instead of waiting for its
			// onDestroy.
			m_advFragment.removeOnFragmentStateChangedListener(m_advFragment.getClass());

			// FragmentManager carries out the pop later, but the tag is removed at once. Example:
			// tags [A, B] pop B's entry and leave [A].
			getSupportFragmentManager().popBackStack();
			v_backStackTag.remove(v_backStackTag.size() - 1);
		}
	}
	
	public void popAllBackStack () {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		v_backStackTag.clear();
	}

    public void showProgressDialog (final String str_title, final String str_desc) {
    	// Posted to the UI thread so it can be called from any thread.
    	runOnUiThread(new Runnable() {
    		
    		@Override
    		public void run() {
    			// A dialog still showing is closed first, so replacing the reference does not
    			// leave it open with no handle.
    			if (m_progress != null && m_progress.isShowing()) m_progress.dismiss();
		    	m_progress = ProgressDialog.show(AdvanceFragmentActivity.this, str_title, str_desc);
		        m_progress.setIndeterminate(true);
		        // Back cancels the dialog, but a touch outside it does not.
		        m_progress.setCancelable(true);
		        m_progress.setCanceledOnTouchOutside(false);
		        m_progress.setInverseBackgroundForced(true);
    		}
    	});
    }
    
    public void dismissProgressDialog () {
    	runOnUiThread(new Runnable() {
    		
    		@Override
    		public void run() {
    			// m_progress is never cleared, so this may dismiss a dialog that is already
    			// closed, which has no effect.
    			if (m_progress != null) m_progress.dismiss();
    		}
    	});
    }
    
    public void detachByTag (String tag) {
    	// Handles only the first matching tag. With tags [A, B, A], detachByTag(A) removes index 0
    	// and leaves [B, A], and the fragment's back-stack entry is not popped.
    	for (int i = 0, i_pSize = v_backStackTag.size(); i < i_pSize; i++) {
    		if (v_backStackTag.get(i).equals(tag)) {
    			FragmentManager m_fmManager = getSupportFragmentManager();
    			FragmentTransaction m_fmTransaction = m_fmManager.beginTransaction();
    			m_fmTransaction.detach(m_fmManager.findFragmentByTag(tag));
    			v_backStackTag.remove(i);
    			m_fmTransaction.commit();
    			break;
    		}
    	}
    }
    
    public void detachAllTag () {
    	// Detaches the oldest first, one transaction per tag, until the list is empty.
    	while (v_backStackTag.size() > 0) {
    			FragmentManager m_fmManager = getSupportFragmentManager();
    			FragmentTransaction m_fmTransaction = m_fmManager.beginTransaction();
    			m_fmTransaction.detach(m_fmManager.findFragmentByTag(v_backStackTag.get(0)));
    			v_backStackTag.remove(0);
    			m_fmTransaction.commit();
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Copied into an ArrayList because putStringArrayList needs that type.
    	outState.putStringArrayList("v_backStackTag", new ArrayList<String>(v_backStackTag));
    }
    
    @Override
    protected void onDestroy() {
    	// Passing null removes every pending callback and message on this handler.
    	m_handler.removeCallbacksAndMessages(null);
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	if (v_backStackTag.size() > 0) {
    		// Keeps the list in step with super.onBackPressed, which pops the FragmentManager back
    		// stack if it has entries and otherwise finishes the activity. Unlike popBackStack, no
    		// listener is removed.
    		v_backStackTag.remove(v_backStackTag.size() - 1);
    	}
    	super.onBackPressed();
    }
    
    public int getScreenWidth () {
    	return screenWidth;
    }
    
    public int getScreenHeight () {
    	return screenHeight;
    }
    
    /**
     * Uses the metrics read in onCreate; m_metrics is null before onCreate runs.
     */
    public float getDensity () {
    	return m_metrics.density;
    }
    
    public boolean isTablet () {
	    try {
	        // Compute screen size
	        DisplayMetrics dm = getResources().getDisplayMetrics();
	        // These locals shadow the pixel fields and hold inches, pixels divided by dots per
	        // inch. Example: 1280 x 800 at 160 dpi gives 8.0 by 5.0 inches, a diagonal of about
	        // 9.43, so the result is true.
	        float screenWidth  = dm.widthPixels / dm.xdpi;
	        float screenHeight = dm.heightPixels / dm.ydpi;
	        double size = Math.sqrt(Math.pow(screenWidth, 2) +
	                             Math.pow(screenHeight, 2));
	        // Screens with a diagonal of at least 8 inches count as tablets
	        return size >= 8;
	    } catch(Exception t) {
	    
	    }
	    
	    // Reached only if the measurement threw, in which case the device is reported as not a
	    // tablet.
	    return false;
    }
}
