/* Stand-in for the host game's game mode: only the members this project calls. Plain mode. */
package com.mojang.minecraft.gamemode;

public class GameMode {
	public boolean isSurvival() {
		return false;
	}
}
