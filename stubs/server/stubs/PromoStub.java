package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the maker's promo server, promo.example/android/promo/index.php (PromoManager's
 * SERVER_URL), and its market image host, market.example/android/market/{package}/icon.png and
 * screenshot_promo.jpg (PromoManager's MARKET_URL).
 */
public final class PromoStub {

	/** A promoted app, promoted to the app types it lists; its images are drawn in its colour. */
	public static final class App {
		public final String uid;
		public final String name;
		public final String pkg;
		public final String message;
		public final List<String> appTypes;
		public final int rgb;

		public App(String uid, String name, String pkg, String message, int rgb, String... appTypes) {
			this.uid = uid;
			this.name = name;
			this.pkg = pkg;
			this.message = message;
			this.rgb = rgb;
			this.appTypes = Arrays.asList(appTypes);
		}
	}

	/** The store: the apps the server promotes, seeded at start; a test may add or remove some. */
	public static final List<App> APPS = new CopyOnWriteArrayList<>();

	private static final String MARKET = "/android/market/";

	private PromoStub() {
	}

	static void register() {
		APPS.clear();
		// The app itself is listed too: dropping it, and installed apps, is the client's work.
		APPS.add(new App("101", "Cartoon Colouring", "com.bramerel.color.cartoon", "Colour your cartoons.", 0x3f7fdf, "coloring", "kids"));
		APPS.add(new App("102", "Animal Colouring", "com.bramerel.color.animals", "Colour the farm animals.", 0xdf7f1f, "coloring", "kids"));
		APPS.add(new App("103", "Dress Up Party", "com.bramerel.dressup.party", "Dress the guests for the party.", 0xcf3f9f, "dressup", "kids"));
		APPS.add(new App("104", "Garden Puzzle", "com.taldetor.puzzle.garden", "Slide the tiles back into a garden.", 0x3f9f3f, "puzzle", "game", "coloring"));
		APPS.add(new App("105", "Space Racer", "com.taldetor.game.racer", "Race between the planets.", 0x5f3fbf, "game"));
		StubServer.on("promo.example", "/android/promo/index.php", PromoStub::promoList);
		StubServer.on("market.example", MARKET, PromoStub::marketImage);
	}

	/**
	 * ?appType=&configVersion=&appId=: a JSON array of the apps promoted to that app type (every
	 * app when no type is asked), each with app_name, app_uid, package and message.
	 */
	static void promoList(Call call) throws IOException {
		String type = call.query("appType");
		List<Object> list = new ArrayList<>();
		for (App app : APPS) {
			if (type == null || type.isEmpty() || app.appTypes.contains(type)) {
				Map<String, Object> json = new LinkedHashMap<>();
				json.put("app_name", app.name);
				json.put("app_uid", app.uid);
				json.put("package", app.pkg);
				json.put("message", app.message);
				list.add(json);
			}
		}
		call.json(200, Json.write(list));
	}

	/**
	 * /android/market/{package}/icon.png (48x48) and screenshot_promo.jpg (160x240, a band in the
	 * app's colour over a paler body), both PNG bytes; 404 for an app or file the store lacks.
	 */
	static void marketImage(Call call) throws IOException {
		String[] parts = call.path().substring(MARKET.length()).split("/");
		App app = parts.length == 2 ? find(parts[0]) : null;
		if (app != null && parts[1].equals("icon.png")) {
			call.send(200, "image/png", Png.solid(48, 48, app.rgb));
		} else if (app != null && parts[1].equals("screenshot_promo.jpg")) {
			int pale = Png.pale(app.rgb);
			call.send(200, "image/png", Png.draw(160, 240, (x, y) -> y < 40 ? app.rgb : pale));
		} else {
			call.text(404, "no such app or image: " + call.path());
		}
	}

	private static App find(String pkg) {
		for (App app : APPS) {
			if (app.pkg.equals(pkg)) {
				return app;
			}
		}
		return null;
	}
}
