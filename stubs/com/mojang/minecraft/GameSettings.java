/* Stand-in for the host game's settings: only the members this project calls. */
package com.mojang.minecraft;

public class GameSettings {
	/** Read by TextureManager: mixes colours for red/cyan glasses. */
	public boolean anaglyph = false;
	/** Read by InGameHud: shows Minecraft.debugText. */
	public boolean showDebug = false;
}
