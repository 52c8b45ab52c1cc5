/*
 * Stand-in for the host game's network manager: only the members this project calls, plus what
 * the stand-in needs. The constructor connects through the project's SocketConnection; tick()
 * (20 times a second from the game loop, or from a test) sends the identification once, decodes
 * whole packets from the server, sends the own position (packet 0x08) and flushes. Positions go
 * over the wire as blocks * 32, angles as degrees * 256 / 360. sendChat and tick take turns, since
 * a test sends chat from its own thread while the game loop ticks.
 */
package com.mojang.a;

import com.mojang.minecraft.Minecraft;
import com.mojang.minecraft.level.Level;
import com.mojang.minecraft.net.ErrorHandler;
import com.mojang.minecraft.net.NetworkPlayer;
import com.mojang.minecraft.net.Packet;
import com.mojang.minecraft.player.Player;
import com.mojang.net.SocketConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class a implements ErrorHandler {
	public SocketConnection connection;
	/** The game this connection belongs to: the newest one when created; the game loop sets it too. */
	public Minecraft minecraft;
	public String serverName = "", serverMotd = "";
	/** Level loading progress in percent from the last chunk. */
	public int levelProgress;
	/** Other players by id. */
	public Map<Integer, NetworkPlayer> players = new ConcurrentHashMap<Integer, NetworkPlayer>();
	private boolean identified;
	private ByteArrayOutputStream levelData;

	public a(String host, int port) throws IOException {
		minecraft = Minecraft.current;
		connection = new SocketConnection(host, port);
		connection.errorHandler = this;
	}

	public boolean isConnected() {
		return connection != null && connection.connected;
	}

	/** Own name first, then the other players' names. */
	public List getPlayers() {
		List names = new ArrayList();
		if (minecraft != null && minecraft.username != null)
			names.add(minecraft.username);
		for (NetworkPlayer p : players.values())
			names.add(p.name);
		return names;
	}

	public synchronized void sendChat(String message) {
		connection.send(Packet.CHAT, new Object[] {(byte) -1, message});
	}

	public synchronized void tick() {
		if (!isConnected())
			return;
		Minecraft mc = minecraft;
		try {
			if (!identified) {
				identified = true;
				connection.send(Packet.IDENT, new Object[] {(byte) 7, text(mc.username), text(mc.mppass), (byte) 0});
			}
			ByteBuffer in = connection.readBuffer;
			connection.channel.read(in);
			in.flip();
			while (in.hasRemaining() && connection.connected) {
				Packet packet = Packet.PACKETS[in.get(in.position()) & 255];
				if (packet == null)
					throw new IOException("Bad packet id " + in.get(in.position()));
				if (in.remaining() < packet.size)
					break;
				in.get();
				Object[] v = new Object[packet.fieldTypes.length];
				for (int i = 0; i < v.length; i++)
					v[i] = connection.readValue(packet.fieldTypes[i]);
				handle(mc, packet, v);
			}
			in.compact();
			Player p = mc.f;
			if (connection.connected && p != null && mc.d != null && !mc.x)
				connection.send(Packet.POSITION, new Object[] {(byte) -1, fixed(p.x), fixed(p.y), fixed(p.z), angle(p.yRot), angle(p.xRot)});
			ByteBuffer out = connection.writeBuffer;
			if (connection.connected && out.position() > 0) {
				out.flip();
				connection.channel.write(out);
				out.compact();
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	private void handle(Minecraft mc, Packet packet, Object[] v) throws IOException {
		int id = v.length > 0 && v[0] instanceof Byte ? (Byte) v[0] : 0;
		switch (packet.id) {
		case 0x00:
			serverName = (String) v[1];
			serverMotd = (String) v[2];
			break;
		case 0x02:
			mc.x = true;
			levelData = new ByteArrayOutputStream();
			levelProgress = 0;
			players.clear();
			break;
		case 0x03:
			if (levelData != null)
				levelData.write((byte[]) v[1], 0, Math.min(1024, Math.max(0, (Short) v[0])));
			levelProgress = (Byte) v[2] & 255;
			break;
		case 0x04:
			if (levelData == null)
				break;
			int w = (Short) v[0], d = (Short) v[1], h = (Short) v[2];
			DataInputStream data = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(levelData.toByteArray())));
			byte[] blocks = new byte[data.readInt()];
			data.readFully(blocks);
			data.close();
			levelData = null;
			if (blocks.length != w * d * h)
				blocks = java.util.Arrays.copyOf(blocks, w * d * h);
			Level level = new Level();
			level.name = serverName;
			level.createTime = System.currentTimeMillis();
			level.setData(w, d, h, blocks);
			level.xSpawn = w / 2;
			level.ySpawn = d;
			level.zSpawn = h / 2;
			mc.setLevel(level);
			mc.x = false;
			break;
		case 0x06:
			if (mc.d != null)
				mc.d.setTile((Short) v[0], (Short) v[1], (Short) v[2], (Byte) v[3] & 255);
			break;
		case 0x07:
			if (id == -1) {
				if (mc.d != null) {
					mc.d.xSpawn = (Short) v[2] / 32;
					mc.d.ySpawn = (int) ((Short) v[3] / 32F - 1.62F);
					mc.d.zSpawn = (Short) v[4] / 32;
					mc.d.rotSpawn = deg(v[5]);
				}
				place(mc.f, v, 2);
			} else {
				NetworkPlayer np = new NetworkPlayer(id, (String) v[1]);
				players.put(id, np);
				place(np, v, 2);
			}
			break;
		case 0x08:
			if (id == -1)
				place(mc.f, v, 1);
			else
				place(players.get(id), v, 1);
			break;
		case 0x09:
		case 0x0A:
		case 0x0B:
			NetworkPlayer np = players.get(id);
			if (np == null)
				break;
			if (packet.id != 0x0B) {
				np.x += (Byte) v[1] / 32F;
				np.y += (Byte) v[2] / 32F;
				np.z += (Byte) v[3] / 32F;
			}
			if (packet.id != 0x0A) {
				np.yRot = deg(v[v.length - 2]);
				np.xRot = deg(v[v.length - 1]);
			}
			break;
		case 0x0C:
			players.remove(id);
			break;
		case 0x0D:
			mc.w.a((String) v[1]);
			break;
		case 0x0E:
			disconnect((String) v[0]);
			break;
		case 0x0F:
			if (mc.f != null)
				mc.f.userType = id;
			break;
		}
	}

	/** Sets a player's position from fields x, y, z, yaw, pitch starting at v[at]. */
	private static void place(Object target, Object[] v, int at) {
		float x = (Short) v[at] / 32F, y = (Short) v[at + 1] / 32F, z = (Short) v[at + 2] / 32F;
		float yaw = deg(v[at + 3]), pitch = deg(v[at + 4]);
		if (target instanceof Player) {
			Player p = (Player) target;
			p.setPos(x, y, z);
			p.xo = x;
			p.yo = y;
			p.zo = z;
			p.xd = p.yd = p.zd = 0;
			p.yRot = p.yRotO = yaw;
			p.xRot = p.xRotO = pitch;
		} else if (target instanceof NetworkPlayer) {
			NetworkPlayer p = (NetworkPlayer) target;
			p.x = x;
			p.y = y;
			p.z = z;
			p.yRot = yaw;
			p.xRot = pitch;
		}
	}

	private static float deg(Object b) {
		return ((Byte) b & 255) * 360F / 256F;
	}

	private static byte angle(float degrees) {
		return (byte) Math.floor(degrees * 256F / 360F);
	}

	private static short fixed(float blocks) {
		return (short) Math.floor(blocks * 32F);
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	/** Closes the connection and shows the reason in chat and over the game view. */
	public void disconnect(String reason) {
		if (connection.connected)
			connection.close();
		System.out.println("Disconnected: " + reason);
		if (minecraft != null) {
			minecraft.disconnectReason = reason;
			minecraft.w.a("&cDisconnected: " + reason);
		}
	}

	public void handleError(Exception e) {
		e.printStackTrace();
		disconnect("Connection lost: " + e);
	}
}
