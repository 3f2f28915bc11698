// Stand-in for the app's REST backend and for the Google Places nearby search, for local runs and
// tests. It is not the real service: JDK HttpServer + org.json, data in memory, seeded from seed.json.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local replacement for the app's REST backend (everything under {@code /api/v1/}), its web pages
 * and media, and the Places nearby search, bound to 127.0.0.1.
 *
 * <p>Start: {@code java -cp <classes>:<android-all or org.json jar> stub.Backend [port]} from the
 * project root (default port 8765). The seed is {@code <stub.dir>/seed.json}, where the system
 * property {@code stub.dir} defaults to {@code stubs/backend}; placeholder images are in
 * {@code <stub.dir>/files/}. Set {@code -Dstub.log=true} to print one line per request.
 *
 * <p>API for tests (all calls are thread-safe):
 * <ul>
 * <li>{@code static Backend start(int port)} binds 127.0.0.1:port and loads the seed;
 *     {@code void stop()}.</li>
 * <li>{@code void sellTicket(String code, int tourId)}: records a sold, unused ticket; logging in
 *     with {@code {"ticket": code}} (as a logged-in customer) then grants that tour once.</li>
 * <li>{@code int recordPurchase(String email, int tourId)}: grants the tour to the customer as a
 *     new playable zone play of its zone; returns the zone play id.</li>
 * <li>{@code void setMinimumVersion(String v)}: API requests whose {@code X-App-Version} is lower
 *     get 426 (default from the seed: 1.0.0).</li>
 * <li>{@code void deleteCustomer(String email)}: the customer no longer exists; its credentials
 *     then get 404 from login/, customer/ and tours/ (the app wipes its DB on that).</li>
 * <li>{@code JSONObject customer(String email)}: the stored customer (id, email, password, api_key,
 *     ...) plus {@code zoneplays}, or null.</li>
 * <li>{@code JSONObject zonePlay(int id)}: the stored zone play (client fields plus customer_id,
 *     answers, followers) plus its {@code invitations} and {@code photos}, or null.</li>
 * <li>{@code JSONObject state()}: a copy of everything: customers, deleted_customers, zoneplays,
 *     invitations, photos, referrals, tickets, password_resets.</li>
 * </ul>
 * Accessors return copies; ids of everything created at run time (customers, zone plays,
 * invitations, referrals) come from one counter starting at 1000.
 *
 * <p>API requests must carry {@code Authorization: ApiKey <user>:<password>}: the app's default
 * credentials (seed settings) for cities/, login/, password-change-token/ and page/ (the terms
 * shown before an account exists), a customer's email
 * and api_key for everything else (401 otherwise). {@code X-App-Version: Android-<version>} below
 * the minimum gets 426 on every API path. Media, web pages and Places need no credentials. No
 * purchase is ever recorded by a request: only sellTicket and recordPurchase do that.
 */
