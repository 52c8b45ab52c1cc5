/*
 * Stand-in for the host game's level renderer: only the members this project calls, plus what the
 * stand-in needs. It draws the level flat from above, north (-z) up: each column in the colour of
 * its highest block up to the player's head, darker the lower it lies, with the other players as
 * squares (their skin's face once loaded) and the local player as an arrow. It also serves as
 * Minecraft.renderer, whose enableGuiMode sets up the 240-unit-high GUI projection.
 */
package com.mojang.minecraft.render;

import com.mojang.a.a;
import com.mojang.minecraft.Minecraft;
import com.mojang.minecraft.gui.FontRenderer;
import com.mojang.minecraft.level.Level;
import com.mojang.minecraft.level.tile.Tile;
import com.mojang.minecraft.net.NetworkPlayer;
import com.mojang.minecraft.player.Player;

import org.lwjgl.opengl.GL11;

public class Renderer {
	private Minecraft mc;

	public Renderer(Minecraft mc) {
		this.mc = mc;
	}

	/** Forgets the terrain texture, so the next use loads it again. GL thread only. */
	public void a() {
		Integer id = (Integer) mc.textureManager.textureIds.remove("/terrain.png");
		if (id != null)
			GL11.glDeleteTextures(id.intValue());
	}

	/** GUI projection: 240 units high, width in proportion, as InGameHud lays out. */
	public void enableGuiMode() {
		int w = mc.b, h = mc.c;
		GL11.glViewport(0, 0, w, h);
		GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		GL11.glOrtho(0, Math.floor((float) w / (float) h * 240.0F), 240, 0, 100, 300);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
		GL11.glTranslatef(0, 0, -200);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glDepthFunc(GL11.GL_LEQUAL);
		GL11.glEnable(GL11.GL_ALPHA_TEST);
		GL11.glAlphaFunc(GL11.GL_GREATER, 0.1F);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glColor4f(1F, 1F, 1F, 1F);
	}

	/** Clears to the sky colour and draws the level, or what the game is waiting for. */
	public void render(float partialTicks, int w, int h) {
		Level level = mc.d;
		int sky = level != null ? level.skyColor : 0;
		GL11.glViewport(0, 0, w, h);
		GL11.glClearColor((sky >> 16 & 255) / 255F, (sky >> 8 & 255) / 255F, (sky & 255) / 255F, 1F);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		a net = mc.y.b;
		String status = null;
		if (mc.disconnectReason != null)
			status = "Disconnected: " + mc.disconnectReason;
		else if (net == null && mc.server != null && level == null)
			status = "Connecting to " + mc.server + ":" + mc.port + " ...";
		else if (level == null || mc.x)
			status = "Loading level ... " + (net != null ? net.levelProgress : 0) + "%";
		if (level != null && level.blocks != null && level.blockMap != null && !mc.x && mc.f != null)
			drawLevel(level, mc.f, net, partialTicks, w, h);
		if (status != null) {
			enableGuiMode();
			FontRenderer font = mc.fontRenderer;
			int sw = (int) Math.floor((float) w / (float) h * 240.0F);
			font.shadow(status, (sw - font.getWidth(status)) / 2, 100, 0xFFFFFF);
		}
	}

