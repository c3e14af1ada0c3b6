package stubs;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the maker's fan server, fans.example/android/fans/addUser.php and addFan.php,
 * which Utils.addUser and Utils.addFan call with appType, appId, appPackage and uid (the device's
 * user) when the user says yes in DialogUtils.showBecomeAFanDialog.
 */
public final class FansStub {

	/** The store: per appId, the uids of its users and of its fans; some fans are seeded. */
	public static final Map<String, Set<String>> USERS = new ConcurrentHashMap<>();
	public static final Map<String, Set<String>> FANS = new ConcurrentHashMap<>();

	private FansStub() {
	}

	static void register() {
		USERS.clear();
		FANS.clear();
		set(FANS, "cartooncoloring").addAll(Arrays.asList("fan-1", "fan-2", "fan-3", "fan-4"));
		set(USERS, "cartooncoloring").addAll(set(FANS, "cartooncoloring"));
		StubServer.on("fans.example", "/android/fans/addUser.php", FansStub::addUser);
		StubServer.on("fans.example", "/android/fans/addFan.php", FansStub::addFan);
	}

	/** Records the user of the app; {"status":"ok"}. */
	static void addUser(Call call) throws IOException {
		if (refused(call)) {
			return;
		}
		set(USERS, call.query("appId")).add(call.query("uid"));
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("status", "ok");
		call.json(200, Json.write(answer));
	}

	/**
	 * Makes the user a fan of the app (once); {"status":"ok","fans": the app's other fans}, the
	 * user not counted, as DialogUtils.showYouAFanDialog adds the user itself.
	 */
	static void addFan(Call call) throws IOException {
		if (refused(call)) {
			return;
		}
		String uid = call.query("uid");
		Set<String> fans = set(FANS, call.query("appId"));
		fans.add(uid);
		int others = 0;
		for (String fan : fans) {
			others += fan.equals(uid) ? 0 : 1;
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("status", "ok");
		answer.put("fans", others);
		call.json(200, Json.write(answer));
	}

	/** Without appId or uid: 400 {"status":"error"} (no "fans"), nothing recorded. */
	private static boolean refused(Call call) throws IOException {
		String appId = call.query("appId");
		String uid = call.query("uid");
		if (appId != null && !appId.isEmpty() && uid != null && !uid.isEmpty()) {
			return false;
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("status", "error");
		answer.put("message", "appId and uid are required");
		call.json(400, Json.write(answer));
		return true;
	}

	private static Set<String> set(Map<String, Set<String>> store, String appId) {
		return store.computeIfAbsent(appId, k -> ConcurrentHashMap.newKeySet());
	}
}
