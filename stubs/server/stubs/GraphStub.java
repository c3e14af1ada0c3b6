package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Facebook's Graph API, https://graph.facebook.com/ (what the Facebook SDK's
 * AsyncFacebookRunner and Util.openUrl call), on a small store of users, friends, albums, photos
 * with their tags, feed posts and likes. "me" is the user whose access_token comes with the
 * request; an access_token the store does not know is answered with an OAuthException error
 * body. Pictures are served under /pictures/{photo or user id}_{s|q|n}.png.
 */
public final class GraphStub {

	public static final class User {
		public final String id, name, email;
		public final int rgb;
		public final List<String> friends = new CopyOnWriteArrayList<>();
		/** The ids of the pages the user likes. */
		public final List<String> likes = new CopyOnWriteArrayList<>();

		User(String id, String name, int rgb) {
			this.id = id;
			this.name = name;
			this.rgb = rgb;
			this.email = name.toLowerCase().replace(' ', '.') + "@mail.example";
		}
	}

	public static final class Album {
		public final String id, owner, name;

		Album(String id, String owner, String name) {
			this.id = id;
			this.owner = owner;
			this.name = name;
		}
	}

	public static final class Photo {
		public final String id, album, name;
		public final int rgb;
		public final List<String> tags;

		Photo(String id, String album, String name, int rgb, String... tags) {
			this.id = id;
			this.album = album;
			this.name = name;
			this.rgb = rgb;
			this.tags = Arrays.asList(tags);
		}
	}

	public static final class Post {
		public final String id, from, message, picture;
		public final long time;

		public Post(String id, String from, String message, String picture, long time) {
			this.id = id;
			this.from = from;
			this.message = message;
			this.picture = picture;
			this.time = time;
		}
	}

	/** The store, seeded at start. */
	public static final Map<String, User> USERS = new ConcurrentHashMap<>();
	public static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
	public static final List<Album> ALBUMS = new CopyOnWriteArrayList<>();
	public static final List<Photo> PHOTOS = new CopyOnWriteArrayList<>();
	public static final List<Post> POSTS = new CopyOnWriteArrayList<>();

	/** The token that the SDK stand-in's login grants (Facebook.LOGIN_TOKEN), of user ME. */
	public static final String LOGIN_TOKEN = "stand-in-login-token";
	public static final String ME = "100001";
	/** Feed posts a user may make in 24 hours. */
	public static final int FEED_LIMIT = 10;

	private static final String BASE = "https://graph.facebook.com/";

	private GraphStub() {
	}

