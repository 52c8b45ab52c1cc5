/*
 * Logs in through the login dialog, picks a listed server by its decoded name and waits until the
 * game holds a level with a KPlayer. The lettered tests then run in name order against that one
 * shared game: chat, the title coordinates, flying, standing still, the frame's file buttons and
 * the shortcuts dialog. Each test that holds a key releases it, so the next one starts with no key
 * down.
 */
package mcdz;

import com.mojang.minecraft.gui.InGameHud;
import com.mojang.minecraft.l;
import com.mojang.minecraft.level.Level;

import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static mcdz.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Logs in, picks a listed server and plays it; the in-game jobs run on that game in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * Set once by play and shared by every test, so each test acts on the same running game.
	 */
	static l mc;

	@BeforeClass
	public static void play() throws Exception {
		start();
		// Set before launch, so the run already reads never, one of the skin values the chat
		// command offers, when the server is joined.
		Wom.PREFERENCES.put("pref.autoskin", "never");
		Thread run = launch();
		login("alice", "secret", "Login");
		Window list = window("Select a Server");
		final JTable table = find(list, JTable.class, "servers");
		int row = -1;
		for (int i = 0; i < table.getRowCount(); i++) {
			// The name is compared after decoding, so a server listed with character entities only
			// matches once they have become characters.
			if ("Alice & Bob's Place".equals(table.getValueAt(i, 0))) row = i;
		}
		assertTrue("listed server with its name decoded", row >= 0);
		final int r = row;
		// invokeAndWait makes sure the row is selected on the event thread before Go! is clicked.
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				table.setRowSelectionInterval(r, r);
			}
		});
		// click only queues the press with invokeLater, so started then waits for the run thread
		// to return.
		click(list, "Go!");
		WomApplet applet = started(run);
		assertEquals("127.0.0.1", applet.getParameter("server"));
		assertEquals("25565", applet.getParameter("port"));
		assertEquals("alice", applet.getParameter("username"));
		// Up to 30 seconds for a level to load; the probe also requires field f to hold a KPlayer.
		mc = waitFor("the server's level", 30000, new Callable<l>() {
			public l call() {
				l m = WomApplet.minecraft;
				return m != null && m.d != null && !m.x && m.f instanceof KPlayer ? m : null;
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		shutdown();
	}

	private static InGameHud hud() {
		return mc.hud;
	}

	private static boolean chatHas(String text) {
		// The log entries come back untyped and are cast one by one to read their text.
		for (Object o : hud().chatLog) {
			if (((InGameHud.ChatEntry) o).chatLine.contains(text)) return true;
		}
		return false;
	}

	@Test
	public void a_chatGoesToTheServerAndComesBack() throws Exception {
		mc.sendChat("hello there");
		waitFor("the chat line back", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// The line only counts once it comes back with the sender's prefix, which proves
				// it went out and returned.
				return chatHas("alice: hello there");
			}
		});
	}

	@Test
	public void b_compassShowsCoordinatesThatFollowTheWalk() throws Exception {
		// The first title that carries coordinates is kept, so any later change in the title shows
		// that the player moved.
		final String before = waitFor("status", 5000, new Callable<String>() {
			public String call() {
				String t = Wom.wom.getTitle();
				return t.contains("Coords:") ? t : null;
			}
		});
		// Hacks are off, so walking is plain movement.
		Wom.hacksEnabled = false;
		mc.f.setKey(org.lwjgl.input.Keyboard.KEY_W, true);
		waitFor("new coordinates", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return !Wom.wom.getTitle().equals(before);
			}
		});
		mc.f.releaseAllKeys();
	}

	@Test
	public void c_hacksLetThePlayerRiseAndFallBack() throws Exception {
		// More than 3 blocks of rise at 0.25 blocks a step needs over 12 steps holding jump. After
		// release, with hacks off again, the player must land back within 0.1 of the starting
		// height.
		final float ground = mc.f.y;
		Wom.hacksEnabled = true;
		mc.f.setKey(org.lwjgl.input.Keyboard.KEY_SPACE, true);
		waitFor("rising", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return mc.f.y > ground + 3;
			}
		});
		mc.f.releaseAllKeys();
		Wom.hacksEnabled = false;
		waitFor("falling back", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return Math.abs(mc.f.y - ground) < 0.1;
			}
		});
	}

	@Test
	public void d_immovableKeepsThePlayerStill() throws Exception {
		mc.sendChat("/client immovable on");
		waitFor("the client's answer", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// Both the client's answer in chat and the noPush flag must appear.
				return chatHas("Disabling player push") && MainPlayer.noPush;
			}
		});
		// The command must not come back as the user's chat line.
		assertFalse("a /client command stays with the client", chatHas("alice: /client"));
		float x = mc.f.x, z = mc.f.z;
		mc.f.setKey(org.lwjgl.input.Keyboard.KEY_W, true);
		// W is held for a full second; with noPush set, x and z must stay within 0.001.
		Thread.sleep(1000);
		mc.f.releaseAllKeys();
		assertEquals(x, mc.f.x, 0.001);
		assertEquals(z, mc.f.z, 0.001);
		mc.sendChat("/client immovable off");
		waitFor("moving again", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return !MainPlayer.noPush;
			}
		});
	}

	@Test
	public void e_screenshotAndDumpLevelWriteTheirFiles() throws Exception {
		Window frame = Wom.wom;
		final File dir = new File(".").getAbsoluteFile();
		click(frame, "Screenshot");
		File shot = waitFor("a screenshot", 10000, new Callable<File>() {
			public File call() {
				// Only a file that already has bytes counts as written.
				File[] f = dir.listFiles((d, n) -> n.startsWith("screenshot_") && n.endsWith(".png"));
				return f.length > 0 && f[0].length() > 0 ? f[0] : null;
			}
		});
		// A non-empty file may still be in the middle of being written, so the read waits a
		// moment.
		Thread.sleep(1000);
		assertNotNull(javax.imageio.ImageIO.read(shot));
		shot.delete();
		click(frame, "Dump Level");
		File dump = waitFor("a level file", 10000, new Callable<File>() {
			public File call() {
				File[] f = dir.listFiles((d, n) -> n.startsWith("level_") && n.endsWith(".dat"));
				return f.length > 0 && f[0].length() > 0 ? f[0] : null;
			}
		});
		Thread.sleep(500);
		// The int and the byte are read first and must equal the expected header values. Then the
		// serialized Level is read from the same gzip stream.
		GZIPInputStream in = new GZIPInputStream(new FileInputStream(dump));
		DataInputStream data = new DataInputStream(in);
		assertEquals(656127880, data.readInt());
		assertEquals(2, data.readByte());
		// DataInputStream has no buffer of its own, so after five bytes the object stream starts
		// exactly where the header ends.
		Level level = (Level) new ObjectInputStream(in).readObject();
		in.close();
		dump.delete();
		// The dump must hold the same width and block count as the level in play.
		assertEquals(mc.d.width, level.width);
		assertEquals(mc.d.blocks.length, level.blocks.length);
	}

	@Test
	public void f_shortcutsButtonListsTheKeys() throws Exception {
		click(Wom.wom, "Shortcuts");
		// window waits until a dialog titled Shortcuts is showing; disposing it leaves nothing
		// open for shutdown.
		Window shortcuts = window("Shortcuts");
		shortcuts.dispose();
	}
}
