/*
 * Wraps a SocketChannel and sits between the game and the server, splitting each direction's byte
 * stream into fixed-length packets keyed by their first byte. Whole packets are copied one at a
 * time into copyBuffer, where passServerCommand or passClientCommand act on them and decide
 * whether they are forwarded; partial packets wait for more bytes. Server packets reset and fetch
 * the config on welcome, keep the user set and may start texture downloads, while client chat
 * starting with /client changes preferences locally. Stored environment values are applied on a
 * later client position packet, after the server sends id 0x4.
 */
package mcdz;

import com.mojang.minecraft.l;
import com.mojang.minecraft.level.Level;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Set;

public class ProxySocketChannel extends SocketChannel {
	public SocketChannel backing;
	/**
	 * Holds server bytes that do not yet form a whole packet; it stays in write mode between read
	 * calls.
	 */
	private ByteBuffer readBuffer;
	/**
	 * Holds client bytes not yet accepted by the backing channel; it stays in read mode (flipped)
	 * between write calls.
	 */
	private ByteBuffer writeBuffer;
	/**
	 * Holds exactly one packet at a time; its 1028 bytes match the largest size commandSize
	 * returns (id 0x3).
	 */
	private byte[] copyBuffer;
	private boolean usingEnvironment;
	/**
	 * Set by a server 0x4 packet and cleared only when a client 0x8 packet arrives while no skin
	 * dialog is visible.
	 */
	private boolean setEnvironmentOnMove;
	private SkinDialog skinDialog;
	private String terrainId;
	private String edgeId;
	private String sideId;
	/**
	 * Count of consecutive identical client position packets dropped, compared with lastLoc.
	 */
	private int repeatCount;
	private long lastLoc;
	
	public ProxySocketChannel(SocketChannel delegate) {
		super(delegate.provider());
		System.out.println("Proxy created!");
		
		readBuffer = ByteBuffer.allocate(1024 * 1024);
		writeBuffer = ByteBuffer.allocate(1024 * 1024);
		copyBuffer = new byte[1028];
		usingEnvironment = false;
		setEnvironmentOnMove = false;
		terrainId = edgeId = sideId = null;
		repeatCount = 0;
		lastLoc = 0;
		
		backing = delegate;
		// Clearing and then flipping writeBuffer leaves it empty in read mode, so the compact at
		// the start of the first write call keeps nothing and reopens the whole buffer.
		readBuffer.clear();
		writeBuffer.clear();
		writeBuffer.flip();
		
		// Make sure UI is on
		Wom.PREFERENCES.put("client.ui", "on");
		Wom.needsUpdate = true;
	}
	
	@Override
	protected void implCloseSelectableChannel() {
		throw new RuntimeException("Not implemented: implCloseSelectableChannel");
	}
	
	@Override
	protected void implConfigureBlocking(boolean block) {
		throw new RuntimeException("Not implemented: implConfigureBlocking");
	}
	
	@Override
	public Socket socket() {
		return backing.socket();
	}
	
	@Override
	public boolean isConnected() {
		return backing.isConnected();
	}
	
	@Override
	public boolean isConnectionPending() {
		return backing.isConnectionPending();
	}
	
	@Override
	public boolean connect(SocketAddress remote) throws IOException {
		return backing.connect(remote);
	}
	
	@Override
	public boolean finishConnect() throws IOException {
		return backing.finishConnect();
	}
	
	/**
	 * Returns this rather than the backing channel so chained calls stay on the proxy.
	 */
	@Override
	public SocketChannel bind(SocketAddress local) throws IOException {
		backing.bind(local);
		return this;
	}
	
