/*
 * Drives the whole client through Harness in name order: test a answers the dialog with Always and
 * checks the level and the saved textures; test b starts with never, sets always from chat, waits
 * for the client's reply, then rejoins and checks that no SkinDialog shows; after each test the
 * preference goes back to never and the harness shuts down.
 */
package mcdz;

import com.mojang.minecraft.gui.InGameHud;
import com.mojang.minecraft.l;
import com.mojang.minecraft.level.Level;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static mcdz.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A server whose cfg names an environment: SkinDialog asks, and the answer changes the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkinTest {

	@After
	public void close() throws Exception {
		// The preference outlasts a test, so it is reset to keep the next test from inheriting it.
		Wom.PREFERENCES.put("pref.autoskin", "never");
		shutdown();
	}

	/** Logs in and plays the stand-in server whose cfg names an environment. */
	private static void join() throws Exception {
		start();
		// Saved before launch so the server list has it at index 0 when selected below.
		Wom.saveBookmark("alpha", "http://minecraft.net/classic/play/alpha");
		Thread run = launch();
		login("alice", "secret", "Login");
		Window list = window("Select a Server");
		final JList bookmarks = find(list, JList.class, "bookmarks");
		// Swing components are changed only on the event thread, hence invokeAndWait.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				bookmarks.setSelectedIndex(0);
			}
		});
		click(list, "Go!");
		started(run);
		Wom.saveBookmark("alpha", null);
	}

	private static Level serverSky() throws Exception {
		return waitFor("the server's sky", 30000, new Callable<Level>() {
			public Level call() {
				l m = WomApplet.minecraft;
				// The level counts only once its sky colour equals the value the server sets.
				return m != null && m.d != null && m.d.skyColor == 8900331 ? m.d : null;
			}
		});
	}

	@Test
	public void a_alwaysLoadsTheServersTexturesAndColours() throws Exception {
		Wom.PREFERENCES.put("pref.autoskin", "ask");
		join();
		click(window("Load textures?"), "Always");
		Level level = serverSky();
		assertEquals(14, level.waterLevel);
		File auto = new File(System.getProperty("com.wom.autoFolder"));
		// Masking drops alpha, so only the top-left pixel's RGB is compared.
		assertEquals(0x4a8c3f, ImageIO.read(new File(auto, "terrain.png")).getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x2050c0, ImageIO.read(new File(auto, "water.png")).getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x807060, ImageIO.read(new File(auto, "rock.png")).getRGB(0, 0) & 0xFFFFFF);
	}

	@Test
	public void b_clientSkinAlwaysStopsTheQuestionNextTime() throws Exception {
		Wom.PREFERENCES.put("pref.autoskin", "never");
		join();
		final l mc = waitFor("a level", 30000, new Callable<l>() {
			public l call() {
				l m = WomApplet.minecraft;
				// A level is loaded and x is false, so no level is still being received.
				return m != null && m.d != null && !m.x ? m : null;
			}
		});
		mc.sendChat("/client skin always");
		waitFor("the client's answer", 10000, new Callable<Boolean>() {
			public Boolean call() {
				for (Object o : mc.hud.chatLog) {
					if (((InGameHud.ChatEntry) o).chatLine.contains("Skinning: ALWAYS")) return true;
				}
				return false;
			}
		});
		shutdown();
		// A second session shows whether the chat answer was remembered.
		join();
		serverSky();
		for (Window w : Window.getWindows()) {
			// Any SkinDialog still showing means the client asked again.
			assertFalse("asked again", w.isShowing() && w instanceof SkinDialog);
		}
	}
}
