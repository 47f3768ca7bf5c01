/*
 * Plays the video named by the intent's resource path in a VideoView with a standard media
 * controller, starting as soon as the screen opens.
 */
package th.or.pribenex.TCDC.act;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY;

public class PDFVideoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video);

		String str_videoFilePath = getIntent().getExtras().getString(BUNDLE_KEY.KEY_FILE_PATH_RESOURCE.getValue());
		VideoView m_video = (VideoView) findViewById(R.id.activity_video_display);
		m_video.setVideoURI(Uri.parse(str_videoFilePath));	
		// These calls place the video surface above the window and its other media layers.
		m_video.setZOrderOnTop(true);
		m_video.setZOrderMediaOverlay(true);
		MediaController m_mc = new MediaController(this);
		m_video.setMediaController(m_mc);
		m_video.start();
	}
}
