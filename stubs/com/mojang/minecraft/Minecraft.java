/*
 * Stand-in for the host game's main object and game loop: only the members this project calls,
 * plus what the stand-in needs. run() is the game thread: it opens an LWJGL display inside the
 * canvas, then ticks 20 times a second (network, then the player held in f) and draws every frame:
 * a flat top-down map of the level, the project's InGameHud, the open chat line, then the menu o.
 *
 * Keys (LWJGL Keyboard codes), read on the game thread:
 *   W or Up arrow      walk forward
 *   S or Down arrow    walk back
 *   A or Left arrow    step left
 *   D or Right arrow   step right
 *   Space              jump
 *   left mouse click   grab the mouse (on the game view)
 *   mouse movement     turn, look up and down (while the mouse is grabbed)
 *   Escape             release the mouse; in chat: close the chat without sending
 *   T                  open the chat line
 *   Enter              in chat: send the line
 *   Backspace          in chat: delete the last character
 *   Tab (held)         list of connected players (drawn by InGameHud)
 */
package com.mojang.minecraft;

import com.mojang.a.a;
import com.mojang.minecraft.gamemode.GameMode;
import com.mojang.minecraft.gui.ChatScreen;
import com.mojang.minecraft.gui.FontRenderer;
import com.mojang.minecraft.gui.Gui;
import com.mojang.minecraft.gui.InGameHud;
import com.mojang.minecraft.gui.o;
import com.mojang.minecraft.level.Level;
import com.mojang.minecraft.player.Player;
import com.mojang.minecraft.render.Renderer;
import com.mojang.minecraft.render.TextureManager;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.util.List;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

public class Minecraft implements Runnable {
	/** The newest game object; a network manager made right after it belongs to it. */
	public static volatile Minecraft current;

	/** Width and height of the game view in pixels. */
	public volatile int b, c;
	public volatile Level d;
	public Renderer e;
	/** The local player; the project may swap in its own, and the loop drives whatever is here. */
	public volatile Player f;
	public Player player;
	public ChatView g = new ChatView();
	public volatile o o;
	public Chat w = new Chat();
	/** Set while a level is being received. */
	public volatile boolean x;
	public Net y = new Net();

	public GameSettings settings = new GameSettings();
	public TextureManager textureManager = new TextureManager(settings);
	public FontRenderer fontRenderer = new FontRenderer(textureManager);
	public Renderer renderer;
	/** The network manager once connected, else null. */
	public a playerList;
	public GameMode gameMode = new GameMode();
	public String debugText = "";
	public volatile Gui currentScreen;
	public InGameHud hud;

	/** Applet parameters, filled by MinecraftApplet.init. */
	public String username, sessionId, mppass, server;
	public int port;
	public boolean hasPaid;
	/** Shown over the view once the server is gone. */
	public volatile String disconnectReason;
	public Canvas canvas;
	volatile boolean running;
	private int hudWidth, hudHeight;

	/** g.b.a: the chat lines, the same list as the HUD's chatLog. */
	public static class ChatView {
		public ChatLines b = new ChatLines();
	}

	public static class ChatLines {
		public List a;
	}

	/** w.a(line) adds a chat line. */
	public class Chat {
		public void a(String line) {
			hud.addChatMessage(line);
		}
	}

	/** y.b: the connection; y.e: set by the project after it reloaded the level's textures. */
	public static class Net {
		public volatile a b;
		public volatile boolean e;
	}

	public Minecraft(Canvas canvas, int width, int height) {
		this.canvas = canvas;
		b = width;
		c = height;
		e = renderer = new Renderer(this);
		f = player = new Player(null);
		hud = new InGameHud(this, width, height);
		hudWidth = width;
		hudHeight = height;
		g.b.a = hud.chatLog;
		current = this;
	}

	/** Makes the level current and puts the player at its spawn; null while none is loaded. */
	public void setLevel(Level level) {
		Level old = d;
		if (old != null)
			old.removeListener$74652038(e);
		Player p = f;
		if (level != null) {
			level.rendererContext$5cd64a7f = e;
			if (p != null) {
				p.level = level;
				p.setPos(level.xSpawn + 0.5F, level.ySpawn + p.heightOffset, level.zSpawn + 0.5F);
				p.xo = p.x;
				p.yo = p.y;
				p.zo = p.z;
				p.yRot = p.yRotO = level.rotSpawn;
			}
		}
		d = level;
	}

