package stubs;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the maker's picture upload helper on its two hosts: upload-host.example, which
 * the Picasa upload screen sends the picture to first, and picturehub.example, which the Facebook
 * wall post uploads to. /android/fbWallPost/uploadImage.php?upload=1&appName={appName} takes a
 * multipart POST with the file in the field "uploadedfile", keeps it and answers
 * {"status":"ok","imageUrl":{file name}}; the file is then served on the same host at
 * /android/fbWallPost/uploaded/{appName}/{file name} (repeated slashes count as one, as on a
 * common web server). A file larger than maxBytes is refused like a malformed request.
 */
public final class UploadHostStub {

	/** The store: "{host}/{appName}/{file name}" -> the uploaded bytes. */
	public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	/** The largest file the host takes; a test may lower it. */
	public static volatile int maxBytes = 8 << 20;

	private static final String BASE = "/android/fbWallPost/";

	private UploadHostStub() {
	}

	static void register() {
		FILES.clear();
		for (String host : new String[] { "upload-host.example", "picturehub.example" }) {
			StubServer.on(host, BASE + "uploadImage.php", UploadHostStub::upload);
			StubServer.on(host, BASE, UploadHostStub::uploaded);
		}
	}

	static void upload(Call call) throws IOException {
		String app = call.query("appName");
		byte[] file = "POST".equals(call.method()) ? call.parts().get("uploadedfile") : null;
		Map<String, Object> answer = new LinkedHashMap<>();
		if (call.query("upload") == null || app == null || app.isEmpty() || file == null || file.length > maxBytes) {
			answer.put("status", "error");
			call.json(400, Json.write(answer));
			return;
		}
		String name = (FILES.size() + 1) + "_" + System.currentTimeMillis() + ".jpg";
		FILES.put(call.host() + "/" + app + "/" + name, file);
		answer.put("status", "ok");
		answer.put("imageUrl", name);
		call.json(200, Json.write(answer));
	}

	static void uploaded(Call call) throws IOException {
		String path = call.path().replaceAll("/+", "/");
		byte[] file = path.startsWith(BASE + "uploaded/") ? FILES.get(call.host() + "/" + path.substring((BASE + "uploaded/").length())) : null;
		if (file == null) {
			call.text(404, "no such file: " + call.path());
		} else {
			call.send(200, Png.typeOf(file), file);
		}
	}
}
