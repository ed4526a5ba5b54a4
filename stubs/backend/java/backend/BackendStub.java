package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A plain stand-in for the app maker's web service, chat service and image host, for running the
 * app and its tests on this machine. It is a small HTTP server on the JDK's own
 * com.sun.net.httpserver, listening on localhost only:
 * <ul>
 * <li>POST /api/{Action}: the web service. Body and reply are JSON objects; the reply is
 * {"success":true,"result":{...}} or {"success":false,"message":...}: a refusal's translation key
 * where the caller looks it up, else its text in the request's language.</li>
 * <li>POST /ChatSvc.asmx/{Method}: the chat service, reply {"d":{...}}.</li>
 * <li>GET /{name}.png|jpg?...: plain solid placeholder images, drawn here.</li>
 * </ul>
 * It serves the data file stubs/backend/data/app.json and keeps what the app sends (orders,
 * reservations, complaints, device registrations, push-opened reports, chat accounts, subjects and
 * messages) in memory. The backoffice licence login always refuses: it stands in for a licence
 * server.
 * <p>
 * Start from the project folder: java stubs/backend/java/backend/BackendStub.java [port [data file]]
 * (port 8080 by default, 0 for any free port), then run the app with
 * -Daicn.backend.url=http://localhost:PORT.
 */
public class BackendStub {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
	private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
	private static final long HOLD_MILLIS = 15 * 60 * 1000;
	/** Field codes 1 to 10 of settings.shownfields, as each form names them. */
	private static final String[] ORDER_FIELDS = {"firstname", "lastname", "age", "phone", "email", "location", "street", "postalcode", "city", "name"};
	private static final String[] RESERVATION_FIELDS = {"firstname", "lastname", "age", "phone", "email", "location", "address", "zipcode", "city", "name"};
	private static final String[] COMPLAINT_FIELDS = {"firstname", "lastname", "age", "phone", "email", "location", "street", "postalcode", "city", "name"};
	private static final Set<String> ACTIONS = Set.of("GetAppContents", "GetTranslations", "LicenseLogin", "GetShopContents", "GetOrderTimes",
			"CheckAvailability", "CheckSales", "CreateOrder", "CreateDiscountedOrder", "GetAppEvents", "MakeReservation", "CreateComplaint",
			"RegisterDevice", "PushOpened");
	/** Actions whose callers look a refusal's message up as a translation key; the others show it as it comes. */
	private static final Set<String> LOOKED_UP = Set.of("LicenseLogin", "GetOrderTimes", "CheckAvailability", "CheckSales");

	private final Map<String, Object> data;
	private final Map<String, Object> contents;
	private final int appId;
	private final String defaultLanguage;
	private final Set<String> languageCodes;
	private final ZoneId zone = ZoneId.systemDefault();
	private final Map<String, List<Map<String, Object>>> store = new HashMap<>();
	/** The language each device (uuid) last asked for, for its requests that name none. */
	private final Map<String, Long> deviceLanguages = new HashMap<>();
	private long nextId = 1000;
	private final HttpServer server;
	private final ExecutorService executor;

	/** Thrown by a check; the reply carries the key. */
	private static class Refused extends RuntimeException {
		Refused(String key) {
			super(key, null, false, false);
		}
	}

