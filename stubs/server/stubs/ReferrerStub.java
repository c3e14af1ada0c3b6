package stubs;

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

	/** Records each referral and answers {"status":"ok"}; without from or to, 400, nothing recorded. */
	static void register() {
		MessageStub.record(REFERRALS, "referrer.example", "/promo/referrer.php", "from", "to");
	}
}
