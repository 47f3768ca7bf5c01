/*
 * Runs Utils.downloadFile on book zips under BOOK_ZIPS and records each OnDownloadListener
 * callback as one string in m_calls, so a test can compare the exact sequence. record also notes
 * whether any callback ran off the main looper. The cases are a full download and unzip, an abort
 * before the download runs, an abort during the unzip, and an HTTP 404. AppTestCase helpers that
 * hold and release background work place abortDownloadFile at a set point.
 */
package th.or.pribenex.TCDC.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import th.or.pribenex.TCDC.AppTestCase;

/** The download and unzip rules the shelf's book download rests on, run through Utils.downloadFile as the shelf runs them. */
public class DownloadRulesTest extends AppTestCase {

	private static final String BOOK_ZIPS = "http://www.bookshelf.example/appstore/tcdcbook/";

	private Context m_context;
	private ProgressBar m_bar;
	private String m_download;
	private final List<String> m_calls = new ArrayList<String>();
	private boolean m_offMainThread;

	@Before
	public void setUp() {
		m_context = RuntimeEnvironment.getApplication();
		// The main folder is set up before BOOKDOSE_MAIN_PATH is read to build the download path.
		Utils.initMainFolder(m_context);
		m_download = Utils.BOOKDOSE_MAIN_PATH + "/download";
		// Horizontal style with a max of 100 gives a determinate bar whose progress can be
		// checked.
		m_bar = new ProgressBar(m_context, null, android.R.attr.progressBarStyleHorizontal);
		m_bar.setMax(100);
	}

	@Test
	public void zipIsUnpackedIntoTheBookFolderWithItsShareOfProgress() {
		File html = new File(Utils.BOOKDOSE_MAIN_PATH + "/book/10122026_00001_7/00001html");
		// The zip is saved as m_download/00001html.zip and unpacked into the html book folder
		// passed as the last path.
		Utils.downloadFile(m_context, m_bar, BOOK_ZIPS + "00001/app/00001html.zip", m_download, "00001html.zip", html.getPath(), recorder());

		assertTrue(waitFor(() -> m_calls.contains("unzipComplete " + m_download)));
		// One unziping call per entry, 1/2 then 2/2, then unzipComplete with the download folder.
		assertEquals(List.of("unziping 1/2", "unziping 2/2", "unzipComplete " + m_download), m_calls);
		// Every callback must run on the main looper.
		assertFalse(m_offMainThread);
		assertEquals(32, m_bar.getProgress());
		assertTrue(new File(html, "html01.html").length() > 0);
		assertTrue(new File(html, "html02.html").length() > 0);
	}

	@Test
	public void abortedDownloadReportsCancelByUser() {
		holdBackgroundWork();
		// For this pdf zip the unzip target is the download folder itself.
		Utils.downloadFile(m_context, m_bar, BOOK_ZIPS + "00002/app/00002pdf.zip", m_download, "00002pdf.zip", m_download, recorder());
		// Abort is called while the background work is held, so it is already set when the
		// download starts.
		Utils.abortDownloadFile();
		releaseBackgroundWork();

		assertTrue(waitFor(() -> !m_calls.isEmpty()));
		// The double space comes from an empty file path, and the size is 0.
		assertEquals(List.of("complete false  0 Download was not complete. Cancel by user"), m_calls);
		assertFalse(new File(m_download, "00002pdf.zip").exists());
	}

	@Test
	public void abortWhileUnzippingReportsCancelByUser() {
		File html = new File(Utils.BOOKDOSE_MAIN_PATH + "/book/10122026_00001_8/00001html");
		Utils.downloadFile(m_context, m_bar, BOOK_ZIPS + "00001/app/00001html.zip", m_download, "00001html.zip", html.getPath(), recorder());
		// The unzip is paused at its first entry, so the abort lands in the middle of unpacking.
		holdTheFirstUnzip();
		Utils.abortDownloadFile();
		releaseBackgroundWork();

		assertTrue(waitFor(() -> !m_calls.isEmpty()));
		// Waits a little more after the first callback, so any late callback would show up in the
		// size check.
		idle(100);
		assertEquals(List.of("complete false  0 Download was not complete. Cancel by user"), m_calls);
		// No entry of the aborted unzip is left in the book folder.
		assertFalse(new File(html, "html01.html").exists());
	}

	@Test
	public void httpErrorReportsAFailedDownload() {
		Utils.downloadFile(m_context, m_bar, BOOK_ZIPS + "00099/app/00099html.zip", m_download, "00099html.zip", m_download, recorder());

		assertTrue(waitFor(() -> !m_calls.isEmpty()));
		// Passing m_calls as the message prints every recorded call if the check fails.
		assertTrue(m_calls.toString(), m_calls.get(0).startsWith("complete false  0 HTTP 404"));
		assertEquals(1, m_calls.size());
		// A failed request leaves the bar at 0 and leaves no zip file behind.
		assertEquals(0, m_bar.getProgress());
		assertFalse(new File(m_download, "00099html.zip").exists());
	}

	private Utils.OnDownloadListener recorder() {
		return new Utils.OnDownloadListener() {
			@Override
			public void onUnziping(int currentSize, int totalSize) {
				record("unziping " + currentSize + "/" + totalSize);
			}

			@Override
			public void onUnzipError(String desc) {
				record("unzipError " + desc);
			}

			@Override
			public void onUnzipComplete(String filePath) {
				record("unzipComplete " + filePath);
			}

			@Override
			public void onDownloadComplete(boolean isSuccess, String file_path, long file_size, String message) {
				record("complete " + isSuccess + " " + file_path + " " + file_size + " " + message);
			}
		};
	}

	private void record(String call) {
		// The |= keeps the flag true once any callback has run off the main looper.
		m_offMainThread |= Looper.myLooper() != Looper.getMainLooper();
		m_calls.add(call);
	}
}
