/*
 * Base class for fragments that builds each screen in a fixed order and routes network results to
 * subclass hooks. onCreate forces the English locale and calls initialize, onViewCreated stores
 * the root view and calls initFragment, and onActivityCreated hands the shared AQuery to
 * initConnection. The getCallBack methods wrap AQuery responses so that a non-null result reaches
 * onConnectionComplete and anything else reaches onConnectionError, and the progress dialog is
 * dismissed either way. Two static members, a Class-keyed listener table and one Bundle, are
 * shared by every instance, so fragments can signal one another and pass values.
 */
package th.or.pribenex.TCDC.core;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AdvanceFragment extends Fragment {

	private View mView;
	private AdvanceFragmentActivity m_act;
    protected AQuery m_aQuery;
    protected LayoutInflater m_inflater;
    private Configuration config;
    /**
     * Shared by all AdvanceFragment instances and created on the first
     * setOnFragmentStateChangedListener call; it holds at most one listener per class key.
     */
    private static Hashtable<Class<?>, OnFragmentStateChangedListener> h_fmStateListener;
    /**
     * One Bundle shared by every instance and created lazily by each accessor below, so a value
     * put by one fragment can be read by any other.
     */
    private static Bundle m_bundle;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an AdvanceFragmentActivity, otherwise this cast throws
        // ClassCastException.
        m_act = (AdvanceFragmentActivity) getActivity();
        m_aQuery = new AQuery(getActivity());
        // The current configuration is copied before the locale changes so the rest of it is kept.
        // updateConfiguration then applies English to the activity's Resources, which affects
        // strings and formats loaded afterwards.
        config = new Configuration(getResources().getConfiguration());
		config.locale = Locale.ENGLISH;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        // Runs last, so subclasses can already use m_act and m_aQuery inside initialize.
        initialize(savedInstanceState);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
        m_inflater = getActivity().getLayoutInflater();

        // Stored before initFragment so that findViewById works inside it.
        mView = view;
        // Consume all touches on the fragment's root view
        mView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true marks the event as handled, so it does not reach views lying
				// under this fragment, such as an earlier fragment kept in the same container by
				// add. Child views of the root still get touches first.
				return true;
			}
		});

        initFragment();
	}

    /**
     * Searches only this fragment's root view. It works from onViewCreated on, because mView is
     * null before then.
     */
    protected View findViewById (int id) {
        return mView.findViewById(id);
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after initFragment, so connection code can fill the views that initFragment set up.
        initConnection(m_aQuery);
	}

	abstract public void initialize (Bundle savedInstanceState);
    abstract protected void initFragment ();
    abstract public void initConnection (AQuery aQuery);
    /**
     * The overload is chosen by result type: the string, JSONObject and JSONArray callbacks below
     * each call the matching one.
     */
    abstract public void onConnectionComplete (String url, String result);
    abstract public void onConnectionComplete (String url, JSONObject m_jsonObject);
    abstract public void onConnectionComplete (String url, JSONArray m_JSONArray);
    abstract public void onConnectionError (String str_errorMsg);

    protected Fragment getParent () {
    	return this;
    }
    
    /**
     * Delegates to the host activity, which closes any dialog already showing before opening the
     * new one.
     */
    public void showProgressDialog (String str_title, String str_desc) {
    	((AdvanceFragmentActivity) getActivity()).showProgressDialog(str_title, str_desc);
    }

    
    public void dismissProgressDialog () {
    	getAdvanceFragmentActivity().dismissProgressDialog();
    }

    public AdvanceFragmentActivity getAdvanceFragmentActivity () {
    	return m_act;
    }
	
    protected AQuery getAQuery () {
    	return m_aQuery;
    }
    
    private AjaxCallback<JSONObject> m_ajaxCallback_JsObject;
    protected AjaxCallback<JSONObject> getCallBackJsObject () {
    	// Each call builds a new callback and replaces the one stored by the previous call. Any
    	// null result, whatever its cause, goes to onConnectionError with the status message.
    	m_ajaxCallback_JsObject = new AjaxCallback<JSONObject>() {

    		@Override
    		public void callback(String url, JSONObject json, AjaxStatus status) {
    			if (json != null) {
    				onConnectionComplete(url, json);
    			} else {
    				onConnectionError(status.getMessage());
    			}
    			// Runs on success and on error alike, so a dialog opened with showProgressDialog
    			// closes after either.
    			dismissProgressDialog();
    		}
    	};
    	
    	return m_ajaxCallback_JsObject;
    }
    
    private AjaxCallback<JSONArray> m_ajaxCallback_JsArray;
    protected AjaxCallback<JSONArray> getCallBackJsArray () {
    	// Same pattern as getCallBackJsObject, for a JSONArray body.
    	m_ajaxCallback_JsArray = new AjaxCallback<JSONArray>() {

    		@Override
    		public void callback(String url, JSONArray json, AjaxStatus status) {
    			if (json != null) {
    				onConnectionComplete(url, json);
    			} else {
    				onConnectionError(status.getMessage());
    			}
    			dismissProgressDialog();
    		}
    	};
    	
    	return m_ajaxCallback_JsArray;
    }
    
    private AjaxCallback<String> m_ajaxCallback_string;
    protected AjaxCallback<String> getCallBackString () {
    	// Same pattern as getCallBackJsObject, for the raw text of the response.
    	m_ajaxCallback_string = new AjaxCallback<String>() {

    		@Override
    		public void callback(String url, String str_result, AjaxStatus status) {
    			if (str_result != null) {
    				onConnectionComplete(url, str_result);
    			} else {
    				onConnectionError(status.getMessage());
    			}
    			dismissProgressDialog();
    		}
    	};
    	
    	return m_ajaxCallback_string;
    }
    
    @Override
    public void onDestroy() {
    	// Drops only the listener keyed by this fragment's own runtime class; entries stored under
    	// other keys stay.
    	removeOnFragmentStateChangedListener(getClass());
    	super.onDestroy();
    }

    /**
     * Receives signals sent through the static table. where_class is the key that receives the
     * call and from_class is the sender, both as passed to the call methods.
     */
    public static interface OnFragmentStateChangedListener {
    	public void onFragmentStarted (Class<?> where_class, Class<?> from_class);
    	public void onFragmentFinished (Class<?> where_class, Class<?> from_class);
    	public void onFragmentUpdated (Class<?> where_class, Class<?> from_class, android.os.Bundle m_bundle);
    	public void onGlobalFragmentFinished ();
    	public void onGlobalFragmentUpdated ();
    }
    
    /**
     * Registering again under the same class replaces the earlier listener.
     */
    protected void setOnFragmentStateChangedListener (Class<?> m_class, OnFragmentStateChangedListener m_fmStateChildListener) {
    	if (h_fmStateListener == null) h_fmStateListener = new Hashtable<Class<?>, OnFragmentStateChangedListener>();
		h_fmStateListener.put(m_class, m_fmStateChildListener);
    }
    
    /**
     * Notifies every registered listener, in no fixed Hashtable order. Nothing happens before the
     * first registration.
     */
    protected void callGlobalFragmentFinish () {
    	if (h_fmStateListener != null) { 
    		Enumeration<Class<?>> m_keys = h_fmStateListener.keys();
			while(m_keys.hasMoreElements()) {
				h_fmStateListener.get(m_keys.nextElement()).onGlobalFragmentFinished();
		    }
    	}
    }
    
    /**
     * The same broadcast as callGlobalFragmentFinish, but it calls onGlobalFragmentUpdated.
     */
    protected void callGlobalFragmentUpdate () {
    	if (h_fmStateListener != null) { 
    		Enumeration<Class<?>> m_keys = h_fmStateListener.keys();
			while(m_keys.hasMoreElements()) {
				h_fmStateListener.get(m_keys.nextElement()).onGlobalFragmentUpdated();
		    }
    	}
    }
    
    /**
     * Targets only the listener stored under where_class and does nothing if none is registered.
     * For example, callFragmentStart(B.class, A.class) reaches B's listener as
     * onFragmentStarted(B.class, A.class).
     */
    protected void callFragmentStart (Class<?> where_class, Class<?> from_class) {
    	if (h_fmStateListener != null && h_fmStateListener.containsKey(where_class)) {
			h_fmStateListener.get(where_class).onFragmentStarted(where_class, from_class);
    	}
    }
    
    protected void callFragmentFinish (Class<?> where_class, Class<?> from_class) {
    	if (h_fmStateListener != null && h_fmStateListener.containsKey(where_class)) {
			h_fmStateListener.get(where_class).onFragmentFinished(where_class, from_class);
    	}
    }
    
    protected void callFragmentUpdate (Class<?> where_class, Class<?> from_class, android.os.Bundle m_bundle) {
    	if (h_fmStateListener != null && h_fmStateListener.containsKey(where_class)) {
			h_fmStateListener.get(where_class).onFragmentUpdated(where_class, from_class, m_bundle);
    	}
    }
    
    protected void removeOnFragmentStateChangedListener (Class<?> m_class) {
    	if (h_fmStateListener != null) {
    		h_fmStateListener.remove(m_class);
    	}
    }
    
    protected void putIntMainBundle (String key, int value) {
    	if (m_bundle == null) m_bundle = new Bundle();
    	m_bundle.putInt(key, value);
    }
    
    protected int getIntMainBundle (String key) {
    	if (m_bundle == null) m_bundle = new Bundle();
    	// Bundle.getInt returns 0 for a missing key, so an unset value and a stored 0 look the
    	// same.
    	return m_bundle.getInt(key);
    }
    
    protected void putStringMainBundle (String key, String value) {
    	if (m_bundle == null) m_bundle = new Bundle();
    	m_bundle.putString(key, value);
    }
    
    protected String getStringMainBundle (String key) {
    	if (m_bundle == null) m_bundle = new Bundle();
    	// Returns null for a missing key.
    	return m_bundle.getString(key);
    }
    
    protected Bundle getMainBundle () {
    	if (m_bundle == null) m_bundle = new Bundle();
    	// Returns the live shared Bundle, so changes made to it are seen by every fragment.
    	return m_bundle;
    }
    
    protected void clearMainBundle () {
    	if (m_bundle == null) m_bundle = new Bundle();
    	// Empties the shared Bundle but keeps the same object, so references taken from
    	// getMainBundle stay valid.
    	m_bundle.clear();
    }
    
    public String getClassTag (Class<?> classT) {
    	// The fully qualified class name is used as the fragment tag, so two fragments of the same
    	// class share one tag.
    	return classT.getName();
    }

    public String getClassTag () {
    	return getClass().getName();
    }
    
    protected AdvanceFragmentDialog showDialog (int layout_id, int type, AdvanceFragmentDialog.OnViewCreated listener) {
    	FragmentManager m_fragmentManager = ((AdvanceFragmentActivity) getActivity()).
    			getSupportFragmentManager();

    	FragmentTransaction ft = m_fragmentManager.beginTransaction();
    	// Every dialog from showDialog uses the tag "dialog", so an earlier one is found here and
    	// removed in this same transaction, and the new dialog takes its place.
    	Fragment prev = m_fragmentManager.findFragmentByTag("dialog");
    	if (prev != null) ft.remove(prev);
    	// Recording the transaction lets Back undo it, which closes the new dialog and brings back
    	// any dialog removed above.
    	ft.addToBackStack(null);

    	AdvanceFragmentDialog m_advFragmentDialog = AdvanceFragmentDialog.newInstance(layout_id, type, listener);
    	// show commits the transaction, so no separate commit is needed.
    	m_advFragmentDialog.show(ft, "dialog");
    	return m_advFragmentDialog;
    }
    
    // Custom Size
    protected AdvanceFragmentDialog showDialog (
    		int layout_id, int type, int width, int height, AdvanceFragmentDialog.OnViewCreated listener) {
    	FragmentManager m_fragmentManager = ((AdvanceFragmentActivity) getActivity()).
    			getSupportFragmentManager();

    	FragmentTransaction ft = m_fragmentManager.beginTransaction();

    	Fragment prev = m_fragmentManager.findFragmentByTag("dialog");
    	if (prev != null) ft.remove(prev);
    	ft.addToBackStack(null);

    	// Width and height become the minimum size of the dialog's root view, applied only when
    	// neither is -1.
    	AdvanceFragmentDialog m_advFragmentDialog = 
    			AdvanceFragmentDialog.newInstance(layout_id, type, width, height, listener);
    	m_advFragmentDialog.show(ft, "dialog");
    	return m_advFragmentDialog;
    }
    
    /**
     * Creates the dialog without showing it, with no custom size.
     */
    protected AdvanceFragmentDialog newDialog (int layout_id, int type, AdvanceFragmentDialog.OnViewCreated listener) {
    	return AdvanceFragmentDialog.newInstance(layout_id, type, listener);
    }
}
