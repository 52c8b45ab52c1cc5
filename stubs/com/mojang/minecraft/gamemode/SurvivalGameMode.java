/* Stand-in for the host game's survival mode: only the members this project calls. Never chosen. */
package com.mojang.minecraft.gamemode;

public class SurvivalGameMode extends GameMode {
	public boolean isSurvival() {
		return true;
	}
}
