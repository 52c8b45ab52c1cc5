/*
 * Player subclass on a level whose copyState takes over another player's previous position,
 * motion, rotation, status, score, arrows, position and inventory, so it can stand in for that
 * player.
 */
package mcdz;

import com.mojang.minecraft.level.Level;
import com.mojang.minecraft.player.Player;

public class ClassicPlayer extends Player
{

	ClassicPlayer(Level level)
	{
		super(level);
	}

	public void copyState(Player oldPlayer)
	{
		super.xo = oldPlayer.xo;
		super.yo = oldPlayer.yo;
		super.zo = oldPlayer.zo;
		super.xd = oldPlayer.xd;
		super.yd = oldPlayer.yd;
		super.zd = oldPlayer.zd;
		super.yRot = oldPlayer.yRot;
		super.xRot = oldPlayer.xRot;
		super.yRotO = oldPlayer.yRotO;
		super.xRotO = oldPlayer.xRotO;
		super.onGround = oldPlayer.onGround;
		super.horizontalCollision = oldPlayer.horizontalCollision;
		super.removed = oldPlayer.removed;
		super.heightOffset = oldPlayer.heightOffset;
		super.health = oldPlayer.health;
		super.modelName = oldPlayer.modelName;
		super.rotOffs = oldPlayer.rotOffs;
		// ai, input and inventory are assigned by reference, so both players share those objects
		// rather than holding copies.
		super.ai = oldPlayer.ai;
		super.userType = oldPlayer.userType;
		super.input = oldPlayer.input;
		super.oBob = oldPlayer.oBob;
		super.score = oldPlayer.score;
		super.arrows = oldPlayer.arrows;
		
	    // Position goes through setPos instead of being copied field by field like the values
	    // above.
	    this.setPos(oldPlayer.x, oldPlayer.y, oldPlayer.z);
		
		
		super.inventory = oldPlayer.inventory;
	}

}
