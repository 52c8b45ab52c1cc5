/*
 * Stands in for the web sites the launcher talks to: the game's site (login, front page, server
 * list, play pages, skins, game jar), its login and session servers, the jar on the file store,
 * the launcher's auth, config, donate and about pages, and the texture and skin hosts.
 * A small HTTP/1.1 server (one request a connection) for all hosts on HTTP and HTTPS, dispatching
 * on the Host header and the path; it writes header names as given, e.g. Set-Cookie, because
 * the launcher looks them up case-sensitively.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import standin.StandIns.Account;

class WebSites {

	private final SecureRandom random = new SecureRandom();
	/** PLAY_SESSION token of the site login → account name */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** session id of the login server → account name */
	private final Map<String, String> gameSessions = new ConcurrentHashMap<String, String>();
	/** account name → server id it joined through the session server */
	private final Map<String, String> joined = new ConcurrentHashMap<String, String>();

	/** one request and its answer */
	private static class Req {
		String method, host, path, query = "";
		final Map<String, String> headers = new HashMap<String, String>(), p = new HashMap<String, String>();
		final Map<String, String> out = new LinkedHashMap<String, String>();
		int code = 200;
		byte[] body = new byte[0];
	}

	void listen(final ServerSocket ss) {
		GameServer.daemon("http-" + ss.getLocalPort(), new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = ss.accept();
						GameServer.daemon("http", new Runnable() {
							public void run() {
								serve(s);
							}
						});
					} catch (IOException e) {
						System.out.println("stand-in web: " + e);
					}
				}
			}
		});
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(40000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] line = readLine(in).split(" ");
			Req r = new Req();
			r.method = line[0];
			String[] target = line[1].split("\\?", 2);
			r.path = target[0];
			String h;
			while (!(h = readLine(in)).isEmpty()) {
				int c = h.indexOf(':');
				r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
			}
			String length = r.headers.get("content-length");
			// Only Content-Length sets the body size here, so a request sent with
			// Transfer-Encoding: chunked is read as having an empty body and its form fields are
			// lost; an HTTP/1.1 server must decode chunked request bodies.
			byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
			new DataInputStream(in).readFully(body);
			r.host = String.valueOf(r.headers.get("host")).replaceAll(":\\d+$", "").toLowerCase();
			if (target.length > 1) r.query = target[1];
			form(r.p, r.query);
			form(r.p, new String(body, StandardCharsets.UTF_8));
			try {
				route(r);
			} catch (Exception e) {
				e.printStackTrace();
				send(r, 500, "text/plain", ("error " + e).getBytes(StandardCharsets.UTF_8));
			}
			// Every status other than 200 and 404, including the 500 set when routing throws, goes
			// out with the reason phrase Error, whereas HTTP/1.1 gives 500 as Internal Server
			// Error; the numeric code itself is the standard one.
			StringBuilder sb = new StringBuilder("HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : r.code == 404 ? " Not Found" : " Error") + "\r\n");
			r.out.put("Content-Length", "" + r.body.length);
			r.out.put("Connection", "close");
			for (Map.Entry<String, String> e : r.out.entrySet()) {
				sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			}
			OutputStream out = s.getOutputStream();
			out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			if (!r.method.equals("HEAD")) out.write(r.body);
			out.flush();
		} catch (Exception e) {
			// a broken request: drop the connection
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) throw new IOException("end of request");
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	private void route(Req r) throws IOException {
		Map<String, String> p = r.p;
		String path = r.path;
		if (r.host.equals("login.minecraft.net")) {
			Account a = StandIns.account(p.get("user"));
			if (a != null && a.password.equals(p.get("password"))) {
				String sid = token();
				gameSessions.put(sid, a.name);
				text(r, "1:deprecated:" + a.name + ":" + sid);
			} else {
				text(r, "Bad login");
			}
		} else if (r.host.equals("session.minecraft.net") && path.equals("/game/joinserver.jsp")) {
			Account a = StandIns.account(p.get("user"));
			boolean ok = a != null && a.name.equals(gameSessions.get(String.valueOf(p.get("sessionId"))));
			if (ok) joined.put(a.name, String.valueOf(p.get("serverId")));
			text(r, ok ? "OK" : "Bad login");
		} else if (r.host.equals("auth.launcher.example")) {
			auth(r);
		} else if (r.host.equals(StandIns.cfgHost) && path.startsWith("/config/")) {
			GameServer s = StandIns.servers.get(path.substring(8));
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : s == null ? new HashMap<String, String>().entrySet() : s.config.entrySet()) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			}
			text(r, sb.toString());
			if (s == null) r.code = 404;
		} else if (r.host.equals("files.texturehost.example") && path.equals("/skin.php")) {
			String type = String.valueOf(p.get("type")), id = String.valueOf(p.get("id"));
			for (GameServer s : StandIns.servers.values()) {
				if (id.equalsIgnoreCase(s.config.get("environment." + type))) {
					int size = type.equals("terrain") ? 256 : 16;
					png(r, size, size, Integer.parseInt((id + "000000").substring(0, 6), 16));
					return;
				}
			}
			notFound(r);
		} else if (r.host.equals("direct.skinhost.example") && path.equals("/skin.php")) {
			skin(r, URLDecoder.decode(r.query, "UTF-8"));
		} else if (r.host.equals("s3.amazonaws.com") && path.equals("/MinecraftDownload/classic/minecraft.jar")) {
			jar(r);
		} else if (r.host.equals("launcher.example") && (path.equals("/donate") || path.equals("/client/about.php"))) {
			html(r, "Launcher", path.equals("/donate") ? "<p>Thank you for thinking of us.</p>" : "<p>Version " + esc(p.get("v")) + "</p>");
		} else {
			site(r);
		}
	}

	/** the game's own site, on minecraft.net, www.minecraft.net and any other host */
	private void site(Req r) throws IOException {
		String path = r.path, session = cookie(r, "PLAY_SESSION");
		String user = session == null ? null : sessions.get(session);
		if (path.equals("/")) {
			html(r, "Home", user != null ? "<p>Logged in as " + esc(user) + "</p>" : "<p><a href=\"/login\">Log in</a></p>");
		} else if (path.equals("/login")) {
			Account a = StandIns.account(r.p.get("username"));
			if (!r.method.equals("POST")) {
				html(r, "Log in", "<form method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\"></form>");
			} else if (a != null && a.password.equals(r.p.get("password"))) {
				String t = token();
				sessions.put(t, a.name);
				r.out.put("Set-Cookie", "PLAY_SESSION=" + t + "; Path=/");
				html(r, "Welcome", "<p>Welcome, " + esc(a.name) + "</p>");
			} else {
				html(r, "Log in", "<p>Wrong username or password.</p>");
			}
		} else if (path.equals("/classic/list")) {
			StringBuilder sb = new StringBuilder("<table>\n");
			for (GameServer s : StandIns.servers.values()) {
				if (!s.listed) continue;
				sb.append("<tr><td><a href=\"/classic/play/").append(s.id).append("\">").append(esc(s.name)).append("</a></td><td>")
						.append(s.users()).append("</td><td>").append(s.max).append("</td></tr>\n");
			}
			html(r, "Servers", sb.append("</table>").toString());
		} else if (path.startsWith("/classic/play/") || path.equals("/play.jsp")) {
			String id = path.equals("/play.jsp") ? r.p.get("server") : path.substring(14);
			GameServer s = id == null ? null : StandIns.servers.get(id);
			if (user == null || (id != null && s == null)) {
				html(r, "Play", user == null ? "<p>Please log in.</p>" : "<p>No such server.</p>");
				return;
			}
			StringBuilder sb = new StringBuilder("<applet code=\"MinecraftApplet.class\" width=\"854\" height=\"480\">\n");
			sb.append(param("username", user)).append(param("sessionid", session));
			if (s != null) {
				sb.append(param("server", s.host)).append(param("port", "" + s.port)).append(param("mppass", StandIns.mppass(s, user)));
			}
			html(r, "Play", sb.append(param("haspaid", "" + StandIns.account(user).paid)).append("</applet>").toString());
		} else if (path.startsWith("/skin/") && path.endsWith(".png")) {
			skin(r, path.substring(6, path.length() - 4));
		} else if (path.equals("/client/minecraft.jar")) {
			jar(r);
		} else {
			notFound(r);
		}
	}

	private void auth(Req r) {
		Account a = StandIns.account(r.p.get("username"));
		if (r.path.equals("/server.txt") || r.path.equals("/direct.txt")) {
			text(r, (r.path.equals("/server.txt") ? StandIns.serverTxt : StandIns.directTxt) + "\n");
		} else if (r.path.equals("/validate.php")) {
			boolean ok = a != null && StandIns.passHash(a).equals(r.p.get("passHash"));
			if (ok && "1".equals(r.p.get("survival"))) {
				ok = StandIns.directTxt.equals(joined.get(a.name));
			} else if (ok) {
				GameServer s = StandIns.servers.get(String.valueOf(r.p.get("server")));
				ok = s != null && StandIns.mppass(s, a.name).equals(r.p.get("mppass"));
			}
			text(r, ok ? "Validated\n" + direct(a) : "Invalid\n");
		} else if (r.path.equals("/login.php")) {
			boolean ok = a != null && StandIns.passHash(a).equals(r.p.get("password"));
			text(r, ok ? "Logged in as " + a.name + "\n" + direct(a) : "Invalid login\n");
		} else {
			notFound(r);
		}
	}

	/** one line per launcher-direct server, with the account's mppass for it */
	private static String direct(Account a) {
		StringBuilder sb = new StringBuilder();
		for (GameServer s : StandIns.servers.values()) {
			if (s.listed) continue;
			sb.append(s.name).append('\t').append(s.description).append('\t').append(s.users()).append('\t').append(s.max)
					.append('\t').append(s.flags).append('\t').append(s.host).append(':').append(s.port).append('\t')
					.append(StandIns.mppass(s, a.name)).append('\n');
		}
		return sb.toString();
	}

	private void skin(Req r, String name) throws IOException {
		Account a = StandIns.account(name);
		if (a == null) {
			notFound(r);
		} else {
			png(r, 64, 32, a.colour);
		}
	}

	private void jar(Req r) throws IOException {
		File f = StandIns.gameJar;
		if (!f.isFile()) {
			notFound(r);
			return;
		}
		r.out.put("Last-Modified",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneOffset.UTC)));
		send(r, 200, "application/java-archive", Files.readAllBytes(f.toPath()));
	}

	private static void png(Req r, int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(r, 200, "image/png", out.toByteArray());
	}

	private String token() {
		return new BigInteger(128, random).toString(16);
	}

	private static String cookie(Req r, String name) {
		for (String c : String.valueOf(r.headers.get("cookie")).split("[;,]")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(name)) return kv[1];
		}
		return null;
	}

	private static void form(Map<String, String> m, String s) throws IOException {
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) m.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
	}

	private static String param(String name, String value) {
		return "<param name=\"" + name + "\" value=\"" + esc(value) + "\">\n";
	}

	static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	private static void html(Req r, String title, String body) {
		send(r, 200, "text/html; charset=utf-8",
				("<html><head><title>" + title + "</title></head><body>\n" + body + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void text(Req r, String body) {
		send(r, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void notFound(Req r) {
		send(r, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(Req r, int code, String type, byte[] body) {
		r.code = code;
		r.out.put("Content-Type", type);
		r.body = body;
	}
}
