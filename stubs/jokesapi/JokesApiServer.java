// Stand-in for the jokes web API (jokes.php and global.php), which can't be had here: a small HTTP
// server on 127.0.0.1:80 that computes its answers from a data file of categories and jokes
// (stubs/jokes.json, or the file it is given). Votes and favorites are kept in memory.
package jokesapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JokesApiServer {

	public static final int PAGE_SIZE = 16;

	/** The query strings of the requests received, oldest first. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer server;

	private final JSONObject data;
	private final List<JSONObject> jokes = new ArrayList<JSONObject>();
	private final Map<String, Integer> favorites = new HashMap<String, Integer>();
	private final Random random = new Random();

	private JokesApiServer(String dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		JSONArray list = data.getJSONArray("jokes");
		for (int i = 0; i < list.length(); i++) {
			jokes.add(list.getJSONObject(i));
		}
	}

	/** Starts the server on 127.0.0.1:80 with the given data file, unless it runs already. */
	public static synchronized void start(String dataFile) throws IOException, JSONException {
		if (server != null) {
			return;
		}
		final JokesApiServer api = new JokesApiServer(dataFile);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> api.handle(exchange));
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(exchange.getRequestURI().getPath() + "?" + query);
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String body;
		String type = "application/json";
		try {
			synchronized (this) {
				if (exchange.getRequestURI().getPath().endsWith("/global.php")) {
					body = releaseNotes(params);
				} else if ("appurl".equals(params.get("f"))) {
					body = data.getString("appurl");
					type = "text/plain";
				} else {
					body = jokesApi(params);
				}
			}
		} catch (JSONException | RuntimeException e) {
			body = null;
		}
		byte[] bytes = (body == null ? "{\"error\":\"bad request\"}" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String releaseNotes(Map<String, String> params) throws JSONException {
		JSONObject notes = data.getJSONObject("releaseNotes");
		String pkg = params.get("pckname");
		if (!"getReleaseNotes".equals(params.get("func")) || pkg == null || !notes.has(pkg)) {
			return null;
		}
		return new JSONObject().put("notes", notes.getString(pkg)).toString();
	}

	private String jokesApi(Map<String, String> params) throws JSONException {
		String f = String.valueOf(params.get("f"));
		JSONObject reply = new JSONObject();
		if (f.equals("categories")) {
			JSONObject joke = jokes.get(random.nextInt(jokes.size()));
			reply.put("joke", jokeJson(joke, "id", "title", "material", "votes", "rating"));
			reply.put("categories", data.getJSONArray("categories"));
		} else if (f.equals("jokes")) {
			// Neither cid nor ids: the favorites list with no favorites, so no jokes.
			List<JSONObject> all = params.containsKey("cid") || params.containsKey("ids")
					? selection(params) : new ArrayList<JSONObject>();
			int offset = params.containsKey("o") ? Integer.parseInt(params.get("o")) : 0;
			JSONArray page = new JSONArray();
			for (int i = offset; i < all.size() && i < offset + PAGE_SIZE; i++) {
				page.put(jokeJson(all.get(i), "id", "title", "rating"));
			}
			reply.put("count", page.length()).put("total", all.size()).put("jokes", page);
		} else if (f.equals("joke")) {
			JSONObject joke = find(params.get("id"));
			if (joke == null) {
				return reply.toString();
			}
			List<JSONObject> around = selection(params);
			int at = around.indexOf(joke);
			JSONObject json = jokeJson(joke, "id", "title", "material", "rating", "votes");
			json.put("prev_id", at > 0 ? around.get(at - 1).getString("id") : "0");
			json.put("next_id", at >= 0 && at < around.size() - 1 ? around.get(at + 1).getString("id") : "0");
			reply.put("joke", json);
		} else if (f.equals("urate")) {
			JSONObject joke = find(params.get("id"));
			float r = Float.parseFloat(params.get("r"));
			float or = Float.parseFloat(params.get("or"));
			int votes = joke.getInt("votes");
			double sum = joke.getDouble("rating") * votes;
			// An old rating of 0 is a new vote; any other replaces the user's old vote.
			if (or == 0 || votes == 0) {
				votes++;
				sum += r;
			} else {
				sum += r - or;
			}
			joke.put("votes", votes).put("rating", Math.round(sum / votes * 10) / 10.0);
			reply.put("updated_ratings", jokeJson(joke, "votes", "rating"));
		} else if (f.equals("ufav")) {
			String id = params.get("id");
			int count = favorites.containsKey(id) ? favorites.get(id) : 0;
			count = Math.max(0, count + ("on".equals(params.get("act")) ? 1 : -1));
			favorites.put(id, count);
			reply.put("id", id).put("favorites", count);
		} else {
			return null;
		}
		return reply.toString();
	}

	/** The jokes of category cid, of the ids list (3-7-) in its order, or else all jokes. */
	private List<JSONObject> selection(Map<String, String> params) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (params.containsKey("cid")) {
			for (JSONObject joke : jokes) {
				if (joke.getString("cid").equals(params.get("cid"))) {
					list.add(joke);
				}
			}
		} else if (params.containsKey("ids")) {
			for (String id : params.get("ids").split("-")) {
				JSONObject joke = find(id);
				if (joke != null) {
					list.add(joke);
				}
			}
		} else {
			list.addAll(jokes);
		}
		return list;
	}

	private JSONObject find(String id) throws JSONException {
		for (JSONObject joke : jokes) {
			if (joke.getString("id").equals(id)) {
				return joke;
			}
		}
		return null;
	}

	/** The named fields of a joke, as strings, as the API sends them. */
	private static JSONObject jokeJson(JSONObject joke, String... fields) throws JSONException {
		JSONObject json = new JSONObject();
		for (String field : fields) {
			json.put(field, joke.getString(field));
		}
		return json;
	}
}
