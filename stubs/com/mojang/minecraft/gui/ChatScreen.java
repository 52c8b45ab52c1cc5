/*
 * Stand-in for the host game's chat input screen: only the members this project calls, plus what
 * the stand-in needs. Enter sends the typed line through Minecraft.sendChat, Escape drops it.
 */
package com.mojang.minecraft.gui;

import com.mojang.minecraft.Minecraft;

import org.lwjgl.input.Keyboard;

public class ChatScreen extends Gui {
	private Minecraft mc;
	public String line = "";

	public ChatScreen(Minecraft mc) {
		this.mc = mc;
	}

	public void keyTyped(char ch, int key) {
		if (key == Keyboard.KEY_ESCAPE) {
			mc.setScreen(null);
		} else if (key == Keyboard.KEY_RETURN) {
			mc.setScreen(null);
			if (line.trim().length() > 0)
				mc.sendChat(line.trim());
		} else if (key == Keyboard.KEY_BACK) {
			if (line.length() > 0)
				line = line.substring(0, line.length() - 1);
		} else if (ch >= 32 && ch < 127 && line.length() < 64) {
			line += ch;
		}
	}

	/** Draws the input line at the bottom of a screen of the given GUI size. */
	public void render(int width, int height) {
		fillRect(2, height - 14, width - 2, height - 2, 0x80000000);
		String cursor = System.currentTimeMillis() / 300 % 2 == 0 ? "_" : "";
		mc.fontRenderer.shadow("> " + line + cursor, 4, height - 12, 0xE0E0E0);
	}
}
