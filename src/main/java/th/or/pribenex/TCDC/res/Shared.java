/*
 * Stores login details and per-book reading state in one private preferences file named by
 * PREFS_KEY.BOOKDOSE_PREFERENCE. Every value has a commit method, which uses commit() and so
 * blocks until the change is saved. Each value also has a getter that returns a default when the
 * key is absent. Per-book keys join a PREFS_KEY prefix with a file path, book id, page number or
 * user id: bookmark, note, only-note and view-count keys put ":" between the parts, while
 * thumbnail and book-name keys append the part directly. Nothing here removes a key, so values
 * persist until they are overwritten.
 */
package th.or.pribenex.TCDC.res;

import android.content.Context;
import android.content.SharedPreferences;

import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.res.Enum.PREFS_KEY;

public abstract class Shared {
	
	public static void commitUid(Context context, String str_uid) {
		
		// MODE_PRIVATE limits the file to this app. Every method reopens the file by name instead
		// of keeping a reference to it.
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		
		editor.putString(PREFS_KEY.BOOKDOSE_UID.getValue(), str_uid);
		
		editor.commit();
	}
	
	/**
	 * Returns "" when no id was stored, which a caller cannot tell apart from a stored empty
	 * string.
	 */
	public static String getUid(Context context) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		String str_uid = preference.getString(PREFS_KEY.BOOKDOSE_UID.getValue(), "");
		
