/*
 * Stand-in for the agent's management servers, the switchboard and the API server, which are
 * not part of this project. It serves HTTPS on port 443 of this machine (the tests' hosts file
 * names switchboard.vendor.example and localhost as 127.0.0.1) and answers from what it is sent
 * and from a settings file (stubs/standin-settings.json), read anew on every request:
 *   GET  /app_configs/<app id>                  the API URL, for the app ids in "apps"
 *   POST /api/agent                             registers: a new agent id, and the config answer
 *   PUT  /api/agent/<agent id>                  the config answer for a registered agent
 *   GET  /api/app/<agent id>/configuration/<id> a group of "configuration_groups"
 *   POST /sessions/bulk/<agent id>              a session upload: kept in RECEIVED and printed
 *                                               (500 when "fail_uploads" is true)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {

	public static final String API_URL = "https://localhost/api";

	/** Every session upload received, with the agent id it was sent for under "agent_id". */
	public static final List<JSONObject> RECEIVED = new CopyOnWriteArrayList<>();
	/** Registered agents: id to the device data of its last request. */
	public static final Map<String, JSONObject> AGENTS = new ConcurrentHashMap<>();

	private static HttpsServer server;
	private static File settingsFile;

	/**
	 * Starts the server once per JVM, with the key of javax.net.ssl.keyStore; later calls only
	 * change the settings file.
	 */
	public static synchronized void start(File settings) throws Exception {
		settingsFile = settings;
		if (server == null) {
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			server.createContext("/", StandInServer::handle);
			// a request that stalls does not hold up the others
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	private static void handle(HttpExchange exchange) {
		int code = 200;
		JSONObject answer = new JSONObject();
		try {
			String method = exchange.getRequestMethod();
			String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject settings = new JSONObject(new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8));
			String last = path[path.length - 1];

			if (path[0].equals("app_configs")) {
				boolean known = path.length == 2 && settings.getJSONArray("apps").toString().contains("\"" + last + "\"");
				answer.put("results", new JSONObject().put("success", known).put("api_url", known ? API_URL : null));
			} else if (method.equals("POST") && String.join("/", path).equals("api/agent")) {
				String agentId = UUID.randomUUID().toString();
				AGENTS.put(agentId, new JSONObject(body));
				answer.put("data", agentAnswer(settings, agentId));
			} else if (method.equals("PUT") && path.length == 3 && path[1].equals("agent") && AGENTS.containsKey(last)) {
				AGENTS.put(last, new JSONObject(body));
				answer.put("data", agentAnswer(settings, last));
			} else if (method.equals("GET") && path.length == 5 && path[1].equals("app") && AGENTS.containsKey(path[2])) {
				JSONArray groups = settings.getJSONArray("configuration_groups");
				for (int i = 0; i < groups.length(); i++) {
					if (groups.getJSONObject(i).getString("id").equals(last)) {
						answer.put("data", groups.getJSONObject(i));
					}
				}
				code = answer.has("data") ? 200 : 404;
			} else if (method.equals("POST") && path[0].equals("sessions") && path.length == 3 && path[1].equals("bulk")) {
				if (settings.optBoolean("fail_uploads")) {
					code = 500;
				} else {
					JSONObject upload = new JSONObject(body).put("agent_id", last);
					RECEIVED.add(upload);
					System.out.println("stand-in received session upload: " + upload.toString(2));
				}
			} else {
				code = 404;
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
		}
		try {
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The settings' "agent" block, with the agent id, the server's clock in epoch seconds, the
	 * endpoints, the groups' ids and change times (when the settings have groups), and the version
	 * block when one is enforced.
	 */
	private static JSONObject agentAnswer(JSONObject settings, String agentId) throws Exception {
		JSONObject data = new JSONObject(settings.getJSONObject("agent").toString());
		data.put("agent_id", agentId);
		data.put("server_time_epoch", String.valueOf(System.currentTimeMillis() / 1000));
		data.put("realtime_data_endpoint", "https://localhost/realtime");
		data.put("session_data_endpoint", "https://localhost/sessions");
		JSONArray all = settings.optJSONArray("configuration_groups");
		if (all != null) {
			JSONArray groups = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				groups.put(new JSONObject().put("id", all.getJSONObject(i).getString("id"))
						.put("updated_at", all.getJSONObject(i).getString("updated_at")));
			}
			data.put("configuration_groups", groups);
		}
		if (data.optBoolean("enforce_active_version")) {
			data.put("version_management", settings.getJSONObject("version_management"));
		}
		return data;
	}
}
