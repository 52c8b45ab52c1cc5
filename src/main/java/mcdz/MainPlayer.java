/*
 * Routes player calls to one of two Player objects chosen by a static mode flag: -1 before setup,
 * 0 for the wrapped classic player, 1 for the KPlayer built from it. While the mode is -1, setPos
 * and aiStep fall back to this object's own Player behaviour and input calls are dropped. The flag
 * and both player references are static, so constructing any instance switches every instance to
 * mode 1, and setPlayer changes the mode for all of them.
 */
package mcdz;

import com.mojang.minecraft.level.Level;
import com.mojang.minecraft.player.Player;

public class MainPlayer extends Player {

    public static Player womPlayer;
    public static Player classicPlayer;
    public static Player currentPlayer;
    public static String version = "WoMClient-2.0.7";

    /**
     * volatile so a mode set through setPlayer is seen by calls on other threads.
     */
    private static volatile  int player=-1;

    public KDirection dir; 
    
    /**
     * The mode becomes 1 only after super(level), so any setPos or aiStep reached during that
     * constructor takes the -1 path.
     */
    public MainPlayer(Player claPlayer ,Level level) {
        super(level);
        womPlayer = new KPlayer(claPlayer, level);
        classicPlayer = claPlayer;
        System.out.println("Step 1 finished");
        player=1;
    }

    @Override
    public void setPos(float x, float y, float z) {
        if(player==-1){
            super.setPos(x, y, z);
            return;
        }
        if (player==0) classicPlayer.setPos(x, y, z);
        else 
        {
            womPlayer.setPos(x, y, z);
            System.out.println("Step 2 finished");
        }
    }
    public static boolean noPush = false;
    @Override
    public final void aiStep() {
        if(player==-1){
            super.aiStep();
            return;
        }
        if (player==0) classicPlayer.aiStep();
        else 
        {
            womPlayer.aiStep();
            System.out.println("Step 4 finished");
        }
    }

    @Override
    public void releaseAllKeys() {
        if(player==-1){
            return;
        }
        if (player==0) classicPlayer.releaseAllKeys();
        else 
        {
            womPlayer.releaseAllKeys();
            System.out.println("Step 2 finished");
        }
    }

    @Override
    public void setKey(int key, boolean pressed) {
        if(player==-1){
            return;
        }
        if (player==0) classicPlayer.setKey(key, pressed);
        else 
        {
            womPlayer.setKey(key, pressed);
            System.out.println("Step5 finished");
        }
    }

    @Override
    public void turn(float dx, float dy) {
        if(player==-1){
            return;
        }
        if (player==0) classicPlayer.turn(dx, dy);
        else 
        {
            womPlayer.turn(dx, dy);
            System.out.println("Step 6 finished");
        }
    }
    /*
        Init -1 /0 = classic 1 = enhanced
    */
    public static void setPlayer(int number)
    {
        // Any value other than -1 and 0 behaves like 1 in every delegating method.
        player=number;
    }	
}