	/** Sends a chat line to the server, or shows it when there is none. */
	public void sendChat(String line) {
		a net = y.b;
		if (net != null && net.isConnected())
			net.sendChat(line);
		else
			w.a(line);
	}

	public void setScreen(Gui screen) {
		currentScreen = screen;
		Keyboard.enableRepeatEvents(screen != null);
		Player p = f;
		if (p != null)
			p.releaseAllKeys();
		if (screen != null)
			Mouse.setGrabbed(false);
	}

	public void run() {
		boolean created = false;
		try {
			while (running && !(canvas.isDisplayable() && canvas.getWidth() > 0 && canvas.getHeight() > 0))
				Thread.sleep(20);
			if (!running)
				return;
			Display.setParent(canvas);
			for (int attempt = 1; !created; attempt++) {
				try {
					Display.create();
					created = true;
				} catch (LWJGLException ex) {
					System.out.println("create attempt " + attempt + ": " + ex);
					if (attempt >= 3)
						throw ex;
					Thread.sleep(200);
				}
			}
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					canvas.requestFocus();
				}
			});
			long last = System.nanoTime(), second = System.currentTimeMillis();
			double ticks = 0;
			int frames = 0;
			while (running) {
				long now = System.nanoTime();
				ticks = Math.min(ticks + (now - last) / 50e6, 10);
				last = now;
				for (; ticks >= 1; ticks--)
					tick();
				input();
				render((float) ticks);
				Display.update();
				Display.sync(60);
				frames++;
				if (System.currentTimeMillis() - second >= 1000) {
					debugText = frames + " fps";
					frames = 0;
					second = System.currentTimeMillis();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (created) {
				if (Mouse.isCreated())
					Mouse.setGrabbed(false);
				Display.destroy();
			}
		}
	}

	private void tick() {
		a net = y.b;
		if (net != null) {
			net.minecraft = this;
			playerList = net;
			net.tick();
		}
		y.e = false;
		Player p = f;
		player = p;
		if (p != null && d != null && !x)
			p.aiStep();
		hud.tickCount++;
	}

	private void input() {
		boolean grabbed = Mouse.isGrabbed();
		if (grabbed && !Display.isActive()) {
			Mouse.setGrabbed(false);
			grabbed = false;
		}
		while (Mouse.next()) {
			if (Mouse.getEventButton() == 0 && Mouse.getEventButtonState() && !grabbed && currentScreen == null) {
				Mouse.setGrabbed(true);
				grabbed = true;
			}
		}
		int dx = Mouse.getDX(), dy = Mouse.getDY();
		Player p = f;
		if (grabbed && p != null)
			p.turn(dx, dy);
		while (Keyboard.next()) {
			int key = Keyboard.getEventKey();
			boolean down = Keyboard.getEventKeyState();
			if (currentScreen instanceof ChatScreen) {
				if (down)
					((ChatScreen) currentScreen).keyTyped(Keyboard.getEventCharacter(), key);
			} else if (down && key == Keyboard.KEY_ESCAPE) {
				Mouse.setGrabbed(false);
			} else if (down && key == Keyboard.KEY_T) {
				setScreen(new ChatScreen(this));
			} else if (p != null) {
				p.setKey(key, down);
			}
		}
	}

	private void render(float partialTicks) {
		if (b <= 0 || c <= 0) {
			b = Math.max(1, canvas.getWidth());
			c = Math.max(1, canvas.getHeight());
		}
		int width = b, height = c;
		if (width != hudWidth || height != hudHeight) {
			hudWidth = width;
			hudHeight = height;
			// a new size: a new HUD on the same chat list and settings
			InGameHud old = hud;
			hud = new InGameHud(this, width, height);
			hud.chatLog = old.chatLog;
			hud.uiIsOn = old.uiIsOn;
			hud.showTime = old.showTime;
			hud.talkBg = old.talkBg;
			hud.chatBg = old.chatBg;
			hud.tickCount = old.tickCount;
		}
		e.render(partialTicks, width, height);
		int scaledWidth = (int) Math.floor((float) width / (float) height * 240.0F);
		int mouseX = Mouse.getX() * scaledWidth / width, mouseY = 240 - Mouse.getY() * 240 / height - 1;
		hud.render(partialTicks, !Mouse.isGrabbed(), mouseX, mouseY);
		Gui screen = currentScreen;
		if (screen instanceof ChatScreen) {
			renderer.enableGuiMode();
			((ChatScreen) screen).render(scaledWidth, 240);
		}
		o menu = o;
		if (menu != null)
			menu.a(mouseX, mouseY);
	}
}
