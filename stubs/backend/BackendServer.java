/*
 * Stand-in for the app's backend server, which can't be had: a small HTTP server on this
 * machine that answers the app's requests from data/server.json and records what it is sent.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {
	public static final Path DATA = Paths.get("stubs/backend/data");
	/** The e-mails registered for the mailing list, and the "service:id" events reported. */
	public static final List<String> emails = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private static HttpServer server;
	private final JSONObject data;
	private int devices;

	private BackendServer(JSONObject data) {
		this.data = data;
	}

	/** Starts the server on localhost at the port, once per process. */
	public static synchronized void start(int port) throws Exception {
		if (server != null) return;
		String json = new String(Files.readAllBytes(DATA.resolve("server.json")), "UTF-8");
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new BackendServer(new JSONObject(json)));
		server.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		String id = path.length > 1 ? path[1] : "";
		Map<String, String> form = form(exchange);
		byte[] body = null;
		JSONObject answer = new JSONObject();
		try {
			switch (path[0]) {
			case "app":
				answer = data.getJSONObject("apps").optJSONObject(id);
				break;
			case "device":
				synchronized (this) {
					answer.put("id", "device-" + (++devices));
				}
				break;
			case "event":
				events.add(form.get("service") + ":" + form.get("id"));
				break;
			case "mailing_list":
				emails.add(form.get("email"));
				break;
			case "promo":
				answer.put("message", data.getJSONObject("promo").optString(id));
				break;
			case "login":
				JSONArray users = data.getJSONArray("users");
				for (int i = 0; i < users.length(); i++) {
					JSONObject user = users.getJSONObject(i);
					if (user.getString("email").equals(form.get("email")) && user.getString("password").equals(form.get("password")))
						answer.put("user_profile", new JSONObject().put("name", user.getString("name")).put("email", user.getString("email")));
				}
				if (!answer.has("user_profile")) answer.put("error", "wrong e-mail or password");
				break;
			case "logout":
				answer.put("logout", true);
				break;
			case "facebook":
				answer.put("user_profile", new JSONObject().put("name", "Facebook user").put("token", form.get("token")));
				break;
			case "images":
				Path file = DATA.resolve(id);
				body = Files.exists(file) ? Files.readAllBytes(file) : null;
				answer = null;
				break;
			default:
				answer = null;
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (answer != null) body = answer.toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		Scanner s = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		if (!s.hasNext()) return fields;
		for (String pair : s.next().split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return fields;
	}
}
