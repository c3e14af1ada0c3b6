package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for Flickr: the REST API at www.flickr.com/services/rest/ as the flickrapi library
 * (com.aetrion.flickr 1.1) calls it, in its XML form (flickr.auth.getFrob, getToken, checkToken;
 * flickr.photosets.getList, getPhotos; flickr.photos.getNotInSet), and at
 * api.flickr.com/services/rest/ in the JSON form that FlickrSearchImagesActivity cuts out of its
 * jsonFlickrApi(...) wrapper (flickr.interestingness.getList, flickr.photos.search); the upload
 * at www.flickr.com/services/upload/; the login page www.flickr.com/services/auth/, a plain
 * stand-in that lets SIGNED_IN grant the frob and sends the browser to the app's callback URL;
 * and the photo files on farm1..9.static.flickr.com.
 *
 * Signed calls are checked as Flickr checks them: api_sig is the MD5 of the app's secret followed
 * by every other parameter's name and value, sorted by name (an upload leaves out the photo).
 */
public final class FlickrStub {

	public static final class User {
		public final String nsid;
		public final String username;
		public final String fullname;

		public User(String nsid, String username, String fullname) {
			this.nsid = nsid;
			this.username = username;
			this.fullname = fullname;
		}
	}

	public static final class Photoset {
		public final String id;
		public final String owner;
		public final String title;

		public Photoset(String id, String owner, String title) {
			this.id = id;
			this.owner = owner;
			this.title = title;
		}
	}

	/** A photo; setId null when it is in no set; file: the uploaded bytes (null: drawn in its colour). */
	public static final class Photo {
		public final String id;
		public final String owner;
		public final String setId;
		public final String title;
		public final String tags;
		public final boolean isPublic;
		public final int views;
		public final int rgb;
		public final byte[] file;

		public Photo(String id, String owner, String setId, String title, String tags, boolean isPublic, int views, int rgb, byte[] file) {
			this.id = id;
			this.owner = owner;
			this.setId = setId;
			this.title = title;
			this.tags = tags;
			this.isPublic = isPublic;
			this.views = views;
			this.rgb = rgb;
			this.file = file;
		}

		/**
		 * Secret, server and farm all follow from the id here. For example, id 5000001 gives
		 * 5000001 % 9 = 6, so farm 7 and server 1006. Flickr assigns these values itself, so they
		 * cannot be worked out from a photo id.
		 */
		public String secret() {
			return md5(id).substring(0, 10);
		}

		public String server() {
			return String.valueOf(1000 + Integer.parseInt(id) % 9);
		}

		public int farm() {
			return 1 + Integer.parseInt(id) % 9;
		}

		/** The file's address in the given size suffix ("_s", "_t", "_m", "", "_b"). */
		public String url(String size) {
			return "http://farm" + farm() + ".static.flickr.com/" + server() + "/" + id + "_" + secret() + size + ".jpg";
		}
	}

	/** A grant in progress (frob) or done (token): the app's key, the user (null until granted) and the permission. */
	public static final class Grant {
		public final String apiKey;
		public volatile String nsid;
		public volatile String perms;

		public Grant(String apiKey, String nsid, String perms) {
			this.apiKey = apiKey;
			this.nsid = nsid;
			this.perms = perms;
		}
	}

	/** Registered apps: api key -> shared secret (the app's own key and secret from strings.xml). */
	public static final Map<String, String> APPS = new ConcurrentHashMap<>();
	/** The callback URL set for every registered app (FlickrWebAuthentication.REDIRECT_URI). */
	public static final String CALLBACK = "flickr-android:///";
	public static final List<User> USERS = new CopyOnWriteArrayList<>();
	public static final List<Photoset> SETS = new CopyOnWriteArrayList<>();
	public static final List<Photo> PHOTOS = new CopyOnWriteArrayList<>();
	public static final Map<String, Grant> FROBS = new ConcurrentHashMap<>();
	public static final Map<String, Grant> TOKENS = new ConcurrentHashMap<>();
	/** The user signed in at the login page, who grants the frobs it is shown. */
	public static volatile String SIGNED_IN;

	private static final AtomicInteger NEXT = new AtomicInteger();

	private FlickrStub() {
	}

