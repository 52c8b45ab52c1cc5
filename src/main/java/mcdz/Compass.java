/*
 * Timer task that every 500 ms replaces the Player held in the game's f field with a KPlayer built
 * from it. It then formats the player's block coordinates, feet height, yaw and pitch into a
 * status line for Wom.setStatus. The constructor schedules the task on a new Timer and cancels any
 * earlier instance through the static oldCompass, so only the newest keeps running. run does
 * nothing until the player, its input, minecraft.d and its blockMap exist.
 */
package mcdz;

import com.mojang.minecraft.Minecraft;
import com.mojang.minecraft.player.Player;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Replaces the local player in Minecraft with a KPlayer and periodically
 * displays status info about the player.
 */
public class Compass extends TimerTask {
	public static Compass oldCompass = null;

	/** Status update delay, ms */
	private static final long DELAY = 500;

	/** Standing height of player, blocks */
	private static final double PLAYER_HEIGHT = 1.6;

	/** Format of status display; arguments X, Z, height, yaw, pitch */
	private static final String FORMAT = "  Coords: %d, %d, %d  Yaw/Pitch: %d, %+d";

	private Wom wom;

	private Timer timer;

	public Minecraft minecraft;

	public KPlayer kplayer;

	/** If we have replaced MC's player with our own */
	private boolean replaced = false;

	private long lastUpdate = 0;
	public MainPlayer mPlayer;

	/**
	 * Adds compass update to the framework
	 */
	public Compass(Wom wom, Minecraft minecraft) {
		// Only one instance runs at a time; stop the previous one.
		if (oldCompass != null) {
			oldCompass.cancel();
			oldCompass.timer.cancel(); // its thread ends with it
		}

		this.wom = wom;
		this.minecraft = minecraft;
		timer = new Timer();
		timer.schedule(this, DELAY, DELAY);
		oldCompass = this;

		System.out.println("Compass initialized");

	}

	/**
	 * Set displayed status
	 */
	@Override
	public void run() {
		Player mcPlayer = minecraft.f;

		if (mcPlayer == null || mcPlayer.input == null
				|| minecraft.d == null || minecraft.d.blockMap == null) {
			return;
		}

		// Also runs when f no longer holds the KPlayer; the existing KPlayer is reused and moved
		// to the current player's position rather than rebuilt.
		if (!replaced || mcPlayer != kplayer) {
			if (kplayer == null)
				kplayer = new KPlayer(mcPlayer, minecraft.d);

			kplayer.move(mcPlayer.x, mcPlayer.y, mcPlayer.z);

			minecraft.f = kplayer;
			System.out.println("Replacing with kPlayer");
			replaced = true;

		}

		int pitch = -(int) mcPlayer.xRot;
		// The cast before % keeps yaw in -359..359, and adding 360 to negatives maps it to 0..359,
		// e.g. -90 becomes 270.
		int yaw = (int) mcPlayer.yRot % 360;

		if (yaw < 0) {
			yaw += 360;
		}

		final int x = (int) Math.floor(mcPlayer.x);
		// The second coordinate shown is the world z, so the status gives the two horizontal axes
		// first.
		final int y = (int) Math.floor(mcPlayer.z);
		// Subtracting the standing height gives the feet level, e.g. y = 65.62 gives floor(64.02)
		// = 64.
		final int height = (int) Math.floor(mcPlayer.y - PLAYER_HEIGHT);

		wom.setStatus(String.format(FORMAT, x, y, height, yaw, pitch));
	}

}
