/*
 * Stand-in for the host game's local player: only the members this project calls, plus what the
 * stand-in needs. y is the eye height: the feet are at y - heightOffset. The body is 0.6 wide and
 * 1.8 tall. Yaw 0 faces -z and grows clockwise seen from above (yaw 90 faces +x).
 */
package com.mojang.minecraft.player;

import com.mojang.minecraft.level.Level;

import org.lwjgl.input.Keyboard;

public class Player {
	private static final float HALF_WIDTH = 0.3F, BODY_HEIGHT = 1.8F;
	private static final float WALK = 0.2F, JUMP = 0.45F, GRAVITY = 0.08F;

	public Level level;
	public float x, y, z, xo, yo, zo, xd, yd, zd;
	public float yRot, xRot, yRotO, xRotO;
	public float heightOffset = 1.62F, rotOffs, oBob;
	public boolean onGround, horizontalCollision, removed;
	public int health = 20, lastHealth = 20, invulnerableTime, airSupply = 300, score, arrows = 20;
	public String modelName = "humanoid";
	public Object ai;
	public int userType;
	public Input input = new Input();
	public Inventory inventory = new Inventory();

	public Player(Level level) {
		this.level = level;
		if (level != null) {
			x = xo = level.xSpawn + 0.5F;
			y = yo = level.ySpawn + heightOffset;
			z = zo = level.zSpawn + 0.5F;
			yRot = yRotO = level.rotSpawn;
		}
	}

	public void setPos(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** One tick: walk by the input along yRot, jump from the ground, fall, and stop at solid blocks. */
	public void aiStep() {
		xo = x;
		yo = y;
		zo = z;
		yRotO = yRot;
		xRotO = xRot;
		if (level == null || level.blocks == null)
			return;
		double a = Math.toRadians(yRot);
		float sin = (float) Math.sin(a), cos = (float) Math.cos(a);
		float len = (float) Math.sqrt(input.xa * input.xa + input.ya * input.ya);
		float speed = len > 0 ? WALK / len : 0;
		xd = (input.ya * sin + input.xa * cos) * speed;
		zd = (input.xa * sin - input.ya * cos) * speed;
		if (input.jumping && onGround)
			yd = JUMP;
		yd -= GRAVITY;
		if (yd < -1F)
			yd = -1F;
		float feet = y - heightOffset;
		horizontalCollision = false;
		if (fits(x + xd, feet, z))
			x += xd;
		else
			horizontalCollision = true;
		if (fits(x, feet, z + zd))
			z += zd;
		else
			horizontalCollision = true;
		onGround = false;
		if (fits(x, feet + yd, z)) {
			feet += yd;
		} else {
			if (yd < 0) {
				float top = (float) Math.floor(feet + yd) + 1;
				if (fits(x, top, z))
					feet = top;
				onGround = true;
			}
			yd = 0;
		}
		y = feet + heightOffset;
	}

	/** Whether the body with its feet at (px, feet, pz) overlaps no solid block. */
	private boolean fits(float px, float feet, float pz) {
		float e = 0.001F; // margin for rounding: y - heightOffset is not exact
		int x0 = (int) Math.floor(px - HALF_WIDTH + e), x1 = (int) Math.floor(px + HALF_WIDTH - e);
		int y0 = (int) Math.floor(feet + e), y1 = (int) Math.floor(feet + BODY_HEIGHT - e);
		int z0 = (int) Math.floor(pz - HALF_WIDTH + e), z1 = (int) Math.floor(pz + HALF_WIDTH - e);
		for (int bx = x0; bx <= x1; bx++)
			for (int by = y0; by <= y1; by++)
				for (int bz = z0; bz <= z1; bz++)
					if (level.isSolid(bx, by, bz))
						return false;
		return true;
	}

	public void releaseAllKeys() {
		input.releaseAll();
	}

	/** W/up forward, S/down back, A/left and D/right sideways, space jumps. */
	public void setKey(int key, boolean pressed) {
		int which = -1;
		if (key == Keyboard.KEY_W || key == Keyboard.KEY_UP)
			which = 0;
		else if (key == Keyboard.KEY_S || key == Keyboard.KEY_DOWN)
			which = 1;
		else if (key == Keyboard.KEY_A || key == Keyboard.KEY_LEFT)
			which = 2;
		else if (key == Keyboard.KEY_D || key == Keyboard.KEY_RIGHT)
			which = 3;
		else if (key == Keyboard.KEY_SPACE)
			which = 4;
		if (which >= 0)
			input.set(which, pressed);
	}

	/** Mouse movement: dx turns right, dy looks up. */
	public void turn(float dx, float dy) {
		yRot += dx * 0.15F;
		xRot -= dy * 0.15F;
		xRot = Math.max(-90F, Math.min(90F, xRot));
	}

	public boolean isUnderWater() {
		if (level == null || level.blocks == null)
			return false;
		int id = level.getTile((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
		return id == 8 || id == 9;
	}

	public int getScore() {
		return score;
	}
}