public final class Backend {
	private static final String JSON = "application/json; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final String[] ZONEPLAY_KEYS = {"id", "zone_id", "tour_id", "score", "already_completed",
			"num_incorrectly_attempted", "num_correctly_answered", "num_incorrectly_answered", "num_hints_requested",
			"current_zone_question_id", "expired", "playable", "date_completed", "date_begun", "last_used_date",
			"total_available_points", "num_challenges"};
	private static final String[] COUNTERS = {"num_correctly_answered", "num_hints_requested",
			"num_incorrectly_attempted", "num_incorrectly_answered"};
	private static final String[][] TEXTS = {{"question", "question_long"}, {"hint", "hint_long"},
			{"response_if_correct", "correct_long"}, {"response_if_incorrect", "incorrect_long"},
			{"response_if_skipped", "skipped_long"}};

	private final HttpServer server;
	private final Path dir;
	private final String base;
	private final String started = LocalDateTime.now().format(DATE);
	private final SecureRandom random = new SecureRandom();
	private final JSONObject settings, referralStrings, web;
	private final JSONArray facts, places;
	private final Map<Integer, JSONObject> cities = new LinkedHashMap<>(), tours = new LinkedHashMap<>(),
			zones = new LinkedHashMap<>(), pages = new LinkedHashMap<>(), customers = new LinkedHashMap<>(),
			zonePlays = new LinkedHashMap<>(), invitations = new LinkedHashMap<>();
	private final Map<String, JSONObject> tickets = new LinkedHashMap<>(), photos = new LinkedHashMap<>();
	private final Map<String, byte[]> photoBytes = new HashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final JSONArray deleted = new JSONArray(), referrals = new JSONArray(), resets = new JSONArray();
	private String minimumVersion;
	private int nextId = 1000;

	private Backend(int port) throws IOException, JSONException {
		dir = Paths.get(System.getProperty("stub.dir", "stubs/backend"));
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(dir.resolve("seed.json")), StandardCharsets.UTF_8));
		settings = seed.getJSONObject("settings");
		referralStrings = seed.getJSONObject("referral_strings");
		web = seed.getJSONObject("web");
		facts = seed.getJSONArray("facts");
		places = seed.getJSONArray("places");
		minimumVersion = settings.getString("minimum_version");
		index(seed.getJSONArray("cities"), "id", cities);
		index(seed.getJSONArray("tours"), "tour_id", tours);
		index(seed.getJSONArray("pages"), "id", pages);
		index(seed.getJSONArray("customers"), "id", customers);
		JSONArray zs = seed.getJSONArray("zones");
		for (int i = 0; i < zs.length(); i++) {
			JSONObject z = expandZone(zs.getJSONObject(i));
			zones.put(z.getInt("id"), z);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
	}

	public static Backend start(int port) {
		try {
			return new Backend(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("Bad seed.json: " + e.getMessage(), e);
		}
	}

	public static void main(String[] args) {
		Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Backend stand-in listening on " + b.base);
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void sellTicket(String code, int tourId) {
		try {
			tickets.put(code, obj("code", code, "tour_id", tour(tourId).getInt("tour_id"), "used", false));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized int recordPurchase(String email, int tourId) {
		try {
			JSONObject c = find(customers, "email", email);
			if (c == null) throw new IllegalArgumentException("No customer " + email);
			return newZonePlay(c.getInt("id"), tour(tourId)).getInt("id");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void setMinimumVersion(String v) {
		minimumVersion = v;
	}

	public synchronized void deleteCustomer(String email) {
		JSONObject c = find(customers, "email", email);
		if (c == null) throw new IllegalArgumentException("No customer " + email);
		customers.remove(c.optInt("id"));
		deleted.put(c);
	}

	public synchronized JSONObject customer(String email) {
		JSONObject c = find(customers, "email", email);
		try {
			return c == null ? null : copy(c).put("zoneplays", list(zonePlays, "customer_id", c.getInt("id")));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized JSONObject zonePlay(int id) {
		JSONObject zp = zonePlays.get(id);
		try {
			return zp == null ? null : copy(zp).put("invitations", list(invitations, "zoneplay_id", id))
					.put("photos", list(photos, "zoneplay_id", id));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized JSONObject state() {
		try {
			return copy(obj("customers", new JSONArray(customers.values()), "deleted_customers", deleted,
					"zoneplays", new JSONArray(zonePlays.values()), "invitations", new JSONArray(invitations.values()),
					"photos", new JSONArray(photos.values()), "referrals", referrals,
					"tickets", new JSONArray(tickets.values()), "password_resets", resets));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- HTTP plumbing ----

	private static final class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply json(int code, Object body) {
		return new Reply(code, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply error(int code, String message) {
		return json(code, "{\"message\": " + JSONObject.quote(message) + "}");
	}

	private static Reply html(int code, String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
				+ body + "</body></html>";
		return new Reply(code, HTML, page.getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			byte[] raw = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				r = route(ex, raw);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = error(500, "Stub error: " + e);
		}
		if (Boolean.getBoolean("stub.log")) {
			System.err.println("stub: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code);
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		boolean noBody = r.body.length == 0 || ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(r.code, noBody ? -1 : r.body.length);
		if (!noBody) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(r.body);
			}
		}
		ex.close();
	}

	private Reply route(HttpExchange ex, byte[] raw) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (path.startsWith("/api/v1/")) return api(ex, path.substring(8), q, raw);
		if (path.equals("/maps/api/place/nearbysearch/json")) return places(q);
		if (path.startsWith("/media/")) return media(path);
		String p = path.replaceAll("/+$", "");
		if (p.equals("/account")) return account(ex.getRequestHeaders().getFirst("X-SB-Auth-Token"));
		String page = web.has(p + "/") ? web.getString(p + "/") : web.optString(p, null);
		if (page != null) return html(200, "Info", page);
		if (p.startsWith("/buy/")) return buy(p.substring(5));
		return html(404, "Not found", "<p>Nothing here.</p>");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (pair.isEmpty()) continue;
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return q;
	}

	// ---- REST API ----

	private Reply api(HttpExchange ex, String path, Map<String, String> q, byte[] raw) throws Exception {
		if (older(ex.getRequestHeaders().getFirst("X-App-Version"), minimumVersion)) {
			return json(426, obj("message", "This version of the app is no longer supported. Please update to version "
					+ minimumVersion + " or later.", "link", base + "/buy/upgrade"));
		}
		StringBuilder route = new StringBuilder(ex.getRequestMethod());
		int id = 0;
		for (String s : path.split("/")) {
			if (s.isEmpty()) continue;
			if (s.matches("\\d{1,9}")) {
				id = Integer.parseInt(s);
				route.append(" #");
			} else {
				route.append(' ').append(s);
			}
		}
		String[] cred = credentials(ex.getRequestHeaders().getFirst("Authorization"));
		JSONObject caller = null;
		for (JSONObject c : customers.values()) {
			if (cred != null && c.optString("email").equalsIgnoreCase(cred[0]) && c.optString("api_key").equals(cred[1])) caller = c;
		}
		boolean app = cred != null && cred[0].equals(settings.getString("app_user")) && cred[1].equals(settings.getString("app_password"));
		String r = route.toString();
		boolean open = r.equals("POST login") || r.equals("GET cities") || r.equals("POST password-change-token") || r.equals("GET page #");
		if (caller == null && !(open && app)) {
			boolean gone = false;
			for (int i = 0; cred != null && i < deleted.length(); i++) {
				JSONObject d = deleted.getJSONObject(i);
				gone |= d.optString("email").equalsIgnoreCase(cred[0]) && d.optString("api_key").equals(cred[1]);
			}
			if (gone && (r.equals("POST login") || r.startsWith("GET customer") || r.equals("GET tours"))) {
				return error(404, "This customer no longer exists");
			}
			return error(401, "Missing or wrong credentials");
		}
		Map<String, byte[]> files = new HashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		JSONObject b;
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			b = multipart(raw, type, files);
		} else {
			String text = new String(raw, StandardCharsets.UTF_8).trim();
			try {
				b = text.isEmpty() ? new JSONObject() : new JSONObject(text);
			} catch (JSONException e) {
				return error(400, "The body is not a JSON object");
			}
		}
		int cid = caller == null ? 0 : caller.getInt("id");
		switch (r) {
		case "POST login": return login(caller, b);
		case "GET customer #": return id == cid ? json(200, customerJson(caller)) : error(403, "Not your account");
		case "GET cities": return cities();
		case "GET tours": return tours(cid, q);
		case "GET zone #": return zone(cid, id, q);
		case "POST zone # free": return freeZonePlay(cid, id, q);
		case "POST player": return player(cid, b);
		case "PUT zoneplay #": return progress(cid, id, b);
		case "GET referral-strings #": return own(cid, id) ? json(200, referralStrings) : error(404, "Unknown zone play");
		case "POST referral": return referral(cid, b);
		case "POST invitation": return invite(cid, b);
		case "GET invitation": return teammates(cid, q);
		case "POST invitation #": return redeem(cid, id, b);
		case "GET zoneplay-follower #": return follower(cid, id, q);
		case "POST userphoto": return userPhoto(cid, b, files.get("photo"));
		case "GET facts": return facts(q);
		case "GET page #": return pages.containsKey(id) ? json(200, obj("body", pages.get(id).getString("body"))) : error(404, "No such page");
		case "POST auth-token": return authToken(cid, b);
		case "POST password-change-token": return passwordReset(b);
		default: return error(404, "No such endpoint: " + r);
		}
	}

	private Reply login(JSONObject caller, JSONObject b) throws JSONException {
		if (b.has("ticket")) {
			if (caller == null) return error(401, "Log in before activating a ticket");
			JSONObject t = tickets.get(b.optString("ticket").trim());
			if (t == null || t.getBoolean("used")) return error(403, "Unknown or already used ticket");
			t.put("used", true).put("customer_id", caller.getInt("id"));
			newZonePlay(caller.getInt("id"), tour(t.getInt("tour_id")));
			return json(200, loginJson(caller));
		}
		String email = b.optString("email").trim(), fb = b.optString("facebook_id").trim(), password = b.optString("password");
		JSONObject known = fb.isEmpty() ? find(customers, "email", email) : find(customers, "facebook_id", fb);
		if (b.optBoolean("register_new")) {
			if (!b.optBoolean("accepted_tos")) return error(403, "You must accept the terms of service");
			if (!email.contains("@") || (fb.isEmpty() && password.isEmpty())) return error(400, "Email and password are required");
			if (known != null || find(customers, "email", email) != null) return error(409, "There is already an account associated with this email address.");
			JSONObject c = obj("id", nextId++, "email", email, "api_key", randomHex(20), "accepted_tos", true);
			c.put(fb.isEmpty() ? "password" : "facebook_id", fb.isEmpty() ? password : fb);
			customers.put(c.getInt("id"), c);
			return json(201, loginJson(c));
		}
		if (known == null) return error(416, fb.isEmpty() ? "Invalid Email" : "This Facebook account is not registered");
		if (fb.isEmpty() && (password.isEmpty() || !password.equals(known.optString("password")))) return error(401, "Invalid Password");
		return json(200, loginJson(known));
	}

	private Reply cities() throws JSONException {
		JSONArray objects = new JSONArray();
		for (JSONObject city : cities.values()) {
			if (!city.optBoolean("available_on_iphone")) continue;
			JSONArray products = new JSONArray();
			for (JSONObject t : tours.values()) {
				if (t.optInt("city_id") == city.getInt("id") && !t.optBoolean("private") && listed(t)) products.put(product(t));
			}
			objects.put(obj("city", copy(city).put("products", products).put("num_tours_available", products.length())));
		}
		return json(200, obj("objects", objects, "meta", obj("total_count", objects.length())));
	}

	private Reply tours(int cid, Map<String, String> q) throws JSONException {
		if (!("" + cid).equals(q.getOrDefault("customer_id", "" + cid))) return error(424, "Unknown customer");
		String wanted = q.get("tours");
		JSONArray objects = new JSONArray();
		for (JSONObject t : tours.values()) {
			boolean owned = find(zonePlays, "customer_id", cid, "zone_id", t.getInt("zone_id")) != null;
			boolean asked = wanted == null ? owned : Arrays.asList(wanted.split(",")).contains("" + t.getInt("tour_id"));
			if (asked && listed(t) && (owned || !t.optBoolean("private"))) objects.put(product(t));
		}
		return json(200, obj("objects", objects, "meta", obj("total_count", objects.length())));
	}

	private Reply zone(int cid, int zoneId, Map<String, String> q) throws Exception {
		if (!("" + cid).equals(q.get("customer_id"))) return error(424, "Unknown customer");
		JSONObject zone = zones.get(zoneId);
		if (zone == null) return error(404, "Unknown zone");
		if (playableZonePlay(cid, zoneId) == null) return error(403, "This tour has already been played, or was not bought");
		byte[] md5 = MessageDigest.getInstance("MD5").digest(zone.toString().getBytes(StandardCharsets.UTF_8));
		return json(200, obj("zone", zone, "json_calculation_date", started, "md5_hash", String.format("%032x", new java.math.BigInteger(1, md5))));
	}

	private Reply freeZonePlay(int cid, int zoneId, Map<String, String> q) throws JSONException {
		if (!("" + cid).equals(q.get("customer_id"))) return error(424, "Unknown customer");
		JSONObject t = find(tours, "zone_id", zoneId);
		if (t == null || zones.get(zoneId) == null) return error(404, "Unknown zone");
		if (!t.optBoolean("is_free") || t.optBoolean("private") || !listed(t)) return error(403, "This tour is not free");
		JSONObject zp = playableZonePlay(cid, zoneId);
		return zp != null ? json(200, zonePlayJson(zp)) : json(201, zonePlayJson(newZonePlay(cid, t)));
	}

	private Reply player(int cid, JSONObject b) throws JSONException {
		if (b.optInt("customer_id") != cid) return error(424, "Unknown customer");
		JSONObject zp = zonePlays.get(b.optInt("zoneplay_id"));
		if (zp == null) return error(416, "Unknown zone play");
		if (zp.getInt("customer_id") != cid) return error(403, "Not your zone play");
		if (zp.isNull("date_begun")) zp.put("date_begun", now());
		zp.put("last_used_date", now());
		return json(200, obj("zoneplay", zonePlayJson(zp)));
	}

	private Reply progress(int cid, int id, JSONObject b) throws JSONException {
		JSONObject zp = zonePlays.get(id);
		if (zp == null) return error(404, "Unknown zone play");
		if (zp.getInt("customer_id") != cid || b.optInt("customer_id", cid) != cid) return error(403, "Not your zone play");
		JSONObject next = new JSONObject();
		JSONArray answers;
		try {
			next.put("score", b.getInt("score")).put("current_zone_question_id", b.getInt("current_zone_question_id"));
			for (String k : COUNTERS) next.put(k, b.optInt(k, zp.getInt(k)));
			answers = b.optJSONArray("answers") == null ? new JSONArray() : b.getJSONArray("answers");
			for (int i = 0; i < answers.length(); i++) {
				JSONObject a = answers.getJSONObject(i);
				answers.put(i, obj("zonequestion_id", a.getInt("zonequestion_id"), "submitted_answer", a.optString("submitted_answer"),
						"attempt", a.optInt("attempt", 1), "correct", a.optBoolean("correct"), "points", a.optInt("points")));
			}
		} catch (JSONException e) {
			return error(422, "Bad progress: " + e.getMessage());
		}
		for (String k : ZONEPLAY_KEYS) if (next.has(k)) zp.put(k, next.get(k));
		JSONArray kept = new JSONArray(), old = zp.getJSONArray("answers");
		for (int i = 0; i < old.length(); i++) {
			JSONObject a = old.getJSONObject(i);
			boolean replaced = false;
			for (int j = 0; j < answers.length(); j++) {
				JSONObject n = answers.getJSONObject(j);
				replaced |= n.getInt("zonequestion_id") == a.getInt("zonequestion_id") && n.getInt("attempt") == a.getInt("attempt");
			}
			if (!replaced) kept.put(a);
		}
		for (int j = 0; j < answers.length(); j++) kept.put(answers.get(j));
		zp.put("answers", kept).put("last_used_date", now());
		if (!b.optBoolean("completed")) return json(200, zonePlayJson(zp));
		zp.put("already_completed", true);
		if (zp.isNull("date_completed")) zp.put("date_completed", now());
		return json(200, obj("zoneplay", zonePlayJson(zp), "extras",
				obj("referral", obj("referral_detail_url", "/api/v1/referral-strings/" + id + "/"))));
	}

	private Reply referral(int cid, JSONObject b) throws JSONException {
		if (!b.optString("customer_id").equals("" + cid)) return error(424, "Unknown customer");
		for (String k : new String[] {"referrer_name", "recipient_name", "recipient_email", "personal_message"}) {
			if (b.optString(k).trim().isEmpty()) return error(400, "Please fill in " + k);
		}
		if (!b.getString("recipient_email").contains("@")) return error(400, "Invalid recipient_email");
		JSONObject r = copy(b).put("id", nextId++).put("customer_id", cid).put("zoneplay_id", b.optInt("zoneplay_id")).put("created", now());
		referrals.put(r);
		return json(201, r);
	}

	private Reply invite(int cid, JSONObject b) throws JSONException {
		if (b.optInt("customer_id") != cid) return error(424, "Unknown customer");
		JSONObject zp = zonePlays.get(b.optInt("zoneplay_id"));
		if (zp == null) return error(416, "Unknown zone play");
		if (zp.getInt("customer_id") != cid) return error(417, "Only the captain can invite to this zone play");
		JSONArray emails = b.optJSONArray("emails"), made = new JSONArray();
		if (emails == null || emails.length() == 0) return error(400, "Email field was missing");
		for (int i = 0; i < emails.length(); i++) {
			if (emails.optJSONObject(i) == null || !emails.getJSONObject(i).optString("email").contains("@")) return error(400, "Invalid email entry");
		}
		for (int i = 0; i < emails.length(); i++) {
			JSONObject e = emails.getJSONObject(i);
			JSONObject inv = find(invitations, "zoneplay_id", zp.getInt("id"), "email", e.getString("email").trim());
			if (inv == null) {
				inv = obj("id", nextId++, "zoneplay_id", zp.getInt("id"), "inviter_id", cid, "name", e.optString("name"),
						"email", e.getString("email").trim(), "custom_message", b.optString("custom_message"), "redeemed_by", JSONObject.NULL);
				invitations.put(inv.getInt("id"), inv);
			}
			made.put(inv);
		}
		return json(201, obj("objects", made));
	}

	private Reply teammates(int cid, Map<String, String> q) throws JSONException {
		if (!("" + cid).equals(q.get("customer_id"))) return error(424, "Unknown customer");
		JSONObject zp = zonePlays.get(parseInt(q.get("zoneplay_id")));
		if (zp == null) return error(416, "Zoneplay does not exist");
		if (!own(cid, zp.getInt("id")) && !follows(cid, zp)) return error(412, "Customer cannot retrieve invitations");
		JSONArray redeemed = new JSONArray(), open = new JSONArray();
		for (JSONObject inv : invitations.values()) {
			if (inv.getInt("zoneplay_id") != zp.getInt("id")) continue;
			(inv.isNull("redeemed_by") ? open : redeemed).put(obj("name", inv.getString("name"), "email", inv.getString("email")));
		}
		return json(200, obj("redeemed", redeemed, "open", open));
	}

	private Reply redeem(int cid, int id, JSONObject b) throws JSONException {
		JSONObject inv = invitations.get(id);
		if (inv == null) return error(404, "Invitation does not exist");
		if (b.optInt("customer_id") != cid) return error(424, "Unknown customer");
		JSONObject zp = zonePlays.get(inv.getInt("zoneplay_id"));
		if (zp.getInt("customer_id") == cid) return error(417, "You cannot follow your own zone play");
		if (zp.getBoolean("already_completed")) return error(423, "This zone play has already been completed");
		if (!inv.isNull("redeemed_by") && inv.getInt("redeemed_by") != cid) return error(410, "This invitation was already used");
		inv.put("redeemed_by", cid);
		if (!follows(cid, zp)) zp.getJSONArray("followers").put(cid);
		return json(200, obj("zoneplay_id", zp.getInt("id"), "zone_id", zp.getInt("zone_id")));
	}

	private Reply follower(int cid, int id, Map<String, String> q) throws JSONException {
		JSONObject zp = zonePlays.get(id);
		if (zp == null) return error(404, "Zoneplay does not exist");
		boolean mismatch = q.get("customer_id") != null && !q.get("customer_id").equals("" + cid);
		if (mismatch || (!own(cid, id) && !follows(cid, zp))) return error(417, "No access to this zone play");
		List<JSONObject> qs = playableQuestions(zones.get(zp.getInt("zone_id")));
		boolean done = zp.getBoolean("already_completed");
		int current = 0;
		for (int i = 0; i < qs.size(); i++) if (qs.get(i).getInt("id") == zp.getInt("current_zone_question_id")) current = i;
		int reached = done ? qs.size() : Math.min(current + 1, qs.size());
		JSONArray screens = new JSONArray();
		int score = 0;
		for (int i = 0; i < reached; i++) {
			JSONObject w = qs.get(i), question = w.getJSONObject("question");
			JSONObject poi = w.getJSONArray("points_of_interest").getJSONObject(0);
			JSONArray ills = poi.getJSONArray("illustrations");
			String image = ills.length() > 0 ? ills.getJSONObject(0).getString("image") : null;
			Object factImage = ills.length() > 0 ? ills.getJSONObject(ills.length() - 1).getString("image") : JSONObject.NULL;
			JSONObject s = obj("zonequestion_id", w.getInt("id"), "challenge_type", question.getJSONObject("type").getInt("id"),
					"question_text", text(question, TEXTS[0]), "score_before_question", score, "custom_map", w.get("custom_map"),
					"sync_location", obj("latitude", poi.getDouble("latitude"), "longitude", poi.getDouble("longitude")));
			if (image != null) s.put("question_image_url", image);
			JSONObject pack = answerPack(zp, w, done || i < current);
			if (pack != null) {
				s.put("answer", pack).put("facts", new JSONArray().put(obj("fact_text", poi.getString("description"),
						"fact_image_url", factImage)));
				score += pack.getInt("points");
			}
			screens.put(s);
		}
		int captain = qs.isEmpty() ? 0 : qs.get(current).getInt("id");
		return json(200, obj("captain_index", Math.max(0, done ? reached - 1 : current), "captain_score", zp.getInt("score"),
				"captain_zonequestion_id", captain, "viewed_end_game", done, "zoneplay_max_index", qs.size(), "screens", screens));
	}

	/** played: the captain has moved past this challenge, so it has a pack even when it was skipped. */
	private JSONObject answerPack(JSONObject zp, JSONObject w, boolean played) throws JSONException {
		int zq = w.getInt("id"), points = 0;
		JSONArray given = new JSONArray(), all = zp.getJSONArray("answers");
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			if (a.getInt("zonequestion_id") != zq) continue;
			given.put(obj("answer_text", a.getString("submitted_answer"), "correct", a.getBoolean("correct")));
			points += a.getInt("points");
		}
		JSONObject photo = photos.get(photoUrl(zp.getInt("id"), zq));
		if (given.length() == 0 && photo == null && !played) return null;
		JSONObject pack = obj("points", points, "answers", given);
		String correct = w.getJSONObject("question").getJSONArray("answers").optJSONObject(0) == null ? ""
				: w.getJSONObject("question").getJSONArray("answers").getJSONObject(0).getString("answer");
		if (!correct.isEmpty() && !correct.equals("<any>")) pack.put("correct_answer", correct);
		if (photo != null) pack.put("answer_photo_url", photo.getString("url"));
		return pack;
	}

	private Reply userPhoto(int cid, JSONObject b, byte[] bytes) throws JSONException {
		if (b.optInt("customer_id") != cid) return error(424, "Unknown customer");
		JSONObject zp = zonePlays.get(b.optInt("zoneplay_id"));
		if (zp == null) return error(416, "Unknown zone play");
		if (zp.getInt("customer_id") != cid) return error(403, "Not your zone play");
		int zq = b.optInt("zonequestion_id");
		boolean inZone = false;
		for (JSONObject w : playableQuestions(zones.get(zp.getInt("zone_id")))) inZone |= w.getInt("id") == zq;
		if (!inZone) return error(400, "Unknown zonequestion_id");
		if (bytes == null || bytes.length == 0) return error(400, "The photo part is missing");
		String url = photoUrl(zp.getInt("id"), zq);
		JSONObject p = obj("zoneplay_id", zp.getInt("id"), "zonequestion_id", zq, "customer_id", cid, "url", url,
				"size", bytes.length, "app_version", b.optString("X_APP_VERSION"), "uploaded", now());
		photos.put(url, p);
		photoBytes.put(url, bytes);
		return json(201, p);
	}

	private Reply facts(Map<String, String> q) throws JSONException {
		int total = facts.length(), offset = Math.max(0, parseInt(q.get("offset"))), limit = parseInt(q.getOrDefault("limit", "20"));
		if (limit <= 0) limit = total;
		JSONArray objects = new JSONArray();
		for (int i = offset; i < Math.min(total, offset + limit); i++) objects.put(facts.get(i));
		return json(200, obj("objects", objects, "meta", obj("limit", limit, "offset", offset, "total_count", total)));
	}

	private Reply authToken(int cid, JSONObject b) throws JSONException {
		if (b.optInt("customer_id") != cid) return error(424, "Unknown customer");
		String token = randomHex(16);
		tokens.put(token, cid);
		return json(200, obj("token", token));
	}

	private Reply passwordReset(JSONObject b) throws JSONException {
		JSONObject c = find(customers, "email", b.optString("email").trim());
		if (c == null) return error(404, "This email address was not found");
		resets.put(obj("email", c.getString("email"), "requested", now()));
		return json(200, obj("message", "A password reset email has been sent"));
	}

	// ---- Places, media and web pages ----

	private Reply places(Map<String, String> q) throws JSONException {
		JSONArray results = new JSONArray();
		if (!settings.getString("places_key").equals(q.get("key"))) {
			return json(200, obj("results", results, "status", "REQUEST_DENIED", "error_message", "The provided API key is invalid."));
		}
		String[] at = q.getOrDefault("location", "").split(",");
		double lat, lng, radius;
		try {
			lat = Double.parseDouble(at[0]);
			lng = Double.parseDouble(at[1]);
			// A missing radius defaults to 500 metres here. The Places nearby search instead
			// rejects a request that has no radius unless rankby=distance is given.
			radius = Double.parseDouble(q.getOrDefault("radius", "500"));
		} catch (RuntimeException e) {
			return json(200, obj("results", results, "status", "INVALID_REQUEST"));
		}
		// Only the pipe-separated types parameter filters results here. The Places nearby search
		// also reads type, keyword, name and rankby, which this stub ignores.
		List<String> types = Arrays.asList(q.getOrDefault("types", "").split("\\|"));
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			boolean typed = q.get("types") == null;
			for (int j = 0; j < p.getJSONArray("types").length(); j++) typed |= types.contains(p.getJSONArray("types").getString(j));
			if (typed && metres(lat, lng, p.getDouble("lat"), p.getDouble("lng")) <= radius) {
				// Each result holds only name, types and geometry.location. The Places service
				// also returns fields such as place_id and vicinity and pages long results with
				// next_page_token, which this stub never does.
				results.put(obj("name", p.getString("name"), "types", p.getJSONArray("types"),
						"geometry", obj("location", obj("lat", p.getDouble("lat"), "lng", p.getDouble("lng")))));
			}
		}
		return json(200, obj("results", results, "status", results.length() > 0 ? "OK" : "ZERO_RESULTS"));
	}

	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private Reply media(String path) throws IOException {
		if (photoBytes.containsKey(path)) return new Reply(200, "image/jpeg", photoBytes.get(path));
		if (path.startsWith("/media/userphotos/")) return html(404, "Not found", "<p>No such photo.</p>");
		Path file = dir.resolve("files").resolve(path.substring(path.lastIndexOf('/') + 1));
		if (path.endsWith("/") || !Files.isRegularFile(file)) file = dir.resolve("files/placeholder.png");
		return new Reply(200, "image/png", Files.readAllBytes(file));
	}

	private Reply account(String token) throws JSONException {
		JSONObject c = token == null || !tokens.containsKey(token) ? null : customers.get(tokens.get(token));
		if (c == null) return html(401, "My Account", "<h1>My Account</h1><p>Not signed in. Open My Account from the app.</p>");
		StringBuilder s = new StringBuilder("<h1>My Account</h1><p>Signed in as <b>" + esc(c.getString("email")) + "</b></p><h2>Your tours</h2><ul>");
		for (JSONObject zp : zonePlays.values()) {
			boolean mine = zp.getInt("customer_id") == c.getInt("id");
			if (!mine && !follows(c.getInt("id"), zp)) continue;
			String name = esc(find(tours, "tour_id", zp.getInt("tour_id")).getString("tour_name"));
			if (!mine) s.append("<li><a href=\"alterel://follow_zoneplay?zoneplay_id=" + zp.getInt("id") + "&zone_id=" + zp.getInt("zone_id")
					+ "\">Follow " + name + "</a></li>");
			else s.append(zp.getBoolean("already_completed") ? "<li>" + name + " (completed, score " + zp.getInt("score") + ")</li>"
					: "<li><a href=\"alterel://play_zoneplay?zoneplay_id=" + zp.getInt("id") + "\">Play " + name + "</a></li>");
		}
		s.append("</ul><p><a href=\"alterel://tours\">Browse tours</a> | <a href=\"/account/?client_refresh=refresh_customer\">Refresh</a></p>");
		return html(200, "My Account", s.toString());
	}

	private Reply buy(String url) throws JSONException {
		JSONObject t = find(tours, "url", url);
		if (t == null) return html(404, "Not found", "<p>No such tour.</p>");
		return html(200, "Buy " + esc(t.getString("tour_name")), "<h1>" + esc(t.getString("tour_name")) + "</h1><p>Price: $"
				+ esc(t.getString("price")) + "</p><p>Tickets are sold by the tour operator. Enter your ticket code in the app"
				+ " to activate it. This local server sells nothing and records no purchase.</p>");
	}

	// ---- data helpers ----

	private JSONObject expandZone(JSONObject z) throws JSONException {
		JSONArray questions = new JSONArray(), src = z.getJSONArray("questions");
		int points = 0, count = 0;
		for (int i = 0; i < src.length(); i++) {
			JSONObject s = src.getJSONObject(i);
			int type = s.getInt("type");
			boolean playable = type != 2 && type != 7;
			JSONObject q = obj("type", obj("id", type, "is_playable", playable), "value", s.optInt("value"));
			for (String[] t : TEXTS) q.put(t[0], s.optString(t[0])).put(t[1], s.optString(t[1]));
			JSONArray answers = new JSONArray(), given = s.getJSONArray("answers");
			for (int j = 0; j < given.length(); j++) answers.put(obj("answer", given.getString(j)));
			q.put("answers", answers);
			questions.put(obj("id", s.getInt("id"), "order", s.optInt("order", i + 1), "description", s.optString("description"),
					"custom_map", s.has("custom_map") ? obj("url", s.getString("custom_map")) : JSONObject.NULL,
					"points_of_interest", new JSONArray().put(poi(s.getJSONObject("poi"))), "question", q));
			if (playable) {
				points += s.optInt("value");
				count++;
			}
		}
		return obj("id", z.getInt("id"), "name", z.getString("name"), "slug", z.getString("slug"),
				"starting_point", z.getString("starting_point"), "end_point", z.opt("end_point") == null ? JSONObject.NULL : z.get("end_point"),
				"endgame_message", z.getString("endgame_message"), "total_points_available", points, "question_count", count,
				"start_point", poi(z.getJSONObject("start_point")), "questions", questions);
	}

	private static JSONObject poi(JSONObject s) throws JSONException {
		JSONObject p = obj("id", s.getInt("id"), "latitude", s.getDouble("latitude"), "longitude", s.getDouble("longitude"),
				"type", obj("slug", s.optString("type", "landmark")), "internal_name", s.optString("internal_name", s.optString("display_name")));
		for (String k : new String[] {"description", "subtitle", "hours", "phone_number", "display_name", "street_address"}) p.put(k, s.optString(k));
		JSONArray ills = new JSONArray(), src = s.optJSONArray("illustrations");
		for (int i = 0; src != null && i < src.length(); i++) {
			JSONObject il = src.getJSONObject(i);
			ills.put(obj("id", il.getInt("id"), "order", il.optInt("order", i + 1), "image", il.getString("image"),
					"caption", il.optString("caption"), "credits", il.optString("credits"), "license", il.optString("license")));
		}
		return p.put("illustrations", ills);
	}

	private JSONObject product(JSONObject t) throws JSONException {
		JSONObject zone = zones.get(t.getInt("zone_id")), start = zone.getJSONObject("start_point"), city = cities.get(t.optInt("city_id"));
		JSONObject p = copy(t);
		p.remove("city_id");
		p.remove("private");
		p.put("question_count", zone.getInt("question_count")).put("total_points_available", zone.getInt("total_points_available"))
				.put("starting_point", zone.getString("starting_point")).put("endgame_message", zone.getString("endgame_message"))
				.put("start_point", obj("latitude", start.getDouble("latitude"), "longitude", start.getDouble("longitude")));
		// A tour of no city (a private one) comes without browse, and the app files it under its private tours.
		return city == null ? p : p.put("browse", obj("city_id", city.getInt("id"), "name", city.getString("name")));
	}

	private static boolean listed(JSONObject t) {
		return t.optBoolean("is_active") && t.optBoolean("available_for_iphone");
	}

	private JSONObject tour(int tourId) {
		JSONObject t = tours.get(tourId);
		if (t == null) throw new IllegalArgumentException("No tour " + tourId);
		return t;
	}

	private JSONObject newZonePlay(int cid, JSONObject tour) throws JSONException {
		JSONObject zone = zones.get(tour.getInt("zone_id"));
		JSONObject zp = obj("id", nextId++, "customer_id", cid, "zone_id", zone.getInt("id"), "tour_id", tour.getInt("tour_id"),
				"score", 0, "current_zone_question_id", 0, "already_completed", false, "expired", false, "playable", true,
				"date_completed", JSONObject.NULL, "date_begun", JSONObject.NULL, "last_used_date", now(),
				"total_available_points", zone.getInt("total_points_available"), "num_challenges", zone.getInt("question_count"),
				"answers", new JSONArray(), "followers", new JSONArray());
		for (String k : COUNTERS) zp.put(k, 0);
		zonePlays.put(zp.getInt("id"), zp);
		return zp;
	}

	private JSONObject playableZonePlay(int cid, int zoneId) {
		for (JSONObject zp : zonePlays.values()) {
			if (zp.optInt("customer_id") == cid && zp.optInt("zone_id") == zoneId && zp.optBoolean("playable")
					&& !zp.optBoolean("expired") && !zp.optBoolean("already_completed")) return zp;
		}
		return null;
	}

	private static JSONObject zonePlayJson(JSONObject zp) throws JSONException {
		return new JSONObject(zp, ZONEPLAY_KEYS);
	}

	private JSONObject customerJson(JSONObject c) throws JSONException {
		JSONArray plays = new JSONArray();
		for (JSONObject zp : zonePlays.values()) if (zp.getInt("customer_id") == c.getInt("id")) plays.put(zonePlayJson(zp));
		return obj("id", c.getInt("id"), "email", c.getString("email"), "zoneplays", plays);
	}

	private JSONObject loginJson(JSONObject c) throws JSONException {
		return obj("email", c.getString("email"), "api_key", c.getString("api_key"), "customer", customerJson(c));
	}

	private static List<JSONObject> playableQuestions(JSONObject zone) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray qs = zone.getJSONArray("questions");
		for (int i = 0; i < qs.length(); i++) {
			if (qs.getJSONObject(i).getJSONObject("question").getJSONObject("type").getBoolean("is_playable")) list.add(qs.getJSONObject(i));
		}
		return list;
	}

	private boolean own(int cid, int zoneplayId) {
		JSONObject zp = zonePlays.get(zoneplayId);
		return zp != null && zp.optInt("customer_id") == cid;
	}

	private static boolean follows(int cid, JSONObject zp) throws JSONException {
		JSONArray f = zp.getJSONArray("followers");
		for (int i = 0; i < f.length(); i++) if (f.getInt(i) == cid) return true;
		return false;
	}

	private static String photoUrl(int zoneplayId, int zonequestionId) {
		return "/media/userphotos/zp" + zoneplayId + "-q" + zonequestionId + ".jpg";
	}

	private static String text(JSONObject q, String[] names) {
		return q.optString(names[1]).trim().isEmpty() ? q.optString(names[0]) : q.optString(names[1]);
	}

	// ---- small utilities ----

	private static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	private static void index(JSONArray items, String key, Map<Integer, JSONObject> into) throws JSONException {
		for (int i = 0; i < items.length(); i++) into.put(items.getJSONObject(i).getInt(key), items.getJSONObject(i));
	}

	/** The first item whose values match the key/value pairs (strings ignoring case), or null. */
	private static JSONObject find(Map<?, JSONObject> items, Object... kv) {
		for (JSONObject o : items.values()) {
			boolean all = true;
			for (int i = 0; i < kv.length; i += 2) {
				Object v = o.opt((String) kv[i]);
				all &= v != null && (v instanceof String ? ((String) v).equalsIgnoreCase(kv[i + 1].toString()) : v.equals(kv[i + 1]));
			}
			if (all) return o;
		}
		return null;
	}

	private static JSONArray list(Map<?, JSONObject> items, String key, int value) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject o : items.values()) if (o.optInt(key) == value) out.put(copy(o));
		return out;
	}

	private static String[] credentials(String header) {
		if (header == null || !header.startsWith("ApiKey ")) return null;
		String v = header.substring(7).trim();
		int i = v.lastIndexOf(':');
		return i < 0 ? null : new String[] {v.substring(0, i), v.substring(i + 1)};
	}

	/** True when the leading dotted number of {@code have} (e.g. "Android-3.2.0-dev") is below {@code need}. */
	private static boolean older(String have, String need) {
		int[] a = version(have), b = version(need);
		if (a == null || b == null) return false;
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
			if (x != y) return x < y;
		}
		return false;
	}

	private static int[] version(String s) {
		Matcher m = Pattern.compile("\\d{1,9}(\\.\\d{1,9})*").matcher(s == null ? "" : s);
		return m.find() ? Arrays.stream(m.group().split("\\.")).mapToInt(Integer::parseInt).toArray() : null;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	private static String now() {
		return LocalDateTime.now().format(DATE);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Text parts go into the returned object; file parts into {@code files} by part name. */
	private static JSONObject multipart(byte[] raw, String type, Map<String, byte[]> files) throws JSONException {
		JSONObject fields = new JSONObject();
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!bm.find()) return fields;
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		for (int at = indexOf(raw, delim, 0); at >= 0; ) {
			int start = at + delim.length + 2, next = indexOf(raw, delim, start);
			if (next < 0) break;
			int head = indexOf(raw, blank, start);
			if (head >= 0 && head < next) {
				String headers = new String(raw, start, head - start, StandardCharsets.ISO_8859_1);
				Matcher nm = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
				byte[] content = Arrays.copyOfRange(raw, head + 4, Math.max(head + 4, next - 2));
				if (nm.find() && headers.contains("filename=")) files.put(nm.group(1), content);
				else if (nm.find(0)) fields.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
		return fields;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}
}
