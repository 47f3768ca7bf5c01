/*
 * Collects the app's shared constants in one place: query-parameter names, service endpoint
 * addresses, preference keys, keys for data passed between screens, file-name fragments, filter
 * values and request codes. Each nested enum wraps one string that getValue returns, so callers
 * work with that string and not with the constant's name. Other classes, such as Shared, combine
 * these values to build request addresses and storage keys. One mutable static flag sits beside
 * the constants.
 */
package th.or.pribenex.TCDC.res;

public class Enum {
	
	/**
	 * Public, static and mutable, so any class can set or read it. Nothing here stores it, so it
	 * is false again whenever the process starts anew.
	 */
	public static boolean isAutoGotoBookDetail = false;
	
	/**
	 * Names of request query parameters. The wire name can differ from the constant's name: for
	 * example, CATALOGY sends "cat" and PUBLISHER sends "pub".
	 */
	public enum URL_PARAMS {
		
		EMAIL("email"),
		PASSWORD("password"),
		DEVICE("device"),
		VERSION("version"),
		TOKEN("token"),
		APP_NAME("app_name"),
		ISSUE_AID("issue_aid"),
		KEYWORD("keyword"),
		CATALOGY("cat"),
		PUBLISHER("pub"),
		MERCHANT_REF("merchant_ref");
		
		private String params;

		private URL_PARAMS(String params) {
			this.params = params;
		}
		
		public String getValue() {
			return params;
		}
	}
	
	/**
	 * Service endpoints. All but URL_TEST end in "?", so a caller can append "name=value" pairs,
	 * joined by "&", straight after getValue().
	 */
	public enum URLS {
		
		URL_REGISTER("http://www.bookstore.example/appstore/service/s_create_user.php?"),		
		URL_LOGIN("http://www.bookstore.example/appstore/service/s_login.php?"),
		URL_BOOK_SHELF_LIST("http://www.bookstore.example/appstore/service/s_book_list_shelf.php?"),
		URL_BOOK_CATE_LIST("http://www.bookstore.example/appstore/service/s_book_list_cat.php?"),
		URL_BOOK_STATUS("http://www.bookstore.example/appstore/service/s_book_status.php?"),
		URL_BOOK_DOWNLOAD("http://www.bookstore.example/appstore/service/s_download_book.php?"),
		URL_BOOK_DOWNLOAD_NEW("http://www.bookstore.example/appstore/service/s_download_book_payment.php?"),
		URL_FORGOT_PW("http://www.bookstore.example/appstore/service/forget_password.php?"),
		URL_REMOVE_BOOK("http://www.bookstore.example/appstore/service/s_delete_book.php?"),
		URL_SEARCH_BOOK("http://www.bookstore.example/appstore/service/s_search_book.php?"),
		URL_VIEW_COUNT("http://www.bookstore.example/appstore/service/s_view_count.php?"),
		URL_TEST("http://library.example/webservice/create_user");
		
		private String url;

		private URLS(String url) {
			this.url = url;
		}
		
		public String getValue() {
			return url;
		}
	}
	
	/**
	 * BOOKDOSE_PREFERENCE names the preferences file itself. The other values are keys or key
	 * prefixes inside that file, to which Shared appends a path, book id, page or user id. Each
	 * value equals its constant's name, but renaming a constant alone does not change the stored
	 * keys.
	 */
	public enum PREFS_KEY {
		
		BOOKDOSE_PREFERENCE("BOOKDOSE_PREFERENCE"),
		BOOKDOSE_UID("BOOKDOSE_UID"),
		BOOKDOSE_TOKEN("BOOKDOSE_TOKEN"),
		BOOKDOSE_EMAIL("BOOKDOSE_EMAIL"),
		BOOKDOSE_PW("BOOKDOSE_PW"),
		BOOKDOSE_THUMBNAIL_COMPLETE("BOOKDOSE_THUMBNAIL_COMPLETE"),
		BOOKDOSE_BOOKNAME("BOOKDOSE_BOOKNAME"),
		BOOKDOSE_BOOKMARK("BOOKDOSE_BOOKMARK"),
		BOOKDOSE_NOTE("BOOKDOSE_NOTE"),
		BOOKDOSE_ISONLYNOTE("BOOKDOSE_ISONLYNOTE"),
		BOOKDOSE_ISALREADY_VIEWCOUNT("BOOKDOSE_ISALREADY_VIEWCOUNT");
		
