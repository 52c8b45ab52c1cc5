/* Stand-in for the host game's animated texture: only the members this project calls. */
package com.mojang.minecraft.render.texture;

public class TextureSprite {
	/** Redraws the sprite's frame; the stand-in has no animations. */
	public void update() {
	}
}
