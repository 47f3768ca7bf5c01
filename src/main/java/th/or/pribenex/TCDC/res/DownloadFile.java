package th.or.pribenex.TCDC.res;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url into a file. Run as execute(url, fileName, filePath); the file is written to
 * filePath/fileName. Progress and the outcome reach the listener on the UI thread.
 */
public class DownloadFile extends AsyncTask<String, Integer, String> {
	
	static final String ABORT_DESC = "Download was not complete. Cancel by user";
	
	private DownloadListener m_listener;
	private String m_fileName;
	private volatile boolean m_isAbort = false;

	public DownloadFile(DownloadListener listener) {
		m_listener = listener;
	}
	
	/**
	 * Stops the download at its next read; the listener then gets ABORT_DESC as the error (the
	 * shelf screen compares that exact text), also when the file was already in but not yet
	 * handed on.
	 */
	public void abort() {
		m_isAbort = true;
	}

	/**
	 * Returns null when the whole file was written, otherwise the error description; an aborted
	 * download leaves no file, and onPostExecute reports it.
	 */
	@Override
	protected String doInBackground(String... params) {
		m_fileName = params[1];
		File file = new File(params[2], params[1]);
		HttpURLConnection connection = null;
		
		try {
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return "HTTP " + code + " " + connection.getResponseMessage();
			}
			
			int totalSize = connection.getContentLength();
			int currentSize = 0;
			byte[] buffer = new byte[8192];
			int len;
			
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				while (!m_isAbort && (len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					currentSize += len;
					// A missing Content-Length (-1) gives no progress to report.
					if (totalSize > 0) {
						publishProgress(currentSize, totalSize);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			
			if (m_isAbort) {
				file.delete();
			}
		} catch (IOException e) {
			// A part-written file must not pass for a downloaded one.
			file.delete();
			return e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		m_listener.onDownloading(values[0], values[1]);
	}
	
	@Override
	protected void onPostExecute(String errDesc) {
		if (m_isAbort) {
			m_listener.onDownloadError(ABORT_DESC);
		} else if (errDesc == null) {
			m_listener.onDownloadComplete(m_fileName);
		} else {
			m_listener.onDownloadError(errDesc);
		}
	}
	
	public interface DownloadListener {
		public void onDownloading(int currentSize, int totalSize);
		public void onDownloadComplete(String fileName);
		public void onDownloadError(String desc);
	}
}
