/*
 * Stands in for the outside servers of the launcher: loads stubs/standin-data.txt, makes the HTTPS
 * key, and starts the web sites (HTTP on 80, HTTPS on 443, see WebSites) and one game server per
 * port of the data (see GameServer), all on daemon threads. -Dstandin.http.port and
 * -Dstandin.https.port move the web sites.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * After a successful start, later calls return at once. A failed start can be retried, because
 * started is set only at the end. load fills the shared accounts and servers maps before serve
 * opens the listeners, so WebSites and each GameServer read those maps once they are complete.
 * main then keeps the process alive by waiting forever.
 */
public class StandIns {

	static final String[] HOSTS = { "minecraft.net", "www.minecraft.net", "login.minecraft.net", "session.minecraft.net",
		"s3.amazonaws.com", "auth.launcher.example", "launcher.example", "files.texturehost.example",
		"direct.skinhost.example", "localhost" };

	static class Account {
		String name, password;
		boolean paid;
		int colour;
	}

	static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	static final Map<String, GameServer> servers = new LinkedHashMap<String, GameServer>();
	static String serverTxt = "", directTxt = "", cfgHost = "cfg.launcher.example";
	static File gameJar;
	private static boolean started;

	public static void main(String[] args) throws InterruptedException {
		start(args.length > 0 ? args[0] : "stubs/standin-data.txt", args.length > 1 ? args[1] : "target/stubs.p12",
				args.length > 2 ? args[2] : "target/minecraft.jar");
		System.out.println("stand-ins running");
		Object forever = new Object();
		synchronized (forever) {
			forever.wait();
		}
	}

	public static synchronized void start(String data, String keystore, String jar) {
		if (started) return;
		try {
			gameJar = new File(jar);
			load(new File(data));
			serve(new File(keystore));
		} catch (Exception e) {
			throw new RuntimeException("stand-ins failed to start", e);
		}
		started = true;
	}

	static void load(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] bar = line.split("\\s*\\|\\s*");
			String[] w = bar[0].split("\\s+", 3);
			if (w[0].equals("account")) {
				String[] f = bar[0].split("\\s+");
				Account a = new Account();
				a.name = f[1];
				a.password = f[2];
				a.paid = f[3].equals("yes");
				a.colour = Integer.parseInt(f[4], 16);
				accounts.put(a.name.toLowerCase(), a);
			} else if (w[0].equals("server")) {
				GameServer s = new GameServer(bar[0].split("\\s+"), bar[1], bar.length > 2 ? bar[2] : "");
				servers.put(s.id, s);
			} else if (w[0].equals("config")) {
				String[] kv = w[2].split("=", 2);
				servers.get(w[1]).config.put(kv[0], kv[1]);
			} else if (w[0].equals("servertxt")) {
				serverTxt = w[1];
			} else if (w[0].equals("directtxt")) {
				directTxt = w[1];
			} else if (w[0].equals("cfghost")) {
				cfgHost = w[1];
			} else {
				throw new IOException("bad data line: " + line);
			}
		}
	}

	static void serve(File keystore) throws Exception {
		if (!keystore.exists()) makeKey(keystore);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		ks.load(in, "changeit".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		WebSites sites = new WebSites();
		sites.listen(new ServerSocket(Integer.getInteger("standin.http.port", 80), 50, InetAddress.getByName("127.0.0.1")));
		sites.listen(ssl.getServerSocketFactory().createServerSocket(Integer.getInteger("standin.https.port", 443), 50,
				InetAddress.getByName("127.0.0.1")));
		for (GameServer s : servers.values()) {
			s.start();
		}
	}

	static void makeKey(File keystore) throws Exception {
		if (keystore.getAbsoluteFile().getParentFile() != null) keystore.getAbsoluteFile().getParentFile().mkdirs();
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		List<String> names = new ArrayList<String>(Arrays.asList(HOSTS));
		names.add(cfgHost);
		for (String h : names) {
			san.append(",dns:").append(h);
		}
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		if (!new File(keytool).exists()) keytool = "keytool";
		ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit", "-alias", "standin",
				"-dname", "CN=standin", "-validity", "3650", "-ext", san.toString());
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
		if (p.waitFor() != 0 || !keystore.exists()) throw new IOException("keytool failed: " + out);
	}

	static Account account(String name) {
		return name == null ? null : accounts.get(name.toLowerCase());
	}

	static String mppass(GameServer s, String user) {
		return hash("MD5", s.salt + user);
	}

	static String passHash(Account a) {
		return hash("SHA-1", a.name.toLowerCase() + a.password);
	}

	static String hash(String algorithm, String text) {
		try {
			byte[] d = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