	static void register() {
		APPS.clear();
		USERS.clear();
		SETS.clear();
		PHOTOS.clear();
		FROBS.clear();
		TOKENS.clear();
		NEXT.set(5000000);
		APPS.put("placeholder-flickr-key", "placeholder-flickr-secret");
		USERS.add(new User("12037949@N01", "lena.berg", "Lena Berg"));
		USERS.add(new User("44124372@N00", "tomsky", ""));
		USERS.add(new User("30012345@N02", "sunny.club", "Sunny Club"));
		SIGNED_IN = "12037949@N01";
		set("72157600000000001", "12037949@N01", "Holiday");
		photo("12037949@N01", "72157600000000001", "Beach at noon", "beach sea summer", true);
		photo("12037949@N01", "72157600000000001", "Harbour", "sea travel italy", true);
		photo("12037949@N01", "72157600000000001", "Old town", "italy travel", false);
		set("72157600000000002", "12037949@N01", "Birthday party");
		photo("12037949@N01", "72157600000000002", "Cake", "birthday party", false);
		photo("12037949@N01", "72157600000000002", "Dancing", "party music", true);
		photo("12037949@N01", null, "Garden", "nature", true);
		photo("12037949@N01", null, "Snowman", "snow", false);
		set("72157600000000003", "44124372@N00", "Winter");
		photo("44124372@N00", "72157600000000003", "Ski lift", "snow travel", true);
		photo("44124372@N00", null, "Concert", "music night", true);
		String[] tags = {"art", "beach", "birthday", "california", "italy", "japan", "france", "wedding", "nature", "music",
				"party", "night", "snow", "travel", "london", "people", "sea", "sky", "photography", "summer"};
		for (int i = 0; i < 30; i++) {
			String tag = tags[i % tags.length];
			photo("30012345@N02", null, tag.substring(0, 1).toUpperCase(Locale.ROOT) + tag.substring(1) + " " + (i / tags.length + 1),
					tag + " " + tags[(i * 7 + 3) % tags.length], true);
		}
		StubServer.on("www.flickr.com", "/services/rest/", FlickrStub::rest);
		StubServer.on("api.flickr.com", "/services/rest/", FlickrStub::rest);
		StubServer.on("www.flickr.com", "/services/auth/", FlickrStub::login);
		StubServer.on("www.flickr.com", "/services/upload/", FlickrStub::upload);
		for (int farm = 1; farm <= 9; farm++) {
			StubServer.on("farm" + farm + ".static.flickr.com", "/", FlickrStub::file);
		}
	}

	private static void set(String id, String owner, String title) {
		SETS.add(new Photoset(id, owner, title));
	}

	private static void photo(String owner, String setId, String title, String tags, boolean isPublic) {
		int n = NEXT.incrementAndGet();
		PHOTOS.add(new Photo(String.valueOf(n), owner, setId, title, tags, isPublic, n * 7919 % 1000, (n * 53 % 256) << 16 | (n * 101 % 256) << 8 | n * 197 % 256, null));
	}

	public static User user(String nsid) {
		for (User u : USERS) {
			if (u.nsid.equals(nsid)) {
				return u;
			}
		}
		return null;
	}

	/** The photos the caller may see: public ones, and all of the signed-in user's own. */
	private static boolean visible(Photo p, Grant token) {
		return p.isPublic || token != null && p.owner.equals(token.nsid);
	}

