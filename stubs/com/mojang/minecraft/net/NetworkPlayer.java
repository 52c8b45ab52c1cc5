/*
 * Stand-in for the host game's other player seen over the network: only the members this project
 * calls, plus what the stand-in needs. Positions are in blocks, y at eye height.
 */
package com.mojang.minecraft.net;

import java.awt.image.BufferedImage;

public class NetworkPlayer {
	public int id;
	public String name;
	public float x, y, z, yRot, xRot;
	/** Skin set by SkinDownloader; the game loop uploads it and clears the field. */
	public volatile BufferedImage newTexture;
	/** GL texture of the skin, 0 until one is uploaded. */
	public int textureId;
	/** Height of the uploaded skin image in pixels. */
	public int skinHeight;

	public NetworkPlayer(int id, String name) {
		this.id = id;
		this.name = name;
		SkinDownloader download = new SkinDownloader(this);
		download.setDaemon(true);
		download.start();
	}
}