	private BackendStub(int port, Path dataFile) throws IOException {
		data = map(Json.parse(Files.readString(dataFile)));
		contents = map(data.get("contents"));
		appId = (int) integer(data, "appid");
		defaultLanguage = text(data, "defaultlanguage");
		languageCodes = map(data.get("translations")).keySet();
		for (String kind : new String[] {"logins", "holds", "orders", "reservations", "complaints", "devices", "pushopened"}) {
			store.put(kind, new ArrayList<>());
		}
		Map<String, Object> chat = map(data.get("chat"));
		for (String kind : new String[] {"accounts", "subjects", "messages"}) {
			store.put(kind, new ArrayList<>());
			for (Object seed : list(chat.get(kind))) {
				store.get(kind).add(new LinkedHashMap<>(map(seed)));
			}
		}
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts on the given port (0: any free port) with the data file of the project folder. */
	public static BackendStub start(int port) throws IOException {
		return start(port, Paths.get("stubs/backend/data/app.json"));
	}

	public static BackendStub start(int port, Path dataFile) throws IOException {
		return new BackendStub(port, dataFile);
	}

	public static void main(String[] args) throws IOException {
		BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Paths.get(args.length > 1 ? args[1] : "stubs/backend/data/app.json"));
		System.out.println("Backend stand-in listening at " + stub.url() + " (app setting: -Daicn.backend.url=" + stub.url() + ")");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://localhost:" + port();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * A copy of what was stored: "logins", "holds", "orders", "reservations", "complaints",
	 * "devices", "pushopened", "accounts", "subjects" or "messages".
	 */
	public synchronized List<Map<String, Object>> stored(String kind) {
		return new ArrayList<>(store.get(kind));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean post = "POST".equals(exchange.getRequestMethod());
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			Object reply = null;
			if (post && path.startsWith("/api/")) {
				reply = api(path.substring(5), request(exchange));
			} else if (post && path.startsWith("/ChatSvc.asmx/")) {
				Object d = chat(path.substring(14), request(exchange));
				reply = d == null ? null : ordered("d", d);
			} else if (!post && path.matches("/[a-z]+\\.(png|jpg)")) {
				String ext = path.substring(path.indexOf('.') + 1);
				type = ext.equals("png") ? "image/png" : "image/jpeg";
				reply = image(path.substring(1, path.indexOf('.')), ext, exchange.getRequestURI().getQuery());
			}
			if (reply == null) {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			} else {
				body = reply instanceof byte[] ? (byte[]) reply : Json.write(reply).getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 400;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		if (status != 200) {
			type = "text/plain; charset=utf-8";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** The body as a JSON object, read as UTF-8 whatever charset the request names. */
	private static Map<String, Object> request(HttpExchange exchange) throws IOException {
		Object body = Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!(body instanceof Map)) {
			throw new IllegalArgumentException("body is not a JSON object");
		}
		return map(body);
	}

	// ---------------------------------------------------------------- web service

	private synchronized Map<String, Object> api(String action, Map<String, Object> req) {
		if (!ACTIONS.contains(action)) {
			return null;
		}
		if (req.containsKey("languageid")) {
			deviceLanguages.put(text(req, "uuid"), integer(req, "languageid"));
		}
		try {
			// Translations and the licence login serve apps whose id is not known yet.
			if (!action.equals("GetTranslations") && !action.equals("LicenseLogin") && integer(req, "appid") != appId) {
				throw new Refused("global_error");
			}
			Object result;
			switch (action) {
				case "GetAppContents": result = appContents(req); break;
				case "GetTranslations": result = translations(req); break;
				case "LicenseLogin": result = licenseLogin(req); break;
				case "GetShopContents": result = shopContents(req); break;
				case "GetOrderTimes": result = orderTimes(req); break;
				case "CheckAvailability": result = checkAvailability(req); break;
				case "CheckSales": result = priceLines(integer(req, "shopid"), req.get("lines")); break;
				case "CreateOrder": result = createOrder(req, false); break;
				case "CreateDiscountedOrder": result = createOrder(req, true); break;
				case "GetAppEvents": result = events(req); break;
				case "MakeReservation": result = makeReservations(req); break;
				case "CreateComplaint": result = createComplaint(req); break;
				case "RegisterDevice": result = registerDevice(req); break;
				default: result = pushOpened(req); break;
			}
			return ordered("success", true, "result", result);
		} catch (Refused refusal) {
			String key = refusal.getMessage();
			// The reservation screen looks up only the no-places key.
			if (LOOKED_UP.contains(action) || (action.equals("MakeReservation") && key.equals("events_alert_body_nospotsleft"))) {
				return ordered("success", false, "message", key);
			}
			return ordered("success", false, "message", text(map(map(data.get("translations")).get(text(language(req), "code"))), key));
		}
	}

	/** The language asked for, else the one its device last asked for, or the default one. */
	private Map<String, Object> language(Map<String, Object> req) {
		long id = req.containsKey("languageid") ? integer(req, "languageid") : deviceLanguages.getOrDefault(text(req, "uuid"), 0L);
		Map<String, Object> fallback = null;
		for (Object item : list(contents.get("languages"))) {
			Map<String, Object> language = map(item);
			if (integer(language, "id") == id) {
				return language;
			}
			if (text(language, "code").equals(defaultLanguage)) {
				fallback = language;
			}
		}
		return fallback;
	}

	/**
	 * A copy of the node in one language: an object whose keys are all language codes and whose
	 * values are all strings stands for one text.
	 */
	private Object localize(Object node, String code) {
		if (node instanceof Map) {
			Map<String, Object> values = map(node);
			if (!values.isEmpty() && languageCodes.containsAll(values.keySet()) && values.values().stream().allMatch(v -> v instanceof String)) {
				return values.containsKey(code) ? values.get(code) : values.get(defaultLanguage);
			}
			Map<String, Object> copy = new LinkedHashMap<>();
			values.forEach((key, value) -> copy.put(key, localize(value, code)));
			return copy;
		}
		if (node instanceof List) {
			List<Object> copy = new ArrayList<>();
			for (Object item : list(node)) {
				copy.add(localize(item, code));
			}
			return copy;
		}
		return node;
	}

	private Object appContents(Map<String, Object> req) {
		Map<String, Object> language = language(req);
		Map<String, Object> result = map(localize(contents, text(language, "code")));
		result.put("languageid", integer(language, "id"));
		return result;
	}

	private Object translations(Map<String, Object> req) {
		Map<String, Object> language = language(req);
		return ordered("d", map(data.get("translations")).get(text(language, "code")), "languageid", integer(language, "id"),
				"lastupdate", integer(map(contents.get("settings")), "lastlanguageupdate"));
	}

	private Object licenseLogin(Map<String, Object> req) {
		store.get("logins").add(ordered("license", text(req, "license"), "appid", integer(req, "appid"), "username", text(req, "username"),
				"uuid", text(req, "uuid"), "time", System.currentTimeMillis()));
		throw new Refused("login_alert_license");
	}

	// ---------------------------------------------------------------- ordering

	private Map<String, Object> shop(long shopId) {
		for (Object shop : list(contents.get("shops"))) {
			if (integer(map(shop), "id") == shopId) {
				return map(shop);
			}
		}
		throw new Refused("global_error");
	}

	private Map<String, Object> catalogue(long shopId) {
		Object catalogue = map(data.get("shopcontents")).get(String.valueOf(shopId));
		if (catalogue == null) {
			throw new Refused("global_error");
		}
		return map(catalogue);
	}

	private Object shopContents(Map<String, Object> req) {
		long shopId = integer(req, "shopid");
		Map<String, Object> result = map(localize(catalogue(shopId), text(language(req), "code")));
		result.put("shopid", shopId);
		return result;
	}

	private LocalDateTime local(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone);
	}

	private long millis(LocalDateTime time) {
		return time.atZone(zone).toInstant().toEpochMilli();
	}

	private static Map<String, Object> day(Map<String, Object> shop, LocalDate date) {
		return map(shop.get(DAYS[date.getDayOfWeek().getValue() - 1]));
	}

	private void dropExpiredHolds() {
		long now = System.currentTimeMillis();
		store.get("holds").removeIf(hold -> integer(hold, "expires") <= now);
	}

	/** Orders and live holds of other customers in this slot fill it up to the shop's slotcapacity. */
	private boolean full(Map<String, Object> shop, long slot, long exceptHold) {
		long capacity = integer(map(shop.get("settings")), "slotcapacity");
		long taken = 0;
		for (String kind : new String[] {"orders", "holds"}) {
			for (Map<String, Object> item : store.get(kind)) {
				if (integer(item, "shopid") == integer(shop, "id") && integer(item, "slot") == slot && !(kind.equals("holds") && integer(item, "id") == exceptHold)) {
					taken++;
				}
			}
		}
		return capacity > 0 && taken >= capacity;
	}

	private Object orderTimes(Map<String, Object> req) {
		dropExpiredHolds();
		Map<String, Object> shop = shop(integer(req, "shopid"));
		LocalDate date = local(integer(req, "time")).toLocalDate();
		Map<String, Object> day = day(shop, date);
		List<Object> times = new ArrayList<>();
		if (flag(day, "canorder")) {
			for (Object time : list(day.get("ordertimes"))) {
				long slot = millis(date.atTime(LocalTime.parse((String) time)));
				if (slot > System.currentTimeMillis() && !full(shop, slot, 0)) {
					times.add(time);
				}
			}
		}
		return ordered("ordertimes", times, "date", date.format(DATE));
	}

	/** The time floored to the minute, if the shop takes orders for it. */
	private long checkSlot(Map<String, Object> shop, long time, long exceptHold) {
		long slot = time - Math.floorMod(time, 60000L);
		if (slot <= System.currentTimeMillis()) {
			throw new Refused("ordering_alert_pastdate_body");
		}
		LocalDateTime at = local(slot);
		Map<String, Object> day = day(shop, at.toLocalDate());
		if (!flag(day, "canorder")) {
			throw new Refused("ordering_alert_date_body");
		}
		long hhmm = at.getHour() * 100 + at.getMinute();
		List<Object> times = list(day.get("ordertimes"));
		if ((integer(day, "orderfrom") > 0 && hhmm < integer(day, "orderfrom")) || (integer(day, "orderto") > 0 && hhmm > integer(day, "orderto"))
				|| (!times.isEmpty() && !times.contains(at.format(TIME)))) {
			throw new Refused("ordering_alert_time_body");
		}
		if (full(shop, slot, exceptHold)) {
			throw new Refused("ordering_alert_body_no_available_times");
		}
		return slot;
	}

	private Map<String, Object> ownHold(Map<String, Object> req) {
		for (Map<String, Object> hold : store.get("holds")) {
			if (integer(hold, "id") == integer(req, "checkid") && text(hold, "uuid").equals(text(req, "uuid"))) {
				return hold;
			}
		}
		return null;
	}

	/** Holds the slot for 15 minutes; a caller's own hold (checkid) moves along. */
	private Object checkAvailability(Map<String, Object> req) {
		dropExpiredHolds();
		Map<String, Object> shop = shop(integer(req, "shopid"));
		Map<String, Object> hold = ownHold(req);
		long slot = checkSlot(shop, integer(req, "time"), hold == null ? 0 : integer(hold, "id"));
		if (hold == null) {
			hold = ordered("id", nextId++, "uuid", text(req, "uuid"));
			store.get("holds").add(hold);
		}
		hold.put("shopid", integer(shop, "id"));
		hold.put("slot", slot);
		hold.put("expires", System.currentTimeMillis() + HOLD_MILLIS);
		return ordered("checkid", hold.get("id"));
	}

	private static Map<String, Object> article(Map<String, Object> catalogue, long id) {
		for (Object item : list(catalogue.get("articles"))) {
			if (integer(map(item), "id") == id) {
				return map(item);
			}
			for (Object portion : list(map(item).get("portions"))) {
				if (integer(map(portion), "id") == id) {
					return map(portion);
				}
			}
		}
		throw new Refused("global_error");
	}

	private static Map<String, Object> option(Map<String, Object> catalogue, long id) {
		for (Object item : list(catalogue.get("options"))) {
			if (integer(map(item), "id") == id) {
				return map(item);
			}
		}
		throw new Refused("global_error");
	}

	private static double round2(double amount) {
		return Math.round(amount * 100) / 100.0;
	}

	/**
	 * The current prices of the cart lines: the article's price, or its saleprice while on sale,
	 * and each chosen option once per line.
	 */
	private Map<String, Object> priceLines(long shopId, Object sentLines) {
		Map<String, Object> catalogue = catalogue(shopId);
		List<Object> sent = list(sentLines);
		if (sent.isEmpty()) {
			throw new Refused("ordering_alert_empty_cart");
		}
		List<Object> lines = new ArrayList<>();
		double subtotal = 0;
		for (int i = 0; i < sent.size(); i++) {
			Map<String, Object> line = map(sent.get(i));
			Map<String, Object> article = article(catalogue, integer(line, "articleid"));
			double price = flag(article, "saleactive") && number(article, "saleprice") > 0 ? number(article, "saleprice") : number(article, "price");
			boolean changed = Math.abs(price - number(line, "price")) >= 0.005;
			double lineTotal = integer(line, "count") * price;
			List<Object> options = new ArrayList<>();
			for (Object sentOption : list(line.get("options"))) {
				long optionId = integer(map(sentOption), "optionid");
				if (!list(article.get("options")).contains(optionId)) {
					throw new Refused("global_error");
				}
				double optionPrice = number(option(catalogue, optionId), "price");
				changed |= Math.abs(optionPrice - number(map(sentOption), "price")) >= 0.005;
				lineTotal += optionPrice;
				options.add(ordered("optionid", optionId, "price", optionPrice));
			}
			lines.add(ordered("index", i, "articleid", integer(line, "articleid"), "count", integer(line, "count"), "price", price, "options", options, "linetotal", round2(lineTotal), "changed", changed));
			subtotal += round2(lineTotal);
		}
		return ordered("lines", lines, "subtotal", round2(subtotal));
	}

	private Object createOrder(Map<String, Object> req, boolean discounted) {
		dropExpiredHolds();
		long shopId = integer(req, "shopid");
		Map<String, Object> shop = shop(shopId);
		Map<String, Object> settings = map(shop.get("settings"));
		Map<String, Object> catalogue = catalogue(shopId);
		Map<String, Object> priced = priceLines(shopId, req.get("lines"));
		Map<String, Object> customer = map(req.get("customer"));
		requireFields(customer, "orderfields", ORDER_FIELDS);
		long method = integer(req, "method");
		long payment = integer(req, "payment");
		if (!(method == 1 && flag(settings, "candeliver") || method == 2 && flag(settings, "canpickup"))) {
			throw new Refused("ordering_alert_nodelivery_body");
		}
		if (!(payment == 1 && flag(settings, "enablecash") || payment == 2 && flag(settings, "enableideal"))) {
			throw new Refused("ordering_alert_nopayment_body");
		}
		if (flag(catalogue, "ispossynced") && !flag(catalogue, "possynconline")) {
			throw new Refused("ordering_alert_body_possyncoffline");
		}
		Map<String, Object> hold = ownHold(req);
		long slot = checkSlot(shop, integer(req, "ordertime"), hold == null ? 0 : integer(hold, "id"));
		if (slot - System.currentTimeMillis() < integer(settings, "minimalminutesbefore") * 60000) {
			throw new Refused("ordering_alert_time_body");
		}
		store.get("holds").remove(hold);

		double subtotal = number(priced, "subtotal");
		double deliveryCosts = method == 1 ? number(settings, "deliverycosts") : 0;
		double discount = discounted && flag(settings, "discountenabled") ? Math.round(subtotal * integer(settings, "discountamount")) / 100.0 : 0;
		double total = round2(subtotal + deliveryCosts - discount);
		long orderId = nextId++;
		String orderNr = String.format("%d-%05d", appId, orderId);
		store.get("orders").add(ordered("orderid", orderId, "ordernr", orderNr, "uuid", text(req, "uuid"), "shopid", shopId, "slot", slot,
				"method", method, "payment", payment, "customer", customer, "lines", priced.get("lines"), "subtotal", subtotal,
				"deliverycosts", deliveryCosts, "discount", discount, "total", total, "clienttotal", number(req, "total"), "discounted", discounted));
		return ordered("orderid", orderId, "ordernr", orderNr, "possynconline", !catalogue.containsKey("possynconline") || flag(catalogue, "possynconline"),
				"possynconlinemins", integer(settings, "possynconlinemins"), "subtotal", subtotal, "deliverycosts", deliveryCosts, "discount", discount, "total", total);
	}

	/** The fields settings.shownfields shows for this form must be filled, and an e-mail must look like one. */
	private void requireFields(Map<String, Object> form, String group, String[] keys) {
		for (Object code : list(map(map(contents.get("settings")).get("shownfields")).get(group))) {
			int index = ((Number) code).intValue() - 1;
			if (index >= 0 && index < keys.length && keys[index] != null) {
				Object value = form.get(keys[index]);
				if (value == null || value.toString().trim().isEmpty() || (value instanceof Number && ((Number) value).doubleValue() == 0)) {
					throw new Refused("global_alert_allfields");
				}
			}
		}
		String email = text(form, "email").trim();
		if (!email.isEmpty() && !(email.contains("@") && email.contains("."))) {
			throw new Refused("global_alert_email");
		}
	}

	// ---------------------------------------------------------------- events, complaints, devices

	private long reserved(long slotId, long uStart) {
		long count = 0;
		for (Map<String, Object> reservation : store.get("reservations")) {
			if (integer(reservation, "eventid") == slotId && integer(reservation, "ustart") == uStart) {
				count++;
			}
		}
		return count;
	}

	private long epochSeconds(LocalDateTime time) {
		return time.atZone(zone).toEpochSecond();
	}

	/** The week from Monday of this week plus offset days; each schedule entry on its weekdays. */
	private Object events(Map<String, Object> req) {
		String code = text(language(req), "code");
		long eventId = integer(req, "eventid");
		LocalDate monday = LocalDate.now(zone).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusDays(integer(req, "offset"));
		List<Object> dates = new ArrayList<>();
		for (int d = 0; d < 7; d++) {
			LocalDate date = monday.plusDays(d);
			List<Map<String, Object>> times = new ArrayList<>();
			for (Object item : list(data.get("recreation"))) {
				Map<String, Object> entry = map(item);
				if ((eventId == 0 || integer(entry, "eventid") == eventId) && list(entry.get("weekdays")).contains((long) date.getDayOfWeek().getValue())) {
					LocalDateTime start = date.atTime(LocalTime.parse(text(entry, "start")));
					LocalDateTime end = date.atTime(LocalTime.parse(text(entry, "end")));
					long capacity = integer(entry, "capacity");
					times.add(ordered("id", integer(entry, "id"), "Time", start.format(TIME) + " - " + end.format(TIME),
							"Text1", localize(entry.get("title"), code), "Text2", localize(entry.get("text"), code),
							"uStart", epochSeconds(start), "uEnd", epochSeconds(end),
							"Reserv", flag(entry, "reservable") && millis(start) > System.currentTimeMillis(),
							"Full", capacity > 0 && reserved(integer(entry, "id"), epochSeconds(start)) >= capacity, "Image", entry.get("image")));
				}
			}
			times.sort(Comparator.comparingLong(time -> integer(time, "uStart")));
			if (!times.isEmpty()) {
				dates.add(ordered("Date", date.format(DATE), "RecreationDateTimes", times));
			}
		}
		return ordered("periodfrom", monday.format(DATE), "periodto", monday.plusDays(6).format(DATE), "recreationdates", dates);
	}

	/** All or none: each must be a future, reservable time of the schedule with places left. */
	private Object makeReservations(Map<String, Object> req) {
		List<Object> sent = list(req.get("reservations"));
		if (sent.isEmpty()) {
			throw new Refused("global_error");
		}
		Map<String, Long> wanted = new HashMap<>();
		Map<String, Long> capacities = new HashMap<>();
		for (Object item : sent) {
			Map<String, Object> reservation = map(item);
			Map<String, Object> entry = null;
			for (Object candidate : list(data.get("recreation"))) {
				if (integer(map(candidate), "id") == integer(reservation, "eventid")) {
					entry = map(candidate);
				}
			}
			if (entry == null || !flag(entry, "reservable")) {
				throw new Refused("global_error");
			}
			LocalDateTime start = local(integer(reservation, "ustart") * 1000);
			if (!list(entry.get("weekdays")).contains((long) start.getDayOfWeek().getValue()) || !start.toLocalTime().equals(LocalTime.parse(text(entry, "start")))
					|| integer(reservation, "uend") != epochSeconds(start.toLocalDate().atTime(LocalTime.parse(text(entry, "end"))))
					|| millis(start) <= System.currentTimeMillis()) {
				throw new Refused("global_error");
			}
			requireFields(reservation, "eventfields", RESERVATION_FIELDS);
			String occurrence = integer(entry, "id") + "@" + integer(reservation, "ustart");
			wanted.merge(occurrence, 1L, Long::sum);
			capacities.put(occurrence, integer(entry, "capacity"));
		}
		for (Map.Entry<String, Long> occurrence : wanted.entrySet()) {
			String[] key = occurrence.getKey().split("@");
			long capacity = capacities.get(occurrence.getKey());
			if (capacity > 0 && reserved(Long.parseLong(key[0]), Long.parseLong(key[1])) + occurrence.getValue() > capacity) {
				throw new Refused("events_alert_body_nospotsleft");
			}
		}
		List<Map<String, Object>> added = new ArrayList<>();
		for (Object item : sent) {
			Map<String, Object> reservation = new LinkedHashMap<>(map(item));
			reservation.put("reservationid", nextId++);
			reservation.put("uuid", text(req, "uuid"));
			store.get("reservations").add(reservation);
			added.add(reservation);
		}
		List<Object> results = new ArrayList<>();
		for (Map<String, Object> reservation : added) {
			long slotId = integer(reservation, "eventid");
			long uStart = integer(reservation, "ustart");
			long capacity = capacities.get(slotId + "@" + uStart);
			results.add(ordered("reservationid", reservation.get("reservationid"), "eventid", slotId, "ustart", uStart,
					"spotsleft", capacity > 0 ? capacity - reserved(slotId, uStart) : -1));
		}
		return ordered("reservations", results);
	}

	private Object createComplaint(Map<String, Object> req) {
		requireFields(req, "complaintfields", COMPLAINT_FIELDS);
		if (text(req, "comment").trim().isEmpty()) {
			throw new Refused("global_alert_allfields");
		}
		List<Object> icons = list(map(contents.get("reports")).get("icons"));
		Map<String, Object> type = null;
		for (Object icon : icons) {
			if (integer(map(icon), "iconid") == integer(req, "typeid")) {
				type = map(icon);
			}
		}
		if (!icons.isEmpty() && type == null) {
			throw new Refused("complaints_alert_type_body");
		}
		Map<String, Object> complaint = new LinkedHashMap<>(req);
		complaint.put("complaintid", nextId++);
		complaint.put("catid", type == null ? 0 : integer(type, "catid"));
		complaint.put("time", System.currentTimeMillis());
		store.get("complaints").add(complaint);
		return ordered("complaintid", complaint.get("complaintid"));
	}

	private Object registerDevice(Map<String, Object> req) {
		if (text(req, "regid").isEmpty()) {
			throw new Refused("global_error");
		}
		Map<String, Object> device = null;
		for (Map<String, Object> known : store.get("devices")) {
			if (text(known, "uuid").equals(text(req, "uuid"))) {
				device = known;
			}
		}
		if (device == null) {
			device = ordered("deviceid", nextId++);
			store.get("devices").add(device);
		}
		for (String key : new String[] {"uuid", "regid", "latitude", "longitude", "token"}) {
			device.put(key, req.get(key));
		}
		return ordered("deviceid", device.get("deviceid"));
	}

	private Object pushOpened(Map<String, Object> req) {
		store.get("pushopened").add(ordered("uuid", text(req, "uuid"), "time", System.currentTimeMillis()));
		long opened = store.get("pushopened").stream().filter(item -> text(item, "uuid").equals(text(req, "uuid"))).count();
		return ordered("opened", opened);
	}

	// ---------------------------------------------------------------- chat service

	private Map<String, Object> subject(long appId, long subjectId) {
		for (Map<String, Object> subject : store.get("subjects")) {
			if (integer(subject, "appid") == appId && integer(subject, "id") == subjectId) {
				return subject;
			}
		}
		return null;
	}

	private long lastActivity(Map<String, Object> subject) {
		long last = integer(subject, "created");
		for (Map<String, Object> message : store.get("messages")) {
			if (integer(message, "subjectid") == integer(subject, "id")) {
				last = Math.max(last, integer(message, "time"));
			}
		}
		return last;
	}

	/** Credentials (appid, email, pwd) come with every call; "pwd" is compared as sent. */
	private synchronized Object chat(String method, Map<String, Object> req) {
		long app = integer(req, "appid");
		String email = text(req, "email").trim();
		Map<String, Object> account = null;
		for (Map<String, Object> known : store.get("accounts")) {
			if (integer(known, "appid") == app && text(known, "email").equalsIgnoreCase(email)) {
				account = known;
			}
		}
		boolean signedIn = account != null && text(account, "pwd").equals(text(req, "pwd"));
		Map<String, Object> subject = subject(app, integer(req, "subjectid"));
		switch (method) {
			case "Login":
				return ordered("success", signedIn);
			case "CreateAccount": {
				String name = text(req, "name").trim();
				boolean ok = account == null && email.contains("@") && !text(req, "pwd").isEmpty() && !name.isEmpty();
				if (ok) {
					store.get("accounts").add(ordered("appid", app, "email", email, "pwd", text(req, "pwd"), "name", name));
				}
				return ordered("success", ok);
			}
			case "GetSubjects": {
				if (!signedIn) {
					return ordered("success", false);
				}
				List<Map<String, Object>> subjects = new ArrayList<>();
				for (Map<String, Object> known : store.get("subjects")) {
					if (integer(known, "appid") == app) {
						subjects.add(known);
					}
				}
				subjects.sort(Comparator.comparingLong(this::lastActivity).reversed());
				List<Object> list = new ArrayList<>();
				for (Map<String, Object> known : subjects) {
					list.add(ordered("id", known.get("id"), "title", known.get("title")));
				}
				return ordered("success", true, "subjects", list);
			}
			case "GetMessages": {
				if (!signedIn || subject == null) {
					return ordered("success", false);
				}
				List<Object> list = new ArrayList<>();
				for (Map<String, Object> message : store.get("messages")) {
					if (integer(message, "subjectid") == integer(subject, "id")) {
						String author = text(message, "email");
						for (Map<String, Object> known : store.get("accounts")) {
							if (integer(known, "appid") == app && text(known, "email").equalsIgnoreCase(text(message, "email"))) {
								author = text(known, "name");
							}
						}
						list.add(ordered("stamp", local(integer(message, "time")).format(STAMP), "name", author, "msg", text(message, "text"),
								"own", text(message, "email").equalsIgnoreCase(email)));
					}
				}
				return ordered("success", true, "messages", list);
			}
			case "PostChatMessage": {
				String message = text(req, "message").trim();
				if (!signedIn || subject == null || message.isEmpty()) {
					return ordered("success", false);
				}
				store.get("messages").add(ordered("id", nextId++, "subjectid", subject.get("id"), "email", text(account, "email"), "text", message,
						"time", System.currentTimeMillis()));
				return ordered("success", true);
			}
			case "CreateChatSubject": {
				String title = text(req, "title").trim();
				if (!signedIn || title.isEmpty()) {
					return ordered("success", false, "useid", 0);
				}
				for (Map<String, Object> known : store.get("subjects")) {
					if (integer(known, "appid") == app && text(known, "title").equalsIgnoreCase(title)) {
						return ordered("success", false, "useid", known.get("id"));
					}
				}
				long id = nextId++;
				store.get("subjects").add(ordered("id", id, "appid", app, "title", title, "creator", text(account, "email"), "created", System.currentTimeMillis()));
				return ordered("success", true, "subjectid", id);
			}
			default:
				return null;
		}
	}

	// ---------------------------------------------------------------- images

	/**
	 * A solid placeholder, its colour taken from the name and query so that images tell apart:
	 * icons 96x96, the photo frame (pframe, w=width) a transparent picture with a solid border,
	 * everything else 480x270.
	 */
	private static byte[] image(String name, String ext, String query) throws IOException {
		boolean frame = name.equals("pframe");
		int width = name.contains("icon") ? 96 : 480;
		int height = name.contains("icon") ? 96 : 270;
		if (frame) {
			width = 480;
			for (String pair : String.valueOf(query).split("&")) {
				if (pair.matches("w=\\d{1,4}")) {
					width = Math.max(16, Integer.parseInt(pair.substring(2)));
				}
			}
			height = width * 4 / 3;
		}
		BufferedImage image = new BufferedImage(width, height, frame ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		// the odd factor spreads names that differ in one character (id=13, id=14) far apart on the hue circle
		graphics.setColor(Color.getHSBColor(((name + "?" + query).hashCode() * 40503 & 0xFFFF) / 65536f, 0.55f, 0.8f));
		if (frame) {
			int border = Math.max(4, width / 20);
			graphics.fillRect(0, 0, width, border);
			graphics.fillRect(0, height - border, width, border);
			graphics.fillRect(0, 0, border, height);
			graphics.fillRect(width - border, 0, border, height);
		} else {
			graphics.fillRect(0, 0, width, height);
		}
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, ext.equals("png") ? "png" : "jpg", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- JSON values

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object value) {
		return value instanceof List ? (List<Object>) value : Collections.emptyList();
	}

	private static long integer(Map<String, Object> values, String key) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	private static double number(Map<String, Object> values, String key) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	private static String text(Map<String, Object> values, String key) {
		Object value = values.get(key);
		return value == null ? "" : value.toString();
	}

	private static boolean flag(Map<String, Object> values, String key) {
		return Boolean.TRUE.equals(values.get(key));
	}

	private static Map<String, Object> ordered(Object... pairs) {
		Map<String, Object> values = new LinkedHashMap<>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			values.put((String) pairs[i], value instanceof Integer ? Long.valueOf((Integer) value) : value);
		}
		return values;
	}

	/** JSON text to and from Map, List, String, Long, Double, Boolean and null. */
	static final class Json {
		private final String text;
		private int at;

		private Json(String text) {
			this.text = text;
		}

		static Object parse(String text) {
			Json parser = new Json(text);
			Object value = parser.value();
			parser.space();
			if (parser.at != text.length()) {
				throw parser.error();
			}
			return value;
		}

		private IllegalArgumentException error() {
			return new IllegalArgumentException("bad JSON at " + at);
		}

		private void space() {
			while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
				at++;
			}
		}

		private boolean take(char c) {
			space();
			if (at < text.length() && text.charAt(at) == c) {
				at++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!take(c)) {
				throw error();
			}
		}

		private Object value() {
			space();
			if (at >= text.length()) {
				throw error();
			}
			char c = text.charAt(at);
			if (c == '{') {
				at++;
				Map<String, Object> values = new LinkedHashMap<>();
				if (!take('}')) {
					do {
						space();
						String key = string();
						expect(':');
						values.put(key, value());
					} while (take(','));
					expect('}');
				}
				return values;
			}
			if (c == '[') {
				at++;
				List<Object> values = new ArrayList<>();
				if (!take(']')) {
					do {
						values.add(value());
					} while (take(','));
					expect(']');
				}
				return values;
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] {"true", "false", "null"}) {
				if (text.startsWith(word, at)) {
					at += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = at;
			while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
				at++;
			}
			String number = text.substring(start, at);
			try {
				return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
			} catch (NumberFormatException e) {
				throw error();
			}
		}

		private String string() {
			if (at >= text.length() || text.charAt(at) != '"') {
				throw error();
			}
			at++;
			StringBuilder out = new StringBuilder();
			while (true) {
				if (at >= text.length()) {
					throw error();
				}
				char c = text.charAt(at++);
				if (c == '"') {
					return out.toString();
				}
				if (c != '\\') {
					out.append(c);
					continue;
				}
				if (at >= text.length()) {
					throw error();
				}
				char escape = text.charAt(at++);
				switch (escape) {
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					case 'n': out.append('\n'); break;
					case 'r': out.append('\r'); break;
					case 't': out.append('\t'); break;
					case 'u':
						if (at + 4 > text.length()) {
							throw error();
						}
						out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
						at += 4;
						break;
					default: out.append(escape);
				}
			}
		}

		static String write(Object value) {
			StringBuilder out = new StringBuilder();
			write(value, out);
			return out.toString();
		}

		private static void write(Object value, StringBuilder out) {
			if (value instanceof Map) {
				out.append('{');
				boolean first = true;
				for (Map.Entry<String, Object> entry : map(value).entrySet()) {
					out.append(first ? "" : ",");
					first = false;
					write(entry.getKey(), out);
					out.append(':');
					write(entry.getValue(), out);
				}
				out.append('}');
			} else if (value instanceof List) {
				out.append('[');
				for (int i = 0; i < list(value).size(); i++) {
					out.append(i == 0 ? "" : ",");
					write(list(value).get(i), out);
				}
				out.append(']');
			} else if (value instanceof String) {
				out.append('"');
				for (char c : ((String) value).toCharArray()) {
					if (c == '"' || c == '\\') {
						out.append('\\').append(c);
					} else if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
				}
				out.append('"');
			} else if (value instanceof Double || value instanceof Float) {
				out.append(BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString());
			} else {
				out.append(value);
			}
		}
	}
}