	/** /services/rest/?method=...: the method's answer, or the error Flickr gives. */
	static void rest(Call call) throws IOException {
		Map<String, String> p = call.query();
		String method = String.valueOf(p.get("method"));
		boolean json = "json".equals(p.get("format"));
		String secret = p.get("api_key") == null ? null : APPS.get(p.get("api_key"));
		if (secret == null) {
			fail(call, json, 100, "Invalid API Key (Key not found)");
			return;
		}
		if (p.containsKey("api_sig") && !p.get("api_sig").equals(signature(secret, p))) {
			fail(call, json, 96, "Invalid signature");
			return;
		}
		if (!p.containsKey("api_sig") && (method.startsWith("flickr.auth.") || p.containsKey("auth_token"))) {
			fail(call, json, 97, "Missing signature");
			return;
		}
		Grant token = p.get("auth_token") == null ? null : TOKENS.get(p.get("auth_token"));
		if (token != null && !token.apiKey.equals(p.get("api_key"))) {
			token = null;
		}
		switch (method) {
		case "flickr.auth.getFrob": {
			String frob = "72157" + NEXT.incrementAndGet() + "-" + md5("frob" + NEXT.get()).substring(0, 16);
			FROBS.put(frob, new Grant(p.get("api_key"), null, null));
			ok(call, "<frob>" + frob + "</frob>");
			return;
		}
		case "flickr.auth.getToken": {
			Grant frob = p.get("frob") == null ? null : FROBS.get(p.get("frob"));
			if (frob == null || frob.nsid == null || !frob.apiKey.equals(p.get("api_key"))) {
				fail(call, false, 108, "Invalid frob");
				return;
			}
			FROBS.remove(p.get("frob"));
			String t = "72157" + NEXT.incrementAndGet() + "-" + md5("token" + NEXT.get()).substring(0, 16);
			TOKENS.put(t, frob);
			ok(call, auth(t, frob));
			return;
		}
		case "flickr.auth.checkToken":
			if (token == null) {
				fail(call, false, 98, "Invalid auth token");
			} else {
				ok(call, auth(p.get("auth_token"), token));
			}
			return;
		case "flickr.photosets.getList": {
			String owner = p.get("user_id") != null ? p.get("user_id") : token != null ? token.nsid : null;
			if (user(owner) == null) {
				fail(call, false, 1, "User not found");
				return;
			}
			StringBuilder xml = new StringBuilder("<photosets>");
			for (Photoset s : SETS) {
				if (s.owner.equals(owner)) {
					// the set's first photo stands for it, whoever looks
					Photo primary = inSet(s, new Grant(null, s.owner, null)).get(0);
					List<Photo> in = inSet(s, token);
					xml.append("<photoset id=\"").append(s.id).append("\" primary=\"").append(primary.id).append("\" secret=\"").append(primary.secret())
							.append("\" server=\"").append(primary.server()).append("\" farm=\"").append(primary.farm()).append("\" photos=\"").append(in.size())
							.append("\"><title>").append(Call.escape(s.title)).append("</title><description></description></photoset>");
				}
			}
			ok(call, xml.append("</photosets>").toString());
			return;
		}
		case "flickr.photosets.getPhotos": {
			Photoset set = null;
			for (Photoset s : SETS) {
				if (s.id.equals(p.get("photoset_id"))) {
					set = s;
				}
			}
			if (set == null) {
				fail(call, false, 1, "Photoset not found");
				return;
			}
			ok(call, photoList("photoset owner=\"" + set.owner + "\" ownername=\"" + Call.escape(user(set.owner).username) + "\"", inSet(set, token),
					call.number("per_page", 500), call.number("page", 1)));
			return;
		}
		case "flickr.photos.getNotInSet": {
			if (token == null) {
				fail(call, false, 99, "Insufficient permissions. Method requires read privileges; none granted.");
				return;
			}
			List<Photo> found = new ArrayList<>();
			for (Photo ph : PHOTOS) {
				if (ph.owner.equals(token.nsid) && ph.setId == null) {
					found.add(ph);
				}
			}
			ok(call, photoList("photos", found, call.number("per_page", 100), call.number("page", 1)));
			return;
		}
		case "flickr.interestingness.getList": {
			// the public photos, most viewed first
			List<Photo> found = new ArrayList<>();
			for (Photo ph : PHOTOS) {
				if (ph.isPublic) {
					found.add(ph);
				}
			}
			// The order uses the seeded view count alone, whereas Flickr ranks interestingness on
			// more than views.
			found.sort((a, b) -> b.views - a.views);
			photosJson(call, found, call.number("per_page", 100), call.number("page", 1));
			return;
		}
		case "flickr.photos.search": {
			// the public photos whose title or tags hold the text, newest first
			String text = String.valueOf(p.get("text")).trim().toLowerCase(Locale.ROOT);
			List<Photo> found = new ArrayList<>();
			for (Photo ph : PHOTOS) {
				// Only a title substring or one whole tag matches here, whereas Flickr's text
				// search also looks at descriptions.
				if (ph.isPublic && !text.isEmpty() && (ph.title.toLowerCase(Locale.ROOT).contains(text) || (" " + ph.tags + " ").contains(" " + text + " "))) {
					found.add(0, ph);
				}
			}
			photosJson(call, found, call.number("per_page", 100), call.number("page", 1));
			return;
		}
		default:
			fail(call, json, 112, "Method \"" + method + "\" not found");
		}
	}

