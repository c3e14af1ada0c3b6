package stubs;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the maker's click/statistics logger, stats.example/logstat.php (the link that
 * ColoringActivity.getEmailBody puts in the shared e-mail: act_own, socialType, appId, channel,
 * redirectTo).
 */
public final class StatsStub {

	/** The store: every logged hit, as its query parameters, in arrival order. */
	public static final List<Map<String, String>> HITS = new CopyOnWriteArrayList<>();

	private StatsStub() {
	}

	static void register() {
		HITS.clear();
		StubServer.on("stats.example", "/logstat.php", StatsStub::log);
	}

	/**
	 * Records the hit. With redirectTo, a 302 there: a URL as given, a bare package name to its
	 * store page (market://details?id=...). Without, {"status":"ok","count": hits so far with the
	 * same appId and channel}.
	 */
	static void log(Call call) throws IOException {
		Map<String, String> q = new LinkedHashMap<>(call.query());
		HITS.add(q);
		String to = q.get("redirectTo");
		if (to != null && !to.isEmpty()) {
			call.redirect(to.contains("://") ? to : "market://details?id=" + to);
			return;
		}
		int count = 0;
		for (Map<String, String> hit : HITS) {
			if (String.valueOf(hit.get("appId")).equals(String.valueOf(q.get("appId")))
					&& String.valueOf(hit.get("channel")).equals(String.valueOf(q.get("channel")))) {
				count++;
			}
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("status", "ok");
		answer.put("count", count);
		call.json(200, Json.write(answer));
	}
}