	static void register() {
		USERS.clear();
		TOKENS.clear();
		ALBUMS.clear();
		PHOTOS.clear();
		POSTS.clear();
		String[] names = {"Dana Miller", "Alex Stone", "Bea Moss", "Carl Reed", "Dora Lake", "Emil Frost",
				"Fay Hill", "Gus Brook", "Hana Vale", "Ivo Park"};
		for (int i = 0; i < names.length; i++) {
			User u = new User(String.valueOf(100001 + i), names[i], 0x304060 + i * 0x170b05);
			USERS.put(u.id, u);
		}
		// Dana (ME) has eight friends; Ivo is nobody's friend.
		for (int i = 100002; i <= 100009; i++) {
			USERS.get(ME).friends.add(String.valueOf(i));
			USERS.get(String.valueOf(i)).friends.add(ME);
		}
		TOKENS.put(LOGIN_TOKEN, ME);
		// Dana likes the app pages of Cartoon Coloring and of Garden Puzzle.
		USERS.get(ME).likes.addAll(List.of("100000000000001", "100000000000007"));
		ALBUMS.add(new Album("2000001", ME, "Holidays"));
		ALBUMS.add(new Album("2000002", ME, "Family"));
		ALBUMS.add(new Album("2000003", ME, null));
		ALBUMS.add(new Album("2000004", "100002", "Mountains"));
		ALBUMS.add(new Album("2000005", "100002", "Cats"));
		ALBUMS.add(new Album("2000006", "100003", "Garden"));
		PHOTOS.add(new Photo("3000001", "2000001", "Beach", 0x3f8fdf));
		PHOTOS.add(new Photo("3000002", "2000001", "Boat", 0x2f5faf, ME));
		PHOTOS.add(new Photo("3000003", "2000001", "Sunset", 0xef8f3f));
		PHOTOS.add(new Photo("3000004", "2000002", "Grandma", 0xaf6f4f, ME));
		PHOTOS.add(new Photo("3000005", "2000002", "Dinner", 0xcf4f3f));
		PHOTOS.add(new Photo("3000006", "2000003", "Drawing", 0x9f3fcf));
		PHOTOS.add(new Photo("3000007", "2000004", "Peak", 0x8f9faf, "100002"));
		PHOTOS.add(new Photo("3000008", "2000004", "Valley", 0x4f9f4f, "100002", ME));
		PHOTOS.add(new Photo("3000009", "2000005", "Tom", 0x7f7f7f));
		PHOTOS.add(new Photo("3000010", "2000006", "Roses", 0xdf3f6f, ME));
		long now = System.currentTimeMillis();
		POSTS.add(new Post("100002_1", "100002", "Up the mountain", picture("3000008", "n"), now - 3 * 3600_000L));
		POSTS.add(new Post("100003_1", "100003", "Good morning!", null, now - 2 * 3600_000L));
		POSTS.add(new Post("100004_1", "100004", "My new drawing", picture("3000009", "n"), now - 3600_000L));
		POSTS.add(new Post("100010_1", "100010", "Not a friend's post", picture("3000005", "n"), now));
		StubServer.on("graph.facebook.com", "/", GraphStub::graph);
		StubServer.on("graph.facebook.com", "/pictures/", GraphStub::image);
	}

	public static String picture(String id, String size) {
		return BASE + "pictures/" + id + "_" + size + ".png";
	}