	/**
	 * /services/auth/?api_key&perms&frob&api_sig: the login page. The stand-in asks nothing: the
	 * SIGNED_IN user grants the frob the perms, and the browser goes on to the app's callback URL
	 * with ?frob= appended, as Flickr sends it.
	 */
	static void login(Call call) throws IOException {
		Map<String, String> p = call.query();
		String secret = p.get("api_key") == null ? null : APPS.get(p.get("api_key"));
		Grant frob = p.get("frob") == null ? null : FROBS.get(p.get("frob"));
		if (secret == null || !signature(secret, p).equals(p.get("api_sig"))) {
			call.text(400, "Oops! Flickr can't find a valid callback URL (invalid api_key or api_sig).");
		} else if (frob == null || !frob.apiKey.equals(p.get("api_key")) || !p.containsKey("perms")) {
			call.text(400, "Oops! This frob is not valid.");
		} else {
			frob.nsid = SIGNED_IN;
			frob.perms = p.get("perms");
			call.redirect(CALLBACK + "?frob=" + p.get("frob"));
		}
	}

	/**
	 * POST /services/upload/ (multipart form): with a token that may write, the photo joins the
	 * token user's photos, in no set; answers its id.
	 */
	static void upload(Call call) throws IOException {
		Map<String, byte[]> parts = call.parts();
		byte[] photo = parts.remove("photo");
		Map<String, String> p = new LinkedHashMap<>();
		for (Map.Entry<String, byte[]> part : parts.entrySet()) {
			p.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
		}
		String secret = p.get("api_key") == null ? null : APPS.get(p.get("api_key"));
		Grant token = p.get("auth_token") == null ? null : TOKENS.get(p.get("auth_token"));
		if (secret == null) {
			uploadFail(call, 100, "Invalid API Key");
		} else if (p.get("api_sig") == null) {
			uploadFail(call, 97, "Missing signature");
		} else if (!p.get("api_sig").equals(signature(secret, p))) {
			uploadFail(call, 96, "Invalid signature");
		} else if (token == null || !token.apiKey.equals(p.get("api_key"))) {
			uploadFail(call, 98, "Invalid auth token");
		} else if (!"write".equals(token.perms) && !"delete".equals(token.perms)) {
			uploadFail(call, 99, "User not logged in / Insufficient permissions");
		} else if (photo == null || photo.length == 0) {
			uploadFail(call, 2, "No photo specified");
		} else {
			int n = NEXT.incrementAndGet();
			// Without is_public=1 the photo is private here, whereas Flickr takes the user's
			// default privacy when is_public is left out.
			Photo added = new Photo(String.valueOf(n), token.nsid, null, p.getOrDefault("title", ""), p.getOrDefault("tags", ""),
					"1".equals(p.get("is_public")), 0, 0x808080, photo);
			PHOTOS.add(added);
			xml(call, "<rsp stat=\"ok\">\n<photoid>" + added.id + "</photoid>\n</rsp>");
		}
	}

	/**
	 * farmN.static.flickr.com/{server}/{id}_{secret}{size}.jpg: an uploaded photo's own bytes, or a
	 * seeded one drawn in its colour with a pale square in the middle, 75x75 (_s), 100x75 (_t),
	 * 240x180 (_m), 500x375 or 1024x768 (_b); 404 for a photo, farm or secret the store lacks.
	 */
	static void file(Call call) throws IOException {
		String path = call.path();
		for (Photo ph : PHOTOS) {
			String base = "/" + ph.server() + "/" + ph.id + "_" + ph.secret();
			if (!call.host().equals("farm" + ph.farm() + ".static.flickr.com") || !path.startsWith(base) || !path.endsWith(".jpg")) {
				continue;
			}
			String size = path.substring(base.length(), path.length() - 4);
			int[] wh = size.equals("_s") ? new int[] {75, 75} : size.equals("_t") ? new int[] {100, 75} : size.equals("_m") ? new int[] {240, 180}
					: size.isEmpty() ? new int[] {500, 375} : size.equals("_b") ? new int[] {1024, 768} : null;
			if (wh == null) {
				break;
			}
			if (ph.file != null) {
				call.send(200, Png.typeOf(ph.file), ph.file);
				return;
			}
			int w = wh[0];
			int h = wh[1];
			int pale = Png.pale(ph.rgb);
			call.send(200, "image/png", Png.draw(w, h, (x, y) -> Math.abs(2 * x - w) < w / 2 && Math.abs(2 * y - h) < h / 2 ? pale : ph.rgb));
			return;
		}
		call.text(404, "no such photo: " + call.host() + path);
	}