	private void drawLevel(Level level, Player p, a net, float pt, int w, int h) {
		float px = p.xo + (p.x - p.xo) * pt, py = p.yo + (p.y - p.yo) * pt, pz = p.zo + (p.z - p.zo) * pt;
		float s = Math.max(4F, h / 48F);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		GL11.glOrtho(0, w, h, 0, -1, 1);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
		GL11.glTranslatef(w / 2F, h / 2F, 0);
		GL11.glScalef(s, s, 1);
		GL11.glTranslatef(-px, -pz, 0);
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDisable(GL11.GL_ALPHA_TEST);
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		int feet = (int) Math.floor(py - p.heightOffset);
		int rx = (int) (w / 2 / s) + 2, rz = (int) (h / 2 / s) + 2;
		int cx = (int) Math.floor(px), cz = (int) Math.floor(pz);
		Tessellator t = Tessellator.INSTANCE;
		t.reset();
		for (int z = Math.max(0, cz - rz); z < Math.min(level.height, cz + rz); z++) {
			for (int x = Math.max(0, cx - rx); x < Math.min(level.width, cx + rx); x++) {
				int top = Math.min(level.blockMap[z * level.width + x], feet + 1);
				while (top >= 0 && level.getTile(x, top, z) == 0)
					top--;
				if (top < 0)
					continue;
				int colour = Tile.colourOf(level.getTile(x, top, z));
				float light = Math.max(0.3F, Math.min(1F, 0.85F + 0.05F * (top - feet + 1)));
				if (((x + z) & 1) != 0)
					light *= 0.94F;
				t.setColor((colour >> 16 & 255) / 255F * light, (colour >> 8 & 255) / 255F * light, (colour & 255) / 255F * light);
				t.addPoint(x, z, 0);
				t.addPoint(x, z + 1, 0);
				t.addPoint(x + 1, z + 1, 0);
				t.addPoint(x + 1, z, 0);
			}
		}
		t.flush();
		if (net != null) {
			for (NetworkPlayer np : net.players.values()) {
				if (np.newTexture != null) {
					np.skinHeight = np.newTexture.getHeight();
					np.textureId = mc.textureManager.createTexture(np.newTexture);
					np.newTexture = null;
				}
				square(np);
			}
		}
		arrow(px, pz, p.yRot);
		if (net != null) {
			float k = h / 240F;
			for (NetworkPlayer np : net.players.values()) {
				GL11.glLoadIdentity();
				GL11.glTranslatef(w / 2F + (np.x - px) * s, h / 2F + (np.z - pz) * s - 0.6F * s, 0);
				GL11.glScalef(k, k, 1);
				mc.fontRenderer.shadow(np.name, -mc.fontRenderer.getWidth(np.name) / 2, -9, 0xFFFFFF);
			}
		}
		GL11.glColor4f(1F, 1F, 1F, 1F);
	}

	/** Another player seen from above: a square, the skin's face once there is one. */
	private void square(NetworkPlayer np) {
		float r = 0.4F, v = 8F / Math.max(1, np.skinHeight);
		if (np.textureId > 0) {
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, np.textureId);
			GL11.glColor3f(1F, 1F, 1F);
		} else {
			GL11.glColor3f(0.8F, 0.25F, 0.25F);
		}
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2f(0.125F, v);
		GL11.glVertex2f(np.x - r, np.z - r);
		GL11.glTexCoord2f(0.125F, 2 * v);
		GL11.glVertex2f(np.x - r, np.z + r);
		GL11.glTexCoord2f(0.25F, 2 * v);
		GL11.glVertex2f(np.x + r, np.z + r);
		GL11.glTexCoord2f(0.25F, v);
		GL11.glVertex2f(np.x + r, np.z - r);
		GL11.glEnd();
		GL11.glDisable(GL11.GL_TEXTURE_2D);
	}

	/** The local player: a white arrow with a black rim pointing where it faces. */
	private void arrow(float x, float z, float yaw) {
		double a = Math.toRadians(yaw);
		float sin = (float) Math.sin(a), cos = (float) Math.cos(a);
		GL11.glBegin(GL11.GL_TRIANGLES);
		GL11.glColor3f(0F, 0F, 0F);
		triangle(x, z, sin, cos, 1.3F);
		GL11.glColor3f(1F, 1F, 1F);
		triangle(x, z, sin, cos, 0.9F);
		GL11.glEnd();
	}

	/** A triangle of the given length around (x, z) pointing along (sin, -cos). */
	private static void triangle(float x, float z, float sin, float cos, float len) {
		float half = len / 2, side = len / 3;
		GL11.glVertex2f(x + sin * half, z - cos * half);
		GL11.glVertex2f(x - sin * half * 0.6F + cos * side, z + cos * half * 0.6F + sin * side);
		GL11.glVertex2f(x - sin * half * 0.6F - cos * side, z + cos * half * 0.6F - sin * side);
	}
}
