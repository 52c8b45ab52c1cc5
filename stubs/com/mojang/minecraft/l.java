/* Stand-in for the host game's applet-side game object: only the members this project calls. */
package com.mojang.minecraft;

import java.awt.Canvas;

public class l extends Minecraft {
	public l(Canvas canvas, int width, int height) {
		super(canvas, width, height);
	}
}