	@Override
	public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
		backing.setOption(name, value);
		return this;
	}
	
	@Override
	public <T> T getOption(SocketOption<T> name) throws IOException {
		return backing.getOption(name);
	}
	
	@Override
	public Set<SocketOption<?>> supportedOptions() {
		return backing.supportedOptions();
	}
	
	@Override
	public SocketChannel shutdownInput() throws IOException {
		backing.shutdownInput();
		return this;
	}
	
	@Override
	public SocketChannel shutdownOutput() throws IOException {
		backing.shutdownOutput();
		return this;
	}
	
	@Override
	public SocketAddress getRemoteAddress() throws IOException {
		return backing.getRemoteAddress();
	}
	
	@Override
	public SocketAddress getLocalAddress() throws IOException {
		return backing.getLocalAddress();
	}
	
	@Override
	public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
		return backing.read(dsts, offset, length);
	}
	
	@Override
	public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
		return backing.write(srcs, offset, length);
	}
	
	// Full packet length in bytes, including the id byte; 0 for unknown ids
	public static int commandSize(byte command){
		switch(command) {
		case 0x1:
			return 1;
		case 0x2:
			return 1;
		case 0x3:
			return 1028;
		case 0x4:
			return 7;
		case 0x5:
			return 9;
		case 0x6:
			return 8;
		case 0x8:
			return 10;
		case 0x9:
			return 7;
		case 0xA:
			return 5;
		case 0xB:
			return 4;
		case 0xC:
			return 2;
		case 0xD:
			return 2 + 64;
		case 0xE:
			return 1 + 16 + 16 + 16 + 16;
		case 0xF:
			return 2;
		case 0x0:
			return 1 + 2 + 64 + 64;
		case 0x7:
			KPlayer.checkHacks = true;
			return 74;
		default:
			return 0;
		}
	}

	/**
	 * Reads whatever the backing channel has, then forwards only whole packets that
	 * passServerCommand accepts. The returned count covers every whole packet consumed, forwarded
	 * or not. An incomplete tail is kept for the next call by compact.
	 */
	@Override
	public int read(ByteBuffer dst) throws IOException {
		if(backing.read(readBuffer) == -1)
			return -1; // the server closed; what is left is never a whole packet
		readBuffer.flip();
		int read = 0;
		while(readBuffer.hasRemaining()) {
			byte cmd = readBuffer.get(readBuffer.position());
			int len = commandSize(cmd);
			// An unknown id makes the remaining stream impossible to split, so the read fails
			// instead of guessing a length.
			if(len <= 0)
				throw new IOException("Unknown packet id from server: " + cmd);
			if(readBuffer.remaining() < len)
				break;
			readBuffer.get(copyBuffer, 0, len);
			if(passServerCommand())
				dst.put(copyBuffer, 0, len);
			read += len;
		}
		readBuffer.compact();
		return read;
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		// Compact moves any unsent bytes to the front and returns the buffer to write mode before
		// new packets are appended.
		writeBuffer.compact();
		int written = 0;
		while(src.hasRemaining()) {
			byte cmd = src.get(src.position());
			int len = commandSize(cmd);
			if(len <= 0)
				throw new IOException("Unknown packet id from client: " + cmd);
			// A trailing partial packet is left in src, unconsumed, and is not counted in the
			// returned value.
			if(src.remaining() < len)
				break;
			src.get(copyBuffer, 0, len);
			if(passClientCommand())
				writeBuffer.put(copyBuffer, 0, len);
			written += len;
		}
		writeBuffer.flip();
		// Only one write is attempted; any bytes the backing channel does not take stay in
		// writeBuffer for the next call.
		backing.write(writeBuffer);
		return written;
	}
	
	/**
	 * Keeps only hexadecimal digits, so "ab/../cd" becomes "abcd".
	 */
	private static String sanitize(String in) {
		return in.replaceAll("[^0-9a-fA-F]+", "");
	}
	
	/**
	 * Creates the target if needed and copies the whole source in one transfer. On an IOException
	 * the partial target is deleted and the error is only printed, so callers are not told of a
	 * failure.
	 */
	public static void copyFile(File in, File out) {
		FileChannel ic = null;
		FileChannel oc = null;
		System.out.println("Copy " + in + " to " + out);
		try {
			if(!out.exists())
				out.createNewFile();
			ic = new FileInputStream(in).getChannel();
			oc = new FileOutputStream(out).getChannel();
			oc.transferFrom(ic, 0, ic.size());
			if (ic != null) ic.close();
			if (oc != null) oc.close();
		} catch (IOException e) {
			out.delete();
			System.out.println("IO Error copying file: " + e);
		}
		try { if (ic != null) ic.close(); } catch (Exception ex) { }
		try { if (oc != null) oc.close(); } catch (Exception ex) { }
	}

	/**
	 * Inspects the packet in copyBuffer and returns false to drop it before the game sees it. It
	 * may rewrite copyBuffer in place, so it must run before the packet is copied to dst.
	 */
	private boolean passServerCommand() {
		if(copyBuffer[0] == 0x0) {
			String name = new String(copyBuffer, 2, 64);
			String msg = new String(copyBuffer, 66, 64);
			// Reset some stuff on welcome
			Wom.serverConfig.clear();
			usingEnvironment = false;
			
			// Clear autofolder
			File autoFolder = new File(System.getProperty("com.wom.autoFolder"));
			// Files that cannot be deleted are renamed to name.bak instead, so a stale texture is
			// not reused under its old name.
			for(File f : autoFolder.listFiles())
				if(!f.delete()) {
					System.out.println("Failed to clean auto file: " + f);
					File backup = new File(autoFolder, f.getName() + ".bak");
					if(!f.renameTo(backup))
						System.out.println("Failed to rename auto file: " + f + " to " + backup);
				}

			// Flush chat
			l mc = WomApplet.minecraft;
			mc.g.b.a.clear();

			// Parse usual cfg
			int idx = msg.indexOf("cfg=");
			if(idx > -1) {
				// Takes the text after "cfg=" up to the next space, so "Hi cfg=host/a.cfg x"
				// yields "host/a.cfg", and $U is replaced with the username.
				msg = msg.substring(idx + 4).split(" ")[0];
				String url = "http://" + msg.replace("$U", Wom.wom.myUsername);
				System.out.println("Fetching config from: " + url);
				Wom.serverConfig = ServerDialog.fetchConfig(url);
				
				
				if(Wom.serverConfig.containsKey("server.detail")) {
					// Padding with 64 spaces ensures the string has at least 64 chars, so getBytes
					// can always fill message bytes 66 to 129 and a short detail overwrites the
					// whole old message.
					String setMsg = Wom.serverConfig.get("server.detail") +
							"                                                                ";
					setMsg.getBytes(0, 64, copyBuffer, 66);
				}
				
				String skin = Wom.PREFERENCES.get("pref.autoskin", "no");
				// "never" skips textures, "yes" downloads at once, and any other value opens a
				// dialog, but only when at least one environment key is present.
				if(!skin.equals("never")) {
					boolean always = skin.equals("yes");
					
					terrainId = (String) Wom.serverConfig.get("environment.terrain");
					edgeId = (String) Wom.serverConfig.get("environment.edge");
					sideId = (String) Wom.serverConfig.get("environment.side");
					
					if(terrainId != null || edgeId != null || sideId != null || Wom.serverConfig.containsKey("environment.level") ||
							Wom.serverConfig.containsKey("environment.fog") || Wom.serverConfig.containsKey("environment.sky") ||
							Wom.serverConfig.containsKey("environment.cloud"))
						if(!always)
							skinDialog = new SkinDialog(this);
						else
							downloadSkin();
				}
			}
			
			// Send WoMID
			if(Wom.serverConfig.containsKey("server.sendwomid")) {
				// Builds a 66-byte 0xD chat packet and writes it straight to the backing channel,
				// not through writeBuffer.
				byte[] data = new byte[2 + 64];
				data[0] |= 0xD;
				data[1] |= (byte)0xFF;
				String msg2 = "/womid " + MainPlayer.version;
				msg2.getBytes(0, msg2.length(), data, 2);
				try {
					backing.write(ByteBuffer.wrap(data));
				} catch(IOException ex) { }
			}
			
			// Set server name
			if(!Wom.serverConfig.containsKey("server.name"))
				Wom.serverConfig.put("server.name", name.trim());
		} else if(copyBuffer[0] == 0x2) {
			WomApplet.minecraft.x = true;
		} else if(copyBuffer[0] == 0x4) {
			// Mark change env on move
			setEnvironmentOnMove = true;
		} else if(copyBuffer[0] == 0xD) {
			String msg = new String(copyBuffer, 2, 64);
			if(msg.startsWith("^detail.")) {
				// The leading '^' is dropped and the text is split at the first '=' only, so
				// "^detail.user.join=&aBob" gives key "detail.user.join" and value "&aBob", stored
				// in the user set as "aBob".
				String args[] = msg.substring(1).split("=", 2);
				if(args.length > 1) {
					if(args[0].equals("detail.user.reset")) {
						Wom.userSet.clear();
					} else if(args[0].equals("detail.user.here")) {
						Wom.userSet.add(stripColors(args[1].trim()));
					} else if(args[0].equals("detail.user.join")) {
						Wom.userSet.add(stripColors(args[1].trim()));
						Wom.addAlert(args[1].trim() + " has joined");
					} else if(args[0].equals("detail.user.part")) {
						Wom.userSet.remove(stripColors(args[1].trim()));
						Wom.addAlert(args[1].trim() + " has left");
					} else if(args[0].equals("detail.user.alert")) {
						Wom.addAlert(args[1].trim());
					} else {
						Wom.serverConfig.put(args[0].trim(), args[1].trim());
					}
				} else {
					// With no '=' the key is removed, which lets the server unset a config value.
					Wom.serverConfig.remove(args[0].trim());
				}
				// Detail messages are consumed here and never shown as chat.
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Inspects the client packet in copyBuffer and returns false to keep it from the server; each
	 * recognised /client command saves a preference and prints a confirmation locally.
	 */
	private boolean passClientCommand() {
		if(copyBuffer[0] == 0xD) {
			String msg = new String(copyBuffer, 2, 64).trim();
			System.out.println("Player sent message: " + msg);
			if(msg.startsWith("/client")) {
				if(msg.equals("/client smooth on")) {
					Wom.PREFERENCES.put("client.smooth", "on");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Enabling mouse smoothing");
				} else if(msg.equals("/client smooth off")) {
					Wom.PREFERENCES.put("client.smooth", "off");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Disabling mouse smoothing");
				} else if(msg.equals("/client ui on")) {
					Wom.PREFERENCES.put("client.ui", "on");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Enabling UI");
				} else if(msg.equals("/client ui off")) {
					Wom.PREFERENCES.put("client.ui", "off");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Disabling UI");
				} else if(msg.equals("/client chattimes on")) {
					Wom.PREFERENCES.put("client.chattimes", "on");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Enabling chat timestamps");
				} else if(msg.equals("/client chattimes off")) {
					Wom.PREFERENCES.put("client.chattimes", "off");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Disabling chat timestamps");
				} else if(msg.equals("/client chatbg on")) {
					Wom.PREFERENCES.put("client.chatbg", "on");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Enabling chat background");
				} else if(msg.equals("/client chatbg talk")) {
					Wom.PREFERENCES.put("client.chatbg", "talk");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Enabling chat background when talking");
				} else if(msg.equals("/client chatbg off")) {
					Wom.PREFERENCES.put("client.chatbg", "off");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Disabling chat background");
				} else if(msg.equals("/client immovable on")) {
					Wom.PREFERENCES.put("client.immovable", "on");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Disabling player push");
				} else if(msg.equals("/client immovable talk")) {
					Wom.PREFERENCES.put("client.immovable", "talk");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Disabling player push when talking");
				} else if(msg.equals("/client immovable off")) {
					Wom.PREFERENCES.put("client.immovable", "off");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Enabling player push (default)");
				} else if(msg.equals("/client hacks on")) {
					Wom.PREFERENCES.put("client.hacks", "on");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Client hacks will be reenabled next restart");
				} else if(msg.equals("/client hacks off")) {
					Wom.PREFERENCES.put("client.hacks", "off");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Client hacks will be disabled next restart");
				}else if(msg.equals("/client colors new")) {
					Wom.PREFERENCES.put("client.colors", "new");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Enabling new color scheme");
				}else if(msg.equals("/client colors old")) {
					Wom.PREFERENCES.put("client.colors", "old");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Enabling old color scheme");
				}else if(msg.equals("/client colors beta")) {
					Wom.PREFERENCES.put("client.colors", "beta");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Enabling beta color scheme");
				} else if(msg.equals("/client skin ask")) {
					Wom.PREFERENCES.put("pref.autoskin", "ask");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Skinning: ASK");
				} else if(msg.equals("/client skin always")) {
					Wom.PREFERENCES.put("pref.autoskin", "yes");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Skinning: ALWAYS");
				} else if(msg.equals("/client skin never")) {
					Wom.PREFERENCES.put("pref.autoskin", "never");
					WomApplet.minecraft.w.a("&5<CLIENT> &6Skinning: NEVER");
				} else if(msg.startsWith("/client scale ")) {
					float scale = 0f;
					try {
						// The text after "/client scale " is parsed as a percentage, so "/client
						// scale 150" stores "1.5". A bare "/client scale" is trimmed, fails the
						// prefix test and shows the help instead.
						scale = Float.parseFloat(msg.substring(14).trim());
					} catch(NumberFormatException ex) {
						scale = 100f;
					}
					// Unparseable or out-of-range values fall back to 100, stored as "1.0".
					if(scale < 10f || scale > 300f)
						scale = 100f;
					Wom.PREFERENCES.put("pref.fontscale", String.valueOf(scale / 100f));
					WomApplet.minecraft.w.a("&5<CLIENT> &6Font scale: " + scale + "%");
				} else {
					WomApplet.minecraft.w.a("&5<CLIENT> &6Commands:");
					WomApplet.minecraft.w.a("     &f/client smooth &bon|off");
					WomApplet.minecraft.w.a("     &f/client ui &bon|off");
					WomApplet.minecraft.w.a("     &f/client skin &bask|always|never");
					WomApplet.minecraft.w.a("     &f/client chattimes &bon|off");
					WomApplet.minecraft.w.a("     &f/client chatbg &bon|off|talk");
					WomApplet.minecraft.w.a("     &f/client colors &bnew|old|beta");
					WomApplet.minecraft.w.a("     &f/client scale &cNUMBER &e- default = 100");
					WomApplet.minecraft.w.a("     &f/client hacks &bon|off");
					WomApplet.minecraft.w.a("     &f/client immovable &bon|off|talk");
				}
				// Each /client message, help included, is dropped and flags preferences for an
				// update.
				Wom.needsUpdate = true;
				return false;
			}
		} else if(copyBuffer[0] == 0x8) {
			// Bytes 2 to 9 are packed big-endian into one long, so two packets compare equal only
			// when all eight bytes match.
			long now = (((long)copyBuffer[2] & 0xFF) << 56) | (((long)copyBuffer[3] & 0xFF) << 48) |
					(((long)copyBuffer[4] & 0xFF) << 40) | (((long)copyBuffer[5] & 0xFF) << 32) |
					(((long)copyBuffer[6] & 0xFF) << 24) | (((long)copyBuffer[7] & 0xFF) << 16) |
					(((long)copyBuffer[8] & 0xFF) << 8) | ((long)copyBuffer[9] & 0xFF);
			// Waits until any skin dialog is closed and the game field holding the Level is set;
			// otherwise the request stays pending and the repeat check runs instead.
			if(setEnvironmentOnMove && (skinDialog == null || !skinDialog.isVisible()) && WomApplet.minecraft.d != null) {
				setEnvironmentOnMove = false;
				skinDialog = null;
				if(usingEnvironment) {
					l mc = WomApplet.minecraft;
				    Level level = mc.d;
					HashMap env = Wom.serverConfig;
					int value;
					// Negative values leave a setting unchanged, and one non-numeric value stops
					// the settings after it, for example a bad fog value also skips sky and cloud.
					try {
						if(env.containsKey("environment.level")) {
							value = Integer.parseInt((String) env.get("environment.level"));
							if(value >= 0) level.waterLevel = value;
						}
						if(env.containsKey("environment.fog")) {
							value = Integer.parseInt((String) env.get("environment.fog"));
							if(value >= 0) level.fogColor = value;
						}
						if(env.containsKey("environment.sky")) {
							value = Integer.parseInt((String) env.get("environment.sky"));
							if(value >= 0) level.skyColor = value;
						}
						if(env.containsKey("environment.cloud")) {
							value = Integer.parseInt((String) env.get("environment.cloud"));
							if(value >= 0) level.cloudColor = value;
						}
					} catch(NumberFormatException ex) {
						System.out.println("Bad environment value from server: " + ex);
					}
					mc.g.b.a.clear();
					new KMenu(Wom.applet.getMinecraft(), "reinit");
				}
			} else if(now == lastLoc) {
				if(repeatCount++ < 50) // Drop repeated identical positions, passing every fifty-first
					return false;
			}
			repeatCount = 0;
			lastLoc = now;
		}
		return true;
	}
	
	/**
	 * Marks the environment as in use, then for each id the server gave copies a cached texture,
	 * fetching it first if absent, into the auto folder as terrain.png, water.png or rock.png. Ids
	 * are reduced to hex digits before being used in a file name or query.
	 */
	public void downloadSkin() {
		usingEnvironment = true;
		File autodir = new File(System.getProperty("com.wom.autoFolder"));
		File skindir = new File(System.getProperty("com.wom.skinFolder"));
		if(terrainId != null) {
			terrainId = sanitize(terrainId);
			File target = new File(autodir, "terrain.png");
			File source = new File(skindir, "terrain-" + terrainId);
			if(!source.exists()) {
				System.out.println("Fetchimg file to " + source);
				ServerDialog.fetchUrl(source, "http://files.texturehost.example/skin.php?type=terrain&id=" + URLEncoder.encode(terrainId), "");
				System.out.println("Fetched file to " + source);
			}
			System.out.println("Copying " + source + " to " + target);
			copyFile(source, target);
			System.out.println("Copied " + source + " to " + target);
		}
		if(edgeId != null) {
			edgeId = sanitize(edgeId);
			File target = new File(autodir, "water.png");
			File source = new File(skindir, "edge-" + edgeId);
			if(!source.exists())
				ServerDialog.fetchUrl(source, "http://files.texturehost.example/skin.php?type=edge&id=" + URLEncoder.encode(edgeId), "");
			copyFile(source, target);
		}
		if(sideId != null) {
			sideId = sanitize(sideId);
			File target = new File(autodir, "rock.png");
			File source = new File(skindir, "side-" + sideId);
			if(!source.exists())
				ServerDialog.fetchUrl(source, "http://files.texturehost.example/skin.php?type=side&id=" + URLEncoder.encode(sideId), "");
			copyFile(source, target);
		}
	}

	/**
	 * Drops each '&' together with the character after it, so "&cHi &eyou" becomes "Hi you", and a
	 * trailing '&' is just removed.
	 */
	public static String stripColors(String str) {
		char[] orig = str.toCharArray();
		String out = "";
		for (int i = 0; i < orig.length; i++) {
			char c = orig[i];
			if (c == '&')
				i++;
			else
				out += c;
		}
		return out;
	}
}
