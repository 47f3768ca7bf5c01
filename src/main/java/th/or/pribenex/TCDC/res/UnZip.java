package th.or.pribenex.TCDC.res;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips location/fileName into zipLocation, run as execute(fileName, location, zipLocation).
 * Progress and the outcome reach the listener on the UI thread, so the next download can start
 * from onUnzipComplete.
 */
public class UnZip extends AsyncTask<String, Integer, String> {
	
	private ProgressBar m_progress;
	private double m_share;
	private Utils.OnDownloadListener m_listener;
	private String m_location;
	private int oldProg = 0;
	private volatile boolean m_isAbort = false;

	/**
	 * The bar is advanced by share * 100 in all, in step with the entries written; the download
	 * before took the same share of it.
	 */
	public UnZip(Context context, ProgressBar progress, double share, Utils.OnDownloadListener listener) {
		m_progress = progress;
		m_share = share;
		m_listener = listener;
	}

	/**
	 * Stops the unzip at its next entry; the listener then gets the cancel of an aborted download
	 * in place of onUnzipComplete.
	 */
	public void abort() {
		m_isAbort = true;
	}

	/**
	 * Returns null when every entry was written, otherwise the error description.
	 */
	@Override
	protected String doInBackground(String... params) {
		m_location = params[1];
		File targetFolder = new File(params[2]);
		
		try {
			ZipFile zip = new ZipFile(new File(params[1], params[0]));
			try {
				int total = zip.size();
				int current = 0;
				byte[] buffer = new byte[8192];
				int len;
				Enumeration<? extends ZipEntry> entries = zip.entries();
				
				while (!m_isAbort && entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File file = new File(targetFolder, entry.getName());
					
					if (entry.isDirectory()) {
						file.mkdirs();
					} else {
						file.getParentFile().mkdirs();
						InputStream in = zip.getInputStream(entry);
						OutputStream out = new FileOutputStream(file);
						try {
							while ((len = in.read(buffer)) != -1) {
								out.write(buffer, 0, len);
							}
						} finally {
							out.close();
							in.close();
						}
					}
					
					current++;
					publishProgress(current, total);
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return e.toString();
		}
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (m_progress != null) {
			int prog = (int) (((double) values[0] / (double) values[1]) * 100 * m_share);
			if (prog != oldProg) {
				m_progress.setProgress(m_progress.getProgress() + (prog - oldProg));
				oldProg = prog;
			}
		}
		if (m_listener != null) {
			m_listener.onUnziping(values[0], values[1]);
		}
	}
	
	@Override
	protected void onPostExecute(String errDesc) {
		if (m_listener != null) {
			if (m_isAbort) {
				m_listener.onDownloadComplete(false, "", 0, DownloadFile.ABORT_DESC);
			} else if (errDesc == null) {
				m_listener.onUnzipComplete(m_location);
			} else {
				m_listener.onUnzipError(errDesc);
			}
		}
	}
}