		private String prefs_key;
		
		private PREFS_KEY(String prefs_key) {
			this.prefs_key = prefs_key;
		}

		public String getValue() {
			return prefs_key;
		}
	}
	
	/**
	 * Keys for extras passed between screens. The sender and the receiver must use the same value,
	 * so changing a string here changes both sides together.
	 */
	public enum BUNDLE_KEY {
		
		KEY_FILE_PATH_PDF("file_path_pdf"),
		KEY_FILE_PATH_HTML("file_path_html"),
		KEY_FILE_PATH_HTML_FULL("file_path_html_full"),
		KEY_IS_INTERNAL_WEB("is_internal_web"),
		KEY_FILE_PATH_RESOURCE("file_path_resource"),
		KEY_EXTRA_PAGE_INDEX("page_index"),
		KEY_EXTRA_START_DOWNLOAD("start_download"),
		KEY_EXTRA_MODEL_TYPE("model_type"),
		KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT("shelf_or_download_select"),
		KEY_EXTRA_FROM_BOOK_DETAIL("from_book_detail"),
		KEY_INDEX_MODEL_DOWNLOAD("index_model_download"),
		KEY_BOOK_AID("book_aid"),
		KEY_BOOK_ID("book_id"),
		KEY_BOOK_NAME("book_name"),
		KEY_BOOK_COVER_IMG("cover_img"),
		KEY_BOOK_DESC("book_desc"),
		KEY_BOOK_PUBLISHED("book_published"),
		KEY_BOOK_PUBLISHER("book_publisher"),
		KEY_BOOK_CATEGORY("book_category"),
		KEY_BOOK_PRICE("book_price"),
		KEY_MERCHANT_REF("merchant_ref");
		
		private String bundle_key;
		
		private BUNDLE_KEY(String bundle_key) {
			this.bundle_key = bundle_key;
		}
		
		public String getValue() {
			return bundle_key;
		}
	}
	
	public static final String TAG_URL = "http://bookstore.example/appstore/service/s_download_book.php?";
	public static final String TAG_URL_PAYMENT = "http://www.bookstore.example/api/PaymentAPI/";
	public static final String TAG_URL_PAYMENT_GET_TEST = "http://www.bookstore.example/api/PaymentAPI/test.php?order_id=xxxx";
	public static final String TAG_APP_ID = "YOUR_APP_ID";
	public static final String TAG_KEY_ID = "YOUR_KEY_ID";
	public static final String TAG_AMOUNT = "1";
	/**
	 * Fragments joined into file names. Some are suffixes, such as ".pdf", and some are whole
	 * names, such as "pdf.zip".
	 */
	public static final String SEP_APP = "app";
	public static final String SEP_RESOURCE = "resource";
	public static final String SEP_HTML = "html";
	public static final String SEP_COVER = "-cover";
	public static final String SEP_THUMB = "-thumb";
	public static final String SEP_PDF = ".pdf";
	public static final String SEP_PDF_ZIP = "pdf.zip";
	public static final String SEP_PREVIEW_PDF = "preview.pdf";
	public static final String SEP_RESOURCE_ZIP = "resource.zip";
	public static final String SEP_HTML_ZIP = "html.zip";
	public static final String str_general_url = "http://www.bookstore.example/appstore/";
	private static final String str_staging_url = "http://www.bookstore.example/appstore/service/";
	public static final String str_device = "android";
	public static final String str_appname = "tcdc";
	public static final String JPG = ".jpg";
	public static final String LABEL_TCDC = "tcdcbook";
	public static final int FILTER_DATE = 0;
	public static final int FILTER_TITLE = 1;
	/**
	 * Distinct request codes, so a result callback can tell which of the four requests returned.
	 */
	public static final int REQUEST_CODE_PAGE_CHANGE = 10001;
	public static final int REQUEST_CODE_BOOK_DETAIL_CALLBACK = 10002;
	public static final int REQUEST_CODE_PAYMENT_CALLBACK = 10003;
	public static final int REQUEST_CODE_SEARCHBOOK_CALLBACK = 10004;
}
