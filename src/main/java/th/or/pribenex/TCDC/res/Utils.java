/*
 * Static helpers for an Android reader app: they set up the app's folders on external storage,
 * derive a device ID, check connectivity, download a file and unzip it when it is a zip, delete
 * folder trees, lock and unlock screen rotation, guess whether the screen is a tablet, and render
 * a PDF page to a bitmap. BOOKDOSE_MAIN_PATH stays null until initMainFolder runs, so any path
 * built from it needs that call first. The downloadFile overloads store their running task and any
 * unzip in static fields, and abortDownloadFile cancels through those fields, so only the most
 * recent download can be aborted.
 */
package th.or.pribenex.TCDC.res;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import java.io.File;

import th.or.pribenex.TCDC.core.AdvanceFragmentActivity;

public class Utils {
	/**
	 * Root folder on external storage, assigned by initMainFolder; the BOOKDOSE_PATH_ENDSWITH_*
	 * suffixes are appended to it to form the subfolders.
	 */
	public static String BOOKDOSE_MAIN_PATH;
	public static final String BOOKDOSE_PW = "YOUR_PDF_PASSWORD";
	
	public static final String BOOKDOSE_PATH_ENDSWITH_BOOK = "/book";
	public static final String BOOKDOSE_PATH_ENDSWITH_DOWNLOAD = "/download";
	public static final String BOOKDOSE_PATH_ENDSWITH_THUMBNAIL = "/pdf/.thumbnail";
	public static final String BOOKDOSE_PATH_ENDSWITH_PREVIEW = "/pdf/preview";
	public static final String BOOKDOSE_PATH_ENDSWITH_COVER = "/pdf/.cover";
	public static final String BOOKDOSE_PATH_ENDSWITH_TMP_IMAGE = "/pdf/.tmpimg";

	private static final String BOOKDOSE_MAIN_FOLDER_NAME = "TCDC";
	
	/**
	 * Hold the latest download and unzip tasks; each new download replaces them, so
	 * abortDownloadFile reaches only the latest.
	 */
	private static DownloadFile downloadFile;
	private static UnZip unZip;
	
	public static void initMainFolder(Context context) {
		
		BOOKDOSE_MAIN_PATH = Environment.getExternalStorageDirectory() + "/" + BOOKDOSE_MAIN_FOLDER_NAME;
		
		File m_fileMain = new File(BOOKDOSE_MAIN_PATH);
		boolean canMkDirs = true;
		if(!m_fileMain.exists()){
			canMkDirs = m_fileMain.mkdirs();
		}
		// If the root folder is missing and cannot be created, none of the subfolders are
		// attempted either. The mkdirs results below are not checked, and mkdirs also creates the
		// shared /pdf parent, so the order of the four /pdf folders does not matter.
		if (canMkDirs) {
			File m_fileBook = new File(BOOKDOSE_MAIN_PATH + BOOKDOSE_PATH_ENDSWITH_BOOK);
			File m_fileDownload = new File(BOOKDOSE_MAIN_PATH + BOOKDOSE_PATH_ENDSWITH_DOWNLOAD);
			File m_fileTmpImg = new File(BOOKDOSE_MAIN_PATH + BOOKDOSE_PATH_ENDSWITH_TMP_IMAGE);
			File m_filePreview = new File(BOOKDOSE_MAIN_PATH + BOOKDOSE_PATH_ENDSWITH_PREVIEW);
			File m_fileThumbNail = new File(BOOKDOSE_MAIN_PATH + BOOKDOSE_PATH_ENDSWITH_THUMBNAIL);
			File m_fileCover = new File(BOOKDOSE_MAIN_PATH + BOOKDOSE_PATH_ENDSWITH_COVER);
			
			if(!m_fileBook.exists()){
				m_fileBook.mkdirs();
			}
			if(!m_fileDownload.exists()){
				m_fileDownload.mkdirs();
			}
			if(!m_fileTmpImg.exists()){
				m_fileTmpImg.mkdirs();
			}
			if(!m_filePreview.exists()){
				m_filePreview.mkdirs();
			}
			if(!m_fileThumbNail.exists()){
				m_fileThumbNail.mkdirs();
			}
			if(!m_fileCover.exists()){
				m_fileCover.mkdirs();
			}
		}
	}
	
	public static String findDeviceID(Context context) {

		String m_szDevIDShort;
		String ANDROID_ID = null;

	    // The fallback ID below is "35" followed by one digit per build field, 15 characters in
	    // total. Each digit is the field's length mod 10, so a BOARD of 12 characters adds "2".
	    // Devices with the same field lengths get the same ID.
	    ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	    if (ANDROID_ID == null) {
		    // Fall back to an ID derived from the build properties
		    m_szDevIDShort = "35" + 
			    (Build.BOARD.length()%10)
			    + (Build.BRAND.length()%10)
			    + (Build.CPU_ABI.length()%10)
			    + (Build.DEVICE.length()%10)
			    + (Build.DISPLAY.length()%10)
			    + (Build.HOST.length()%10)
			    + (Build.ID.length()%10)
			    + (Build.MANUFACTURER.length()%10)
			    + (Build.MODEL.length()%10)
			    + (Build.PRODUCT.length()%10)
			    + (Build.TAGS.length()%10)
			    + (Build.TYPE.length()%10)
			    + (Build.USER.length()%10);
		    ANDROID_ID = m_szDevIDShort;
	    }
	    
	    return ANDROID_ID;
	}
	
