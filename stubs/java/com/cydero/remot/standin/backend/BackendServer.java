/*
 * Stand-in for the app's own backend server (every endpoint of com.cydero.remot.model.Globals),
 * which can't be had: a small HTTP server on loopback that does the work over its own data. It
 * serves the code database (categories, brands, models, codes, button lookup), remote sharing,
 * backups per user (legacy and API v2), Echo pins and synced remotes, push registration and
 * schedules, IFTTT triggers, TV listings, the DirecTV channel lineup, pings, analytics and logs.
 * Licence checks always refuse and purchase checks answer unpaid. State lives in memory for the
 * server's lifetime.
 *
 * Start: BackendServer.launch(port) (or main) binds 127.0.0.1 and sets the system property
 * "remote.server", from which Globals takes every address.
 */
package com.cydero.remot.standin.backend;

import com.cydero.remot.model.Globals;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;

public class BackendServer extends NanoHTTPD {

	/** The system property Globals reads the server's base address from. */
	public static final String PROPERTY = "remote.server";

	private static BackendServer running;

	/**
	 * Starts the server on 127.0.0.1:port and points Globals at it. Globals reads the property
	 * once, so this must run before Globals is first used, unless the port is the one Globals
	 * already points at.
	 */
	public static synchronized BackendServer launch(int port) throws IOException {
		System.setProperty(PROPERTY, "http://127.0.0.1:" + port);
		int globalsPort = URI.create(Globals.BASE_URL).getPort();
		if (globalsPort != port) {
			throw new IllegalStateException("Globals already points at " + Globals.BASE_URL);
		}
		return startServer(port);
	}

	/** Starts the server on the loopback port Globals points at (by default 8765). */
	public static synchronized BackendServer launch() throws IOException {
		URI base = URI.create(Globals.BASE_URL);
		if (!"127.0.0.1".equals(base.getHost()) && !"localhost".equals(base.getHost())) {
			throw new IllegalStateException("Globals points away from this machine: " + Globals.BASE_URL);
		}
		return startServer(base.getPort() < 0 ? 80 : base.getPort());
	}

	private static BackendServer startServer(int port) throws IOException {
		if (running != null) {
			return running;
		}
		BackendServer server = new BackendServer(port);
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		running = server;
		return server;
	}

	public static synchronized void shutdown() {
		if (running != null) {
			running.stop();
			// a connection accepted while stopping is handed on after stop's own closeAll; closed
			// here, it can't keep serving a kept-alive client from this server's state
			running.asyncRunner.closeAll();
			running = null;
		}
	}

	/** Runs the server in the foreground; the first argument is the port (default: Globals'). */
	public static void main(String[] args) throws Exception {
		BackendServer server = args.length > 0 ? launch(Integer.parseInt(args[0])) : launch();
		System.out.println("Backend stand-in listening on " + Globals.BASE_URL);
		synchronized (server) {
			server.wait();
		}
	}

	interface Handler {
		Response handle(Request req) throws Exception;
	}

	/** One request: its path, query and form parameters together, JSON body and bearer token. */
	static class Request {
		String method;
		String path;
		Map<String, String> params = new HashMap<String, String>();
		String body;
		String bearer;

