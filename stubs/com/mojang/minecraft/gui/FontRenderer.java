/*
 * Stand-in for the host game's text drawer: only the members this project calls, plus what the
 * stand-in needs. The glyphs of characters 0 to 255 are drawn with AWT into 16-pixel cells of a
 * 256x256 image, made into a texture on first use and drawn at 8 GUI units a line (times
 * userScale). "&" and a hex digit switch to one of 16 colours.
 */
package com.mojang.minecraft.gui;

import com.mojang.minecraft.render.Tessellator;
import com.mojang.minecraft.render.TextureManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.lwjgl.opengl.GL11;

public class FontRenderer {
	private static final int[] COLOURS = {
		0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
		0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
	};

	public float userScale = 1F;
	/** Colour scheme chosen by the project (0 old, 1 new, 2 beta); the stand-in has one. */
	public int colorType = 1;
	private TextureManager textures;
	private BufferedImage glyphs;
	/** Advance of each character in image pixels. */
	private int[] widths;
	private int texture = -1;

	public FontRenderer(TextureManager textures) {
		this.textures = textures;
	}

	private void prepare() {
		if (glyphs != null)
			return;
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 13);
		g.setFont(font);
		g.setColor(Color.WHITE);
		FontMetrics metrics = g.getFontMetrics();
		int[] w = new int[256];
		for (int ch = 32; ch < 256; ch++) {
			if (ch >= 127 && ch < 160)
				continue;
			g.drawString(String.valueOf((char) ch), (ch % 16) * 16, (ch / 16) * 16 + 12);
			w[ch] = Math.min(16, metrics.charWidth((char) ch) + 1);
		}
		g.dispose();
		widths = w;
		glyphs = image;
	}

	public static String strip(String text) {
		return text.replaceAll("&[0-9a-fA-F]", "");
	}

	public void draw(String text, int x, int y, int colour) {
		render(text, x, y, colour, false);
	}

	public void shadow(String text, int x, int y, int colour) {
		render(text, x + 1, y + 1, colour, true);
		render(text, x, y, colour, false);
	}

	private void render(String text, float x, float y, int colour, boolean dark) {
		if (text == null)
			return;
		prepare();
		if (texture < 0)
			texture = textures.createTexture(glyphs);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		Tessellator t = Tessellator.INSTANCE;
		t.reset();
		float k = userScale / 2F, size = 16 * k, f = 1 / 16F;
		int current = colour;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			int code = i + 1 < text.length() ? "0123456789abcdef".indexOf(Character.toLowerCase(text.charAt(i + 1))) : -1;
			if (ch == '&' && code >= 0) {
				current = COLOURS[code];
				i++;
				continue;
			}
			if (ch > 255)
				ch = '?';
			int rgb = dark ? (current & 0xFCFCFC) >> 2 : current;
			t.setColor(rgb);
			float u = (ch % 16) * f, v = (ch / 16) * f;
			t.addPoint(x, y + size, 0, u, v + f);
			t.addPoint(x + size, y + size, 0, u + f, v + f);
			t.addPoint(x + size, y, 0, u + f, v);
			t.addPoint(x, y, 0, u, v);
			x += widths[ch] * k;
		}
		t.flush();
	}

	/** Width of the text in GUI units, without colour codes. */
	public int getWidth(String text) {
		if (text == null)
			return 0;
		prepare();
		String plain = strip(text);
		int w = 0;
		for (int i = 0; i < plain.length(); i++) {
			char ch = plain.charAt(i);
			w += widths[ch > 255 ? '?' : ch];
		}
		return (int) Math.ceil(w * userScale / 2F);
	}

	public int getHeight() {
		return (int) (8 * userScale);
	}
}
