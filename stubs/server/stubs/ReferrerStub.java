package stubs;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the maker's referral tracker, referrer.example/promo/referrer.php, which the
 * update dialogs (DialogUtils, UpdateDialogClickListener, MustUpdateDialogClickListener) call
 * with from, to, campaign and action, and which reads back a JSON object.
 */
public final class ReferrerStub {

	/** The store: every referral recorded, as its query parameters, in arrival order. */
	public static final List<Map<String, String>> REFERRALS = new CopyOnWriteArrayList<>();

	private ReferrerStub() {
	}

	static void register() {
		REFERRALS.clear();
		StubServer.on("referrer.example", "/promo/referrer.php", ReferrerStub::refer);
	}

	/**
	 * Records the referral and answers {"status":"ok","id":n,"from","to","campaign","action",
	 * "count": referrals so far to the same target in the same campaign}; without from or to, 400
	 * and {"status":"error",...}, nothing recorded.
	 */
	static void refer(Call call) throws IOException {
		Map<String, String> q = call.query();
		Map<String, Object> answer = new LinkedHashMap<>();
		if (q.get("from") == null || q.get("to") == null) {
			answer.put("status", "error");
			answer.put("message", "from and to are required");
			call.json(400, Json.write(answer));
			return;
		}
		int count = 0;
		int id;
		synchronized (REFERRALS) {
			REFERRALS.add(new LinkedHashMap<>(q));
			id = REFERRALS.size();
			for (Map<String, String> r : REFERRALS) {
				if (r.get("to").equals(q.get("to")) && String.valueOf(r.get("campaign")).equals(String.valueOf(q.get("campaign")))) {
					count++;
				}
			}
		}
		answer.put("status", "ok");
		answer.put("id", id);
		answer.put("from", q.get("from"));
		answer.put("to", q.get("to"));
		answer.put("campaign", q.get("campaign"));
		answer.put("action", q.get("action"));
		answer.put("count", count);
		call.json(200, Json.write(answer));
	}
}
