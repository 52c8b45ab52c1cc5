/*
 * The player that Compass puts into the game in place of the game's own. It walks as the game's
 * player does, stands still while MainPlayer.noPush is set, and flies while Wom.hacksEnabled:
 * holding jump rises and it does not fall.
 */
package mcdz;

import com.mojang.minecraft.level.Level;
import com.mojang.minecraft.player.Player;

public class KPlayer extends ClassicPlayer
{
	/** Set when a player spawn packet passes; the next step reads Wom.hacksEnabled again */
	public static boolean checkHacks = false;

	/** Height gained in one step while flying and holding jump, blocks */
	private static final float RISE = 0.25F;

	private boolean hacks = Wom.hacksEnabled;

	public KPlayer(Player old, Level level)
	{
		super(level);
		copyState(old);
	}

	public void move(float x, float y, float z)
	{
		setPos(x, y, z);
	}

	@Override
	public void aiStep()
	{
		checkHacks = false;
		hacks = Wom.hacksEnabled;
		if (MainPlayer.noPush)
		{
			xd = yd = zd = 0;
			return;
		}
		float oldY = y;
		super.aiStep();
		if (hacks)
		{
			yd = 0;
			if (input.jumping)
			{
				setPos(x, oldY + RISE, z);
			}
			else if (y < oldY)
			{
				setPos(x, oldY, z);
			}
		}
	}
}
