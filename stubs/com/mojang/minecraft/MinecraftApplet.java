/*
 * Stand-in for the host game's applet: only the members this project calls, plus what the
 * stand-in needs. init() makes the canvas and the game object at once, without any display; the
 * game thread starts once the canvas is shown and ends (closing the display) on stop, destroy or
 * when the canvas is taken off screen. Without a "server" parameter the game is singleplayer on a
 * generated flat level.
 */
package com.mojang.minecraft;

import com.mojang.minecraft.level.Level;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

public class MinecraftApplet extends Applet {
	private Canvas canvas;
	private l minecraft;
	private Thread thread;

	public void init() {
		canvas = new Canvas() {
			public void addNotify() {
				super.addNotify();
				startGame();
			}

			public void removeNotify() {
				stopGame();
				super.removeNotify();
			}
		};
		minecraft = new l(canvas, getWidth(), getHeight());
		minecraft.username = parameter("username");
		minecraft.sessionId = parameter("sessionid");
		minecraft.mppass = parameter("mppass");
		minecraft.server = parameter("server");
		minecraft.hasPaid = "true".equals(parameter("haspaid"));
		try {
			minecraft.port = Integer.parseInt(parameter("port"));
		} catch (NumberFormatException e) {
			minecraft.port = 25565;
		}
		if (minecraft.server == null)
			minecraft.setLevel(Level.generateFlat());
		canvas.setBackground(Color.BLACK);
		canvas.setFocusable(true);
		canvas.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent ev) {
				minecraft.b = canvas.getWidth();
				minecraft.c = canvas.getHeight();
			}
		});
		setLayout(new BorderLayout());
		add(canvas, BorderLayout.CENTER);
		validate();
	}

	/** getParameter, or null when the applet has no stub (plain use outside a browser). */
	private String parameter(String name) {
		try {
			return getParameter(name);
		} catch (NullPointerException e) {
			return null;
		}
	}

	public void start() {
		if (canvas != null && canvas.isDisplayable())
			startGame();
	}

	public void stop() {
		stopGame();
	}

	public void destroy() {
		stopGame();
	}

	private synchronized void startGame() {
		if (thread != null || minecraft == null)
			return;
		minecraft.running = true;
		thread = new Thread(minecraft, "Game thread");
		thread.start();
	}

	/** Ends the game thread, which closes the display, and waits for it. */
	private void stopGame() {
		Thread t;
		synchronized (this) {
			t = thread;
			thread = null;
		}
		if (t == null)
			return;
		minecraft.running = false;
		if (t != Thread.currentThread()) {
			try {
				t.join(10000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
