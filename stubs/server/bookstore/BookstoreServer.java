/*
 * Stands in for the book store's web server (www.bookstore.example, www.bookshelf.example,
 * bookstore.example and www.pribenex.or.th, all under /appstore/), which cannot be reached.
 * A small working replacement on 127.0.0.1 port 80, built on the JDK's HttpServer: users, tokens,
 * shelves, catalogue, search, download and view counts, cover images and the book zips, all worked
 * out from the data folder (system property bookstore.data, default stubs/server/data). State lives
 * in memory only. Billing is not rebuilt: a book with a price answers FAIL, unpaid.
 */
package bookstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BookstoreServer implements HttpHandler {

	private static final Pattern COVER = Pattern.compile("/appstore/tcdcbook/(\\d{5})/(\\d{5})-(cover|thumb)\\.jpg");
	private static final Pattern ZIP = Pattern.compile("/appstore/tcdcbook/(\\d{5})/app/(\\d{5})(html|resource|pdf)\\.zip");
	private static final Pattern SERVICE = Pattern.compile("/appstore/service/(\\w+)\\.php");

	private static HttpServer m_server;

	private final File m_data;
	private final Map<String, String> m_categories = new LinkedHashMap<String, String>();
	private final Map<String, String> m_publishers = new LinkedHashMap<String, String>();
	private final Map<String, Book> m_books = new LinkedHashMap<String, Book>();
	private final Map<String, User> m_users = new HashMap<String, User>();
	private final Map<String, User> m_tokens = new HashMap<String, User>();

	static class Book {
		String[] m_fields;
		int m_downloads;
		int m_views;
	}

	static class User {
		String m_uid;
		String m_password;
		LinkedHashSet<String> m_shelf = new LinkedHashSet<String>();
	}

	public static void main(String[] args) throws IOException {
		start();
	}

	/** Starts the server in this JVM, on daemon threads, unless something already answers on 127.0.0.1:80. */
	public static synchronized void ensureRunning() {
		if (m_server != null || isAnswering()) {
			return;
		}
		final IOException[] error = new IOException[1];
		// The server's dispatcher thread takes its daemon flag from the thread that starts it.
		Thread starter = new Thread(new Runnable() {
			public void run() {
				try {
					start();
				} catch (IOException e) {
					error[0] = e;
				}
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (error[0] != null) {
			throw new UncheckedIOException(error[0]);
		}
	}

	private static boolean isAnswering() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 80), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void start() throws IOException {
		BookstoreServer handler = new BookstoreServer(new File(System.getProperty("bookstore.data", "stubs/server/data")));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "bookstore");
				t.setDaemon(true);
				return t;
			}
		}));
		server.start();
		m_server = server;
		System.out.println("bookstore: serving " + handler.m_data.getAbsolutePath() + " on http://127.0.0.1:80/");
	}

	BookstoreServer(File data) throws IOException {
		m_data = data;
		for (String[] row : readTable("categories.tsv")) {
			m_categories.put(row[0], row[1]);
		}
		for (String[] row : readTable("publishers.tsv")) {
			m_publishers.put(row[0], row[1]);
		}
		for (String[] row : readTable("books.tsv")) {
			Book book = new Book();
			book.m_fields = row;
			book.m_downloads = Integer.parseInt(row[10]);
			book.m_views = Integer.parseInt(row[11]);
			m_books.put(row[0], book);
		}
		for (String[] row : readTable("users.tsv")) {
			User user = addUser(row[0], row[1]);
			if (row.length > 2 && row[2].length() > 0) {
				user.m_shelf.addAll(Arrays.asList(row[2].split(",")));
			}
		}
	}

	/** The rows of a tab-separated file in the data folder, without "#" comment lines and the header line. */
	private List<String[]> readTable(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(m_data, name).toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows.subList(1, rows.size());
	}

	private User addUser(String email, String password) {
		User user = new User();
		user.m_uid = String.valueOf(m_users.size() + 1);
		user.m_password = password;
		m_users.put(email, user);
		return user;
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
			String query = exchange.getRequestURI().getRawQuery();
			System.out.println("bookstore: " + exchange.getRequestMethod() + " " + path
					+ (query == null ? "" : "?" + query.replaceAll("(password=)[^&]*", "$1***")));
			Map<String, String> params = parseForm(query);
			params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

			Matcher m;
			if ((m = SERVICE.matcher(path)).matches()) {
				String json = service(m.group(1), params);
				if (json != null) {
					send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
					return;
				}
			} else if ((m = COVER.matcher(path)).matches() && m.group(1).equals(m.group(2)) && m_books.containsKey(m.group(1))) {
				File cover = new File(m_data, "covers/" + m_books.get(m.group(1)).m_fields[12]);
				send(exchange, 200, "image/jpeg", Files.readAllBytes(cover.toPath()));
				return;
			} else if ((m = ZIP.matcher(path)).matches() && m.group(1).equals(m.group(2)) && m_books.containsKey(m.group(1))) {
				send(exchange, 200, "application/zip", zip(m.group(1), m.group(3)));
				return;
			}
			send(exchange, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The JSON answer of one service call, or null for a call this server does not know. */
	private synchronized String service(String name, Map<String, String> params) {
		String email = param(params, "email");
		String password = param(params, "password");
		User user = m_tokens.get(param(params, "token"));
		Book book = m_books.get(aid(param(params, "issue_aid")));

		if (name.equals("s_category")) {
			StringBuilder json = new StringBuilder("[");
			for (String category : m_categories.values()) {
				json.append(json.length() > 1 ? "," : "").append("{\"category_name\":").append(quote(category)).append("}");
			}
			return json.append("]").toString();
		} else if (name.equals("s_publisher")) {
			StringBuilder json = new StringBuilder("[");
			for (String publisher : m_publishers.values()) {
				json.append(json.length() > 1 ? "," : "").append("{\"name\":").append(quote(publisher)).append("}");
			}
			return json.append("]").toString();
		} else if (name.equals("s_create_user")) {
			if (email.length() == 0 || password.length() == 0) {
				return fail("E-mail and password are required.");
			}
			if (m_users.containsKey(email)) {
				return fail("This e-mail is already registered.");
			}
			addUser(email, password);
			return success();
		} else if (name.equals("s_login")) {
			User known = m_users.get(email);
			if (known == null || !known.m_password.equals(password)) {
				return fail("Wrong e-mail or password.");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			m_tokens.put(token, known);
			return "{\"uid\":" + quote(known.m_uid) + ",\"token\":" + quote(token) + "}";
		} else if (name.equals("forget_password")) {
			if (!m_users.containsKey(email)) {
				return fail("This e-mail is not registered.");
			}
			return success();
		} else if (name.equals("s_book_list_cat") || name.equals("s_search_book")) {
			String cat = param(params, "cat");
			String pub = param(params, "pub");
			String keyword = param(params, "keyword").toLowerCase();
			List<Book> rows = new ArrayList<Book>();
			for (Book each : m_books.values()) {
				boolean matches = (cat.length() == 0 || cat.equals("0") || cat.equals(each.m_fields[1]))
						&& (pub.length() == 0 || pub.equals("0") || pub.equals(each.m_fields[2]))
						&& (each.m_fields[3].toLowerCase().contains(keyword) || each.m_fields[13].toLowerCase().contains(keyword));
				if (matches) {
					rows.add(each);
				}
			}
			return rows(rows);
		} else if (name.equals("s_book_list_shelf") || name.equals("s_download_book") || name.equals("s_delete_book")) {
			if (user == null) {
				return fail("Please log in again.");
			}
			if (name.equals("s_book_list_shelf")) {
				List<Book> rows = new ArrayList<Book>();
				for (String aid : user.m_shelf) {
					rows.add(m_books.get(aid));
				}
				return rows(rows);
			}
			if (book == null) {
				return fail("No such book.");
			}
			if (name.equals("s_delete_book")) {
				user.m_shelf.remove(book.m_fields[0]);
				return success();
			}
			if (Double.parseDouble(book.m_fields[7]) > 0) {
				return fail("This book is unpaid. Buying books is not available.");
			}
			user.m_shelf.add(book.m_fields[0]);
			book.m_downloads++;
			return success();
		} else if (name.equals("s_view_count")) {
			if (book == null) {
				return fail("No such book.");
			}
			book.m_views++;
			return success();
		}
		return null;
	}

	/** Book rows with every key the store list and the shelf list read. */
	private String rows(List<Book> books) {
		StringBuilder json = new StringBuilder("[");
		for (Book book : books) {
			String[] f = book.m_fields;
			// A date written "-N" is N days before today, so some books stay new whatever the day.
			String[] date = (f[6].startsWith("-") ? new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - Long.parseLong(f[6].substring(1)) * 86400000L)) : f[6]).split("/");
			String[] pairs = {
					"aid", f[0], "cid", f[1], "category", m_categories.get(f[1]),
					"publisher_aid", f[2], "pub_name", m_publishers.get(f[2]),
					"mag_name", f[3], "issue_no", f[4], "vol", f[5],
					"publish_day", date[0], "publish_month", date[1], "publish_year", date[2],
					"sale_price_android", f[7], "sale_currency_android", f[8], "is_recommend", f[9],
					"total_download_android", String.valueOf(book.m_downloads), "total_view_android", String.valueOf(book.m_views),
					"cover_image", "tcdcbook/" + f[0] + "/", "promotion_text", "", "description", f[13]};
			json.append(json.length() > 1 ? ",{" : "{");
			for (int i = 0; i < pairs.length; i += 2) {
				json.append(i > 0 ? "," : "").append(quote(pairs[i])).append(":").append(quote(pairs[i + 1]));
			}
			json.append("}");
		}
		return json.append("]").toString();
	}

	/**
	 * A book's zip, made from its folder books/<aid>/: html holds the *.html pages, pdf holds
	 * book.pdf as <aid>pdf.pdf, resource holds every other file (url<n>.txt, video<n>.mp4).
	 */
	private byte[] zip(String aid, String kind) throws IOException {
		File folder = new File(m_data, "books/" + aid);
		String[] names = folder.list();
		Arrays.sort(names);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : names) {
			boolean isHtml = name.endsWith(".html");
			boolean isPdf = name.equals("book.pdf");
			if (kind.equals("html") ? isHtml : kind.equals("pdf") ? isPdf : !isHtml && !isPdf) {
				zip.putNextEntry(new ZipEntry(isPdf ? aid + "pdf.pdf" : name));
				zip.write(Files.readAllBytes(new File(folder, name).toPath()));
				zip.closeEntry();
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** The book key for an issue_aid, which the app may send without its leading zeros. */
	private static String aid(String aid) {
		while (aid.length() > 0 && aid.length() < 5) {
			aid = "0" + aid;
		}
		return aid;
	}

	private static String param(Map<String, String> params, String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	private static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return params;
	}

	private static String success() {
		return "{\"status\":\"SUCCESS\"}";
	}

	private static String fail(String message) {
		return "{\"status\":\"FAIL\",\"errorMessage\":" + quote(message) + "}";
	}

	private static String quote(String text) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				json.append('\\').append(c);
			} else if (c < 0x20) {
				json.append(String.format("\\u%04x", (int) c));
			} else {
				json.append(c);
			}
		}
		return json.append('"').toString();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
