/*
 * Runs Wom.run on a thread for each test and drives the login dialog and the server list as a user
 * would. It then checks the parameters of the applet the run leaves behind, or the exit status the
 * harness catches. The tests run in name order because some rely on state an earlier one left.
 * shutdown after each closes the game and every window, so the next launch starts from an empty
 * screen.
 */
package mcdz;

import com.mojang.minecraft.l;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static mcdz.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each way into a game, from Wom.run's login dialog on, as a user takes it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {

	@BeforeClass
	public static void servers() throws Exception {
		// start only acts on its first call, so the servers and the exit check are set up once
		// even when other test classes call it too.
		start();
		Wom.PREFERENCES.put("pref.autoskin", "never");
	}

	@After
	public void close() throws Exception {
		// Runs after every test, pass or fail, so a game left running cannot disturb the next
		// launch.
		shutdown();
	}

	/** Waits until the started game holds a level and returns its applet. */
	private static WomApplet playing(Thread run) throws Exception {
		// started only waits for Wom.run to return; the level can arrive later, so this waits up
		// to 30 more seconds for it.
		WomApplet applet = started(run);
		waitFor("a level", 30000, new Callable<l>() {
			public l call() {
				l m = WomApplet.minecraft;
				return m != null && m.d != null && !m.x ? m : null;
			}
		});
		return applet;
	}

	@Test
	public void a_wrongPasswordGetsTheLoginProblem() throws Exception {
		launch();
		login("alice", "wrong", "Login");
		// Quit ends in System.exit, which the harness turns into an exception and records as
		// exitStatus, here 1.
		click(window("Login problem"), "Quit");
		assertEquals(Integer.valueOf(1), waitFor("exit", 10000, new Callable<Integer>() {
			public Integer call() {
				return exitStatus;
			}
		}));
	}

	@Test
	public void b_bookmarkPlaysItsServer() throws Exception {
		// Saved before launch, so the server list shows it as its only bookmark at index 0.
		Wom.saveBookmark("mine", "http://minecraft.net/classic/play/beta");
		Thread run = launch();
		login("alice", "secret", "Login");
		Window list = window("Select a Server");
		final JList bookmarks = find(list, JList.class, "bookmarks");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				bookmarks.setSelectedIndex(0);
			}
		});
		click(list, "Go!");
		WomApplet applet = playing(run);
		assertEquals("25566", applet.getParameter("port"));
		Wom.saveBookmark("mine", null);
	}

	@Test
	public void c_resumeReusesTheLastConnection() throws Exception {
		Thread run = launch();
		// Resume uses the connection left by the bookmark test, which is why the port and user
		// match that game and the order matters.
		login("alice", "secret", "Resume");
		WomApplet applet = playing(run);
		assertEquals("25566", applet.getParameter("port"));
		assertEquals("alice", applet.getParameter("username"));
	}

	@Test
	public void d_mcLinkConnectsDirectly() throws Exception {
		Thread run = launch();
		Window dialog = window("Login");
		// The link goes in first, and login then fills the user and password and presses Connect,
		// so all three are read together.
		type(dialog, "url", "mc://127.0.0.1:25567/bob/anything");
		login("bob", "hunter2", "Connect");
		WomApplet applet = playing(run);
		assertEquals("25567", applet.getParameter("port"));
		assertEquals("bob", applet.getParameter("username"));
	}

	@Test
	public void e_directFieldsConnect() throws Exception {
		Thread run = launch();
		Window dialog = window("Login");
		type(dialog, "host", "127.0.0.1");
		type(dialog, "port", "25567");
		type(dialog, "directUser", "carol");
		type(dialog, "mppass", "anything");
		// Direct skips login and the typed password entirely. The game gets the typed user and a
		// sessionid of -1.
		click(dialog, "Direct");
		WomApplet applet = playing(run);
		assertEquals("carol", applet.getParameter("username"));
		assertEquals("-1", applet.getParameter("sessionid"));
	}

	@Test
	public void f_singleplayerPlaysAGeneratedLevel() throws Exception {
		Thread run = launch();
		login("alice", "secret", "Singleplayer");
		WomApplet applet = playing(run);
		// A singleplayer game has no server parameter.
		assertNull(applet.getParameter("server"));
	}

	@Test
	public void g_blankUrlInTheListIsSingleplayer() throws Exception {
		Thread run = launch();
		login("alice", "secret", "Login");
		// Go! with no row or bookmark chosen gives a blank URL, and that runs singleplayer.
		click(window("Select a Server"), "Go!");
		WomApplet applet = playing(run);
		assertNull(applet.getParameter("server"));
	}

	@Test
	public void h_mainChecksTheInstallAndUnpacksTheGame() throws Exception {
		File unpacked = new File("lib/minecraft/com/mojang/minecraft/MinecraftApplet.class");
		// The unpacked class is deleted first, so its return proves Main unpacked the game again.
		unpacked.delete();
		exitStatus = null;
		// The thread is not named main, so the harness catches the exit from Main as well.
		new Thread(new Runnable() {
			public void run() {
				Main.main(new String[0]);
			}
		}, "launcher").start();
		// Closing the login without a choice makes Main exit with status 0.
		window("Login").dispose();
		assertEquals(Integer.valueOf(0), waitFor("exit", 10000, new Callable<Integer>() {
			public Integer call() {
				return exitStatus;
			}
		}));
		assertTrue(unpacked.exists());
	}

	@Test
	public void i_blankConnectUrlIsSingleplayer() throws Exception {
		Thread run = launch();
		// Connect with an empty URL field also ends in singleplayer.
		login("alice", "secret", "Connect");
		WomApplet applet = playing(run);
		assertNull(applet.getParameter("server"));
	}

	@Test
	public void j_mcLinkWithABadPortStillClosesTheLogin() throws Exception {
		Thread run = launch();
		// A port that is not a number still closes the login; Wom.run returns, and the game has no
		// server.
		type(window("Login"), "url", "mc://127.0.0.1:port/bob/anything");
		login("bob", "hunter2", "Connect");
		assertNull(started(run).getParameter("server"));
	}

	@Test
	public void k_quitAfterAFailedPlayPageQuits() throws Exception {
		launch();
		// Nothing is expected to answer on port 1, so loading the play page fails and the IO Error
		// dialog appears.
		type(window("Login"), "url", "http://127.0.0.1:1/play.jsp?server=beta");
		login("alice", "secret", "Connect");
		click(window("IO Error"), "Quit");
		assertEquals(Integer.valueOf(1), waitFor("exit", 10000, () -> exitStatus));
	}

	@Test
	public void l_aBookmarkChosenAfterAServerCanBeDeleted() throws Exception {
		Wom.saveBookmark("old", "http://minecraft.net/classic/play/beta");
		launch();
		login("alice", "secret", "Login");
		Window list = window("Select a Server");
		final JTable table = find(list, JTable.class, "servers");
		final JList bookmarks = find(list, JList.class, "bookmarks");
		// Both selections are made in one event-thread task, the server row first and then the
		// bookmark; Delete must still remove the bookmark.
		SwingUtilities.invokeAndWait(() -> {
			table.setRowSelectionInterval(0, 0);
			bookmarks.setSelectedIndex(0);
		});
		click(list, "Delete");
		waitFor("the bookmark deleted", 5000, () -> !Wom.getBookmarks().containsKey("old"));
	}
}
