/* Stand-in for the host game's hotbar: only the members this project calls. */
package com.mojang.minecraft.player;

public class Inventory {
	public int selected = 0;
	/** Block ids shown in the nine hotbar slots. */
	public int[] slots = {1, 4, 45, 3, 5, 17, 18, 20, 12};
	public int[] count = new int[9];
	public int[] popTime = new int[9];
}
