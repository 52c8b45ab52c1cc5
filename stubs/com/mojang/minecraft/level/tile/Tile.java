/*
 * Stand-in for the host game's block type: only the members this project calls, plus what the
 * stand-in needs. Each block is drawn in one plain colour; ids 1 to 49 of the network protocol
 * have an entry.
 */
package com.mojang.minecraft.level.tile;

import com.mojang.minecraft.render.Tessellator;

public class Tile {
	public static final Tile[] TILES = new Tile[256];

	/** Colour of each id from 0 (air) to 49. */
	private static final int[] COLOURS = {
		0, 0x7F7F7F, 0x5FA040, 0x86603F, 0x6E6E6E, 0xA88454, 0x4F8F2F, 0x333333, 0x2F5FCF, 0x2F5FCF,
		0xD85A10, 0xD85A10, 0xDBD29F, 0x8A7F7C, 0x9F9A6D, 0x9A8A7F, 0x5F5F5F, 0x6A5030, 0x3C7A2A, 0xC8C84A,
		0xC0E8F0, 0xE03030, 0xE08830, 0xE0E030, 0x88E030, 0x30E030, 0x30E088, 0x30E0E0, 0x60A8E0, 0x7070E0,
		0x8830E0, 0xA850E0, 0xE030E0, 0xE03088, 0x404040, 0x909090, 0xF0F0F0, 0xE8E020, 0xD02020, 0x9A7050,
		0xC03030, 0xF0D030, 0xD8D8D8, 0xA8A8A8, 0xA0A0A0, 0x965040, 0xD04020, 0x8A6A40, 0x5F7A5F, 0x1A1428
	};

	static {
		for (int id = 1; id < COLOURS.length; id++) {
			// plants, water and lava can be walked through
			boolean solid = !(id == 6 || (id >= 8 && id <= 11) || (id >= 37 && id <= 40));
			TILES[id] = new Tile(id, COLOURS[id], solid);
		}
	}

	public final int id;
	public final int colour;
	public final boolean solid;

	public Tile(int id, int colour, boolean solid) {
		this.id = id;
		this.colour = colour;
		this.solid = solid;
	}

	/** Colour of an id for flat drawing; unknown ids are grey. */
	public static int colourOf(int id) {
		return TILES[id] != null ? TILES[id].colour : 0x808080;
	}

	/** A unit cube from 0 to 1 in the block's colour, textured with the first cell of the bound atlas. */
	public void render(Tessellator t) {
		float u = 1 / 16F;
		float[][] faces = {
			{0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0}, {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
			{0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0}, {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
			{0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0}, {1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1}
		};
		float[] shade = {1F, 0.5F, 0.8F, 0.8F, 0.6F, 0.6F};
		for (int f = 0; f < 6; f++) {
			float s = shade[f];
			t.setColor((colour >> 16 & 255) / 255F * s, (colour >> 8 & 255) / 255F * s, (colour & 255) / 255F * s);
			float[] p = faces[f];
			for (int v = 0; v < 4; v++)
				t.addPoint(p[v * 3], p[v * 3 + 1], p[v * 3 + 2], v == 1 || v == 2 ? u : 0, v >= 2 ? u : 0);
		}
	}
}
