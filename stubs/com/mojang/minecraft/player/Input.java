/*
 * Stand-in for the host game's player input: only the members this project calls. xa is the
 * sideways walk (+1 right), ya the forward walk (+1 forward), both from the held keys.
 */
package com.mojang.minecraft.player;

public class Input {
	public float xa, ya;
	public boolean jumping;
	/** forward, back, left, right, jump */
	private boolean[] keys = new boolean[5];

	public void set(int which, boolean down) {
		keys[which] = down;
		update();
	}

	public void releaseAll() {
		for (int i = 0; i < keys.length; i++)
			keys[i] = false;
		update();
	}

	private void update() {
		ya = (keys[0] ? 1 : 0) - (keys[1] ? 1 : 0);
		xa = (keys[3] ? 1 : 0) - (keys[2] ? 1 : 0);
		jumping = keys[4];
	}
}
