/*
 * Stand-in for the host game's level: only the members this project calls, plus what the stand-in
 * needs. Sizes: width along x, height along z, depth vertical (y). A block sits at
 * blocks[(y * height + z) * width + x], the same order as in the network level stream.
 */
package com.mojang.minecraft.level;

import com.mojang.minecraft.level.tile.Tile;
import com.mojang.minecraft.render.Renderer;

import java.io.Serializable;

public class Level implements Serializable {
	private static final long serialVersionUID = 1L;

	public byte[] blocks;
	public int width, height, depth;
	public String name = "A Level", creator = "";
	public long createTime;
	public int xSpawn, ySpawn, zSpawn;
	public float rotSpawn;
	public int waterLevel;
	public int fogColor = 0xFFFFFF, skyColor = 0x99CCFF, cloudColor = 0xFFFFFF;
	/** Height of the highest non-air block of each column (z * width + x), -1 if none; null until setData. */
	public transient int[] blockMap;
	/** The renderer drawing this level, if any. */
	public transient Object rendererContext$5cd64a7f;

	public Level() {
	}

	/** Takes over blocks of the given sizes and makes the level ready. */
	public void setData(int width, int depth, int height, byte[] blocks) {
		this.width = width;
		this.depth = depth;
		this.height = height;
		this.blocks = blocks;
		waterLevel = depth / 2;
		blockMap = new int[width * height];
		for (int z = 0; z < height; z++)
			for (int x = 0; x < width; x++)
				updateColumn(x, z);
	}

	/** A flat level: stone, three layers of dirt, grass on top at y = 31, spawn in the middle. */
	public static Level generateFlat() {
		int w = 128, d = 64, h = 128;
		byte[] b = new byte[w * d * h];
		for (int y = 0; y < 32; y++) {
			byte id = (byte) (y == 0 ? 7 : y < 28 ? 1 : y < 31 ? 3 : 2);
			java.util.Arrays.fill(b, y * w * h, (y + 1) * w * h, id);
		}
		Level level = new Level();
		level.name = "Flat level";
		level.createTime = System.currentTimeMillis();
		level.setData(w, d, h, b);
		level.xSpawn = w / 2;
		level.ySpawn = 32;
		level.zSpawn = h / 2;
		return level;
	}

	public byte[] copyBlocks() {
		return blocks == null ? null : (byte[]) blocks.clone();
	}

	public boolean inside(int x, int y, int z) {
		return x >= 0 && y >= 0 && z >= 0 && x < width && y < depth && z < height;
	}

	public int getTile(int x, int y, int z) {
		return inside(x, y, z) ? blocks[(y * height + z) * width + x] & 255 : 0;
	}

	/** Outside the sides and below the bottom counts as solid, above the top as air. */
	public boolean isSolid(int x, int y, int z) {
		if (x < 0 || z < 0 || y < 0 || x >= width || z >= height)
			return true;
		if (y >= depth)
			return false;
		int id = getTile(x, y, z);
		return id != 0 && (Tile.TILES[id] == null || Tile.TILES[id].solid);
	}

	public void setTile(int x, int y, int z, int id) {
		if (!inside(x, y, z))
			return;
		blocks[(y * height + z) * width + x] = (byte) id;
		if (blockMap != null)
			updateColumn(x, z);
	}

	private void updateColumn(int x, int z) {
		int y = depth - 1;
		while (y >= 0 && blocks[(y * height + z) * width + x] == 0)
			y--;
		blockMap[z * width + x] = y;
	}

	public void removeListener$74652038(Renderer renderer) {
		if (rendererContext$5cd64a7f == renderer)
			rendererContext$5cd64a7f = null;
	}
}
