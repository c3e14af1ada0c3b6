package stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Picasa Web Albums, picasaweb.google.com, on a small store of one user's albums
 * and of public photos:
 * - the data API's Atom feeds: /data/feed/api/user/default, the user's albums a page at a time
 *   (start-index, max-results, default 10) with the post link and, while more follow, the next
 *   link; a POST of an Atom entry there inserts an album (title, gphoto:access);
 *   /data/feed/api/user/default/albumid/{id}, the album's photos; a POST there of a
 *   multipart/related body (an Atom entry with the title, then the picture) inserts a photo;
 * - the public JSON feeds (alt=json) of the search screen: /data/feed/base/featured, the featured
 *   photos, and /data/feed/base/all?q=, the photos whose title or tags hold every word of q,
 *   each with three thumbnails (s72, s144, s288); at most max-results entries, none: no "entry";
 * - the pictures: /media/{photo id}/s{size}/photo.png, drawn in code at that size (an uploaded
 *   photo: its bytes as sent), and /media/a{album id}/s{size}/cover.png, an empty album's cover.
 * The sign-in itself is not checked (see GoogleOAuthStub); the user feed only turns away an access
 * token (the oauth_token of the request's OAuth header) that the user has withdrawn (401) or whose
 * account has no Picasa profile (404 "Unknown user.").
 */
public final class PicasaStub {

	/** A photo; bytes is null for one drawn in code. */
	public static final class Photo {
		public final long id;
		public final String title;
		public final String tags;
		public final boolean featured;
		public final int rgb;
		public final byte[] bytes;

		public Photo(String title, String tags, boolean featured, int rgb, byte[] bytes) {
			this.id = IDS.incrementAndGet();
			this.title = title;
			this.tags = tags;
			this.featured = featured;
			this.rgb = rgb;
			this.bytes = bytes;
		}
	}

	public static final class Album {
		public final long id;
		public final String title;
		public final String access;
		public final List<Photo> photos = new CopyOnWriteArrayList<>();

		public Album(String title, String access) {
			this.id = IDS.incrementAndGet();
			this.title = title;
			this.access = access;
		}
	}

	public static final String USER = "Robin Painter";
	/** The user's albums, oldest first; a test may add some. */
	public static final List<Album> ALBUMS = new CopyOnWriteArrayList<>();
	/** Other people's public photos, found by the featured and search feeds. */
	public static final List<Photo> PUBLIC = new CopyOnWriteArrayList<>();
	/** Access tokens that the user has withdrawn; a test may add some. */
	public static final Set<String> REVOKED = ConcurrentHashMap.newKeySet();
	/** Access tokens of Google accounts that have no Picasa profile; a test may add some. */
	public static final Set<String> NO_PROFILE = ConcurrentHashMap.newKeySet();

	static final AtomicLong IDS = new AtomicLong(1000);
	private static final int PAGE = 10;
	private static final String ROOT = "https://picasaweb.google.com";
	private static final String USER_FEED = ROOT + "/data/feed/api/user/default";
	private static final String XML = "<?xml version='1.0' encoding='UTF-8'?>";
	private static final String NAMESPACES = " xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'"
			+ " xmlns:media='http://search.yahoo.com/mrss/'";
	private static final String ATOM_FEED = XML + "<feed" + NAMESPACES + ">";

	private PicasaStub() {
	}

	static void register() {
		ALBUMS.clear();
		PUBLIC.clear();
		REVOKED.clear();
		NO_PROFILE.clear();
		Album summer = album("Summer holidays", "public");
		summer.photos.add(new Photo("Beach.jpg", "beach sea", false, 0x2E86C1, null));
		summer.photos.add(new Photo("Sandcastle.jpg", "beach", false, 0xF4D03F, null));
		summer.photos.add(new Photo("Sunset.jpg", "sky sea", false, 0xE67E22, null));
		Album drawings = album("My drawings", "private");
		drawings.photos.add(new Photo("Cat.png", "art", false, 0x8E44AD, null));
		drawings.photos.add(new Photo("House.png", "art", false, 0xC0392B, null));
		album("Still empty", "private");
		String[][] seeds = { { "Snowy hills", "snow nature" }, { "Old town", "travel italy" }, { "Birthday cake", "birthday party" },
				{ "Lighthouse", "sea travel" }, { "Night lights", "night london" }, { "Street art", "art people" },
				{ "Wedding flowers", "wedding nature" }, { "Summer sky", "sky summer" }, { "Guitar", "music party" },
				{ "Mountain lake", "nature travel photography" } };
		for (int i = 0; i < seeds.length; i++) {
			PUBLIC.add(new Photo(seeds[i][0], seeds[i][1], i % 2 == 0, (i * 83 % 256) << 16 | (i * 149 % 256) << 8 | (i * 37 + 90) % 256, null));
		}
		StubServer.on("picasaweb.google.com", "/data/feed/api/user/default", PicasaStub::userFeed);
		StubServer.on("picasaweb.google.com", "/data/feed/api/user/default/albumid/", PicasaStub::albumFeed);
		StubServer.on("picasaweb.google.com", "/data/feed/base/featured", PicasaStub::featured);
		StubServer.on("picasaweb.google.com", "/data/feed/base/all", PicasaStub::search);
		StubServer.on("picasaweb.google.com", "/media/", PicasaStub::media);
	}

	/** Adds an album to the user's store. */
	public static Album album(String title, String access) {
		Album album = new Album(title, access);
		ALBUMS.add(album);
		return album;
	}

	/** GET: a page of albums; POST: inserts the album of the Atom entry sent, answers its entry (201). */
	static void userFeed(Call call) throws IOException {
		Matcher signed = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(String.valueOf(call.header("Authorization")));
		String token = signed.find() ? URLDecoder.decode(signed.group(1), StandardCharsets.UTF_8) : "";
		if (REVOKED.contains(token)) {
			call.text(401, "Token revoked");
			return;
		}
		if (NO_PROFILE.contains(token)) {
			call.text(404, "Unknown user.");
			return;
		}
		if ("POST".equals(call.method())) {
			String entry = new String(call.body(), StandardCharsets.UTF_8);
			String title = element(entry, "title");
			if (title == null) {
				call.text(400, "Missing title.");
				return;
			}
			String access = element(entry, "access");
			Album album = album(title, access == null ? "public" : access);
			atom(call, 201, XML + albumEntry(album).replaceFirst("<entry>", "<entry" + NAMESPACES + ">"));
			return;
		}
		int start = call.number("start-index", 1);
		int max = call.number("max-results", PAGE);
		// The feed has no openSearch totalResults, startIndex or itemsPerPage elements, which
		// Picasa feeds carry.
		StringBuilder feed = new StringBuilder(ATOM_FEED);
		feed.append("<author><name>").append(Call.escape(USER)).append("</name></author>");
		feed.append(link("http://schemas.google.com/g/2005#post", USER_FEED));
		if (start - 1 + max < ALBUMS.size()) {
			feed.append(link("next", USER_FEED + "?start-index=" + (start + max) + "&max-results=" + max));
		}
		for (int i = start - 1; i >= 0 && i < ALBUMS.size() && i < start - 1 + max; i++) {
			feed.append(albumEntry(ALBUMS.get(i)));
		}
		atom(call, 200, feed.append("</feed>").toString());
	}

	/** GET: the album's photos; POST: inserts the photo of the multipart/related body, answers its entry (201). */
	static void albumFeed(Call call) throws IOException {
		String id = call.path().substring("/data/feed/api/user/default/albumid/".length());
		Album album = null;
		for (Album a : ALBUMS) {
			if (String.valueOf(a.id).equals(id)) {
				album = a;
			}
		}
		if (album == null) {
			call.text(404, "No album found.");
			return;
		}
		if ("POST".equals(call.method())) {
			List<byte[]> parts = new ArrayList<>(call.parts().values());
			// Only a multipart/related body of exactly two parts is taken. Picasa also accepts a
			// bare picture with a Slug header, which this stub answers with 400.
			String title = parts.size() == 2 ? element(new String(parts.get(0), StandardCharsets.UTF_8), "title") : null;
			if (title == null || parts.get(1).length == 0) {
				call.text(400, "Expected an Atom entry with a title and then the picture.");
				return;
			}
			Photo photo = new Photo(title, "", false, 0, parts.get(1));
			album.photos.add(photo);
			atom(call, 201, XML + photoEntry(photo).replaceFirst("<entry>", "<entry" + NAMESPACES + ">"));
			return;
		}
		// The album feed always lists every photo and ignores start-index and max-results, which
		// Picasa honours.
		StringBuilder feed = new StringBuilder(ATOM_FEED);
		feed.append("<author><name>").append(Call.escape(USER)).append("</name></author>");
		for (Photo photo : album.photos) {
			feed.append(photoEntry(photo));
		}
		atom(call, 200, feed.append("</feed>").toString());
	}

	static void featured(Call call) throws IOException {
		List<Photo> found = new ArrayList<>();
		for (Photo photo : PUBLIC) {
			if (photo.featured) {
				found.add(photo);
			}
		}
		jsonFeed(call, found);
	}

	static void search(Call call) throws IOException {
		String q = call.query("q") == null ? "" : call.query("q").toLowerCase(Locale.ROOT);
		List<Photo> found = new ArrayList<>();
		for (Photo photo : PUBLIC) {
			boolean all = true;
			for (String word : q.trim().split("\\s+")) {
				all &= (photo.title + " " + photo.tags).toLowerCase(Locale.ROOT).contains(word);
			}
			if (all) {
				found.add(photo);
			}
		}
		jsonFeed(call, found);
	}

	/** /media/{photo id}/s{size}/photo.png or /media/a{album id}/s{size}/cover.png. */
	static void media(Call call) throws IOException {
		String[] parts = call.path().split("/");
		int size = parts.length > 3 && parts[3].matches("s\\d{1,4}") ? Integer.parseInt(parts[3].substring(1)) : 0;
		if (size > 0 && parts[2].matches("a\\d+")) {
			for (Album album : ALBUMS) {
				if (parts[2].equals("a" + album.id)) {
					call.send(200, "image/png", Png.solid(size, size, 0xB0B8C8));
					return;
				}
			}
		}
		Photo photo = null;
		for (Album album : ALBUMS) {
			for (Photo p : album.photos) {
				photo = parts.length > 2 && parts[2].equals(String.valueOf(p.id)) ? p : photo;
			}
		}
		for (Photo p : PUBLIC) {
			photo = parts.length > 2 && parts[2].equals(String.valueOf(p.id)) ? p : photo;
		}
		if (photo == null || size == 0) {
			call.text(404, "no such picture: " + call.path());
		} else if (photo.bytes != null) {
			call.send(200, Png.typeOf(photo.bytes), photo.bytes);
		} else {
			final int rgb = photo.rgb;
			int band = Math.max(1, size / 8);
			call.send(200, "image/png", Png.draw(size, size * 3 / 4, (x, y) -> (x + y) / band % 2 == 0 ? rgb : 0xFFFFFF));
		}
	}

	private static String albumEntry(Album album) {
		String cover = album.photos.isEmpty() ? ROOT + "/media/a" + album.id + "/s160/cover.png" : url(album.photos.get(0), 160);
		return "<entry><title>" + Call.escape(album.title) + "</title><gphoto:id>" + album.id + "</gphoto:id><gphoto:access>" + album.access
				+ "</gphoto:access>" + link("http://schemas.google.com/g/2005#feed", USER_FEED + "/albumid/" + album.id)
				+ "<media:group><media:content url='" + Call.escape(cover) + "' type='image/png'/><media:thumbnail url='" + Call.escape(cover)
				+ "'/></media:group></entry>";
	}

	private static String photoEntry(Photo photo) {
		return "<entry><title>" + Call.escape(photo.title) + "</title><gphoto:id>" + photo.id + "</gphoto:id>"
				+ "<media:group><media:content url='" + Call.escape(url(photo, 640)) + "' type='" + (photo.bytes == null ? "image/png" : Png.typeOf(photo.bytes))
				+ "'/><media:thumbnail url='" + Call.escape(url(photo, 144)) + "'/></media:group></entry>";
	}

	private static void jsonFeed(Call call, List<Photo> photos) throws IOException {
		int max = call.number("max-results", PAGE);
		List<Object> entries = new ArrayList<>();
		for (Photo photo : photos.subList(0, Math.min(max, photos.size()))) {
			List<Object> thumbnails = new ArrayList<>();
			for (int size : new int[] { 72, 144, 288 }) {
				thumbnails.add(Map.of("url", url(photo, size)));
			}
			entries.add(Map.of("media$group", Map.of("media$thumbnail", thumbnails)));
		}
		call.json(200, Json.write(Map.of("feed", entries.isEmpty() ? Map.of() : Map.of("entry", entries))));
	}

	private static String url(Photo photo, int size) {
		return ROOT + "/media/" + photo.id + "/s" + size + "/photo.png";
	}

	private static String link(String rel, String href) {
		return "<link rel='" + rel + "' href='" + Call.escape(href) + "'/>";
	}

	private static void atom(Call call, int status, String xml) throws IOException {
		call.send(status, "application/atom+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** The text of the first element with that local name (any prefix), unescaped, or null. */
	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<(\\w+:)?" + name + "(\\s[^>]*)?>([^<]*)</(\\w+:)?" + name + ">").matcher(xml);
		return m.find() ? m.group(3).replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"")
				.replace("&amp;", "&") : null;
	}
}
