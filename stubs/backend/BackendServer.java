// Part of the backend replacement: the app's TCP JSON service (8002/8003/8004/8009), HTTP service
// (8732) and file service (8081), bound to the loopback address, holding every record in memory,
// seeded from data.json. Each reply is the one the app's callers branch on for that request.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
	public static final int[] TCP_PORTS = { 8002, 8003, 8004, 8009 };
	public static final int HTTP_PORT = 8732, FILE_PORT = 8081;
	static final String[] DIMS = { "服务感受", "使用体验", "性价比" };
	static final BigDecimal MIN_RECHARGE = new BigDecimal(20);
	static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	// The data file's shape; the lists are also the live records.
	static class Data {
		long seed;
		int pageSize, scanPoints, signInPoints, registerCredit, maxFindPerDay;
		RedPacket redPacket;
		JsonElement appVersion, saleTypes, recommendTypes;
		List<User> users;
		List<Product> products;
		// Known only to the outside barcode source Mess 304 asks; 304 takes one into products.
		List<Product> outside = new ArrayList<Product>();
		List<Deal> deals;
		List<Category> categories;
		List<Activity> activities;
		List<Prize> prizes;
		List<Map<String, String>> readings;
		List<Follow> follows;
		List<Score> scores;
		List<Review> reviews;
		List<Win> winners;
		Map<String, String> files;
	}

	static class RedPacket {
		double odds;
		int min, max, perDay;
	}

	static class User {
		String Id, Account, password, Photo = "", PhoneNumber = "", QQ = "", Email = "", Sex = "", Birthday = "",
				DeliversAddress = "", token = "", signedIn = "";
		int Integral;
		BigDecimal balance = BigDecimal.ZERO;
		boolean donated;
	}

	static class Product {
		String Code, ProductName, ProductPrice = "", Phone = "", Photo = "", YesHelp;
	}

	static class Deal {
		int sId, yesCount, noCount;
		String feed, type, titlel, meta, price, dtime, dtimeUnix, simg, detail_url, HtmlContent, address;
	}

	static class Category {
		int F_ID, parent;
		String F_ClassName;
	}

	static class Activity {
		int activeprocId, applications, integral;
		long datetimeUnix;
		String category, activeprocName, img, introduction, HtmlContent;
	}

	static class Prize {
		String PrizeId, PrizeName, PrizeImage, PrizeProvider, PrizeAddress;
		double odds;
	}

	static class Follow {
		String account, code, time;
	}

	static class Score {
		String account, code, dimension;
		double score;
	}

	static class Review {
		String UserAccount, ProductCode, ContentReview, ReviewTime;
	}

	// general.Winner's keys; code (not sent) ties a draw to its product for Mess 40.
	static class Win {
		String Id, UserId, UserAccount, PrizeId, IsReceive, WinnerTime, PrizeName, PrizeImage, PrizeProvider,
				PrizeAddress;
		transient String code;
	}

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Data d;
	private final Random random;
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	// State no seed holds: per-day counters, anonymous points, votes, look-ups, applications, reports.
	private final Map<String, Integer> draws = new HashMap<String, Integer>(), packets = new HashMap<String, Integer>(),
			finds = new HashMap<String, Integer>(), tokenPoints = new HashMap<String, Integer>();
	private final Set<String> votes = new HashSet<String>(), installs = new HashSet<String>();
	private final Map<String, Set<Map<String, Object>>> watchers = new HashMap<String, Set<Map<String, Object>>>();
	private final List<Map<String, Object>> applications = new ArrayList<Map<String, Object>>();
	private final List<Object> reports = new ArrayList<Object>();
	private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final List<Thread> acceptors = new ArrayList<Thread>();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		return t;
	});

	private BackendServer(File dataFile, Random random) throws IOException {
		d = gson.fromJson(new String(Files.readAllBytes(dataFile.toPath()), UTF_8), Data.class);
		this.random = random != null ? random : new Random(d.seed);
		d.deals.sort((a, b) -> b.sId - a.sId);
		d.activities.sort((a, b) -> Long.compare(b.datetimeUnix, a.datetimeUnix));
		for (Map.Entry<String, String> e : d.files.entrySet()) {
			files.put(e.getKey(), Base64.getDecoder().decode(e.getValue()));
		}
	}

	/** Starts all services from stubs/backend/data.json (or -Dbackend.data), odds from its seed. */
	public static BackendServer start() throws IOException {
		return start(new File(System.getProperty("backend.data", "stubs/backend/data.json")), null);
	}

	/** random == null: a Random seeded from the data file. */
	public static BackendServer start(File dataFile, Random random) throws IOException {
		BackendServer s = new BackendServer(dataFile, random);
		try {
			s.listen();
		} catch (IOException e) {
			s.stop();
			throw e;
		}
		return s;
	}

	public static void main(String[] args) throws Exception {
		BackendServer s = args.length > 0 ? start(new File(args[0]), null) : start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("backend up: TCP 8002/8003/8004/8009, HTTP 8732, files 8081 on loopback");
		Thread.currentThread().join();
	}

	private void listen() throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		for (int port : TCP_PORTS) {
			final ServerSocket ss = new ServerSocket();
			sockets.add(ss);
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(lo, port), 50);
			Thread t = new Thread(() -> accept(ss), "backend-" + port);
			t.setDaemon(true);
			t.start();
			acceptors.add(t);
		}
		HttpServer h = HttpServer.create(new InetSocketAddress(lo, HTTP_PORT), 50);
		servers.add(h);
		h.createContext("/GetZdmData/", this::http);
		h.createContext("/getzdmdata/", this::http);
		HttpServer f = HttpServer.create(new InetSocketAddress(lo, FILE_PORT), 50);
		servers.add(f);
		f.createContext("/mdl/WebForm1.aspx", ex -> send(ex, upload(ex), "OK".getBytes(UTF_8), "text/plain"));
		f.createContext("/mdl/files/", ex -> {
			byte[] b = files.get(URLDecoder.decode(ex.getRequestURI().getRawPath().substring(11), "UTF-8"));
			send(ex, b == null ? 404 : 200, b == null ? new byte[0] : b, b == null ? "text/plain" : type(ex));
		});
		for (HttpServer s : servers) {
			s.setExecutor(pool);
			s.start();
		}
	}

	/** Frees every port; the object is done after this. */
	public void stop() {
		for (ServerSocket ss : sockets) {
			try {
				ss.close();
			} catch (IOException e) {
			}
		}
		for (HttpServer s : servers) {
			s.stop(0);
		}
		pool.shutdownNow();
		// A listening socket is released only once its accepting thread has left accept().
		for (Thread t : acceptors) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// ---- TCP: read the request to EOF, write one reply, close.

	private void accept(ServerSocket ss) {
		while (!ss.isClosed()) {
			try {
				final Socket s = ss.accept();
				pool.execute(() -> answer(s));
			} catch (Exception e) {
			}
		}
	}

	private void answer(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(15000);
			String reply = tcp(new String(sock.getInputStream().readAllBytes(), UTF_8));
			if (reply != null) {
				OutputStream out = sock.getOutputStream();
				out.write(reply.getBytes(UTF_8));
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	synchronized String tcp(String request) {
		JsonObject req;
		try {
			req = JsonParser.parseString(request.replace("\0", "")).getAsJsonObject();
		} catch (Exception e) {
			return null;
		}
		String mess = str(req, "Mess");
		String[] r = handle(mess, str(req, "Data"), req);
		return gson.toJson(map("Mess", r[0], "Data", r[1]));
	}

	private String[] handle(String mess, String data, JsonObject req) {
		String[] f = data.split(",", -1);
		String last = f[f.length - 1];
		switch (mess) {
		case "1": { // login <account>,<password>,1 / logout <account>,,0
			User u = user(f[0]);
			if (f.length == 3 && "0".equals(f[2])) {
				return r(u != null ? "8" : "9", "");
			}
			if (f.length == 3 && "1".equals(f[2]) && u != null && u.password.equals(f[1])) {
				return r("3", gson.toJson(Collections.singletonList(info(u))));
			}
			return r("2", "");
		}
		case "10": { // register <account>,<password>
			if (f.length != 2 || !f[0].matches("\\S{1,10}") || !f[1].matches("\\S{1,16}")) {
				return r("6", "");
			}
			if (user(f[0]) != null) {
				return r("11", "");
			}
			create(f[0], f[1]);
			return r("5", "");
		}
		case "8703": { // login <account>,<password>,<device_token>,Android
			User u = user(f[0]);
			if (u == null) {
				return r("8703", "NoSuchUser");
			}
			if (f.length < 2 || !u.password.equals(f[1])) {
				return r("8703", "Invalid");
			}
			if (f.length > 2 && !f[2].isEmpty() && !"0".equals(f[2])) {
				u.token = f[2];
			}
			return r("8703", gson.toJson(Collections.singletonList(info(u))));
		}
		case "8711": { // one-key register: a new account and password
			String acc;
			do {
				acc = "u" + (100000 + random.nextInt(900000));
			} while (user(acc) != null);
			String pw = String.valueOf(100000 + random.nextInt(900000));
			create(acc, pw);
			return r("8711", acc + "," + pw);
		}
		case "8712": { // bind phone <account>,<phone>
			User u = user(f[0]);
			if (u == null) {
				return r("8712", "NoSuchUser");
			}
			if (f.length != 2 || !f[1].matches("1\\d{10}")) {
				return r("8712", "Fail");
			}
			if (byPhone(f[1]) != null) {
				return r("8712", "BindedTel");
			}
			u.PhoneNumber = f[1];
			return r("8712", "Success");
		}
		case "260": { // lost password <phone>
			if (byPhone(data) == null) {
				return r("260", "NoSuchUser");
			}
			int n = finds.merge(data + "|" + today(), 1, Integer::sum);
			return r("260", n > d.maxFindPerDay ? "MaxTimes" : "Success");
		}
		case "270": { // new password <account>,<password>
			User u = user(f[0]);
			if (u == null || f.length != 2 || !f[1].matches("\\S{1,16}")) {
				return r("270", "Fail");
			}
			u.password = f[1];
			return r("270", "Success");
		}
		case "40": { // <id>,<account>,<code>,<amount>,0 takes a prize won by 280; ...,0,1 is a loss
			if (f.length == 5 && "1".equals(f[4])) {
				return r("40", "Success");
			}
			User u = userById(f[0]);
			for (Win w : d.winners) {
				if (u != null && f.length == 5 && w.UserId.equals(f[0]) && f[2].equals(w.code)
						&& w.PrizeName.equals(f[3]) && "0".equals(w.IsReceive)) {
					w.IsReceive = "1";
					w.WinnerTime = now();
					u.balance = u.balance.add(new BigDecimal(w.PrizeName));
					return r("40", "Success");
				}
			}
			return r("40", "Error");
		}
		case "50": { // <id>,<page>: the user's wins, newest first
			List<Win> rows = new ArrayList<Win>();
			for (Win w : reversed(d.winners)) {
				if (w.UserId.equals(f[0])) {
					rows.add(w);
				}
			}
			rows = page(rows, last);
			return rows.isEmpty() ? r("52", "") : r("51", gson.toJson(rows));
		}
		case "80": { // <account>,<code>,1 follow / 0 unfollow
			Follow fo = f.length == 3 ? follow(f[0], f[1]) : null;
			if (f.length != 3 || user(f[0]) == null) {
				return r("83", "Fail");
			}
			if ("1".equals(f[2]) && product(f[1]) != null) {
				if (fo != null) {
					return r("82", "Followed");
				}
				fo = new Follow();
				fo.account = f[0];
				fo.code = f[1];
				fo.time = now();
				d.follows.add(fo);
				return r("81", "Success");
			}
			if ("0".equals(f[2]) && fo != null) {
				d.follows.remove(fo);
				return r("81", "Success");
			}
			return r("83", "Fail");
		}
		case "90": { // <account>,<page>: followed products, newest first
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Follow fo : reversed(d.follows)) {
				Product p = product(fo.code);
				if (fo.account.equals(f[0]) && p != null) {
					rows.add(map("GoodsCode", fo.code, "YesHelp", p.YesHelp, "productName", p.ProductName,
							"ConcernTime", fo.time));
				}
			}
			rows = page(rows, last);
			return rows.isEmpty() ? r("92", "") : r("91", gson.toJson(rows));
		}
		case "100": // <code>: followers of the product
			return product(data) == null ? r("102", "0") : r("101", String.valueOf(followers(data)));
		case "8710": // all follows
			return r("8710", String.valueOf(d.follows.size()));
		case "110": { // <text>,<page>: search by code or name
			String text = data.substring(0, Math.max(0, data.lastIndexOf(','))).trim().toLowerCase();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Product p : d.products) {
				if (!text.isEmpty() && (p.Code.equals(text) || p.ProductName.toLowerCase().contains(text))) {
					rows.add(map("Code", p.Code, "ProductName", p.ProductName, "UserRating", rating(p.Code), "YesHelp",
							p.YesHelp));
				}
			}
			rows = page(rows, last);
			return rows.isEmpty() ? r("112", "") : r("111", gson.toJson(rows));
		}
		case "130": { // <code>: average per dimension
			if (Double.isNaN(average(data, null))) {
				return r("132", "");
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (String dim : DIMS) {
				double a = average(data, dim);
				rows.add(map("Average", one(Double.isNaN(a) ? 0 : a)));
			}
			return r("131", gson.toJson(rows));
		}
		case "140": { // <account>,<code>,<dimension>,<score> (a decimal comma gives a fifth field)
			double v = -1;
			try {
				v = Double.parseDouble(f.length == 5 ? f[3] + "." + f[4] : f[3]);
			} catch (Exception e) {
			}
			if (f.length < 4 || product(f[1]) == null || !Arrays.asList(DIMS).contains(f[2]) || v < 0 || v > 5
					|| (!f[0].isEmpty() && user(f[0]) == null)) {
				return r("142", "Fail");
			}
			if (!f[0].isEmpty()) {
				d.scores.removeIf(s -> s.account.equals(f[0]) && s.code.equals(f[1]) && s.dimension.equals(f[2]));
			}
			Score s = new Score();
			s.account = f[0];
			s.code = f[1];
			s.dimension = f[2];
			s.score = v;
			d.scores.add(s);
			return r("141", "Success");
		}
		case "160": { // <account>,<code>,<comment with any commas>
			String[] g = data.split(",", 3);
			if (g.length < 3 || product(g[1]) == null || g[2].trim().isEmpty() || (!g[0].isEmpty() && user(g[0]) == null)) {
				return r("162", "Fail");
			}
			Review rv = new Review();
			rv.UserAccount = g[0];
			rv.ProductCode = g[1];
			rv.ContentReview = g[2];
			rv.ReviewTime = now();
			d.reviews.add(rv);
			return r("161", "Success");
		}
		case "170": { // <code>,<page>: reviews, newest first
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Review rv : reversed(d.reviews)) {
				if (rv.ProductCode.equals(f[0])) {
					rows.add(map("UserAccount", rv.UserAccount, "ReviewTime", rv.ReviewTime, "ContentReview",
							rv.ContentReview));
				}
			}
			rows = page(rows, last);
			return rows.isEmpty() ? r("172", "") : r("171", gson.toJson(rows));
		}
		case "180": // <id>,<code>: draws used today
			return userById(f[0]) == null || f.length != 2 ? r("182", "")
					: r("181", String.valueOf(draws.getOrDefault(f[0] + "|" + f[1] + "|" + today(), 0)));
		case "190": { // <account>,<n>: scan bonus, the stored total + scanPoints
			User u = user(f[0]);
			if (u == null) {
				return r("192", "");
			}
			u.Integral += d.scanPoints;
			return r("191", String.valueOf(u.Integral));
		}
		case "210": { // latest wins of all users
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Win w : reversed(d.winners)) {
				rows.add(map("UserAccount", w.UserAccount, "PrizeName", w.PrizeName, "Dtime", w.WinnerTime));
			}
			return r("211", gson.toJson(page(rows, "0")));
		}
		case "220": { // <account>,<phone>,<amount>: recharge a phone from the balance
			User u = user(f[0]);
			BigDecimal amount = null;
			try {
				amount = new BigDecimal(f[2]);
			} catch (Exception e) {
			}
			if (u == null || f.length != 3) {
				return r("222", "充值失败：账户不存在");
			} else if (!f[1].matches("1\\d{10}")) {
				return r("222", "充值失败：手机号码无效");
			} else if (amount == null || amount.compareTo(MIN_RECHARGE) < 0) {
				return r("222", "充值失败：最低充值金额20元");
			} else if (amount.compareTo(u.balance) > 0) {
				return r("222", "充值失败：话费余额不足");
			}
			u.balance = u.balance.subtract(amount);
			return r("221", "充值成功：已为" + f[1] + "充值" + yuan(amount) + "元，话费余额" + yuan(u.balance) + "元");
		}
		case "230": { // <account>: balance in yuan
			User u = user(data);
			return u == null ? r("232", "0") : r("231", yuan(u.balance));
		}
		case "250": { // today's reading, as a one-element array
			if (d.readings.isEmpty()) {
				return r("252", "");
			}
			Object item = d.readings.get((int) (LocalDate.now().toEpochDay() % d.readings.size()));
			return r("251", gson.toJson(Collections.singletonList(item)));
		}
		case "280": { // <id>,<account>,<code>: one draw per user, product and day
			User u = userById(f[0]);
			if (f.length != 3 || u == null || !u.Account.equals(f[1]) || product(f[2]) == null) {
				return r("280", "Error");
			}
			if (d.prizes.isEmpty()) {
				return r("280", "NoActivity");
			}
			String key = f[0] + "|" + f[2] + "|" + today();
			if (draws.getOrDefault(key, 0) >= 1) {
				return r("280", "Error");
			}
			draws.merge(key, 1, Integer::sum);
			double x = random.nextDouble();
			for (Prize p : d.prizes) {
				x -= p.odds;
				if (x < 0) {
					Win w = new Win();
					w.Id = String.valueOf(nextId(d.winners));
					w.UserId = u.Id;
					w.UserAccount = u.Account;
					w.PrizeId = p.PrizeId;
					w.IsReceive = "0";
					w.WinnerTime = now();
					w.PrizeName = p.PrizeName;
					w.PrizeImage = p.PrizeImage;
					w.PrizeProvider = p.PrizeProvider;
					w.PrizeAddress = p.PrizeAddress;
					w.code = f[2];
					d.winners.add(w);
					return r("280", w.Id + "," + p.PrizeName);
				}
			}
			return r("280", "Lose");
		}
		case "303": { // GPSChuanshu, Data <code>: the product as a one-element array; records who looked
			String token = str(req, "PushToken");
			if (!token.isEmpty() && !"NOTOKEN".equals(token)) {
				watchers.computeIfAbsent(data, k -> new LinkedHashSet<Map<String, Object>>())
						.add(map("PushToken", token, "PushDevice", str(req, "PushDevice")));
			}
			Product p = product(data);
			return r("303", p == null ? "" : gson.toJson(Collections.singletonList(productJson(p))));
		}
		case "304": { // <code>: the product, else from the outside source, then taken in (303 finds it after)
			Product p = product(data);
			for (Product o : d.outside) {
				p = p == null && o.Code.equals(data) ? o : p;
			}
			if (p != null && d.outside.remove(p)) {
				d.products.add(p);
			}
			return r("304", p == null ? "" : gson.toJson(productJson(p)));
		}
		case "8706": { // <code>: devices that looked the product up
			Set<Map<String, Object>> s = watchers.get(data);
			return r("8706", s == null ? "" : gson.toJson(s));
		}
		case "8708": // <account>,<code>: whether that account follows that product
			return r("8708", f.length == 2 && follow(f[0], f[1]) != null ? "True" : "False");
		case "320": { // "" top level, or <F_ID>: its children
			int parent = 0;
			try {
				parent = data.trim().isEmpty() ? 0 : Integer.parseInt(data.trim());
			} catch (NumberFormatException e) {
				return r("320", "InvalidParentId");
			}
			boolean known = parent == 0;
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Category c : d.categories) {
				known |= c.F_ID == parent;
				if (c.parent == parent) {
					rows.add(map("F_ID", String.valueOf(c.F_ID), "F_ClassName", c.F_ClassName));
				}
			}
			return r("320", !known ? "InvalidParentId" : rows.isEmpty() ? "NoChild" : gson.toJson(rows));
		}
		case "340": { // products by followers, most first
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Product p : d.products) {
				rows.add(map("ProductName", p.ProductName, "count", followers(p.Code)));
			}
			rows.sort((a, b) -> (Integer) b.get("count") - (Integer) a.get("count"));
			return r("340", gson.toJson(rows));
		}
		case "370": // <installation id>,android,<channel>
			if (f.length != 3 || f[0].isEmpty()) {
				return r("370", "Error");
			}
			installs.add(f[0]);
			return r("370", "Success");
		case "380": // <installation id>,<flag>,Android
			reports.add(data);
			return r("380", "Success");
		case "390": { // <account>: donate once
			User u = user(data);
			if (u == null) {
				return r("390", "Failed");
			}
			if (u.donated) {
				return r("390", "Donated");
			}
			u.donated = true;
			return r("390", "Success");
		}
		default:
			return r(mess, "Error");
		}
	}

	// ---- HTTP 8732: /GetZdmData/... and /getzdmdata/..., case kept.

	private void http(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getRawPath().substring(1).split("/", -1);
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], "UTF-8");
		}
		String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		Object reply;
		synchronized (this) {
			reply = p.length < 2 ? null : route(p[0] + "/" + p[1], Arrays.copyOfRange(p, 2, p.length), body,
					ex.getRequestMethod());
		}
		String text = reply == null ? "" : reply instanceof String ? (String) reply : gson.toJson(reply);
		send(ex, reply == null ? 404 : 200, text.getBytes(UTF_8), "application/json;charset=UTF-8");
	}

	private Object route(String name, String[] a, String body, String method) {
		switch (name + "/" + a.length) {
		case "GetZdmData/NewGetOnSaleType/0":
			return d.saleTypes;
		case "GetZdmData/RecommendTypeList/0":
			return d.recommendTypes;
		case "GetZdmData/GetAppVersion/0":
			return d.appVersion;
		case "getzdmdata/NewGetListByType/2":
			return feed("sh", a[0], null, a[1]);
		case "getzdmdata/RecommendList/2":
			return feed("tj", a[0], null, a[1]);
		case "getzdmdata/NewSearch/3":
			return feed(a[0], null, a[1], a[2]);
		case "GetZdmData/GetSmzdmdetailHtml2/1": {
			Deal x = deal(a[0]);
			return x == null ? "" : map("HtmlContent", x.HtmlContent, "address", x.address);
		}
		case "GetZdmData/GetTopStep/1": {
			Deal x = deal(a[0]);
			return x == null ? map("status", 1, "top", 0, "step", 0) : map("status", 0, "top", x.yesCount, "step", x.noCount);
		}
		case "GetZdmData/TheTopStep/3": { // {token}/{sid}/{op}: one vote per token and deal
			Deal x = deal(a[1]);
			if (x == null || a[0].isEmpty() || "0".equals(a[0]) || !a[2].matches("[01]")) {
				return map("status", 2);
			}
			if (!votes.add(a[0] + "|" + x.sId)) {
				return map("status", 1);
			}
			if ("0".equals(a[2])) {
				x.yesCount++;
			} else {
				x.noCount++;
			}
			return map("status", 0);
		}
		case "GetZdmData/StochasticIntegralLogged/1": {
			User u = user(a[0]);
			return u == null ? map("seccuss", 0, "winintegral", 0, "iscontinue", 0, "nowintegral", 0)
					: redPacket("a:" + u.Account, u, null);
		}
		case "GetZdmData/StochasticIntegral/1":
			return redPacket("t:" + a[0], null, a[0]);
		case "GetZdmData/MergerIntegration/1": { // the points the account's device won while logged out
			User u = user(a[0]);
			if (u == null) {
				return map("seccuss", 0, "added", 0, "nowIntegral", 0);
			}
			Integer pts = u.token.isEmpty() ? null : tokenPoints.remove(u.token);
			boolean added = pts != null && pts > 0;
			if (added) {
				u.Integral += pts;
			}
			return map("seccuss", 1, "added", added ? 1 : 0, "nowIntegral", u.Integral);
		}
		case "GetZdmData/SignIn/1": {
			User u = user(a[0]);
			if (u == null) {
				return map("isError", 1, "message", "用户不存在", "nowintegral", 0);
			}
			if (today().equals(u.signedIn)) {
				return map("isError", 1, "message", "今天已经签到过了", "nowintegral", u.Integral);
			}
			u.signedIn = today();
			u.Integral += d.signInPoints;
			return map("isError", 0, "message", "签到成功，积分+" + d.signInPoints, "nowintegral", u.Integral);
		}
		case "GetZdmData/GetActivityList/2": {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Activity x : d.activities) {
				if (x.category.equals(a[0])) {
					rows.add(map("img", x.img, "activeprocId", String.valueOf(x.activeprocId), "activeprocName",
							x.activeprocName, "applications", String.valueOf(x.applications), "integral",
							String.valueOf(x.integral), "datetimeUnix", String.valueOf(x.datetimeUnix), "introduction",
							x.introduction));
				}
			}
			return pageFrom1(rows, a[1]);
		}
		case "GetZdmData/GetActivityDetailhtml/1": {
			Activity x = activity(a[0]);
			return x == null ? "" : map("HtmlContent", x.HtmlContent);
		}
		case "GetZdmData/ApplyActivity/2": { // {id}/{account}: spends the activity's points
			Activity x = activity(a[0]);
			User u = user(a[1]);
			if (x == null || u == null) {
				return map("isError", 1, "errorMess", x == null ? "活动不存在" : "用户不存在");
			}
			for (Map<String, Object> m : applications) {
				if (m.get("account").equals(u.Account) && m.get("activeprocId").equals(String.valueOf(x.activeprocId))) {
					return map("isError", 1, "errorMess", "您已经申请过该活动");
				}
			}
			if (u.Integral < x.integral) {
				return map("isError", 1, "errorMess", "积分不足，该活动需要" + x.integral + "积分");
			}
			u.Integral -= x.integral;
			x.applications++;
			applications.add(map("account", u.Account, "img", x.img, "activeprocId", String.valueOf(x.activeprocId),
					"activeprocName", x.activeprocName, "applyRecordId", String.valueOf(applications.size() + 1),
					"auditing", "审核中", "createTime", now()));
			return map("isError", 0, "errorMess", "");
		}
		case "GetZdmData/GetApplyActivityList/2": {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : reversed(applications)) {
				if (m.get("account").equals(a[0])) {
					Map<String, Object> row = new LinkedHashMap<String, Object>(m);
					row.remove("account");
					rows.add(row);
				}
			}
			return pageFrom1(rows, a[1]);
		}
		case "getzdmdata/BidCommodity/0":
			return "POST".equals(method) ? tipOff(body) : null;
		default:
			return null;
		}
	}

	// {Status, data, message}: one page of a feed, sId falling; lastId 0 = newest.
	private Object feed(String feed, String type, String keyword, String last) {
		int lastId;
		try {
			lastId = Integer.parseInt(last);
		} catch (NumberFormatException e) {
			return map("Status", 1, "data", new ArrayList<Object>(), "message", "参数错误");
		}
		String kw = keyword == null ? null : keyword.toLowerCase();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Deal x : d.deals) {
			if (x.feed.equals(feed) && (lastId == 0 || x.sId < lastId) && rows.size() < d.pageSize
					&& (kw == null ? "all".equals(type) || x.type.equals(type)
							: (x.titlel + " " + x.meta).toLowerCase().contains(kw))) {
				rows.add(map("sId", String.valueOf(x.sId), "titlel", x.titlel, "meta", x.meta, "price", x.price, "dtime",
						x.dtime, "dtimeUnix", x.dtimeUnix, "simg", x.simg, "detail_url", x.detail_url, "yesCount",
						x.yesCount, "noCount", x.noCount));
			}
		}
		return map("Status", 0, "data", rows, "message", "");
	}

	private Object redPacket(String key, User u, String token) {
		int now = u != null ? u.Integral : tokenPoints.getOrDefault(token, 0);
		int tries = packets.getOrDefault(key + "|" + today(), 0);
		if ((u == null && (token.isEmpty() || "0".equals(token))) || tries >= d.redPacket.perDay) {
			return map("seccuss", 0, "winintegral", 0, "iscontinue", 0, "nowintegral", now);
		}
		packets.put(key + "|" + today(), ++tries);
		int win = random.nextDouble() < d.redPacket.odds
				? d.redPacket.min + random.nextInt(d.redPacket.max - d.redPacket.min + 1) : 0;
		now += win;
		if (u != null) {
			u.Integral = now;
		} else {
			tokenPoints.put(token, now);
		}
		return map("seccuss", win > 0 ? 1 : 0, "winintegral", win, "iscontinue", tries < d.redPacket.perDay ? 1 : 0,
				"nowintegral", now);
	}

	private Object tipOff(String body) {
		JsonObject b;
		try {
			b = JsonParser.parseString(body).getAsJsonObject();
		} catch (Exception e) {
			return map("state", 400, "message", "爆料内容无效");
		}
		boolean typeOk = false;
		for (JsonElement parent : d.saleTypes.getAsJsonArray()) {
			JsonObject o = parent.getAsJsonObject();
			if ("分类".equals(str(o, "name")) && o.has("children")) {
				for (JsonElement c : o.getAsJsonArray("children")) {
					typeOk |= str(c.getAsJsonObject(), "id").equals(str(b, "bidTypeId"));
				}
			}
		}
		if (user(str(b, "bidUser")) == null) {
			return map("state", 401, "message", "请先登录");
		} else if (!typeOk) {
			return map("state", 400, "message", "请选择分类");
		} else if (str(b, "bidtitle").trim().isEmpty() || str(b, "bidUrl").trim().isEmpty()) {
			return map("state", 400, "message", "请填写标题和链接");
		}
		reports.add(b);
		return map("state", 200, "message", "爆料成功，感谢您的分享！");
	}

	// ---- File service 8081: multipart part "file" stored under its filename.

	private int upload(HttpExchange ex) throws IOException {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		int bi = ct == null ? -1 : ct.indexOf("boundary=");
		if (!"POST".equals(ex.getRequestMethod()) || bi < 0) {
			return 400;
		}
		String boundary = ct.substring(bi + 9).split(";")[0].replace("\"", "").trim();
		String all = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			String head = h < 0 ? "" : new String(part.substring(0, h).getBytes(ISO_8859_1), UTF_8);
			Matcher m = FILENAME.matcher(head);
			if (head.matches("(?s).*[; ]name=\"file\".*") && m.find()) {
				String name = m.group(1).substring(Math.max(m.group(1).lastIndexOf('/'), m.group(1).lastIndexOf('\\')) + 1);
				String content = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				if (name.isEmpty()) {
					return 400;
				}
				files.put(name, content.getBytes(ISO_8859_1));
				return 200;
			}
		}
		return 400;
	}

	private static String type(HttpExchange ex) {
		String t = URLConnection.guessContentTypeFromName(ex.getRequestURI().getPath());
		return t != null ? t : ex.getRequestURI().getPath().endsWith(".wav") ? "audio/wav" : "application/octet-stream";
	}

	private static void send(HttpExchange ex, int status, byte[] body, String contentType) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- Look-ups and helpers.

	private void create(String account, String password) {
		User u = new User();
		u.Id = String.valueOf(nextId(d.users));
		u.Account = account;
		u.password = password;
		u.balance = new BigDecimal(d.registerCredit);
		d.users.add(u);
	}

	// A profile field the user never filled is left out, so the app reads it as null.
	private Map<String, Object> info(User u) {
		Map<String, Object> m = map("Id", u.Id, "Account", u.Account, "Photo", u.Photo, "PhoneNumber", u.PhoneNumber,
				"QQ", u.QQ, "Email", u.Email, "Sex", u.Sex, "Birthday", u.Birthday, "DeliversAddress", u.DeliversAddress,
				"Integral", String.valueOf(u.Integral));
		m.values().removeIf(""::equals);
		return m;
	}

	private Map<String, Object> productJson(Product p) {
		return map("Code", p.Code, "ProductName", p.ProductName, "ProductPrice", p.ProductPrice, "Phone", p.Phone,
				"Photo", p.Photo, "YesHelp", p.YesHelp, "UserRating", rating(p.Code));
	}

	private User user(String account) {
		for (User u : d.users) {
			if (u.Account.equals(account)) {
				return u;
			}
		}
		return null;
	}

	private User userById(String id) {
		for (User u : d.users) {
			if (u.Id.equals(id)) {
				return u;
			}
		}
		return null;
	}

	private User byPhone(String phone) {
		for (User u : d.users) {
			if (u.Account.equals(phone) || u.PhoneNumber.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	private Product product(String code) {
		for (Product p : d.products) {
			if (p.Code.equals(code)) {
				return p;
			}
		}
		return null;
	}

	private Deal deal(String sid) {
		for (Deal x : d.deals) {
			if (String.valueOf(x.sId).equals(sid)) {
				return x;
			}
		}
		return null;
	}

	private Activity activity(String id) {
		for (Activity x : d.activities) {
			if (String.valueOf(x.activeprocId).equals(id)) {
				return x;
			}
		}
		return null;
	}

	private Follow follow(String account, String code) {
		for (Follow fo : d.follows) {
			if (fo.account.equals(account) && fo.code.equals(code)) {
				return fo;
			}
		}
		return null;
	}

	private int followers(String code) {
		int n = 0;
		for (Follow fo : d.follows) {
			n += fo.code.equals(code) ? 1 : 0;
		}
		return n;
	}

	// The mean score of one dimension (dim == null: any), NaN when there is none.
	private double average(String code, String dim) {
		double sum = 0;
		int n = 0;
		for (Score s : d.scores) {
			if (s.code.equals(code) && (dim == null || s.dimension.equals(dim))) {
				sum += s.score;
				n++;
			}
		}
		return n == 0 ? Double.NaN : sum / n;
	}

	// The mean of the three dimension averages, as the score page computes it.
	private String rating(String code) {
		double sum = 0;
		for (String dim : DIMS) {
			double a = average(code, dim);
			sum += Double.isNaN(a) ? 0 : a;
		}
		return one(sum / DIMS.length);
	}

	private <T> List<T> page(List<T> list, String page) {
		int from;
		try {
			from = Integer.parseInt(page.trim()) * d.pageSize;
		} catch (NumberFormatException e) {
			return new ArrayList<T>();
		}
		return from < 0 || from >= list.size() ? new ArrayList<T>()
				: new ArrayList<T>(list.subList(from, Math.min(list.size(), from + d.pageSize)));
	}

	private <T> List<T> pageFrom1(List<T> list, String page) {
		try {
			return page(list, String.valueOf(Integer.parseInt(page) - 1));
		} catch (NumberFormatException e) {
			return new ArrayList<T>();
		}
	}

	private static <T> List<T> reversed(List<T> list) {
		List<T> copy = new ArrayList<T>(list);
		Collections.reverse(copy);
		return copy;
	}

	private static int nextId(List<?> rows) {
		int max = 0;
		for (Object o : rows) {
			max = Math.max(max, Integer.parseInt(o instanceof User ? ((User) o).Id : ((Win) o).Id));
		}
		return max + 1;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static String[] r(String mess, String data) {
		return new String[] { mess, data };
	}

	private static String one(double v) {
		return String.format(java.util.Locale.ROOT, "%.1f", v);
	}

	private static String yuan(BigDecimal v) {
		return v.stripTrailingZeros().toPlainString();
	}

	private static String today() {
		return LocalDate.now().toString();
	}

	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}
}
