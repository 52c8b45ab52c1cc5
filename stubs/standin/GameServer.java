/*
 * Stands in for one multiplayer game server of the classic protocol on one TCP port: checks the
 * mppass, sends a generated flat level gzipped in chunks, keeps players in sync (spawns, moves,
 * block changes, chat, ^detail. user messages) and pings every 2 seconds.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

class GameServer {

	final String id, host, salt, flags, name, description;
	final boolean listed;
	final int port, users, max, sx, sy, sz;
	final Map<String, String> config = new LinkedHashMap<String, String>();
	private final byte[] blocks;
	private final Player[] players = new Player[127];

	/** f: server ID list|direct HOST PORT USERS MAX SALT XxYxZ FLAGS */
	GameServer(String[] f, String name, String description) {
		id = f[1];
		listed = f[2].equals("list");
		host = f[3];
		port = Integer.parseInt(f[4]);
		users = Integer.parseInt(f[5]);
		max = Integer.parseInt(f[6]);
		salt = f[7];
		String[] size = f[8].split("x");
		sx = Integer.parseInt(size[0]);
		sy = Integer.parseInt(size[1]);
		sz = Integer.parseInt(size[2]);
		flags = f[9].equals("-") ? "" : f[9];
		this.name = name;
		this.description = description;
		blocks = new byte[sx * sy * sz];
		int top = sy / 2 - 1;
		for (int y = 0; y <= top; y++) {
			Arrays.fill(blocks, y * sx * sz, (y + 1) * sx * sz, (byte) (y == top ? 2 : y >= top - 3 ? 3 : 1));
		}
	}

	/** the data's number plus the players on now */
	synchronized int users() {
		int n = users;
		for (Player p : players) {
			if (p != null) n++;
		}
		return n;
	}

	void start() throws IOException {
		final ServerSocket ss = new ServerSocket();
		ss.bind(new InetSocketAddress(host, port));
		daemon("accept-" + id, new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = ss.accept();
						daemon("player-" + id, new Runnable() {
							public void run() {
								new Player(s).run();
							}
						});
					} catch (IOException e) {
						System.out.println("stand-in " + id + ": " + e);
					}
				}
			}
		});
		daemon("ping-" + id, new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						return;
					}
					sendAll(null, packet(1));
				}
			}
		});
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, "standin-" + name);
		t.setDaemon(true);
		t.start();
	}

	/** a packet: the id byte, then Byte, Short, String (64 bytes, space padded) or byte[] fields */
	static byte[] packet(int packetId, Object... fields) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		try {
			out.writeByte(packetId);
			for (Object o : fields) {
				if (o instanceof Byte) {
					out.writeByte((Byte) o);
				} else if (o instanceof Short) {
					out.writeShort((Short) o);
				} else if (o instanceof String) {
					// Strings go out as UTF-8 and are cut at 64 bytes, while the classic protocol
					// carries one byte per character, so a name or message with non-ASCII
					// characters uses more than one of its 64 bytes per such character.
					byte[] s = ((String) o).getBytes(StandardCharsets.UTF_8);
					byte[] padded = new byte[64];
					Arrays.fill(padded, (byte) ' ');
					System.arraycopy(s, 0, padded, 0, Math.min(64, s.length));
					out.write(padded);
				} else {
					out.write((byte[]) o);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return b.toByteArray();
	}

	static byte[] chat(int from, String text) {
		return packet(0x0D, (byte) from, text);
	}

	private synchronized void sendAll(Player except, byte[] packet) {
		for (Player p : players) {
			if (p != null && p != except) p.send(packet);
		}
	}

	private class Player implements Runnable {
		final Socket socket;
		OutputStream out;
		String name = "?";
		int pid = -1;
		short x, y, z;
		byte yaw, pitch;

		Player(Socket socket) {
			this.socket = socket;
		}

		void send(byte[] packet) {
			synchronized (this) {
				try {
					out.write(packet);
					out.flush();
					return;
				} catch (IOException e) {
					// the reader thread sees the closed socket and removes the player
				}
			}
			close();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void kick(String reason) {
			send(packet(0x0E, reason));
			close();
		}

		byte[] spawn(int as) {
			return packet(7, (byte) as, name, x, y, z, yaw, pitch);
		}

		public void run() {
			try {
				socket.setSoTimeout(30000);
				socket.setTcpNoDelay(true);
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				if (in.readByte() != 0) {
					close();
					return;
				}
				byte[] ident = new byte[130];
				in.readFully(ident);
				name = new String(ident, 1, 64, StandardCharsets.UTF_8).trim();
				String key = new String(ident, 65, 64, StandardCharsets.UTF_8).trim();
				if (ident[0] != 7) {
					kick("Wrong protocol version!");
				} else if (!salt.equals("-") && !key.equals(StandIns.mppass(GameServer.this, name))) {
					kick("Login failed!");
				} else if (join()) {
					while (true) {
						handle(in);
					}
				}
			} catch (IOException e) {
				System.out.println("DEBUG " + name + " " + e);
			} finally {
				close();
				leave();
			}
		}

		private boolean join() throws IOException {
			synchronized (GameServer.this) {
				for (int i = 0; i < players.length && pid < 0; i++) {
					if (players[i] == null) pid = i;
				}
				if (pid < 0 || users() - users >= max) {
					pid = -1;
					kick("Server is full!");
					return false;
				}
				String motd = description;
				if (!config.isEmpty()) {
					String cfg = "cfg=" + StandIns.cfgHost + "/config/" + id + "?u=$U";
					motd = motd.substring(0, Math.max(0, Math.min(motd.length(), 63 - cfg.length())));
					motd = motd.isEmpty() ? cfg : motd + " " + cfg;
				}
				// The trailing user-type byte is always 0 here, so no joining player is marked as
				// an operator; the classic protocol uses 0x64 in this byte for operators.
				send(packet(0, (byte) 7, GameServer.this.name, motd, (byte) 0));
				send(packet(2));
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream gz = new DataOutputStream(new GZIPOutputStream(b));
				gz.writeInt(blocks.length);
				gz.write(blocks);
				gz.close();
				byte[] level = b.toByteArray();
				for (int off = 0; off < level.length; off += 1024) {
					int len = Math.min(1024, level.length - off);
					send(packet(3, (short) len, Arrays.copyOf(Arrays.copyOfRange(level, off, off + len), 1024),
							(byte) ((off + len) * 100 / level.length)));
				}
				send(packet(4, (short) sx, (short) sy, (short) sz));
				x = (short) (sx / 2 * 32 + 16);
				y = (short) Math.round((sy / 2 + 1.62) * 32);
				z = (short) (sz / 2 * 32 + 16);
				send(spawn(-1));
				for (Player p : players) {
					if (p == null) continue;
					if (p.name.equals(name)) {
						p.kick("Logged in from elsewhere");
						continue;
					}
					send(p.spawn(p.pid));
					send(chat(-1, "^detail.user.here=" + p.name));
					p.send(spawn(pid));
					p.send(chat(-1, "^detail.user.join=" + name));
				}
				send(chat(-1, "^detail.user.here=" + name));
				players[pid] = this;
				send(chat(-1, "&eWelcome to " + GameServer.this.name + ", " + name));
				return true;
			}
		}

		private void leave() {
			synchronized (GameServer.this) {
				if (pid < 0 || players[pid] != this) return;
				players[pid] = null;
				sendAll(this, packet(0x0C, (byte) pid));
				sendAll(this, chat(-1, "^detail.user.part=" + name));
			}
		}

		private void handle(DataInputStream in) throws IOException {
			int type = in.readByte();
			if (type == 1) return;
			byte[] b = new byte[type == 5 ? 8 : type == 8 ? 9 : type == 0x0D ? 65 : 0];
			if (b.length == 0) throw new IOException("unknown packet " + type);
			in.readFully(b);
			DataInputStream f = new DataInputStream(new java.io.ByteArrayInputStream(b));
			synchronized (GameServer.this) {
				if (type == 5) {
					int bx = f.readShort(), by = f.readShort(), bz = f.readShort(), mode = f.readByte(), block = f.readByte();
					if (bx < 0 || by < 0 || bz < 0 || bx >= sx || by >= sy || bz >= sz) return;
					blocks[(by * sz + bz) * sx + bx] = (byte) (mode == 0 ? 0 : block);
					sendAll(null, packet(6, (short) bx, (short) by, (short) bz, blocks[(by * sz + bz) * sx + bx]));
				} else if (type == 8) {
					f.readByte();
					x = f.readShort();
					y = f.readShort();
					z = f.readShort();
					yaw = f.readByte();
					pitch = f.readByte();
					sendAll(this, packet(8, (byte) pid, x, y, z, yaw, pitch));
				} else {
					String text = new String(b, 1, 64, StandardCharsets.UTF_8).trim();
					if (text.startsWith("/")) {
						command(text);
					} else if (!text.isEmpty()) {
						sendAll(null, chat(pid, "&f" + name + ": " + text));
					}
				}
			}
		}

		private void command(String text) {
			String cmd = text.split(" ")[0];
			if (cmd.equals("/help")) {
				send(chat(-1, "&eCommands: /help, /who"));
			} else if (cmd.equals("/who")) {
				List<String> names = new ArrayList<String>();
				for (Player p : players) {
					if (p != null) names.add(p.name);
				}
				send(chat(-1, "&ePlayers: " + String.join(", ", names)));
			} else if (!cmd.equals("/womid")) {
				send(chat(-1, "&cUnknown command: " + cmd));
			}
		}
	}
}
