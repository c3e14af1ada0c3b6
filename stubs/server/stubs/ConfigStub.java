package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the maker's app configuration server, config.example/android/config/index.php,
 * which SinContext.fetchConfiguration calls with appType, appId, configVersion and appPackage and
 * hands to the listening screens (categories for the other-games list and dialogs, each
 * category's apps with their ad provider and ad keywords for TaldetorAdManager).
 */
public final class ConfigStub {

	/** A category of the maker's apps; marketQuery finds them on the apps page. */
	public static final class Category {
		public final String category;
		public final String name;
		public final String marketQuery;

		public Category(String category, String name, String marketQuery) {
			this.category = category;
			this.name = name;
			this.marketQuery = marketQuery;
		}
	}

	/** An app of the maker (its appId, app_name_short on the client), with its ad settings. */
	public static final class App {
		public final String appId;
		public final String appType;
		public final String adProvider;
		public final String keywords;

		public App(String appId, String appType, String adProvider, String keywords) {
			this.appId = appId;
			this.appType = appType;
			this.adProvider = adProvider;
			this.keywords = keywords;
		}
	}

	/** The store, seeded at start; a test may change it. */
	public static final List<Category> CATEGORIES = new CopyOnWriteArrayList<>();
	public static final List<App> APPS = new CopyOnWriteArrayList<>();

	private ConfigStub() {
	}

	static void register() {
		CATEGORIES.clear();
		CATEGORIES.add(new Category("coloring", "Colouring books", "coloring-books"));
		CATEGORIES.add(new Category("dressup", "Dress up", "dress-up"));
		CATEGORIES.add(new Category("puzzle", "Puzzles", "puzzles"));
		CATEGORIES.add(new Category("game", "Games", "arcade"));
		APPS.clear();
		APPS.add(new App("cartooncoloring", "coloring", "TALDETOR", "cartoon,coloring,kids"));
		APPS.add(new App("animalcoloring", "coloring", "NONE", "animals,coloring"));
		APPS.add(new App("dressupparty", "dressup", "TALDETOR", "dressup,party"));
		APPS.add(new App("gardenpuzzle", "puzzle", "TALDETOR", "puzzle,garden"));
		APPS.add(new App("spaceracer", "game", "TALDETOR", "racing,space"));
		StubServer.on("config.example", "/android/config/index.php", ConfigStub::config);
	}

	/**
	 * ?appType=&appId=: {"categories":[{"category","categoryName","marketQuery",
	 * "categoryItems":[{"itemUri","adProvider","keywords"}]}]}, every category that has apps, the
	 * asking app's type first. An app the store lacks: 404 {"status":"error"}; without appType or
	 * appId: 400.
	 */
	static void config(Call call) throws IOException {
		String type = call.query("appType");
		String id = call.query("appId");
		Map<String, Object> answer = new LinkedHashMap<>();
		if (type == null || type.isEmpty() || id == null || id.isEmpty()) {
			answer.put("status", "error");
			answer.put("message", "appType and appId are required");
			call.json(400, Json.write(answer));
			return;
		}
		boolean known = false;
		for (App app : APPS) {
			known |= app.appId.equals(id) && app.appType.equals(type);
		}
		if (!known) {
			answer.put("status", "error");
			answer.put("message", "no app " + id + " of type " + type);
			call.json(404, Json.write(answer));
			return;
		}
		List<Object> categories = new ArrayList<>();
		for (Category category : CATEGORIES) {
			List<Object> items = new ArrayList<>();
			for (App app : APPS) {
				if (app.appType.equals(category.category)) {
					Map<String, Object> item = new LinkedHashMap<>();
					item.put("itemUri", app.appId);
					item.put("adProvider", app.adProvider);
					item.put("keywords", app.keywords);
					items.add(item);
				}
			}
			if (items.isEmpty()) {
				continue;
			}
			Map<String, Object> json = new LinkedHashMap<>();
			json.put("category", category.category);
			json.put("categoryName", category.name);
			json.put("marketQuery", category.marketQuery);
			json.put("categoryItems", items);
			categories.add(category.category.equals(type) ? 0 : categories.size(), json);
		}
		answer.put("categories", categories);
		call.json(200, Json.write(answer));
	}
}
