package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the maker's gallery server, gallery.example (api.Constants, read by
 * api.controller.GiftController): a gallery's pictures page by page
 * (/android/gallery/gallery.php), a profile's uploaded and received pictures
 * (/android/gallery/gifts.php), and the pictures themselves with their _100 thumbnails
 * (/android/gallery/gifts/, Constants.giftUrl).
 */
public final class GalleryStub {

	/** A picture: its file name under gifts/, its owner's profile, its gallery, and the profile it was sent to (0: none). */
	public static final class Picture {
		public final String name;
		public final int owner;
		public final String gallery;
		public final int receiver;
		public final int rgb;

		public Picture(String name, int owner, String gallery, int receiver, int rgb) {
			this.name = name;
			this.owner = owner;
			this.gallery = gallery;
			this.receiver = receiver;
			this.rgb = rgb;
		}
	}

	/** The store, oldest first: seeded at start; a test may add or remove pictures. */
	public static final List<Picture> PICTURES = new CopyOnWriteArrayList<>();

	private static final String GIFTS = "/android/gallery/gifts/";

	private GalleryStub() {
	}

	static void register() {
		PICTURES.clear();
		// 17 pictures in "cartoon", 3 in "animals", owned by profiles 1 to 3; every fourth one was
		// sent to another profile.
		for (int i = 1; i <= 20; i++) {
			int owner = i % 3 + 1;
			PICTURES.add(new Picture("gift_" + i + ".png", owner, i <= 17 ? "cartoon" : "animals", i % 4 == 0 ? owner % 3 + 1 : 0,
					(i * 53 % 256) << 16 | (i * 101 % 256) << 8 | i * 197 % 256));
		}
		StubServer.on("gallery.example", "/android/gallery/gallery.php", GalleryStub::gallery);
		StubServer.on("gallery.example", "/android/gallery/gifts.php", GalleryStub::gifts);
		StubServer.on("gallery.example", GIFTS, GalleryStub::picture);
	}

	/**
	 * ?page=&limit=&galleryName=: {"gallery": the page'th run of limit pictures of that gallery
	 * (of all pictures when the name is empty), "page", "total": the gallery's picture count}.
	 */
	static void gallery(Call call) throws IOException {
		int page = call.number("page", 0);
		int limit = call.number("limit", 15);
		List<Object> all = new ArrayList<>();
		for (Picture p : PICTURES) {
			if (inGallery(p, call.query("galleryName"))) {
				all.add(json(p));
			}
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("gallery", all.subList(Math.min(all.size(), page * limit), Math.min(all.size(), page * limit + limit)));
		answer.put("page", page);
		answer.put("total", all.size());
		call.json(200, Json.write(answer));
	}

	/**
	 * ?profileId=&galleryName=: {"uploadedGifts": the profile's own pictures, "receivedGifts":
	 * the pictures sent to it}, both in that gallery (all when the name is empty).
	 */
	static void gifts(Call call) throws IOException {
		int profile = call.number("profileId", 0);
		List<Object> uploaded = new ArrayList<>();
		List<Object> received = new ArrayList<>();
		for (Picture p : PICTURES) {
			if (inGallery(p, call.query("galleryName")) && p.owner == profile) {
				uploaded.add(json(p));
			}
			if (inGallery(p, call.query("galleryName")) && p.receiver == profile) {
				received.add(json(p));
			}
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("uploadedGifts", uploaded);
		answer.put("receivedGifts", received);
		call.json(200, Json.write(answer));
	}

	/**
	 * gifts/{name}: the picture, 240x240, a pale square in the middle of its colour; gifts/{name
	 * with _100 before the extension}: its 100x100 thumbnail; 404 for a name the store lacks.
	 */
	static void picture(Call call) throws IOException {
		String file = call.path().substring(GIFTS.length());
		for (Picture p : PICTURES) {
			int dot = p.name.lastIndexOf('.');
			int size = file.equals(p.name) ? 240 : file.equals(p.name.substring(0, dot) + "_100" + p.name.substring(dot)) ? 100 : 0;
			if (size > 0) {
				int pale = Png.pale(p.rgb);
				call.send(200, "image/png", Png.draw(size, size, (x, y) -> Math.abs(2 * x - size) < size / 2 && Math.abs(2 * y - size) < size / 2 ? pale : p.rgb));
				return;
			}
		}
		call.text(404, "no such picture: " + file);
	}

	private static boolean inGallery(Picture p, String galleryName) {
		return galleryName == null || galleryName.isEmpty() || p.gallery.equals(galleryName);
	}

	private static Map<String, Object> json(Picture p) {
		return Map.of("giftUrl", p.name);
	}
}
