/*
 * Replacement server for the show back end: a small HTTP/1.1 and WebSocket server that serves the
 * shows under stubs/server/data (show list, record, database file, theme, deltas, user data and the
 * fixed paths the app calls), answering from that data and from what the app sent. The endpoints
 * are the ones /work/tools/CONTRACT.md fixes.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

public class ShowServer {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(BASE|NOW|TODAY|VERSION|DAY([+-]\\d+)?)\\}");
	private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private final Path dataDir;
	private final Path tempDir;
	private final ServerSocket serverSocket;
	private final String baseUrl;
	private final long startSeconds = System.currentTimeMillis() / 1000;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Show> shows = new ConcurrentHashMap<>();
	/** WebSocket subscribers by channel "{abbr with - as _}/{eventId}". */
	private final Map<String, List<Socket>> subscribers = new ConcurrentHashMap<>();
	private volatile boolean running = true;

	/** One show: its data folder, its database copy and what users sent. Guarded by itself. */
	static final class Show {
		String abbr;
		Path dir;
		Path dbFile;
		ZoneId zone;
		int version = 1;
		Map<String, Object> record;
		Map<String, Object> serverOnly;
		final Map<String, User> users = new HashMap<>();
		/** questionId -> fmid -> response letter */
		final Map<String, Map<String, String>> arsResponses = new HashMap<>();
		final List<Map<String, Object>> arsQuestionsAsked = new ArrayList<>();
		final List<String> checkins = new ArrayList<>();
		/** Relative paths under uploads/ of the photos uploaded, in upload order. */
		final List<String> photos = new ArrayList<>();
		int nextFmid = 70001;
		int nextMessage = 1;
	}

	static final class User {
		final Map<String, Object> profile = new LinkedHashMap<>();
		final Map<String, List<Object>> tables = new LinkedHashMap<>();
		String secureId;

		List<Object> table(String name) {
			return tables.computeIfAbsent(name, k -> new ArrayList<>());
		}
	}

	static final class Request {
		String method, path;
		final Map<String, String> query = new HashMap<>();
		final Map<String, String> headers = new HashMap<>();
		byte[] body = new byte[0];

		String q(String key) {
			String v = query.get(key);
			return v == null ? "" : v.trim();
		}
	}

	static final class Response {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private ShowServer(Path dataDir, int port) throws IOException {
		this.dataDir = dataDir.toAbsolutePath();
		this.tempDir = Files.createTempDirectory("showserver");
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.baseUrl = "http://localhost:" + serverSocket.getLocalPort();
	}

	public static ShowServer start(Path dataDir, int port) {
		try {
			ShowServer server = new ShowServer(dataDir, port);
			try (Stream<Path> dirs = Files.list(server.dataDir)) {
				for (Path dir : (Iterable<Path>) dirs::iterator) {
					if (Files.isRegularFile(dir.resolve("show.json"))) {
						server.loadShow(dir);
					}
				}
			}
			Thread acceptor = new Thread(server::acceptLoop, "ShowServer-accept");
			acceptor.setDaemon(true);
			acceptor.start();
			return server;
		} catch (Exception e) {
			throw new RuntimeException("ShowServer could not start", e);
		}
	}

	public String baseUrl() {
		return baseUrl;
	}

	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
		for (List<Socket> list : subscribers.values()) {
			for (Socket s : list) {
				closeQuietly(s);
			}
		}
		try (Stream<Path> files = Files.walk(tempDir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// the temp folder is left behind
		}
	}

	/**
	 * Runs SQL on the server's copy of the show database and bumps the show version. {VERSION} in
	 * the SQL stands for the new version, so changed rows can be marked for the deltas.
	 */
	public void exec(String abbr, String sql) {
		Show show = shows.get(abbr);
		if (show == null) {
			throw new IllegalArgumentException("No show " + abbr);
		}
		synchronized (show) {
			show.version++;
			try (Connection c = open(show); Statement st = c.createStatement()) {
				c.setAutoCommit(false);
				for (String one : splitSql(fill(sql, show))) {
					st.executeUpdate(one);
				}
				try (PreparedStatement ps = c.prepareStatement("UPDATE manifests SET currentVersion = ?")) {
					ps.setInt(1, show.version);
					ps.executeUpdate();
				}
				c.commit();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
		ShowServer server = start(data, port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("ShowServer on " + server.baseUrl() + " serving " + server.dataDir);
		Thread.currentThread().join();
	}

	// ---- shows and their data ----

	private void loadShow(Path dir) throws Exception {
		Show show = new Show();
		show.abbr = dir.getFileName().toString();
		show.dir = dir;
		show.dbFile = tempDir.resolve(show.abbr + "_db.sqlite3");
		String rawRecord = Files.readString(dir.resolve("show.json"));
		Object tz = ((Map<?, ?>) new JsonReader(rawRecord).read()).get("local_timezone");
		show.zone = tz != null ? ZoneId.of(tz.toString()) : ZoneId.systemDefault();
		@SuppressWarnings("unchecked")
		Map<String, Object> record = (Map<String, Object>) new JsonReader(fill(rawRecord, show)).read();
		@SuppressWarnings("unchecked")
		Map<String, Object> serverOnly = (Map<String, Object>) record.remove("server");
		show.record = record;
		show.serverOnly = serverOnly != null ? serverOnly : new HashMap<>();
		Files.deleteIfExists(show.dbFile);
		try (Connection c = open(show); Statement st = c.createStatement()) {
			c.setAutoCommit(false);
			for (String one : splitSql(fill(Files.readString(dir.resolve("db.sql")), show))) {
				st.executeUpdate(one);
			}
			c.commit();
		}
		shows.put(show.abbr, show);
	}

	private Connection open(Show show) throws SQLException {
		return DriverManager.getConnection("jdbc:sqlite:" + show.dbFile);
	}

	/** Replaces {BASE}, {NOW}, {TODAY} (epoch seconds), {DAY+n} (yyyy-MM-dd) and {VERSION}. */
	private String fill(String text, Show show) {
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuilder out = new StringBuilder();
		LocalDate today = LocalDate.now(show.zone);
		while (m.find()) {
			String value;
			switch (m.group(1)) {
				case "BASE": value = baseUrl; break;
				case "NOW": value = Long.toString(startSeconds); break;
				case "TODAY": value = Long.toString(today.atStartOfDay(show.zone).toEpochSecond()); break;
				case "VERSION": value = Integer.toString(show.version); break;
				default:
					value = today.plusDays(m.group(2) == null ? 0 : Long.parseLong(m.group(2).replace("+", ""))).toString();
			}
			m.appendReplacement(out, Matcher.quoteReplacement(value));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** Splits a script on semicolons outside quotes, dropping "--" comments. */
	static List<String> splitSql(String script) {
		List<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < script.length(); i++) {
			char c = script.charAt(i);
			if (!quoted && c == '-' && script.startsWith("--", i)) {
				while (i < script.length() && script.charAt(i) != '\n') {
					i++;
				}
				continue;
			}
			if (c == '\'') {
				quoted = !quoted;
			}
			if (c == ';' && !quoted) {
				if (cur.toString().trim().length() > 0) {
					out.add(cur.toString().trim());
				}
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		if (cur.toString().trim().length() > 0) {
			out.add(cur.toString().trim());
		}
		return out;
	}

	private List<Map<String, Object>> query(Show show, String sql, Object... args) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection c = open(show); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnLabel(i), rs.getObject(i));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private Map<String, Object> first(Show show, String sql, Object... args) throws SQLException {
		List<Map<String, Object>> rows = query(show, sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	// ---- HTTP ----

	private void acceptLoop() {
		while (running) {
			try {
				Socket socket = serverSocket.accept();
				Thread t = new Thread(() -> handle(socket), "ShowServer-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	private void handle(Socket socket) {
		boolean keepOpen = false;
		try {
			socket.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			Request req = readRequest(in);
			if (req == null) {
				return;
			}
			if ("websocket".equalsIgnoreCase(req.headers.get("upgrade")) && req.path.startsWith("/sub/")) {
				keepOpen = true;
				webSocket(socket, in, req);
				return;
			}
			Response res;
			try {
				res = route(req);
			} catch (Exception e) {
				e.printStackTrace();
				res = text(500, "Server error: " + e);
			}
			write(socket.getOutputStream(), req, res);
		} catch (IOException e) {
			// client went away
		} finally {
			if (!keepOpen) {
				closeQuietly(socket);
			}
		}
	}

	private static Request readRequest(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) {
			return null;
		}
		String[] parts = line.split(" ");
		Request req = new Request();
		req.method = parts[0].toUpperCase(Locale.ROOT);
		String target = parts.length > 1 ? parts[1] : "/";
		int q = target.indexOf('?');
		req.path = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"), StandardCharsets.UTF_8);
		if (q >= 0) {
			parseParams(target.substring(q + 1), req.query);
		}
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				req.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
		}
		if ("chunked".equalsIgnoreCase(req.headers.get("transfer-encoding"))) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int size;
			while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				body.write(in.readNBytes(size));
				readLine(in);
			}
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				// trailer headers are ignored
			}
			req.body = body.toByteArray();
		} else if (req.headers.containsKey("content-length")) {
			req.body = in.readNBytes(Integer.parseInt(req.headers.get("content-length")));
		}
		String type = req.headers.getOrDefault("content-type", "");
		if (type.startsWith("application/x-www-form-urlencoded")) {
			parseParams(new String(req.body, StandardCharsets.UTF_8), req.query);
		}
		return req;
	}

	private static void parseParams(String text, Map<String, String> into) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static void write(OutputStream out, Request req, Response res) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(res.status).append(' ').append(reason(res.status)).append("\r\n");
		head.append("Content-Type: ").append(res.type).append("\r\n");
		head.append("Content-Length: ").append(res.body.length).append("\r\n");
		for (Map.Entry<String, String> h : res.headers.entrySet()) {
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		// Every response ends with Connection: close and the socket is closed after it, unlike
		// HTTP/1.1's default of persistent connections, so a client gets exactly one request per
		// connection here.
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!"HEAD".equals(req.method)) {
			out.write(res.body);
		}
		out.flush();
	}

	/**
	 * A status not listed here, such as 500 from a failed route, goes out with the reason phrase
	 * "Error" rather than the standard phrase for that code.
	 */
	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 206: return "Partial Content";
			case 400: return "Bad Request";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 409: return "Conflict";
			case 416: return "Range Not Satisfiable";
			default: return "Error";
		}
	}

	private static Response json(int status, Object value) {
		return new Response(status, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8));
	}

	private static Response text(int status, String value) {
		return new Response(status, "text/plain; charset=utf-8", value.getBytes(StandardCharsets.UTF_8));
	}

	private static Response html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
		return new Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private Response route(Request req) throws Exception {
		String[] seg = req.path.substring(1).split("/");
		if (req.path.equals("/ping")) {
			return text(200, "pong");
		}
		if (req.path.equals("/shell.json")) {
			return fileResponse(req, dataDir.resolve("shell.json"), true, null);
		}
		if (seg[0].equals("files") && seg.length > 1) {
			String rel = req.path.substring("/files/".length());
			Path file = inside(dataDir.resolve("files"), rel);
			if (file == null || !Files.isRegularFile(file)) {
				file = inside(tempDir.resolve("uploads"), rel);
			}
			return fileResponse(req, file, false, null);
		}
		Show show = shows.get(seg[0]);
		if (show == null || seg.length < 2) {
			return text(404, "Not found: " + req.path);
		}
		String rest = req.path.substring(seg[0].length() + 2);
		synchronized (show) {
			switch (rest) {
				case "show.json": {
					Map<String, Object> record = new LinkedHashMap<>(show.record);
					record.put("version", show.version);
					return json(200, record);
				}
				case "version.json": return json(200, map("version", show.version));
				case "db.sqlite3": return new Response(200, "application/octet-stream", Files.readAllBytes(show.dbFile));
				case "theme.json": return theme(show);
				case "user": return "POST".equals(req.method) ? userUpload(show, req) : userDownload(show, req);
				case "meetings": return meetings(show, req);
				case "unlock": return unlock(show, req);
				case "abstract_body_on_demand": return abstractBody(show, req);
				case "friends/request": return friendRequest(show, req);
				case "ars_poll": return arsPoll(show, req);
				case "ars_submit": return arsSubmit(show, req);
				case "ars_ask_question": return arsAsk(show, req);
				case "data/twitter.json": return twitter(show);
				case "externalLogin": return externalLogin(show, req);
				case "externalProfileLinked": return html("Profile linked", "<p>Your profile is linked. You can return to the app.</p>");
				case "annotations/upload": return annotationUpload(show, req);
				case "photos": return photos(show);
				case "photos/upload": return photoUpload(show, req);
				default:
			}
			if (rest.startsWith("theme/")) {
				return fileResponse(req, inside(show.dir.resolve("theme"), rest.substring(6)), false, show);
			}
			if (seg.length == 3 && seg[1].equals("sync")) {
				return delta(show, seg[2], req);
			}
			if (seg.length == 3 && seg[1].equals("live")) {
				return live(show, seg[2], req);
			}
			if (seg.length == 6 && seg[1].equals("attendees") && seg[3].equals("schedules") && seg[5].equals("checkin")) {
				return checkin(show, seg[2], seg[4], req);
			}
		}
		return text(404, "Not found: " + req.path);
	}

	/** The file under root for a relative path, or null when the path leaves root. */
	private static Path inside(Path root, String rel) {
		Path p = root.resolve(rel).normalize();
		return p.startsWith(root.normalize()) ? p : null;
	}

	private Response fileResponse(Request req, Path file, boolean fillText, Show show) throws IOException {
		if (file == null || !Files.isRegularFile(file)) {
			return text(404, "Not found: " + req.path);
		}
		String type = contentType(file.getFileName().toString());
		byte[] data = Files.readAllBytes(file);
		if (fillText || (show != null && (type.startsWith("text/") || type.startsWith("application/json")))) {
			data = fill(new String(data, StandardCharsets.UTF_8), show != null ? show : anyShow()).getBytes(StandardCharsets.UTF_8);
		}
		String range = req.headers.get("range");
		if (range != null && range.startsWith("bytes=")) {
			String[] ends = range.substring(6).split("-", -1);
			long from = ends[0].isEmpty() ? 0 : Long.parseLong(ends[0].trim());
			long to = ends.length > 1 && !ends[1].trim().isEmpty() ? Math.min(Long.parseLong(ends[1].trim()), data.length - 1) : data.length - 1;
			if (from >= data.length || from > to) {
				Response r = new Response(416, type, new byte[0]);
				r.headers.put("Content-Range", "bytes */" + data.length);
				return r;
			}
			byte[] part = new byte[(int) (to - from + 1)];
			System.arraycopy(data, (int) from, part, 0, part.length);
			Response r = new Response(206, type, part);
			r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			r.headers.put("Accept-Ranges", "bytes");
			return r;
		}
		Response r = new Response(200, type, data);
		r.headers.put("Accept-Ranges", "bytes");
		return r;
	}

	private Show anyShow() {
		return shows.values().stream().findFirst().orElseGet(() -> {
			Show s = new Show();
			s.zone = ZoneId.systemDefault();
			return s;
		});
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
			case "json": return "application/json; charset=utf-8";
			case "html": case "htm": return "text/html; charset=utf-8";
			case "css": return "text/css; charset=utf-8";
			case "js": return "application/javascript; charset=utf-8";
			case "txt": return "text/plain; charset=utf-8";
			case "png": return "image/png";
			case "jpg": case "jpeg": return "image/jpeg";
			case "gif": return "image/gif";
			case "pdf": return "application/pdf";
			case "mp4": return "video/mp4";
			case "mp3": return "audio/mpeg";
			default: return "application/octet-stream";
		}
	}

	// ---- show data endpoints ----

	@SuppressWarnings("unchecked")
	private Response theme(Show show) throws IOException {
		Path dir = show.dir.resolve("theme");
		if (!Files.isDirectory(dir)) {
			return text(404, "No theme for " + show.abbr);
		}
		Map<String, Object> out = map("header", "", "footer", "", "templates", new LinkedHashMap<String, Object>(),
				"resources", new LinkedHashMap<String, Object>(), "css", "", "variables", new LinkedHashMap<String, Object>(),
				"listMetrics", new LinkedHashMap<String, Object>(), "menuMetrics", new LinkedHashMap<String, Object>());
		List<Path> files;
		try (Stream<Path> walk = Files.walk(dir)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(java.util.stream.Collectors.toList());
		}
		for (Path file : files) {
			String rel = dir.relativize(file).toString().replace('\\', '/');
			String name = file.getFileName().toString();
			String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
			switch (rel) {
				case "header.html": out.put("header", readFilled(file, show)); break;
				case "footer.html": out.put("footer", readFilled(file, show)); break;
				case "style.css": out.put("css", readFilled(file, show)); break;
				case "variables.json": out.put("variables", new JsonReader(readFilled(file, show)).read()); break;
				case "metrics.json": {
					Map<?, ?> metrics = (Map<?, ?>) new JsonReader(readFilled(file, show)).read();
					if (metrics.get("listMetrics") != null) {
						out.put("listMetrics", metrics.get("listMetrics"));
					}
					if (metrics.get("menuMetrics") != null) {
						out.put("menuMetrics", metrics.get("menuMetrics"));
					}
					break;
				}
				default:
					if (rel.startsWith("templates/") && name.endsWith(".html")) {
						((Map<String, Object>) out.get("templates")).put(base, readFilled(file, show));
					} else {
						((Map<String, Object>) out.get("resources")).put(base, rel);
					}
			}
		}
		return json(200, out);
	}

	private String readFilled(Path file, Show show) throws IOException {
		return fill(Files.readString(file), show);
	}

	private Response delta(Show show, String table, Request req) throws SQLException {
		Map<String, Object> found = first(show, "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", table);
		if (found == null) {
			return json(404, map("error", "No table " + table));
		}
		long since = req.q("since").isEmpty() ? 0 : Long.parseLong(req.q("since"));
		List<Map<String, Object>> rows = query(show, "SELECT * FROM \"" + found.get("name") + "\" WHERE version > ? ORDER BY rowid", since);
		return json(200, map("version", show.version, "rows", rows));
	}

	private Response meetings(Show show, Request req) throws SQLException {
		List<Object> staff = new ArrayList<>();
		for (Map<String, Object> row : query(show, "SELECT serverId, name, meetingSlots FROM exhibitorStaff WHERE exhibitorId = ? AND deleted <> 1", req.q("exhibitor"))) {
			Object slots = row.get("meetingSlots") == null ? new ArrayList<>() : new JsonReader(row.get("meetingSlots").toString()).read();
			staff.add(map("attendee_id", row.get("serverId"), "name", row.get("name"), "meeting_slots", slots));
		}
		return json(200, staff);
	}

	private Response unlock(Show show, Request req) {
		Object codes = show.serverOnly.get("unlock_codes");
		List<Object> unlocked = new ArrayList<>();
		if (codes instanceof Map && !req.q("code").isEmpty()) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) codes).entrySet()) {
				if (e.getKey().toString().equalsIgnoreCase(req.q("code"))) {
					unlocked.addAll((Collection<?>) e.getValue());
				}
			}
		}
		return json(200, map("unlocked", unlocked));
	}

	private Response abstractBody(Show show, Request req) throws SQLException {
		Map<String, Object> row = first(show, "SELECT body FROM abstracts WHERE serverId = ? UNION ALL SELECT body FROM papers WHERE serverId = ?", req.q("id"), req.q("id"));
		if (row == null) {
			return json(404, map("error", "Unknown abstract " + req.q("id")));
		}
		String body = row.get("body") == null ? "" : row.get("body").toString();
		CRC32 crc = new CRC32();
		crc.update(body.getBytes(StandardCharsets.UTF_8));
		String crcText = Long.toString(crc.getValue());
		if (crcText.equals(req.q("body_crc32"))) {
			return json(200, map("status", "match"));
		}
		return json(200, map("status", "no match", "new_body_crc32", crcText, "body", body));
	}

	private Response twitter(Show show) throws SQLException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<Object> rows = new ArrayList<>();
		for (Map<String, Object> post : query(show, "SELECT * FROM twitterPosts WHERE deleted <> 1 ORDER BY date DESC")) {
			Object date = post.get("date");
			rows.add(map("value", map("from_user", post.get("fromUser"), "text", post.get("text"), "tweet_id", post.get("tweetId"),
					"from_user_profile_image", post.get("fromUserProfileImageUrl"),
					"date", date == null ? null : format.format(new Date(((Number) date).longValue() * 1000)))));
		}
		return json(200, map("rows", rows));
	}

	// ---- users ----

	private String newFmid(Show show) {
		String fmid;
		do {
			fmid = Integer.toString(show.nextFmid++);
		} while (show.users.containsKey(fmid));
		return fmid;
	}

	@SuppressWarnings("unchecked")
	private Response userUpload(Show show, Request req) {
		String fmid = req.q("fmid");
		if (fmid.isEmpty() || fmid.equals("null")) {
			fmid = newFmid(show);
		}
		User user = show.users.computeIfAbsent(fmid, k -> new User());
		Object sent = req.body.length == 0 ? new HashMap<>() : new JsonReader(new String(req.body, StandardCharsets.UTF_8)).read();
		if (!(sent instanceof Map)) {
			return json(400, map("error", "Expected a JSON object"));
		}
		Object tables = ((Map<?, ?>) sent).get("tables");
		if (tables instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) tables).entrySet()) {
				List<Object> kept = user.table(e.getKey().toString());
				for (Object row : (Collection<Object>) e.getValue()) {
					if (!kept.contains(row)) {
						kept.add(row);
					}
				}
			}
		}
		Object profile = ((Map<?, ?>) sent).get("profile");
		if (profile instanceof Map) {
			user.profile.putAll((Map<String, Object>) profile);
		}
		return json(200, map("fmid", fmid));
	}

	private Response userDownload(Show show, Request req) throws SQLException {
		String fmid = req.q("fmid");
		if (fmid.isEmpty() || fmid.equals("null")) {
			return json(400, map("error", "fmid required"));
		}
		User user = show.users.get(fmid);
		List<String> alerts = new ArrayList<>();
		for (Map<String, Object> row : query(show, "SELECT alertId FROM targetedAlerts WHERE attendeeId = ? AND deleted <> 1", fmid)) {
			alerts.add(String.valueOf(row.get("alertId")));
		}
		Map<String, Object> out = map("tables", user == null ? new HashMap<>() : user.tables, "targeted_alerts", String.join(",", alerts));
		Map<String, Object> staff = first(show, "SELECT exhibitorId FROM exhibitorStaff WHERE serverId = ? AND deleted <> 1", fmid);
		if (staff != null) {
			out.put("linkedStaffExhibitorId", staff.get("exhibitorId"));
			out.put("linkedStaffId", fmid);
		}
		return json(200, out);
	}

	/** Name, title, company and picture of an attendee: the persons row, else the uploaded profile. */
	private Map<String, Object> attendee(Show show, String attendeeId) throws SQLException {
		Map<String, Object> p = first(show, "SELECT firstName, lastName, title, companyName, pictureUrl FROM persons WHERE attendeeId = ? AND deleted <> 1", attendeeId);
		if (p != null) {
			return p;
		}
		User user = show.users.get(attendeeId);
		if (user == null) {
			return null;
		}
		return map("firstName", user.profile.get("first_name"), "lastName", user.profile.get("last_name"), "title", user.profile.get("title"),
				"companyName", user.profile.get("company"), "pictureUrl", null);
	}

	private Response friendRequest(Show show, Request req) throws SQLException {
		String me = req.q("myid");
		String them = req.q("theirid");
		if (me.isEmpty() || me.equals("null")) {
			return text(403, "Please fill out your profile before sending friend requests.");
		}
		Map<String, Object> recipient = them.isEmpty() ? null : attendee(show, them);
		if (recipient == null) {
			return text(404, "That attendee could not be found.");
		}
		if (me.equals(them)) {
			return text(400, "You cannot send a friend request to yourself.");
		}
		Map<String, Object> sender = attendee(show, me);
		if (sender == null) {
			sender = map("firstName", null, "lastName", null, "title", null, "companyName", null, "pictureUrl", null);
		}
		User to = show.users.computeIfAbsent(them, k -> new User());
		User from = show.users.computeIfAbsent(me, k -> new User());
		for (Object row : to.table("friendRequests")) {
			if (me.equals(((Map<?, ?>) row).get("attendeeId"))) {
				return text(409, "A friend request to this attendee is already pending.");
			}
		}
		long now = System.currentTimeMillis() / 1000;
		to.table("friendRequests").add(map("firstName", sender.get("firstName"), "lastName", sender.get("lastName"),
				"title", sender.get("title"), "company", sender.get("companyName"), "profileThumbUrl", sender.get("pictureUrl"),
				"key", Long.toHexString(random.nextLong()), "attendeeId", me));
		String senderName = (sender.get("firstName") == null ? "" : sender.get("firstName") + " ") + (sender.get("lastName") == null ? "" : sender.get("lastName"));
		to.table("userMessages").add(map("read", 0, "fromAttendeeId", me, "date", now, "serverId", "msg" + show.nextMessage++,
				"fromExhibitorId", null, "message", senderName.trim() + " would like to be your friend.", "subject", "Friend request",
				"meetingId", null, "deleted", 0));
		boolean mutual = false;
		for (Object row : from.table("friendRequests")) {
			mutual |= them.equals(((Map<?, ?>) row).get("attendeeId"));
		}
		if (mutual) {
			to.table("friends").add(friendRow(sender, me, now));
			from.table("friends").add(friendRow(recipient, them, now));
			// Answered: neither request is pending any more.
			to.table("friendRequests").removeIf(row -> me.equals(((Map<?, ?>) row).get("attendeeId")));
			from.table("friendRequests").removeIf(row -> them.equals(((Map<?, ?>) row).get("attendeeId")));
		}
		return text(200, "Friend request sent.");
	}

	private static Map<String, Object> friendRow(Map<String, Object> person, String id, long now) {
		return map("firstName", person.get("firstName"), "lastName", person.get("lastName"), "serverId", id, "encryptedAsJson", null,
				"shareSchedule", 0, "timeStamp", now, "facebookProfile", null, "linkedinProfile", null);
	}

	// ---- ARS ----

	private Response arsPoll(Show show, Request req) throws SQLException {
		if (first(show, "SELECT serverId FROM events WHERE serverId = ? AND deleted <> 1", req.q("schedule_id")) == null) {
			return json(200, map("error", "Unknown session"));
		}
		for (Map<String, Object> q : query(show, "SELECT serverId FROM arsQuestions WHERE scheduleId = ? AND isOpen = 1 AND deleted <> 1 ORDER BY sortOrder", req.q("schedule_id"))) {
			String id = q.get("serverId").toString();
			if (!show.arsResponses.getOrDefault(id, new HashMap<>()).containsKey(req.q("fmid"))) {
				return json(200, map("status", "OK", "question_id", id));
			}
		}
		return json(200, map("error", "No open questions"));
	}

	private Response arsSubmit(Show show, Request req) throws SQLException {
		if (!"POST".equals(req.method)) {
			return json(405, map("success", false, "error", "POST required"));
		}
		Map<String, Object> q = first(show, "SELECT choiceCount FROM arsQuestions WHERE serverId = ? AND isOpen = 1 AND deleted <> 1", req.q("id"));
		String response = req.q("response").toUpperCase(Locale.ROOT);
		if (q == null) {
			return json(200, map("success", false, "error", "That question is closed."));
		}
		int choices = q.get("choiceCount") == null ? 6 : ((Number) q.get("choiceCount")).intValue();
		if (response.length() != 1 || response.charAt(0) < 'A' || response.charAt(0) >= 'A' + choices) {
			return json(200, map("success", false, "error", "Invalid response."));
		}
		show.arsResponses.computeIfAbsent(req.q("id"), k -> new HashMap<>()).put(req.q("fmid"), response);
		return json(200, map("success", true));
	}

	private Response arsAsk(Show show, Request req) throws SQLException {
		if (!"POST".equals(req.method)) {
			return json(405, map("success", false, "error", "POST required"));
		}
		Map<String, Object> event = first(show, "SELECT serverId FROM events WHERE serverId = ? AND deleted <> 1", req.q("schedule_id"));
		if (event == null || req.q("question").isEmpty()) {
			return json(200, map("success", false, "error", event == null ? "Unknown session" : "Empty question"));
		}
		show.arsQuestionsAsked.add(map("fmid", req.q("fmid"), "schedule_id", req.q("schedule_id"), "question", req.q("question"),
				"date", System.currentTimeMillis() / 1000));
		return json(200, map("success", true));
	}

	// ---- web pages ----

	private String scheme(Show show) {
		Object s = show.record.get("url_scheme");
		return s != null ? s.toString() : show.abbr;
	}

	private Response externalLogin(Show show, Request req) throws SQLException {
		String email = req.q("email");
		String hidden = "<input type=\"hidden\" name=\"type\" value=\"" + esc(req.q("type")) + "\">"
				+ "<input type=\"hidden\" name=\"install_id\" value=\"" + esc(req.q("install_id")) + "\">"
				+ "<input type=\"hidden\" name=\"fmid\" value=\"" + esc(req.q("fmid")) + "\">";
		if (email.isEmpty()) {
			return html("Sign in", "<form method=\"get\" action=\"" + baseUrl + "/" + show.abbr + "/externalLogin\">" + hidden
					+ "<p><label>First name <input name=\"first_name\"></label></p>"
					+ "<p><label>Last name <input name=\"last_name\"></label></p>"
					+ "<p><label>Email <input name=\"email\" type=\"email\"></label></p>"
					+ "<p><button type=\"submit\">Sign in</button></p></form>");
		}
		String fmid = req.q("fmid");
		if (fmid.isEmpty() || fmid.equals("null")) {
			Map<String, Object> person = first(show, "SELECT attendeeId FROM persons WHERE lower(email) = lower(?) AND attendeeId IS NOT NULL AND deleted <> 1", email);
			fmid = person != null ? person.get("attendeeId").toString() : newFmid(show);
		}
		User user = show.users.computeIfAbsent(fmid, k -> new User());
		user.profile.put("email", email);
		if (!req.q("first_name").isEmpty()) {
			user.profile.put("first_name", req.q("first_name"));
		}
		if (!req.q("last_name").isEmpty()) {
			user.profile.put("last_name", req.q("last_name"));
		}
		if (user.secureId == null) {
			user.secureId = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		}
		String link = baseUrl + "/" + show.abbr + "/externalProfileLinked?fmid=" + URLEncoder.encode(fmid, StandardCharsets.UTF_8)
				+ "&secure_id=" + user.secureId;
		return html("Signed in", "<p><a id=\"continue\" href=\"" + esc(link) + "\">Continue</a></p>"
				+ "<script>window.location.href = \"" + link + "\";</script>");
	}

	private Response checkin(Show show, String fmid, String eventId, Request req) throws SQLException {
		Map<String, Object> event = first(show, "SELECT title, checkInCode, checkInEnabled FROM events WHERE serverId = ? AND deleted <> 1", eventId);
		String failure = scheme(show) + "://checkinFailure?event=" + eventId;
		if (event == null || fmid.isEmpty() || fmid.equals("null") || !(event.get("checkInEnabled") instanceof Number && ((Number) event.get("checkInEnabled")).intValue() == 1)) {
			return html("Check-in", "<p>Check-in is not available for this session.</p><p><a href=\"" + esc(failure) + "\">Close</a></p>");
		}
		String code = event.get("checkInCode") == null ? "" : event.get("checkInCode").toString();
		boolean sent = req.query.containsKey("code");
		if (code.isEmpty() || (sent && code.equalsIgnoreCase(req.q("code")))) {
			if (!show.checkins.contains(fmid + "/" + eventId)) {
				show.checkins.add(fmid + "/" + eventId);
			}
			String success = scheme(show) + "://checkinSuccess?event=" + eventId;
			return html("Checked in", "<p>You are checked in to " + esc(String.valueOf(event.get("title"))) + ".</p>"
					+ "<p><a id=\"done\" href=\"" + esc(success) + "\">Done</a></p><script>window.location.href = \"" + success + "\";</script>");
		}
		return html("Check in to " + event.get("title"), (sent ? "<p class=\"error\">That code is not right. Please try again.</p>" : "")
				+ "<form method=\"get\" action=\"checkin\"><p><label>Session code <input name=\"code\"></label></p>"
				+ "<p><button type=\"submit\">Check in</button></p></form>");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- uploads ----

	/** A multipart POST's text fields, and its file part under "" (named by its file name under "filename"); null when it is none. */
	private static Map<String, Object> multipart(Request req) {
		String type = req.headers.getOrDefault("content-type", "");
		int b = type.indexOf("boundary=");
		if (!"POST".equals(req.method) || b < 0) {
			return null;
		}
		String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
		Map<String, Object> fields = new HashMap<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(req.body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < req.body.length && req.body[start] == '-' && req.body[start + 1] == '-') {
				break;
			}
			int next = indexOf(req.body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(req.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(req.body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(req.body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (file.find()) {
				fields.put("", content);
				fields.put("filename", file.group(1));
			} else if (name.find()) {
				fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
		return fields;
	}

	private Response annotationUpload(Show show, Request req) throws IOException {
		Map<String, Object> fields = multipart(req);
		if (fields == null) {
			return json(400, map("error", "multipart POST required"));
		}
		byte[] image = (byte[]) fields.get("");
		String fileName = (String) fields.get("filename");
		String slide = ((String) fields.getOrDefault("slide_id", "")).trim();
		if (slide.isEmpty() || image == null || image.length == 0) {
			return json(400, map("error", "slide_id and an image are required"));
		}
		String fmid = ((String) fields.getOrDefault("fmid", "")).trim();
		String ext = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".png";
		String rel = "annotations/" + show.abbr + "/" + (fmid.isEmpty() ? "anonymous" : fmid).replaceAll("[^A-Za-z0-9_-]", "_") + "/"
				+ slide.replaceAll("[^A-Za-z0-9_-]", "_") + "-" + System.nanoTime() + ext.replaceAll("[^A-Za-z0-9.]", "");
		Path target = tempDir.resolve("uploads").resolve(rel);
		Files.createDirectories(target.getParent());
		Files.write(target, image);
		return json(200, map("url", baseUrl + "/files/" + rel));
	}

	private Response photoUpload(Show show, Request req) throws IOException {
		Map<String, Object> fields = multipart(req);
		byte[] image = fields == null ? null : (byte[]) fields.get("");
		if (image == null || image.length == 0) {
			return json(400, map("error", "a multipart POST with an image is required"));
		}
		String rel = "photos/" + show.abbr + "/" + (show.photos.size() + 1) + ".png";
		Path target = tempDir.resolve("uploads").resolve(rel);
		Files.createDirectories(target.getParent());
		Files.write(target, image);
		show.photos.add(rel);
		return json(200, map("url", baseUrl + "/files/" + rel));
	}

	/** The photo feed: what was uploaded, newest first. */
	private Response photos(Show show) {
		List<Object> out = new ArrayList<>();
		for (String rel : show.photos) {
			out.add(0, map("url", baseUrl + "/files/" + rel));
		}
		return json(200, out);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- WebSocket live slides ----

	private void webSocket(Socket socket, InputStream in, Request req) throws IOException {
		String key = req.headers.get("sec-websocket-key");
		if (key == null) {
			write(socket.getOutputStream(), req, text(400, "Sec-WebSocket-Key missing"));
			closeQuietly(socket);
			return;
		}
		String accept;
		try {
			accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key.trim() + WS_GUID).getBytes(StandardCharsets.ISO_8859_1)));
		} catch (Exception e) {
			throw new IOException(e);
		}
		StringBuilder head = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n");
		head.append("Sec-WebSocket-Accept: ").append(accept).append("\r\n");
		String protocol = req.headers.get("sec-websocket-protocol");
		if (protocol != null) {
			head.append("Sec-WebSocket-Protocol: ").append(protocol.split(",")[0].trim()).append("\r\n");
		}
		OutputStream out = socket.getOutputStream();
		synchronized (out) {
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		String channel = req.path.substring("/sub/".length());
		List<Socket> list = subscribers.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>());
		list.add(socket);
		try {
			socket.setSoTimeout(0);
			while (true) {
				int b0 = in.read();
				int b1 = in.read();
				if (b0 < 0 || b1 < 0) {
					break;
				}
				long len = b1 & 0x7f;
				if (len == 126) {
					len = ((in.read() & 0xff) << 8) | (in.read() & 0xff);
				} else if (len == 127) {
					len = 0;
					for (int i = 0; i < 8; i++) {
						len = (len << 8) | (in.read() & 0xff);
					}
				}
				byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
				byte[] payload = in.readNBytes((int) len);
				if (mask != null) {
					for (int i = 0; i < payload.length; i++) {
						payload[i] ^= mask[i % 4];
					}
				}
				int opcode = b0 & 0x0f;
				if (opcode == 8) {
					sendFrame(socket, 8, new byte[0]);
					break;
				} else if (opcode == 9) {
					sendFrame(socket, 10, payload);
				}
			}
		} catch (IOException e) {
			// subscriber went away
		} finally {
			list.remove(socket);
			closeQuietly(socket);
		}
	}

	private static void sendFrame(Socket socket, int opcode, byte[] payload) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x80 | opcode);
		if (payload.length < 126) {
			frame.write(payload.length);
		} else if (payload.length < 65536) {
			frame.write(126);
			frame.write(payload.length >> 8);
			frame.write(payload.length & 0xff);
		} else {
			frame.write(127);
			for (int i = 7; i >= 0; i--) {
				frame.write((int) ((long) payload.length >> (8 * i)) & 0xff);
			}
		}
		frame.write(payload);
		OutputStream out = socket.getOutputStream();
		synchronized (out) {
			out.write(frame.toByteArray());
			out.flush();
		}
	}

	private Response live(Show show, String eventId, Request req) throws SQLException {
		if (!"POST".equals(req.method)) {
			return json(405, map("error", "POST required"));
		}
		int slide;
		try {
			slide = Integer.parseInt(req.q("slide"));
		} catch (NumberFormatException e) {
			slide = 0;
		}
		if (slide < 1 || first(show, "SELECT serverId FROM events WHERE serverId = ?", eventId) == null) {
			return json(400, map("error", "a known event and slide >= 1 are required"));
		}
		String message = toJson(map("message", "cn-live", "data", map("slide", slide, "keys", map("slides", new LinkedHashMap<>()))));
		int sent = 0;
		for (Socket s : subscribers.getOrDefault(show.abbr.replace("-", "_") + "/" + eventId, new ArrayList<>())) {
			try {
				sendFrame(s, 1, message.getBytes(StandardCharsets.UTF_8));
				sent++;
			} catch (IOException e) {
				closeQuietly(s);
			}
		}
		return json(200, map("sent", sent));
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	// ---- JSON ----

	static String toJson(Object value) {
		StringBuilder b = new StringBuilder();
		writeJson(b, value);
		return b.toString();
	}

	private static void writeJson(StringBuilder b, Object o) {
		if (o == null) {
			b.append("null");
		} else if (o instanceof Map) {
			b.append('{');
			boolean firstItem = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!firstItem) {
					b.append(',');
				}
				firstItem = false;
				writeJson(b, String.valueOf(e.getKey()));
				b.append(':');
				writeJson(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('[');
			boolean firstItem = true;
			for (Object item : (Collection<?>) o) {
				if (!firstItem) {
					b.append(',');
				}
				firstItem = false;
				writeJson(b, item);
			}
			b.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else {
			String s = o.toString();
			b.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c == '\n') {
					b.append("\\n");
				} else if (c == '\r') {
					b.append("\\r");
				} else if (c == '\t') {
					b.append("\\t");
				} else if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		}
	}

	/** Reads JSON into Map, List, String, Long, Double, Boolean and null. */
	static final class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object read() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				i++;
				Map<String, Object> m = new LinkedHashMap<>();
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				do {
					skip();
					String key = (String) read();
					skip();
					expect(':');
					m.put(key, read());
					skip();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != '}') {
					throw new IllegalArgumentException("Expected } at " + (i - 1));
				}
				return m;
			}
			if (c == '[') {
				i++;
				List<Object> l = new ArrayList<>();
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				do {
					l.add(read());
					skip();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != ']') {
					throw new IllegalArgumentException("Expected ] at " + (i - 1));
				}
				return l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				i++;
				while ((c = s.charAt(i++)) != '"') {
					if (c != '\\') {
						b.append(c);
						continue;
					}
					c = s.charAt(i++);
					switch (c) {
						case 'n': b.append('\n'); break;
						case 'r': b.append('\r'); break;
						case 't': b.append('\t'); break;
						case 'b': b.append('\b'); break;
						case 'f': b.append('\f'); break;
						case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
						default: b.append(c);
					}
				}
				return b.toString();
			}
			for (String word : new String[] {"true", "false", "null"}) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String n = s.substring(start, i);
			if (n.isEmpty()) {
				throw new IllegalArgumentException("Bad JSON at " + start);
			}
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) {
				throw new IllegalArgumentException("Expected " + c + " at " + (i - 1));
			}
		}
	}
}
