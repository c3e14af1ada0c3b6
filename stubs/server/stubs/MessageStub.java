package stubs;

import java.io.IOException;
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
		MESSAGES.clear();
		StubServer.on("stats.example", "/message.php", MessageStub::message);
	}

	/**
	 * Records the message and answers {"status":"ok","count": messages so far with the same appId
	 * and message}; without appId or message, 400 {"status":"error"}, nothing recorded.
	 */
	static void message(Call call) throws IOException {
		Map<String, String> q = new LinkedHashMap<>(call.query());
		Map<String, Object> answer = new LinkedHashMap<>();
		if (q.get("appId") == null || q.get("message") == null) {
			answer.put("status", "error");
			answer.put("message", "appId and message are required");
			call.json(400, Json.write(answer));
			return;
		}
		int count = 0;
		synchronized (MESSAGES) {
			MESSAGES.add(q);
			for (Map<String, String> m : MESSAGES) {
				if (m.get("appId").equals(q.get("appId")) && m.get("message").equals(q.get("message"))) {
					count++;
				}
			}
		}
		answer.put("status", "ok");
		answer.put("count", count);
		call.json(200, Json.write(answer));
	}
}