		return str_uid;
	}
	
	public static void commitToken(Context context, String str_token) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		
		editor.putString(PREFS_KEY.BOOKDOSE_TOKEN.getValue(), str_token);
		
		editor.commit();
	}
	
	public static String getToken(Context context) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		String str_token = preference.getString(PREFS_KEY.BOOKDOSE_TOKEN.getValue(), "");
		
		return str_token;
	}
	
	public static void commitEmail(Context context, String str_email) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		
		editor.putString(PREFS_KEY.BOOKDOSE_EMAIL.getValue(), str_email);
		
		editor.commit();
	}
	
	public static String getEmail(Context context) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		// Unlike the other getters, the default here is the localized string resource
		// label_not_login rather than "", so a check for an empty string does not detect a missing
		// email.
		String str_email = preference.getString(PREFS_KEY.BOOKDOSE_EMAIL.getValue(), context.getString(R.string.label_not_login));
		
		return str_email;
	}
	
	public static void commitPassword(Context context, String str_password) {

		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		
		editor.putString(PREFS_KEY.BOOKDOSE_PW.getValue(), str_password);
		
		editor.commit();
	}
	
	public static String getPassword(Context context) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		String str_password = preference.getString(PREFS_KEY.BOOKDOSE_PW.getValue(), "");
		
		return str_password;
	}

	/**
	 * The path is appended with no separator: "/a/b.pdf" gives the key
	 * "BOOKDOSE_THUMBNAIL_COMPLETE/a/b.pdf", so each file has its own flag.
	 */
	public static void commitThumbnailComplete(Context context, String str_filePath, boolean bool_thumbnailComplete) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		
		editor.putBoolean(PREFS_KEY.BOOKDOSE_THUMBNAIL_COMPLETE.getValue() + str_filePath, bool_thumbnailComplete);
		
		editor.commit();
	}
	
	/**
	 * Returns false until a flag has been committed for this exact path string.
	 */
	public static boolean getThumbnailComplete(Context context, String str_filePath) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		boolean bool_thumbnailComplete = preference.getBoolean(PREFS_KEY.BOOKDOSE_THUMBNAIL_COMPLETE.getValue() + str_filePath, false);
		
		return bool_thumbnailComplete;
	}
	
	/**
	 * The key is the prefix plus the aid, with no separator. Parsers.parseDownloadBookList calls
	 * this for each parsed book, so a later listing overwrites an earlier name.
	 */
	public static void commitBookName(Context context, String book_aid, String book_name) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		
		editor.putString(PREFS_KEY.BOOKDOSE_BOOKNAME.getValue() + book_aid, book_name);
		
		editor.commit();
	}
	
	/**
	 * The caller's default comes back for any aid that was never listed.
	 */
	public static String getBookName(Context context, String book_aid, String str_defValue) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		String book_name = preference.getString(PREFS_KEY.BOOKDOSE_BOOKNAME.getValue() + book_aid, str_defValue);
			
		return book_name;
	}
	
	/**
	 * Holds one bookmark per file path, under a key such as "BOOKDOSE_BOOKMARK:/a/b.pdf"; a new
	 * commit replaces the old value.
	 */
	public static void commitBookmark(Context context, String str_filePath, String str_bookmark) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		
		editor.putString(PREFS_KEY.BOOKDOSE_BOOKMARK.getValue() + ":" + str_filePath, str_bookmark);
		
		editor.commit();
	}
	
	public static String getBookmark(Context context, String str_filePath) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		String str_bookmark = preference.getString(PREFS_KEY.BOOKDOSE_BOOKMARK.getValue() + ":" + str_filePath, "");
			
		return str_bookmark;
	}
	
	/**
	 * Tests whether the key exists, not whether the note has text, so a note committed as blank
	 * still counts.
	 */
	public static boolean containsNote(Context context, String str_filePath, int pageno) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		return preference.contains(PREFS_KEY.BOOKDOSE_NOTE.getValue() + ":" + str_filePath + ":" + pageno);
	}
	
	/**
	 * The note is trimmed before saving, so "  hi " is stored as "hi", under a key such as
	 * "BOOKDOSE_NOTE:/a/b.pdf:3". A null note throws NullPointerException.
	 */
	public static void commitNote(Context context, String str_filePath, int pageno, String str_note) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		
		editor.putString(PREFS_KEY.BOOKDOSE_NOTE.getValue() + ":" + str_filePath + ":" + pageno, str_note.trim());
		
		editor.commit();
	}
	
	public static String getNote(Context context, String str_filePath, int pageno) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		String str_note = preference.getString(PREFS_KEY.BOOKDOSE_NOTE.getValue() + ":" + str_filePath + ":" + pageno, "");
			
		return str_note;
	}
	
	/**
	 * Uses the same path and page parts as the note key but a separate prefix, so this flag and
	 * the note text are stored and read independently.
	 */
	public static void commitIsOnlyNote(Context context, String str_filePath, int pageno, boolean booln_isOnlyNote) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		
		editor.putBoolean(PREFS_KEY.BOOKDOSE_ISONLYNOTE.getValue() + ":" + str_filePath + ":" + pageno, booln_isOnlyNote);
		
		editor.commit();
	}
	
	public static boolean getIsOnlyNote(Context context, String str_filePath, int pageno) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		boolean booln_isOnlyNote = preference.getBoolean(PREFS_KEY.BOOKDOSE_ISONLYNOTE.getValue() + ":" + str_filePath + ":" + pageno, false);
			
		return booln_isOnlyNote;
	}
	
	/**
	 * The user id is part of the key, so each user has a separate flag per book, for example
	 * "BOOKDOSE_ISALREADY_VIEWCOUNT:7:00042".
	 */
	public static void commitIsAlreadyViewCount(Context context, String uid, String aid, boolean booln_isAlreadyViewCount) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		
		editor.putBoolean(PREFS_KEY.BOOKDOSE_ISALREADY_VIEWCOUNT.getValue() + ":" + uid + ":" + aid, booln_isAlreadyViewCount);
		
		editor.commit();
	}
	
	/**
	 * Returns false for any user and book pair that was never committed.
	 */
	public static boolean isAlreadyViewCount(Context context, String uid, String aid) {
		
		SharedPreferences preference = context.getSharedPreferences(PREFS_KEY.BOOKDOSE_PREFERENCE.getValue(), Context.MODE_PRIVATE);
		boolean booln_isAlreadyViewCount = preference.getBoolean(PREFS_KEY.BOOKDOSE_ISALREADY_VIEWCOUNT.getValue() + ":" + uid + ":" + aid, false);
			
		return booln_isAlreadyViewCount;
	}
}