		String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}
	}

	private final ObjectMapper json = new ObjectMapper();
	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	private final Map<String, Handler> prefixRoutes = new HashMap<String, Handler>();

	private final CodeDatabase db = CodeDatabase.load();
	private final AtomicInteger ids = new AtomicInteger(1);

	private final Map<String, String> pushTokens = new HashMap<String, String>();
	private final Map<String, Integer> buttonAssociations = new HashMap<String, Integer>();
	private int latestVersion;

	// sharing
	private final Map<String, String> shared = new HashMap<String, String>();

	// backups: user accounts, tokens and per-user v2 backups; legacy backups by token or udid
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	private final Map<String, LinkedHashMap<String, String>> backups = new HashMap<String, LinkedHashMap<String, String>>();
	private final Map<String, String> legacyBackups = new HashMap<String, String>();

	// Echo: pins and synced remotes per udid
	private final Map<String, String> echoPins = new HashMap<String, String>();
	private final Map<String, LinkedHashMap<String, String>> echoRemotes = new HashMap<String, LinkedHashMap<String, String>>();

	// schedules per udid
	static class Schedule {
		int id;
		String udid;
		long startAt;
		String runType;
		String payload;
		boolean confirmed;
	}

	private final Map<Integer, Schedule> schedules = new LinkedHashMap<Integer, Schedule>();

	BackendServer(int port) {
		super("127.0.0.1", port);
		route(Globals.PING, this::ping);
		route(Globals.PING_CAPABILITIES, r -> ok());
		route(Globals.LVL_PING, r -> ok());
		route(Globals.VERSION, r -> text("" + latestVersion));
		route(Globals.GEOIP, this::geoip);
		route(Globals.SEND_LOGS, r -> text("ok"));
		route(Globals.ANALYTICS_POST, r -> ok());
		route(Globals.STAT_REVIEW_ACCEPT, r -> ok());
		route(Globals.STAT_REVIEW_DISCARD, r -> ok());
		route(Globals.EXIT_APP_POPUP, r -> json(json.createObjectNode()));
		route(Globals.HELP, r -> html("Help", "<ul><li><a href=\"" + Globals.HELP_TOPIC + "remotes\">Remotes</a></li>"
				+ "<li><a href=\"" + Globals.HELP_TOPIC + "backup\">Backup and restore</a></li></ul>"));
		prefix(Globals.HELP_TOPIC, r -> html("Help: " + escape(lastSegment(r.path)), "<p>No further help on this topic.</p>"));

		route(Globals.BRANDS, this::brands);
		route(Globals.MODELS, this::models);
		route(Globals.MODEL_FULL_SEARCH, this::modelSearch);
		route(Globals.RETRIEVE_MODELS_DECIDE_FLOW, this::decideFlow);
		route(Globals.CODES_V2, this::codes);
		route(Globals.ADD_DEVICE, this::addDevice);
		route(Globals.ASSOCIATE_MODEL, this::associateModel);
		route(Globals.ASSOCIATE_BUTTON, this::associateButton);
		route(Globals.FIND_BUTTON, this::findButton);
		route(Globals.EXPAND_FOUND_BUTTON, this::expandFoundButton);
		route(Globals.REPORT_MISSING_DEVICE, r -> ok());
		route(Globals.TV_LISTINGS, this::tvListings);
		route(Globals.BASE_URL + "/api/directv_lineup", this::directvLineup);
		route(Globals.CHANNEL_GALLERY_COUNTRIES, this::channelGallery);
		prefix(Globals.BASE_URL + "/files/", r -> png(r.path));

		route(Globals.UPLOADREMOTE, this::uploadRemote);
		route(Globals.SHARE_REMOTE, this::shareRemote);
		route(Globals.SHARE_REMOTE_DOWNURL_V2, this::sharedRemote);
		prefix(Globals.SHARE_REMOTE_PUBLICURL, this::sharedPage);
		route(Globals.BACKUP, this::legacyBackup);
		route(Globals.RESTORE, this::legacyRestore);
		route(Globals.API_V2_LOGIN, this::login);
		route(Globals.API_V2_BACKUPS, this::backups);
		prefix(Globals.API_V2_BACKUPS + "/", this::backup);

		route(Globals.LICENSE_CHECK, r -> json(obj().put("status", "License key not valid").put("code", 403)));
		route(Globals.LICENSE_VERIFY, r -> json(obj().put("status", 1).put("message", "License key not valid")));
		route(Globals.LICENSE_STATUS, r -> json(obj().put("status", 0)));
		route(Globals.IAP_CHECK, r -> json(obj().put("status", "error").put("message", "This purchase could not be verified.")));
		// this stand-in has no store to verify an order with
		route(Globals.ADD_SUBSCRIPTION, r -> error("This purchase could not be verified."));
		route(Globals.SUBSCRIPTION_ITEMS, this::subscriptionItems);

		route(Globals.REGISTER_GCM, this::registerPush);
		route(Globals.GCM_GET_STATUS, r -> text(pushTokens.containsKey(r.get("udid")) ? "true" : "false"));
		route(Globals.SCHEDULE_ALARM_GCM, this::schedule);
		route(Globals.SCHEDULE_CANCEL_ALARM, this::cancelSchedule);
		route(Globals.SCHEDULE_CANCEL_ALL_ALARMS, this::cancelAllSchedules);
		route(Globals.SCHEDULE_CONFIRM_RECEIPT, this::confirmSchedule);

		route(Globals.ECHO_GENERATE_PIN, this::echoPin);
		route(Globals.SYNC_ALEXA_REMOTE, this::echoSync);
		route(Globals.DELETE_ALEXA_REMOTE, this::echoDelete);
		route(Globals.CLEAR_ALEXA_ACCOUNT, this::echoClear);
		route(Globals.ALEXA_WEBVIEW_TUTORIAL, this::echoPage);
		route(Globals.IFTTT_TRIGER, this::iftttTrigger);
	}

	private void route(String url, Handler h) {
		routes.put(URI.create(url).getPath(), h);
	}

	private void prefix(String url, Handler h) {
		prefixRoutes.put(URI.create(url).getPath(), h);
	}

	@Override
	public Response serve(IHTTPSession session) {
		Request req = new Request();
		req.method = session.getMethod().name();
		req.path = session.getUri();
		try {
			Map<String, String> files = new HashMap<String, String>();
			if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
				session.parseBody(files);
			}
			req.body = files.get("postData");
			for (Map.Entry<String, List<String>> p : session.getParameters().entrySet()) {
				req.params.put(p.getKey(), p.getValue().isEmpty() ? "" : p.getValue().get(0));
			}
			String auth = session.getHeaders().get("authorization");
			if (auth != null && auth.startsWith("Bearer ")) {
				req.bearer = auth.substring(7).trim();
			}
			Handler h = routes.get(req.path);
			if (h == null) {
				// the longest prefix wins
				String best = "";
				for (Map.Entry<String, Handler> p : prefixRoutes.entrySet()) {
					if (req.path.startsWith(p.getKey()) && req.path.length() > p.getKey().length()
							&& p.getKey().length() > best.length()) {
						best = p.getKey();
						h = p.getValue();
					}
				}
			}
			if (h == null) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such endpoint: " + req.path);
			}
			synchronized (this) {
				return h.handle(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "" + e);
		}
	}

	// ---- answers

	private ObjectNode obj() {
		return json.createObjectNode();
	}

	private Response json(Object value) throws IOException {
		return newFixedLengthResponse(Response.Status.OK, "application/json", json.writeValueAsString(value));
	}

	private Response json(Response.Status status, Object value) throws IOException {
		return newFixedLengthResponse(status, "application/json", json.writeValueAsString(value));
	}

	private Response text(String s) {
		return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, s);
	}

	private Response html(String title, String body) {
		return newFixedLengthResponse(Response.Status.OK, MIME_HTML, "<html><head><title>" + title
				+ "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
	}

	private Response ok() throws IOException {
		return json(obj().put("status", "ok"));
	}

	private Response error(String message) throws IOException {
		return json(obj().put("status", "error").put("message", message));
	}

	private String newId() {
		return Integer.toString(ids.getAndIncrement(), 36) + UUID.randomUUID().toString().substring(0, 6);
	}

	// ---- device pings, logs, analytics

	/** Answers the server-side settings the app stores. */
	private Response ping(Request r) throws Exception {
		try {
			latestVersion = Math.max(latestVersion, Integer.parseInt(r.get("v")));
		} catch (NumberFormatException e) {
		}
		// no copy is verified: this stand-in can check neither the maker's signature nor the store's install
		return json(obj().put("has_wifi", "true").put("enable_echo", "true").put("use_long_codes", "false")
				.put("add_button_in_settings", "false")
				.put("use_wtf_code", "false").put("use_onboarding", "false").put("disable_access", "true"));
	}

	/** The location of this machine's time zone: its offset gives the longitude. */
	private Response geoip(Request r) throws Exception {
		TimeZone tz = TimeZone.getDefault();
		double lon = tz.getRawOffset() / 3600000.0 * 15;
		return json(obj().put("lat", System.getProperty("remote.server.lat", "45.0")).put("lon", "" + lon)
				.put("timezone", tz.getID()));
	}

	// ---- code database

	private Response brands(Request r) throws Exception {
		ObjectNode result = obj();
		for (Map.Entry<String, TreeSet<String>> e : db.brandsByCategory().entrySet()) {
			ArrayNode brands = result.putArray(e.getKey());
			for (String b : e.getValue()) {
				brands.add(b);
			}
		}
		return json(result);
	}

	private ObjectNode modelJson(CodeDatabase.Model m, int percentage) {
		return obj().put("id", m.id).put("brand", m.brand).put("model", m.model).put("type", m.category)
				.put("version", "" + m.version).put("repeatCount", m.repeatCount).put("percentage", percentage);
	}

	/** Every model of the brand in the category, most added first. */
	private Response models(Request r) throws Exception {
		ArrayNode result = json.createArrayNode();
		for (CodeDatabase.Model m : db.modelsOf(r.get("brand"), r.get("type"))) {
			result.add(modelJson(m, 100));
		}
		return json(result);
	}

	private Response modelSearch(Request r) throws Exception {
		Map<String, Integer> percentages = new HashMap<String, Integer>();
		ArrayNode result = json.createArrayNode();
		for (CodeDatabase.Model m : db.search(r.get("brand"), r.get("type"), r.get("model"), percentages)) {
			result.add(modelJson(m, percentages.get(m.id)));
		}
		return json(result);
	}

	/** Testing models one by one is skipped when the brand has a single model in the category. */
	private Response decideFlow(Request r) throws Exception {
		return json(obj().put("skip_testing", db.modelsOf(r.get("brand"), r.get("type")).size() == 1));
	}

	/**
	 * The model's remote: its items (one per function, with the code) and one layout of the asked
	 * type, buttons of 6 by 4 cells in a grid of grid_size cells, digits in a group of their own.
	 */
	private Response codes(Request r) throws Exception {
		CodeDatabase.Model m = db.get(r.get("id"));
		if (m == null) {
			return json(Response.Status.NOT_FOUND, obj().put("name", "").put("error", "no such model"));
		}
		int repeat = m.repeatCount;
		try {
			repeat = Integer.parseInt(r.get("repeatCount"));
		} catch (NumberFormatException e) {
		}
		int gridSize = 18;
		try {
			gridSize = Math.max(12, Integer.parseInt(r.get("grid_size")));
		} catch (NumberFormatException e) {
		}
		String target = CodeDatabase.blank(r.get("layout_type")) ? "phone-vertical" : r.get("layout_type");

		String remoteId = newId();
		String name = m.brand + " " + m.model;
		ObjectNode remote = obj().put("id", remoteId).put("name", name).put("original_remote_id", m.id)
				.put("brand", m.brand).put("model", m.model).put("type", "infrared").put("kind", "default")
				.put("category", m.category);
		ArrayNode items = remote.putArray("items");
		ObjectNode layout = remote.putArray("layouts").addObject().put("id", newId()).put("target", target);
		ArrayNode groups = layout.putArray("groups");
		ObjectNode buttons = groups.addObject().put("id", newId()).put("type", "other").put("position", 0)
				.put("hidden", false).put("grid_size", gridSize);
		ArrayNode buttonElements = buttons.putArray("elements");
		ObjectNode digits = obj().put("id", newId()).put("type", "digits").put("position", 1).put("hidden", false)
				.put("grid_size", 18);
		ArrayNode digitElements = digits.putArray("elements");

		int perRow = gridSize / 6;
		int b = 0;
		int d = 0;
		for (Map.Entry<String, String> fct : m.codes.entrySet()) {
			String itemId = newId();
			items.addObject().put("id", itemId).put("function", fct.getKey()).put("original_function_name", fct.getKey())
					.put("action_type", "code").put("parent_remote_name", name).put("parent_remote_id", remoteId)
					.put("code1", fct.getValue()).put("repeat_count", repeat);
			ObjectNode element = obj().put("id", newId()).put("item_id", itemId).put("shape", "rect").put("type", "button")
					.put("name", fct.getKey());
			if (fct.getKey().matches("Digit [0-9]")) {
				// keypad order 1..9 then 0 under 8, each key showing its digit
				String digit = fct.getKey().substring(6);
				int index = digit.equals("0") ? 10 : Integer.parseInt(digit) - 1;
				element.put("name", digit).put("frame", (index % 3) * 6 + "," + (index / 3) * 6 + ",6,6").put("font_size", 18);
				digitElements.add(element);
				d++;
			} else {
				element.put("frame", (b % perRow) * 6 + "," + (b / perRow) * 4 + ",6,4").put("font_size", 13);
				buttonElements.add(element);
				b++;
			}
		}
		if (d > 0) {
			groups.add(digits);
		}
		return json(remote);
	}

	/** A remote was added from the model: it moves up in the brand's list. */
	private Response addDevice(Request r) throws Exception {
		CodeDatabase.Model m = db.get(r.get("device"));
		if (m == null) {
			return error("no such model");
		}
		m.added++;
		return ok();
	}

	/** The user named the model of a remote: later searches for that name find it. */
	private Response associateModel(Request r) throws Exception {
		CodeDatabase.Model m = db.get(r.get("id"));
		if (m == null || CodeDatabase.blank(r.get("model"))) {
			return error("no such model");
		}
		if (!m.aliases.contains(r.get("model").trim())) {
			m.aliases.add(r.get("model").trim());
		}
		return ok();
	}

	/** A button taken from the database (function id fid): it ranks first when expanded again. */
	private Response associateButton(Request r) throws Exception {
		String fid = r.get("fid");
		buttonAssociations.put(fid, buttonAssociations.containsKey(fid) ? buttonAssociations.get(fid) + 1 : 1);
		return ok();
	}

	private ObjectNode functionJson(CodeDatabase.Model m, String function) {
		return obj().put("id", m.id + ":" + function).put("function", function).put("code1", m.codes.get(function))
				.put("remoteId", m.id).put("repeatCount", m.repeatCount);
	}

	/** Buttons the other models of the remote's brand and category have: function name to codes. */
	private Response findButton(Request r) throws Exception {
		CodeDatabase.Model model = db.get(r.get("id"));
		ObjectNode result = obj();
		if (model != null) {
			for (CodeDatabase.Model m : db.related(model)) {
				for (String function : m.codes.keySet()) {
					ArrayNode list = result.has(function) ? (ArrayNode) result.get(function) : result.putArray(function);
					list.add(functionJson(m, function));
				}
			}
		}
		return json(result);
	}

	/** Every code of the function among the remote's related models, most taken first. */
	private Response expandFoundButton(Request r) throws Exception {
		CodeDatabase.Model model = db.get(r.get("id"));
		List<ObjectNode> found = new ArrayList<ObjectNode>();
		if (model != null) {
			List<CodeDatabase.Model> candidates = db.related(model);
			candidates.add(0, model);
			for (CodeDatabase.Model m : candidates) {
				if (m.codes.containsKey(r.get("fname"))) {
					found.add(functionJson(m, r.get("fname")));
				}
			}
		}
		found.sort((a, b) -> count(b.get("id").asText()) - count(a.get("id").asText()));
		ArrayNode result = json.createArrayNode();
		result.addAll(found);
		return json(result);
	}

	private int count(String fid) {
		return buttonAssociations.containsKey(fid) ? buttonAssociations.get(fid) : 0;
	}

	/**
	 * A user's remote: its IR buttons join the database as a model of its brand and category,
	 * when it names both.
	 */
	private Response uploadRemote(Request r) throws Exception {
		JsonNode remote = json.readTree(r.get("data"));
		String brand = remote.path("brand").asText("");
		String category = remote.path("category").asText("");
		if (brand.trim().length() > 0 && category.trim().length() > 0) {
			CodeDatabase.Model m = new CodeDatabase.Model();
			m.id = "u" + newId();
			m.brand = brand.trim();
			m.category = category.trim().toUpperCase();
			m.model = remote.path("model").asText("").trim().length() > 0 ? remote.path("model").asText().trim()
					: remote.path("name").asText("").trim();
			for (JsonNode item : remote.path("items")) {
				String code = item.path("code1").asText("");
				if (code.matches("[0-9]+(\\s*[, ]\\s*[0-9]+)+\\s*,?\\s*") && item.path("function").asText("").length() > 0) {
					m.codes.put(item.path("function").asText(), code);
				}
			}
			if (!m.codes.isEmpty()) {
				db.add(m);
				return json(obj().put("status", "ok").put("id", m.id));
			}
		}
		return ok();
	}

	/** Channels with today's shows, one an hour, from the channels of the listings file. */
	private Response tvListings(Request r) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("y-M-d H:m:s");
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		ArrayNode result = json.createArrayNode();
		String[][] channels = listings();
		for (int c = 0; c < channels.length; c++) {
			ObjectNode ch = result.addObject().put("id", c + 1).put("name", channels[c][0])
					.put("logoUrl", Globals.BASE_URL + "/files/logos/us/" + (c + 1) + ".png").put("favorite", false)
					.put("position", c);
			ArrayNode shows = ch.putArray("shows");
			Calendar t = (Calendar) day.clone();
			for (int h = 0; h < 24; h++) {
				String title = channels[c][1 + h % (channels[c].length - 1)];
				ObjectNode show = shows.addObject().put("id", (c + 1) * 100 + h).put("channelId", c + 1).put("title", title)
						.put("description", title + " on " + channels[c][0]).put("start", sdf.format(t.getTime()));
				t.add(Calendar.HOUR_OF_DAY, 1);
				show.put("stop", sdf.format(t.getTime()));
			}
		}
		return json(result);
	}

	private static String[][] listings() {
		return new String[][] { { "News One", "Morning News", "World Report", "Weather", "Evening News" },
				{ "Cinema Two", "Classic Film", "Matinee", "Late Movie" },
				{ "Sport Three", "Match Day", "Highlights", "Sports Desk" },
				{ "Kids Four", "Cartoons", "Story Time", "Science Club" } };
	}

	/** The DirecTV channels of directv_lineup.txt, each its name and number (as text). */
	private Response directvLineup(Request r) throws Exception {
		ArrayNode result = json.createArrayNode();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				BackendServer.class.getResourceAsStream("directv_lineup.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					String[] f = line.split(";");
					result.addObject().put("name", f[1].trim()).put("number", f[0].trim());
				}
			}
		}
		return json(result);
	}

	/** Countries with channel logos, or the logo files of one country. */
	private Response channelGallery(Request r) throws Exception {
		ArrayNode result = json.createArrayNode();
		if (CodeDatabase.blank(r.get("country"))) {
			result.add("us");
		} else if (r.get("country").equals("us")) {
			for (int c = 1; c <= listings().length; c++) {
				result.add(c + ".png");
			}
		}
		return json(result);
	}

	/** A small solid image for any file under /files/ (channel logos, tutorial pictures). */
	private Response png(String path) throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int color = 0x3060a0 + (path.hashCode() & 0x3f3f3f);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				img.setRGB(x, y, color);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(bytes.toByteArray()),
				bytes.size());
	}

	// ---- sharing

	private Response shareRemote(Request r) throws Exception {
		JsonNode remote = json.readTree(r.get("rawdata"));
		if (remote == null || !remote.isObject()) {
			return json(obj().put("status", "error").put("message", "no remote given"));
		}
		String id = newId();
		shared.put(id, r.get("rawdata"));
		return json(obj().put("status", "ok").put("shareId", id));
	}

	private Response sharedRemote(Request r) throws Exception {
		String data = shared.get(r.get("id"));
		if (data == null) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "shared remote not found");
		}
		return newFixedLengthResponse(Response.Status.OK, "application/json", data);
	}

	/** The public page of a shared remote: its name and buttons. */
	private Response sharedPage(Request r) throws Exception {
		String data = shared.get(lastSegment(r.path));
		if (data == null) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_HTML, "<html><body>Not found</body></html>");
		}
		JsonNode remote = json.readTree(data);
		StringBuilder sb = new StringBuilder("<ul>");
		for (JsonNode item : remote.path("items")) {
			sb.append("<li>").append(escape(item.path("function").asText())).append("</li>");
		}
		return html("Shared remote: " + escape(remote.path("name").asText()), sb.append("</ul>").toString());
	}

	// ---- backups

	/** Legacy backup: the remotes' files (a JSON object, name to content) under token or udid. */
	private Response legacyBackup(Request r) throws Exception {
		String key = legacyKey(r);
		if (key.length() == 0) {
			return json(obj().put("result", "error").put("detail", "no user given"));
		}
		JsonNode remotes = json.readTree(r.get("remotes"));
		if (remotes == null || !remotes.isObject()) {
			return json(obj().put("result", "error").put("detail", "no remotes given"));
		}
		legacyBackups.put(key, r.get("remotes"));
		return json(obj().put("result", "ok"));
	}

	private Response legacyRestore(Request r) throws Exception {
		String data = legacyBackups.get(legacyKey(r));
		if (data == null) {
			return json(obj().put("result", "error").put("reason", "no backup for this user"));
		}
		return json(obj().put("result", "ok").put("remotes", data));
	}

	private static String legacyKey(Request r) {
		return r.get("token").trim().length() > 0 ? "token:" + r.get("token").trim() : "udid:" + r.get("udid").trim();
	}

	/**
	 * Password login (auth_type 1) signs a new email up and checks a known one. A Google token
	 * (auth_type 2) is taken for the email given, which this stand-in cannot check further.
	 */
	private Response login(Request r) throws Exception {
		JsonNode body = json.readTree(r.body == null ? "{}" : r.body);
		String email = body.path("email").asText("").trim().toLowerCase();
		String key = body.path("auth_key").asText("");
		int type = body.path("auth_type").asInt(0);
		ObjectNode messages = obj();
		if (email.length() == 0) {
			messages.putArray("email").add("The email field is required.");
		}
		if (key.length() == 0) {
			messages.putArray("auth_key").add(type == 2 ? "The sign-in token is required." : "The password field is required.");
		}
		if (type != 1 && type != 2) {
			messages.putArray("auth_type").add("Unknown login type.");
		}
		if (messages.size() > 0) {
			ObjectNode err = obj();
			err.putObject("validation_error").putObject("failed").set("messages", messages);
			return json(Response.Status.BAD_REQUEST, err);
		}
		if (type == 1) {
			if (!passwords.containsKey(email)) {
				passwords.put(email, key);
			} else if (!passwords.get(email).equals(key)) {
				ObjectNode err = obj();
				err.putObject("error").put("message", "Wrong email or password.");
				return json(Response.Status.UNAUTHORIZED, err);
			}
		}
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		accessTokens.put(access, email);
		return json(obj().put("access_token", access).put("refresh_token", refresh).put("token_type", "Bearer"));
	}

	private Response unauthorized() throws IOException {
		ObjectNode err = obj();
		err.putObject("error").put("message", "Not logged in.");
		return json(Response.Status.UNAUTHORIZED, err);
	}

	private LinkedHashMap<String, String> backupsOf(String user) {
		if (!backups.containsKey(user)) {
			backups.put(user, new LinkedHashMap<String, String>());
		}
		return backups.get(user);
	}

	/**
	 * GET lists the user's backed-up remotes (id and name); POST stores a remote, replacing the
	 * backup of the same remote id, and answers its backup id.
	 */
	private Response backups(Request r) throws Exception {
		String user = r.bearer == null ? null : accessTokens.get(r.bearer);
		if (user == null) {
			return unauthorized();
		}
		LinkedHashMap<String, String> mine = backupsOf(user);
		if (r.method.equals("GET")) {
			ArrayNode list = json.createArrayNode();
			for (Map.Entry<String, String> e : mine.entrySet()) {
				list.addObject().put("id", e.getKey()).put("name", json.readTree(e.getValue()).path("name").asText(""));
			}
			return json(list);
		}
		JsonNode remote = r.body == null ? null : json.readTree(r.body);
		if (remote == null || !remote.isObject() || remote.path("name").asText("").trim().length() == 0) {
			ObjectNode err = obj();
			err.putObject("error").put("message", "A remote with a name is required.");
			return json(Response.Status.BAD_REQUEST, err);
		}
		String backupId = null;
		for (Map.Entry<String, String> e : mine.entrySet()) {
			if (json.readTree(e.getValue()).path("id").asText("").equals(remote.path("id").asText(""))) {
				backupId = e.getKey();
			}
		}
		if (backupId == null) {
			backupId = newId();
		}
		mine.put(backupId, r.body);
		return json(obj().put("id", backupId));
	}

	/** One backed-up remote: /backups/{id}/{layout type}/{width in cells}. */
	private Response backup(Request r) throws Exception {
		String user = r.bearer == null ? null : accessTokens.get(r.bearer);
		if (user == null) {
			return unauthorized();
		}
		String rest = r.path.substring(URI.create(Globals.API_V2_BACKUPS).getPath().length() + 1);
		String id = rest.split("/")[0];
		String data = backupsOf(user).get(id);
		if (data == null) {
			ObjectNode err = obj();
			err.putObject("error").put("message", "No such backup.");
			return json(Response.Status.NOT_FOUND, err);
		}
		if (r.method.equals("DELETE")) {
			backupsOf(user).remove(id);
			return ok();
		}
		return newFixedLengthResponse(Response.Status.OK, "application/json", data);
	}

	// ---- purchases

	private Response subscriptionItems(Request r) throws Exception {
		ObjectNode result = obj();
		ArrayNode rows = result.putArray("rows");
		rows.addObject().put("text", "Backup and restore").put("icon", "Data_Backup");
		rows.addObject().put("text", "Unlimited remotes").put("icon", "Infinity");
		rows.addObject().put("text", "Home-screen widgets").put("icon", "Android_Tablet");
		result.putObject("iap").put("id", "remote_iap_pro1").put("price", "");
		return json(result);
	}

	// ---- push messages and schedules

	private Response registerPush(Request r) throws Exception {
		if (CodeDatabase.blank(r.get("udid")) || CodeDatabase.blank(r.get("token"))) {
			return text("error");
		}
		pushTokens.put(r.get("udid"), r.get("token"));
		return text("ok");
	}

	private Response schedule(Request r) throws Exception {
		int delay;
		try {
			delay = Integer.parseInt(r.get("start_delay_minutes"));
		} catch (NumberFormatException e) {
			return error("start_delay_minutes must be a number");
		}
		if (CodeDatabase.blank(r.get("udid")) || !(r.get("run_type").equals("runonce") || r.get("run_type").equals("repeating"))) {
			return error("udid and run_type (runonce or repeating) are required");
		}
		try {
			json.readTree(r.get("payload"));
		} catch (IOException e) {
			return error("payload must be JSON");
		}
		Schedule s = new Schedule();
		s.id = ids.getAndIncrement();
		s.udid = r.get("udid");
		s.startAt = System.currentTimeMillis() + delay * 60000L;
		s.runType = r.get("run_type");
		s.payload = r.get("payload");
		schedules.put(s.id, s);
		return json(obj().put("status", "ok").put("schedule_id", s.id));
	}

	/** When the schedule of that id is due (ms since the epoch), or 0 when there is none. */
	public synchronized long startOf(int id) {
		Schedule s = schedules.get(id);
		return s == null ? 0 : s.startAt;
	}

	private Schedule scheduleOf(Request r) {
		try {
			Schedule s = schedules.get(Integer.parseInt(r.get("id")));
			return s != null && s.udid.equals(r.get("udid")) ? s : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private Response cancelSchedule(Request r) throws Exception {
		Schedule s = scheduleOf(r);
		if (s == null) {
			return error("no such schedule");
		}
		schedules.remove(s.id);
		return ok();
	}

	private Response cancelAllSchedules(Request r) throws Exception {
		int n = 0;
		for (Schedule s : new ArrayList<Schedule>(schedules.values())) {
			if (s.udid.equals(r.get("udid"))) {
				schedules.remove(s.id);
				n++;
			}
		}
		return json(obj().put("status", "ok").put("cancelled", n));
	}

	private Response confirmSchedule(Request r) throws Exception {
		Schedule s = scheduleOf(r);
		if (s == null) {
			return error("no such schedule");
		}
		s.confirmed = true;
		if (s.runType.equals("runonce")) {
			schedules.remove(s.id);
		}
		return ok();
	}

	// ---- Echo and IFTTT

	private Response echoPin(Request r) throws Exception {
		if (CodeDatabase.blank(r.get("udid"))) {
			return json(obj().put("result", "error").put("message", "udid is required"));
		}
		String pin;
		do {
			pin = String.format("%06d", (int) (Math.random() * 1000000));
		} while (echoPins.containsValue(pin));
		echoPins.put(r.get("udid"), pin);
		return json(obj().put("result", "ok").put("pairing_code", pin));
	}

	private LinkedHashMap<String, String> echoRemotesOf(String udid) {
		if (!echoRemotes.containsKey(udid)) {
			echoRemotes.put(udid, new LinkedHashMap<String, String>());
		}
		return echoRemotes.get(udid);
	}

	private Response echoSync(Request r) throws Exception {
		JsonNode remote = json.readTree(r.get("remote"));
		if (remote == null || CodeDatabase.blank(remote.path("id").asText(""))) {
			return error("no remote given");
		}
		echoRemotesOf(r.get("udid")).put(remote.path("id").asText(), r.get("remote"));
		return ok();
	}

	private Response echoDelete(Request r) throws Exception {
		if (echoRemotesOf(r.get("udid")).remove(r.get("remote_id")) == null) {
			return error("no such remote");
		}
		return ok();
	}

	private Response echoClear(Request r) throws Exception {
		echoRemotesOf(r.get("udid")).clear();
		return ok();
	}

	/** The pairing page: the device's pin and the remotes and commands the voice service knows. */
	private Response echoPage(Request r) throws Exception {
		String udid = r.get("udid");
		StringBuilder sb = new StringBuilder();
		sb.append("<p>Pairing code: ").append(echoPins.containsKey(udid) ? echoPins.get(udid) : "none yet").append("</p><ul>");
		for (String data : echoRemotesOf(udid).values()) {
			JsonNode remote = json.readTree(data);
			sb.append("<li>").append(escape(remote.path("name").asText())).append(": ");
			List<String> fcts = new ArrayList<String>();
			for (JsonNode item : remote.path("items")) {
				fcts.add(escape(item.path("function").asText()));
			}
			sb.append(String.join(", ", fcts)).append("</li>");
		}
		return html("Voice control", sb.append("</ul>").toString());
	}

	/** Checks the event's fields; the outside service itself is not reached. */
	private Response iftttTrigger(Request r) throws Exception {
		if (CodeDatabase.blank(r.get("email")) || CodeDatabase.blank(r.get("tag"))) {
			return error("email and tag are required");
		}
		return ok();
	}

	// ---- helpers

	private static String lastSegment(String path) {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return p.substring(p.lastIndexOf('/') + 1);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
