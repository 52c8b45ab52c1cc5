/*
 * Menu that makes itself minecraft.o on construction, remembering the previous value, and on a(x,
 * y) carries out the action named by doWhat before putting the previous value back.
 */
package mcdz;

import com.mojang.minecraft.gui.o;
import com.mojang.minecraft.Minecraft;

public class KMenu extends o
{
	public Minecraft minecraft;
	public o oldMenu = null;
	public boolean redrawn = false;
	public int ow,oh;
	public int sh;
	public String doWhat;

	public KMenu(Minecraft minecraft,String doWhat)
	{
		this.minecraft = minecraft;
		if (minecraft.o != null)
			oldMenu = minecraft.o;
		this.doWhat = doWhat;
		minecraft.o = this;
	}

	public void a(int x,int y)
	{
		// For "screenshot", the first call only sets redrawn and returns, so the dump and the
		// restore happen on the second call. Any other unknown doWhat restores right away.
		if (doWhat.equals("screenshot"))
			if (!redrawn)
				{ redrawn = true; return; }
			else
				Wom.dumpScreen(minecraft.b,minecraft.c);
		else if (doWhat.equals("reinit"))
		{
			// reinitialise game state
			minecraft.e.a();
			minecraft.x = false;
			minecraft.y.e = true;
		}
		minecraft.o = oldMenu;
	}
}
