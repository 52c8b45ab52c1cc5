/* Stand-in for the host game's GUI drawing base: only the members this project calls. */
package com.mojang.minecraft.gui;

import com.mojang.minecraft.render.Tessellator;

import org.lwjgl.opengl.GL11;

public class Gui {
	public float zLevel;

	/** Draws part of the bound 256x256 texture; u, v and sizes in its pixels. */
	public void drawTexturedRect(int x, int y, int u, int v, int w, int h) {
		float f = 1 / 256F;
		Tessellator t = Tessellator.INSTANCE;
		t.reset();
		t.addPoint(x, y + h, zLevel, u * f, (v + h) * f);
		t.addPoint(x + w, y + h, zLevel, (u + w) * f, (v + h) * f);
		t.addPoint(x + w, y, zLevel, (u + w) * f, v * f);
		t.addPoint(x, y, zLevel, u * f, v * f);
		t.flush();
	}

	/** Fills a rectangle in an 0xAARRGGBB colour. */
	public void fillRect(int x1, int y1, int x2, int y2, int argb) {
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glColor4f((argb >> 16 & 255) / 255F, (argb >> 8 & 255) / 255F, (argb & 255) / 255F, (argb >>> 24) / 255F);
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex3f(x1, y2, zLevel);
		GL11.glVertex3f(x2, y2, zLevel);
		GL11.glVertex3f(x2, y1, zLevel);
		GL11.glVertex3f(x1, y1, zLevel);
		GL11.glEnd();
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glColor4f(1F, 1F, 1F, 1F);
	}
}
