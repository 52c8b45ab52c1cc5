/*
 * Stand-in for the host game's menu base: only the members this project calls. The game loop
 * calls a(mouseX, mouseY) on Minecraft.o once a frame on the GL thread, after the HUD is drawn.
 */
package com.mojang.minecraft.gui;

public class o {
	public o() {
	}

	public void a(int x, int y) {
	}
}