	private static List<Photo> inSet(Photoset s, Grant token) {
		List<Photo> in = new ArrayList<>();
		for (Photo ph : PHOTOS) {
			if (s.id.equals(ph.setId) && visible(ph, token)) {
				in.add(ph);
			}
		}
		return in;
	}

	/** The page'th run of perPage photos in an element that tells page, pages, perpage and total. */
	private static String photoList(String element, List<Photo> all, int perPage, int page) {
		int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
		StringBuilder xml = new StringBuilder("<" + element + " page=\"" + page + "\" pages=\"" + pages + "\" perpage=\"" + perPage
				+ "\" per_page=\"" + perPage + "\" total=\"" + all.size() + "\">");
		for (Photo ph : all.subList(Math.min(all.size(), (page - 1) * perPage), Math.min(all.size(), page * perPage))) {
			xml.append("<photo id=\"").append(ph.id).append("\" owner=\"").append(ph.owner).append("\" secret=\"").append(ph.secret())
					.append("\" server=\"").append(ph.server()).append("\" farm=\"").append(ph.farm()).append("\" title=\"").append(Call.escape(ph.title))
					.append("\" ispublic=\"").append(ph.isPublic ? 1 : 0).append("\" isfriend=\"0\" isfamily=\"0\"/>");
		}
		return xml.append("</").append(element.split(" ")[0]).append(">").toString();
	}

	/**
	 * jsonFlickrApi({"photos": {"photo": the page'th run of perPage photos}, "stat": "ok"}), each
	 * photo with the id, secret, server and farm of its address.
	 */
	private static void photosJson(Call call, List<Photo> all, int perPage, int page) throws IOException {
		List<Object> photos = new ArrayList<>();
		for (Photo ph : all.subList(Math.min(all.size(), (page - 1) * perPage), Math.min(all.size(), page * perPage))) {
			Map<String, Object> o = new LinkedHashMap<>();
			o.put("id", ph.id);
			o.put("secret", ph.secret());
			o.put("server", ph.server());
			o.put("farm", ph.farm());
			photos.add(o);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("photos", Map.of("photo", photos));
		answer.put("stat", "ok");
		call.send(200, "application/json; charset=utf-8", ("jsonFlickrApi(" + Json.write(answer) + ")").getBytes(StandardCharsets.UTF_8));
	}

	private static String auth(String token, Grant grant) {
		User u = user(grant.nsid);
		return "<auth><token>" + token + "</token><perms>" + grant.perms + "</perms><user nsid=\"" + u.nsid + "\" username=\""
				+ Call.escape(u.username) + "\" fullname=\"" + Call.escape(u.fullname) + "\"/></auth>";
	}

	private static void ok(Call call, String payload) throws IOException {
		xml(call, "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n" + payload + "\n</rsp>");
	}

	private static void fail(Call call, boolean json, int code, String message) throws IOException {
		if (json) {
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("stat", "fail");
			answer.put("code", code);
			answer.put("message", message);
			call.send(200, "application/json; charset=utf-8", ("jsonFlickrApi(" + Json.write(answer) + ")").getBytes(StandardCharsets.UTF_8));
		} else {
			xml(call, "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\">\n<err code=\"" + code + "\" msg=\"" + Call.escape(message) + "\" />\n</rsp>");
		}
	}

	private static void uploadFail(Call call, int code, String message) throws IOException {
		xml(call, "<rsp stat=\"fail\">\n<err code=\"" + code + "\" msg=\"" + Call.escape(message) + "\" />\n</rsp>");
	}

	private static void xml(Call call, String xml) throws IOException {
		call.send(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** MD5 of the secret and each parameter's name and value, sorted by name, leaving out api_sig. */
	static String signature(String secret, Map<String, String> params) {
		StringBuilder s = new StringBuilder(secret);
		for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
			if (!e.getKey().equals("api_sig")) {
				s.append(e.getKey()).append(e.getValue());
			}
		}
		return md5(s.toString());
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