	/** /{id or me}[/{edge}], GET or POST (form body); answers JSON, errors with status 400. */
	static void graph(Call call) throws IOException {
		Map<String, String> params = "POST".equals(call.method())
				? Call.parse(new String(call.body(), StandardCharsets.UTF_8)) : call.query();
		String[] path = call.path().substring(1).split("/");
		String token = params.get("access_token");
		String caller = token == null ? null : TOKENS.get(token);
		if (token != null && caller == null) {
			error(call, "OAuthException", "Error validating access token: the session is invalid or has expired.");
			return;
		}
		String id = "me".equals(path[0]) ? caller : path[0];
		if (id == null || (caller == null && path.length > 1)) {
			error(call, "OAuthException", "An active access token must be used to query information about the current user.");
			return;
		}
		User user = USERS.get(id);
		String edge = path.length > 1 ? path[1] : "";
		List<Object> data = new ArrayList<>();
		if (path.length == 1 && user != null) {
			call.json(200, Json.write(user(user, params.get("fields"), id.equals(caller))));
			return;
		} else if (edge.equals("friends") && user != null) {
			for (String f : user.friends) {
				// Each friend carries only id and name, whatever the request's fields names,
				// unlike the Graph API, which applies fields on a list edge to every item.
				data.add(user(USERS.get(f), "name", false));
			}
		} else if (edge.equals("albums") && user != null) {
			for (Album a : ALBUMS) {
				if (a.owner.equals(id)) {
					data.add(album(a));
				}
			}
		} else if (edge.equals("photos") && user != null) {
			// a user's photos are the photos the user is tagged in
			for (Photo p : PHOTOS) {
				if (p.tags.contains(id)) {
					data.add(photo(p));
				}
			}
		} else if (edge.equals("photos") && album(id) != null) {
			for (Photo p : PHOTOS) {
				if (p.album.equals(id)) {
					data.add(photo(p));
				}
			}
		} else if (edge.equals("likes") && user != null) {
			for (String like : user.likes) {
				data.add(Map.of("id", like));
			}
		} else if (edge.equals("home") && user != null) {
			// the news feed: posts of the user and the user's friends, newest first
			List<Post> posts = new ArrayList<>(POSTS);
			posts.sort((a, b) -> Long.compare(b.time, a.time));
			for (Post p : posts) {
				if (p.from.equals(id) || user.friends.contains(p.from)) {
					data.add(post(p));
				}
			}
		} else if (edge.equals("feed") && "POST".equals(call.method()) && id.equals(caller)) {
			feedPost(call, user, params);
			return;
		} else {
			error(call, "GraphMethodException", "Unsupported " + call.method().toLowerCase() + " request.");
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("data", data);
		call.json(200, Json.write(answer));
	}

	/** POST me/feed with message and/or picture: kept in POSTS, at most FEED_LIMIT a day per user. */
	private static void feedPost(Call call, User user, Map<String, String> params) throws IOException {
		String message = params.get("message");
		String picture = params.get("picture");
		if ((message == null || message.isEmpty()) && picture == null) {
			error(call, "OAuthException", "(#100) Missing message or attachment");
			return;
		}
		long now = System.currentTimeMillis();
		int today = 0;
		for (Post p : POSTS) {
			if (p.from.equals(user.id) && p.time > now - 24 * 3600_000L) {
				today++;
			}
		}
		if (today >= FEED_LIMIT) {
			error(call, "OAuthException", "(#341) Feed action request limit reached");
			return;
		}
		Post post = new Post(user.id + "_" + (POSTS.size() + 1), user.id, message, picture, now);
		POSTS.add(post);
		call.json(200, Json.write(Map.of("id", post.id)));
	}

	/** /pictures/{id}_{s|q|n}.png: a photo's or user's picture, checkered in its colour. */
	static void image(Call call) throws IOException {
		String name = call.path().substring("/pictures/".length());
		int underscore = name.lastIndexOf('_');
		String id = underscore < 0 ? "" : name.substring(0, underscore);
		String size = underscore < 0 ? "" : name.substring(underscore + 1);
		Integer rgb = USERS.containsKey(id) ? USERS.get(id).rgb : null;
		for (Photo p : PHOTOS) {
			if (p.id.equals(id)) {
				rgb = p.rgb;
			}
		}
		int w = size.equals("n.png") ? 240 : size.equals("s.png") ? 75 : size.equals("q.png") ? 50 : 0;
		if (rgb == null || w == 0) {
			call.text(404, "no such picture: " + call.path());
			return;
		}
		int c = rgb, pale = Png.pale(c), h = w == 240 ? 180 : w;
		call.send(200, "image/png", Png.draw(w, h, (x, y) -> (x * 4 / w + y * 4 / h) % 2 == 0 ? c : pale));
	}

	private static Map<String, Object> user(User u, String fields, boolean self) {
		Map<String, Object> all = new LinkedHashMap<>();
		all.put("id", u.id);
		all.put("name", u.name);
		all.put("link", "https://www.facebook.com/profile.php?id=" + u.id);
		if (self) {
			all.put("email", u.email);
		}
		if (fields == null) {
			return all;
		}
		all.put("picture", picture(u.id, "q"));
		Map<String, Object> some = new LinkedHashMap<>();
		some.put("id", u.id);
		for (String f : fields.split(",")) {
			if (all.containsKey(f)) {
				some.put(f, all.get(f));
			}
		}
		return some;
	}

	private static Album album(String id) {
		for (Album a : ALBUMS) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	private static Map<String, Object> album(Album a) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", a.id);
		if (a.name != null) {
			m.put("name", a.name);
		}
		m.put("link", "https://www.facebook.com/album.php?aid=" + a.id);
		return m;
	}

	private static Map<String, Object> photo(Photo p) {
		// Each photo carries only picture and source, with no id, unlike the Graph API, whose
		// photo objects always carry their id.
		return Map.of("picture", picture(p.id, "s"), "source", picture(p.id, "n"));
	}

	private static Map<String, Object> post(Post p) {
		// Each feed post carries at most its picture, with no id, from or message, unlike the
		// Graph API, whose feed posts carry their id and, where present, sender and message.
		return p.picture == null ? Map.of() : Map.of("picture", p.picture);
	}

	private static void error(Call call, String type, String message) throws IOException {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("message", message);
		e.put("type", type);
		call.json(400, Json.write(Map.of("error", e)));
	}
}