	/**
	 * True only when there is an active network and it reports both connected and available; the
	 * three checks return false at the first one that fails.
	 */
	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager conMgr =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo i = conMgr.getActiveNetworkInfo();
		if (i == null)
			return false;
		
		if (!i.isConnected())
			return false;
		
		if (!i.isAvailable())
			return false;
		
		return true;
		
	}

	public static void downloadFile(final Context context, AQuery m_aQuery, final ProgressBar m_progress, String str_url, String s_filePath, final String s_fileName, final String s_zipLocation, final OnDownloadListener listener) {
		final File file_target = new File(s_filePath, s_fileName);
		
		// The two overloads build the same listener. Progress is added to the bar as a change
		// since the last update rather than set outright, so any progress already on the bar is
		// kept. At half the bytes, prog is 50 * 0.16 = 8, and the bar grows by 8 minus the
		// previous prog.
		downloadFile = new DownloadFile(new DownloadFile.DownloadListener() {
			
			private int oldProg = 0;
			
			@Override
			public void onDownloading(int currentSize, int totalSize) {
				if (m_progress != null) {
					// download covers the first 16% of the progress bar
					int prog = (int)((((double)currentSize / (double)totalSize) * 100) * 0.16);
					if (prog != oldProg) {
						m_progress.setProgress(m_progress.getProgress() + (prog - oldProg));
						oldProg = prog;
					}
				}
			}
			
			@Override
			public void onDownloadError(String desc) {
				if (listener != null) {
					// A failure reports an empty path and a size of zero, along with the
					// downloader's description.
					listener.onDownloadComplete(false, "", 0, desc);
				}
			}
			
			@Override
			public void onDownloadComplete(String fileName) {
				if (file_target.getPath().endsWith(".zip")) {
					String tmp_filePath = file_target.getPath();
					// Everything before the last "/" is the folder holding the zip; the unzip
					// starts with the same 0.16 share and the caller's listener, which is then
					// given no download-complete call of its own.
					String location = tmp_filePath.substring(0, tmp_filePath.lastIndexOf("/"));
					unZip = new UnZip(context, m_progress, 0.16, listener);
					unZip.execute(s_fileName, location, s_zipLocation);
				}
				else {
					if (listener != null) {
						// A file that is not a zip finishes here, reporting its full path and its
						// length on disk.
						listener.onDownloadComplete(true, file_target.getPath(), file_target.length(), "success");
					}
				}
			}
		});
		downloadFile.execute(str_url, s_fileName, s_filePath);
	}
	
	public static void downloadFile(final Context context, final ProgressBar m_progress, String str_url, String s_filePath, final String s_fileName, final String s_zipLocation, final OnDownloadListener listener) {
		final File file_target = new File(s_filePath, s_fileName);
		
		downloadFile = new DownloadFile(new DownloadFile.DownloadListener() {
			
			private int oldProg = 0;
			
			@Override
			public void onDownloading(int currentSize, int totalSize) {
				if (m_progress != null) {
					// download covers the first 16% of the progress bar
					int prog = (int)((((double)currentSize / (double)totalSize) * 100) * 0.16);
					if (prog != oldProg) {
						m_progress.setProgress(m_progress.getProgress() + (prog - oldProg));
						oldProg = prog;
					}
				}
			}
			
			@Override
			public void onDownloadError(String desc) {
				if (listener != null) {
					listener.onDownloadComplete(false, "", 0, desc);
				}
			}
			
			@Override
			public void onDownloadComplete(String fileName) {
				if (file_target.getPath().endsWith(".zip")) {
					String tmp_filePath = file_target.getPath();
					String location = tmp_filePath.substring(0, tmp_filePath.lastIndexOf("/"));
					unZip = new UnZip(context, m_progress, 0.16, listener);
					unZip.execute(s_fileName, location, s_zipLocation);
				}
				else {
					if (listener != null) {
						listener.onDownloadComplete(true, file_target.getPath(), file_target.length(), "success");
					}
				}
			}
		});
		downloadFile.execute(str_url, s_fileName, s_filePath);
	}
	
	/**
	 * Call only after a download has been started through downloadFile. The unzip of a downloaded
	 * zip is aborted too.
	 */
	public static void abortDownloadFile() {
		downloadFile.abort();
		if (unZip != null) {
			unZip.abort();
		}
	}
	
	/**
	 * Deletes files and subfolders depth-first, and then deletes the folder itself. Failures
	 * inside the tree are ignored, so the result is only whether the top path could be deleted; it
	 * is false if the path did not exist.
	 */
	public static boolean deleteDirectory(File path) {
        if( path.exists() ) {
	        File[] files = path.listFiles();
	        // A regular file, or a folder that cannot be listed, gives null; the result is then
	        // whether the path itself could be deleted.
	        if (files == null) {
	            return path.delete();
	        }
	        for(int i=0; i<files.length; i++) {
	            if(files[i].isDirectory()) {
	                deleteDirectory(files[i]);
	            }
	            else {
	                files[i].delete();
	            }
	        }
        }
        return( path.delete() );
	}
	
	public static void disableRotation(AdvanceFragmentActivity activity) {
		int STABLE_ORIENTATION = activity.getResources().getConfiguration().orientation;
		// Display.getOrientation returns the display rotation, one of the Surface.ROTATION_*
		// values, not a Configuration orientation.
		final int SCREEN_ORIENTATION = activity.getWindowManager().getDefaultDisplay().getOrientation();
		
		// On phones these fall back to ActivityInfo's plain landscape and portrait. Only tablets
		// get the reverse values.
		int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		int SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		
		if (activity.isTablet()) {
			SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
		
        // Locks the activity to its current orientation, picking the request from the display
        // rotation and the current configuration. Portrait is upright at rotation 0, and at 270
        // on a device whose natural orientation is landscape; it is reversed at 90 and 180.
        switch (SCREEN_ORIENTATION) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
                // At ROTATION_90 with a portrait configuration, a tablet requests reverse portrait
                // and a phone plain portrait. A configuration that is neither portrait nor
                // landscape requests nothing.
                if (STABLE_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
                	activity.setRequestedOrientation(SCREEN_ORIENTATION == Surface.ROTATION_0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (STABLE_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
                	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;

            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
                if (STABLE_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
                	activity.setRequestedOrientation(SCREEN_ORIENTATION == Surface.ROTATION_180 ? SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (STABLE_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
                	// At ROTATION_180 or ROTATION_270 with a landscape configuration, a tablet
                	// requests reverse landscape.
                	activity.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
        }
	}
	
	public static void enableRotation(Activity activity) {
        // Hands orientation back to the sensor, undoing the lock set by disableRotation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	public static boolean isTablet(Context context) {
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			
			// Pixels divided by dots per inch gives the size in inches. A 1080 x 1920 screen at
			// 420 dpi is about 2.57 by 4.57 inches, with a diagonal near 5.24, which is under the
			// 6-inch threshold and gives false. Any exception also gives false.
			float screenWidth  = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			
			double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
			
			if(size >= 6) return true;
			
			return false;
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Draws one page scaled to fit inside an iw x ih ARGB bitmap, keeping its aspect ratio and
	 * centring it on a white rectangle. The area outside the page stays transparent.
	 */
	public static Bitmap render(Document doc, int iw, int ih, int page) {
    	Page pg = doc.GetPage(page);   									// get the page at pageno
    	float w = doc.GetPageWidth(page);            					// get page width
        float h = doc.GetPageHeight(page);								// get page height
        
        Bitmap bmp = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);  //create bitmap
        bmp.eraseColor(Color.TRANSPARENT);
        float ratiox = (float) iw / w;
        float ratioy = (float) ih / h;
        // The smaller ratio fits the whole page. For a 600 x 800 page in a 300 x 300 bitmap, the
        // ratios are 0.5 and 0.375, so 0.375 is used. The page becomes 225 x 300, with a 37.5
        // pixel margin on the left and right and none on the top and bottom.
        if( ratiox > ratioy ) ratiox = ratioy;
        Canvas canvas = new Canvas(bmp);
        //set bg color "white" to the bitmap rectangle
        Paint paint = new Paint();
        paint.setARGB(0xff, 0xff, 0xff, 0xff);
        canvas.drawRect((iw - w * ratiox) / 2, (ih - h * ratiox) / 2, (iw + w * ratiox) / 2, (ih + h * ratiox) / 2, paint);
        
        //render page to bitmap
        Matrix mat = new Matrix(ratiox, -ratiox, (iw - w * ratiox) / 2, (ih + h * ratiox) / 2);
        pg.RenderToBmp(bmp, mat);
        // The matrix and the page are released right after rendering. The caller owns the returned
        // bitmap.
        mat.Destroy();
        pg.Close();
        return bmp;
    }
	
	/**
	 * Download outcomes arrive through onDownloadComplete. The unzip callbacks are never called
	 * here; the listener is passed on to UnZip.
	 */
	public interface OnDownloadListener {
		public void onDownloadComplete(boolean isSuccess, String filePath, long fileSize, String desc);
		public void onUnziping(int current, int total);
		public void onUnzipComplete(String location);
		public void onUnzipError(String errDesc);
	}
}
