/*
 * Test helpers: starts the stand-in servers, stops System.exit from ending the test JVM, runs
 * Wom.run as Main does and drives its dialogs the way a user would.
 */
package mcdz;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.security.Permission;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import static org.junit.Assert.fail;

public class Harness {

	/** Thrown instead of exiting; carries the status. */
	public static class Exit extends SecurityException {
		public final int status;

		Exit(int status) {
			super("exit " + status);
			this.status = status;
		}
	}

	public static volatile Integer exitStatus;

	private static boolean started;

	@SuppressWarnings("removal")
	public static synchronized void start() throws Exception {
		if (started) return;
		started = true;
		String install = System.getProperty("install.dir");
		String target = new File(install).getParent();
		standin.StandIns.start(System.getProperty("stubs.dir") + "/standin-data.txt", target + "/stubs.p12", target + "/minecraft.jar");
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				if (Thread.currentThread().getName().equals("main")) return; // the test runner's own exit
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					if (e.getMethodName().equals("setDefaultCloseOperation")) return; // only asks whether it may
				}
				exitStatus = status;
				throw new Exit(status);
			}
		});
		Wom.PREFERENCES.put("GL_MODE", "software");
		// the folders Main makes and names before it starts Wom
		String[][] folders = { { "com.wom.skinFolder", "skins" }, { "com.wom.autoFolder", "lib/auto" }, { "com.wom.defaultFolder", "lib/default" } };
		for (String[] f : folders) {
			new File(f[1]).mkdirs();
			System.setProperty(f[0], f[1]);
		}
	}

	/** Runs Wom.run on its own thread, as Main does after laying out the class loader. */
	public static Thread launch() {
		exitStatus = null;
		Wom.applet = null;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				new Wom().run();
			}
		}, "wom");
		thread.start();
		return thread;
	}

	public static <T> T waitFor(String what, long millis, Callable<T> probe) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			T value = probe.call();
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
		return null;
	}

	/** The showing window with this title. */
	public static Window window(final String title) throws Exception {
		return waitFor("window " + title, 20000, new Callable<Window>() {
			public Window call() {
				for (Window w : Window.getWindows()) {
					String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
					if (w.isShowing() && title.equals(t)) return w;
				}
				return null;
			}
		});
	}

	/** A component under the container whose name or button text is the key. */
	public static <T extends Component> T find(Container container, Class<T> type, String key) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (key.equals(c.getName()) || c instanceof AbstractButton && key.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, key);
				if (found != null) return found;
			}
		}
		return null;
	}

	public static void type(Container container, String field, String text) throws Exception {
		final JTextComponent c = find(container, JTextComponent.class, field);
		final String value = text;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				c.setText(value);
			}
		});
	}

	public static void click(Container container, String button) {
		final AbstractButton b = find(container, AbstractButton.class, button);
		if (b == null) fail("no button " + button);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** Fills the login dialog and presses one of its buttons. */
	public static void login(String user, String password, String button) throws Exception {
		Window dialog = window("Login");
		type(dialog, "user", user);
		type(dialog, "password", password);
		click(dialog, button);
	}

	/** Waits for Wom.run to return, having started the game applet. */
	public static WomApplet started(Thread run) throws Exception {
		run.join(60000);
		if (run.isAlive()) fail("Wom.run did not return");
		return Wom.applet;
	}

	/** Stops the game and closes the frame, so the next test can start another. */
	public static void shutdown() throws Exception {
		if (Compass.oldCompass != null) Compass.oldCompass.cancel();
		Compass.oldCompass = null;
		final WomApplet applet = Wom.applet;
		if (applet != null) {
			applet.stop();
			applet.destroy();
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) w.dispose();
			}
		});
		Wom.applet = null;
		WomApplet.minecraft = null;
	}
}
