package stubs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the maker's statistics message endpoint, stats.example/message.php, which
 * Utils.sendRemoteMessageAsync calls with appType, appId, appPackage, uid and message (the user's
 * promo and exit-dialog picks).
 */
public final class MessageStub {

	/** The store: every message received, as its query parameters, in arrival order. */
	public static final List<Map<String, String>> MESSAGES = new CopyOnWriteArrayList<>();

	private MessageStub() {
	}

	static void register() {
		record(MESSAGES, "stats.example", "/message.php", "appId", "message");
	}

	/**
	 * Empties the store and adds the endpoint, which keeps each request's query parameters in the
	 * store and answers {"status":"ok"}; without one of the required parameters, 400
	 * {"status":"error"}, nothing kept. The referral tracker (ReferrerStub) is one too.
	 */
	static void record(List<Map<String, String>> store, String host, String path, String... required) {
		store.clear();
		StubServer.on(host, path, call -> {
			Map<String, Object> answer = new LinkedHashMap<>();
			for (String name : required) {
				if (call.query(name) == null) {
					answer.put("status", "error");
					answer.put("message", String.join(" and ", required) + " are required");
					call.json(400, Json.write(answer));
					return;
				}
			}
			store.add(new LinkedHashMap<>(call.query()));
			answer.put("status", "ok");
			call.json(200, Json.write(answer));
		});
	}
}
