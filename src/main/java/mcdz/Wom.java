/*
 * Launches and hosts the game client in a Swing window. run() shows the login dialog, reuses or
 * detects a hardware or software OpenGL mode, fills the applet's connection parameters, then puts
 * a button bar above the applet and wires its listeners. The visible frame lives in the static
 * field wom, and static fields hold the applet, layout boxes and status label, so resizeApp,
 * dumpLevel and dumpScreen rely on run() having set them. Window size, maximised state, login
 * cookie, bookmarks and the last connection persist in a Preferences node. Other helpers write
 * screenshots and level snapshots to the working directory and keep a list of alerts that expire.
 */
package mcdz;

import com.mojang.minecraft.l;
import com.mojang.minecraft.level.Level;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * Application class for WoM
 */
public class Wom extends JFrame implements Runnable {
	
	/**
	 * The visible frame. run() builds a new instance and stores it here, so the object run() is
	 * invoked on is not the window that appears; listeners and static helpers reach the frame
	 * through this field.
	 */
	public static Wom wom;
        
    /** Application title */
    private final static String title = "Minecraft";

    // persistent storage
    
    /** Root node for application-specific preferences */
	public final static Preferences PREFERENCES = Preferences.userRoot().node("minecraft");

	/** Subnode for bookmarks */
	private final static Preferences BOOKMARKS = PREFERENCES.node("bookmarks");

	/** Preferences.put key for login details */	
	private final static String KEY_LOGIN = "login";

	/** Preferences.put key for maximised state */
	private final static String KEY_MAXIMIZED = "maximized";
	
	/** Preferences.put key for window width if not maximised */
	private final static String KEY_WIDTH = "width";

	/** Preferences.put key for window height if not maximised */
	private final static String KEY_HEIGHT = "height";

	/** Preferences.put key for restart indicator */
	private final static String KEY_RESTART = "restart";

	private final static String KEY_DETAIL = "detail";
	
	/** Preferences.put key for auth code */
	private final static String KEY_AUTH = "auth";
	/**
	 * Keys for the saved connection. run() reads and writes the same values through string
	 * literals such as "server", so a key changed here must also change at those call sites.
	 */
	private final static String KEY_CONN_SERVER = "server";
	private final static String KEY_CONN_PORT = "port";
	private final static String KEY_CONN_SESSIONID = "sessionid";
	private final static String KEY_CONN_USERNAME = "username";
	private final static String KEY_CONN_MPPASS = "mppass";
	private final static String KEY_CONN_HASPAID = "haspaid";
	
	/**
	 * Holds username|verificationKey after setLoginCookie; getLoginCookie returns it only when
	 * nothing is stored under KEY_LOGIN.
	 */
	private String loginCookie = "";
	public String myUsername = "";
	
	
	// direct connection details
	public String directServer = null;
	/**
	 * Port used for a direct connection; run() passes it to the applet as a decimal string.
	 */
	public int directPort = 25565;
	public String directUser = null;
	/**
	 * A non-null value is how run() recognises a direct login: the server list is skipped and this
	 * is sent as mppass with sessionid -1.
	 */
	public String directPass = null;
	
	public static String serverName="";
	public static HashMap serverConfig = new HashMap();
	public static HashSet userSet = new HashSet();

    // captured applet object
    public static WomApplet applet;
    
	/**
	 * Follows the Enable hacks check box. When the client.hacks preference is not "on", the box is
	 * shown unchecked and disabled, but this field keeps the value it already had.
	 */
	public static boolean hacksEnabled = true;
    /**
     * When true, run() repeats graphics detection even if a GL_MODE preference is already saved.
     */
    public static boolean detectGl = false;
    
    public static String inputValue = "";
    
    // dialogs
    private static ServerDialog server;
    
    /**
     * Shared with resizeApp, which subtracts menuBar's height from the content pane to size the
     * applet.
     */
    private static Box menuBar;
	private static Box panel;
    public static JLabel status;
    
	/**
	 * Cache for getIcon; it stays null after a failed load, so each later call tries the lookup
	 * again.
	 */
	public static Image icon = null;
    
	public static boolean customTexture = false;
	
	public static boolean needsUpdate = true;
	
	/**
	 * Application icon - grass block if available, Swing default otherwise
	 * @return the icon image, or null if it could not be loaded
	 */
	public static Image getIcon() {
		// Loads lazily, first by the plain resource name and then with a leading slash; read
		// errors and a missing class are swallowed and leave icon null.
		if (icon==null) try {
			URL iconUrl = Class.forName("mcdz.Wom").getClassLoader().getResource("grassblock.png");
			// try different path if loading failed (e.g., method called from within applet)
			if (iconUrl==null) iconUrl = Class.forName("mcdz.Wom").getClassLoader().getResource("/grassblock.png");
			// Neither lookup found the file: return null without caching.
			if (iconUrl==null) return null;
			icon = ImageIO.read( iconUrl ); 
		} catch (IOException ioex) {
			// ignore
		} catch (ClassNotFoundException ioex) {
			// ignore
		}
		return icon;
	}
	
	/**
	 * Start the application
	 */
	public void run() {

		// if on a Mac, set our own menu up
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.startsWith("mac")) {
		    System.setProperty("com.apple.mrj.application.apple.menu.about.name", "WoM");
		    System.setProperty("apple.laf.useScreenMenuBar", "true");
		}
		
		// Set the look and feel to the system LAF (e.g., titlebar etc) before we create any components
		try {
		    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		    // A failure is only logged and the default look and feel stays in place.
		    System.out.println("Error setting look and feel: " + e);
		}

		// if on Mac, tweak some of those AWT settings...
		if (osName.startsWith("mac")) setupMac();
		
		// check for known configurations and/or detect video settings
        String detectionResult = PREFERENCES.get("GL_MODE", null);
        // From here on, every step configures this new instance, not this.
        wom = new Wom();
		// a saved previous connection can be resumed
		if (PREFERENCES.get(KEY_CONN_SERVER, null)!=null) wom.resumable=true;
		
		//login
		LoginDialog ld = new LoginDialog(new DummyFrame("Login", Arrays.asList(new Image[] {getIcon()})), wom);
		// proceeding is checked as soon as the dialog constructor returns, so the process exits
		// unless the dialog has set it by then.
		if (!wom.proceeding) System.exit(0);

		// Detection runs only when no GL_MODE is saved or detectGl forces it; otherwise the saved
		// value is used as is.
		if (detectionResult == null || Wom.detectGl) {
	
			// detect video settings
			detectionResult = detectGraphics();
		}
		
		// set up OpenGL
		if (detectionResult.equals("software")) {
		    // Set before the applet is created and init() runs, so it is in place before the game
		    // starts.
		    System.setProperty("org.lwjgl.opengl.Display.allowSoftwareOpenGL", "true");
		}
		
		// fetch a newer game jar if there is one
		new UpdateDialog(wom);

	    // create the game applet
		if (applet==null) {
			// An applet created earlier, for example by setDirect during login, is kept rather
			// than replaced.
			applet = new WomApplet(wom);
		}

	    // connect to server
		if (!wom.singleplayer && wom.directPass==null && !wom.resuming && !wom.quickConnection) {
			// the server list; a blank URL there chooses singleplayer
			server = new ServerDialog(new DummyFrame("Server list",Arrays.asList(new Image[] {getIcon()})), wom, applet);
		}
		// Applet parameters are filled by the first matching case: singleplayer, direct login
		// (directPass set), resuming the saved connection, or otherwise what the server list put
		// into the applet; a quick connection matches none and leaves them as they are.
		if (wom.singleplayer) {
			server = new ServerDialog(wom, applet, "http://minecraft.net/play.jsp");
			// Logs only whether a session id exists, never its value.
			System.out.println("username: " + PREFERENCES.get("username",null) + " sessionid: " + (PREFERENCES.get("sessionid", null) != null ? "<set>" : null) + " haspaid: " + PREFERENCES.get("haspaid", null));
			applet.putParameter("username", PREFERENCES.get("username",null));
			applet.putParameter("sessionid", PREFERENCES.get("sessionid", null));
			applet.putParameter("haspaid", PREFERENCES.get("haspaid", null));			
		} else if (wom.directPass!=null) {
			// Direct login sends sessionid -1 and directPass as mppass, with haspaid defaulting to
			// "true"; all six values are then stored so the connection can be resumed next start.
			applet.putParameter("server", wom.directServer);
			applet.putParameter("port", Integer.toString(wom.directPort));
			applet.putParameter("username", wom.directUser);
			applet.putParameter("sessionid", "-1");
			applet.putParameter("mppass", wom.directPass);
			applet.putParameter("haspaid", PREFERENCES.get("haspaid",  "true"));
			PREFERENCES.put("server",applet.getParameter("server"));
			PREFERENCES.put("port",applet.getParameter("port"));
			PREFERENCES.put("username",applet.getParameter("username"));
			PREFERENCES.put("sessionid",applet.getParameter("sessionid"));
			PREFERENCES.put("mppass",applet.getParameter("mppass"));
			PREFERENCES.put("haspaid",applet.getParameter("haspaid"));
		} else if (wom.resuming) {
			// Resuming copies the six stored values back; any that are missing reach the applet as
			// null.
			applet.putParameter("server", PREFERENCES.get("server",null));
			applet.putParameter("port", PREFERENCES.get("port",null));
			applet.putParameter("username", PREFERENCES.get("username",null));
			applet.putParameter("sessionid", PREFERENCES.get("sessionid",null));
			applet.putParameter("mppass", PREFERENCES.get("mppass",null));
			applet.putParameter("haspaid", PREFERENCES.get("haspaid",null));
		} else if (!wom.quickConnection) {
			// If the server list left no server parameter, the program exits; otherwise the chosen
			// connection is stored for resuming.
			if (applet.getParameter("server")==null) System.exit(0);
			PREFERENCES.put("server",applet.getParameter("server"));
			PREFERENCES.put("port",applet.getParameter("port"));
			PREFERENCES.put("username",applet.getParameter("username"));
			PREFERENCES.put("sessionid",applet.getParameter("sessionid"));
			PREFERENCES.put("mppass",applet.getParameter("mppass"));
			PREFERENCES.put("haspaid",applet.getParameter("haspaid"));
		} 	
		// Read back after the cases above, so it is the username just stored, or the previously
		// stored one when nothing was stored this run.
		wom.myUsername = PREFERENCES.get("username", null);
		System.out.println(PREFERENCES.get("username", null));
		
    	// check if hacks locked off
		boolean hacksOn = PREFERENCES.get("client.hacks", "on").equals("on");

        wom.setTitle(title);
        
        // create buttons at top
        
        menuBar = Box.createHorizontalBox();

        // Image button placed after the glue at the right end of the bar; clicking it opens a
        // donation page in the default browser when the desktop supports browsing.
        ImagePanel donate = new ImagePanel("donate.png");
        donate.setSizeToImage();
        
        JButton screenshot = new JButton("Screenshot");
        menuBar.add(screenshot);
        
        JButton dumplevel = new JButton("Dump Level");
        menuBar.add(dumplevel);

        JButton shortcuts = new JButton("Shortcuts");
        menuBar.add(shortcuts);

        JCheckBox enableHacks = new JCheckBox("Enable hacks");
        // Any client.hacks value other than "on" locks the box off. It is unchecked before its
        // listener is attached, so no event fires.
        if (!hacksOn) {
            enableHacks.setSelected(false);
        	enableHacks.setEnabled(false);
        } else {
        	enableHacks.setSelected(Wom.hacksEnabled);
        }
        menuBar.add(enableHacks);
        
        // Status label shared statically; setStatus does not write to it, it changes the window
        // title.
        status = new JLabel();
        menuBar.add(status);
        // The glue takes the spare width, pushing the donate image to the right edge.
        menuBar.add(Box.createHorizontalGlue());
        menuBar.add(donate);

        // set up the frame
        panel = Box.createVerticalBox();
        panel.add(menuBar);
        panel.add(applet);
        Wom.wom.getContentPane().add(panel);
        // The preferred size goes on the content pane, not the frame, matching saveSize, which
        // stores the content pane's width and height.
        Wom.wom.getContentPane().setPreferredSize(getInitialSize());
        Wom.wom.pack();
        Wom.wom.setLocationRelativeTo(null);
        // Any stored KEY_MAXIMIZED value means start maximised.
        if (isInitiallyMaximized())
            Wom.wom.setExtendedState(JFrame.MAXIMIZED_BOTH);
        Wom.wom.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Wom.wom.setVisible(true);
        if (getIcon() != null)
            Wom.wom.setIconImage(getIcon());
        
        // add in the event listeners
        Wom.wom.addWindowListener(new WindowAdapter() {
            // The applet is stopped and destroyed before the size is saved; EXIT_ON_CLOSE then
            // ends the process after the listeners have run.
            public void windowClosing(WindowEvent we) {
        		super.windowClosing(we);
        		System.out.println("stopping...");
        		try {
        			applet.stop();
        			applet.destroy();
        		} catch (Exception e) {
        			// Logged only, so the window size is still saved.
        			System.out.println("Caught exception stopping:");
        			e.printStackTrace();
        		}
        		Wom.wom.saveSize();
            }
        });
        
       	dumplevel.addActionListener(new ActionListener() {
       		public void actionPerformed(ActionEvent ev) {
       			dumpLevel();
       		}
       	});
        
       	screenshot.addActionListener(new ActionListener() {
       		public void actionPerformed(ActionEvent ev) {
       			// The button opens a KMenu on the running game rather than calling dumpScreen
       			// directly.
       			new KMenu(applet.getMinecraft(), "screenshot");
       		}
       	});
        
        donate.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent arg0) {
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop desktop = Desktop.getDesktop();
						if (desktop.isSupported(Desktop.Action.BROWSE)) {
							URI uri = new URI("http://launcher.example/donate");
							desktop.browse(uri);
						}
					}
				} catch (Exception ex) {
					// Any failure to open the browser is only logged.
					System.out.println("Exception, clicking donate button: " + ex);	
				}
			}

			public void mouseEntered(MouseEvent arg0) {
			}

			public void mouseExited(MouseEvent arg0) {
			}

			public void mousePressed(MouseEvent arg0) {
			}

			public void mouseReleased(MouseEvent arg0) {
			}
        });

		shortcuts.addActionListener(new ActionListener() {
       		public void actionPerformed(ActionEvent ev) {
      			// Wom.this is the object run() was called on, not necessarily the visible frame in
      			// wom.
      			new mcdz.KeyboardShortcuts(Wom.this);
       		}
		});
        
        enableHacks.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ev) {
                // Deselecting clears hacksEnabled; selecting sets it.
                if(ev.getStateChange()==ItemEvent.DESELECTED){
                	hacksEnabled = false;
                } else {
                	hacksEnabled = true;
                }
            }
        });
        
        Wom.wom.getContentPane().addComponentListener(new ComponentAdapter() {
            // Each content-pane resize fits the applet under the bar again and stores the new
            // size.
            public void componentResized(ComponentEvent ev) {
            	resizeApp();
                Wom.wom.saveSize();
            }
        });  	

        // start applet
        resizeApp();
        // The applet is sized before init() so it starts with real bounds, and sized again after
        // init() in case the layout changed while it started.
        applet.init();
        // apply sizing
        resizeApp();
        
	}

    // deal with generics
    <T> T doSomething(Class<T> param) {
    	Object something = new Object ();
       return param.cast(something);
    }
    

	/**
	 * Set up Mac menus etc 
	 */
	private void setupMac() {
	    // code for configuring Mac desktop integration
		try {
		    // specify app parameters
		    System.out.println("Setting app parameters");
		    System.setProperty("com.apple.mrj.application.apple.menu.about.name", "WoM");
		    System.setProperty("apple.laf.useScreenMenuBar", "true");
	
		    // get application object and callback handler classes
		    Class applicationClass = Class.forName("com.apple.eawt.Application");
	
		    Object application = applicationClass.getMethod("getApplication").invoke(null);
	
		    Class aboutHandlerClass = Class.forName("com.apple.eawt.AboutHandler");
		    Class quitHandlerClass = Class.forName("com.apple.eawt.QuitHandler");
	
			// The proxies implement the handler interfaces, and any method called on them,
			// whatever its name, runs this body.
			Object aboutHandler = Proxy.newProxyInstance
				(Wom.class.getClassLoader(),
				 new Class[] { aboutHandlerClass }, new InvocationHandler() {
					 public Object invoke(Object proxy, Method method, Object[] args)
						 throws Throwable {
						 System.out.println("About handler called");
	    		      	 
						if (Desktop.isDesktopSupported()) {
							Desktop desktop = Desktop.getDesktop();
							if (desktop.isSupported(Desktop.Action.BROWSE)) {
								// Opens an about page in the browser and passes MainPlayer.version
								// as a query parameter.
								URI uri = new URI("http://launcher.example/client/about.php?v="+MainPlayer.version);
								desktop.browse(uri);
							}
						}
						return null;
					 }
				 });

			Object quitHandler = Proxy.newProxyInstance
				(Wom.class.getClassLoader(),
				 new Class[] { quitHandlerClass }, new InvocationHandler() {
					 public Object invoke(Object proxy, Method method, Object[] args)
						 throws Throwable {
						 System.out.println("Quit handler called");
						 // Exits at once, without the applet shutdown that the window-closing
						 // listener performs.
						 System.exit(0);
						 return null;
					 }
				 });
	    	 
			// hook new handlers in
			callMethod(application, "setAboutHandler", new Class[] { aboutHandlerClass }, new Object[] { aboutHandler });
			callMethod(application, "setQuitHandler", new Class[] { quitHandlerClass }, new Object[] { quitHandler });
	    	 
			// set dock icon image
			if (Wom.getIcon()!=null)  callMethod(application, "setDockIconImage", new Class[] { Class.forName("java.awt.Image") },	new Object[] { Wom.getIcon() });
	
			System.out.println("Set app params");
	
		} catch (Exception e) {
		    System.out.println("Error setting app params: " + e);
		}
	}

	/**
	 * Test if hardware 3D supported...
	 * @return the chosen GL mode, "hardware" or "software"
	 * @throws HeadlessException
	 */
	private String detectGraphics() throws HeadlessException {
		// Creating and then destroying an LWJGL display is the probe: success means an accelerated
		// context was available, and an LWJGLException means it was not.
		try {
			// Try to open the LWJGL OpenGL context
			Display.create();
			// If that didn't fail, let the user choose hardware or software
			Display.destroy();
			int n = JOptionPane.showOptionDialog
				(null, 
				 "Hardware 3D accelerated driver detected.\r\n\r\nDo you wish to:\r\n  Continue and use hardware 3D, or\r\n  Use software 3D instead",
				 "3D hardware found",
				 JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[] { "Hardware", "Software" }, "Hardware");
			// Index 1 is the second option, Software. Any other result, including -1 when the
			// dialog is closed, saves hardware.
			if (n==1)  
				PREFERENCES.put("GL_MODE", "software");
			else
				PREFERENCES.put("GL_MODE", "hardware");
		} catch (LWJGLException e) {
			// If it failed, offer option to quit
			System.out.println("Caught exception during 3d acceleration test: "+e);
			int n = JOptionPane.showOptionDialog
				(null, 
				 "Warning 3D accelerated driver not detected.\r\n\r\nDo you wish to:\r\n  Continue and use software 3D, or\r\n  Quit and update your graphics drivers?",
				 "3D not found",
				 JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[] { "Continue", "Quit" }, "Quit");
			// Index 1 is Quit; closing the dialog returns -1 and so continues in software mode.
			if (n==1) System.exit(1);
			PREFERENCES.put("GL_MODE", "software");
		}
		// The choice is both saved and returned, so later starts skip detection unless detectGl is
		// set.
		return PREFERENCES.get("GL_MODE", null);
	}

	/**
	 * Gives the applet the content pane minus the bar's height, placed just below the bar; for
	 * example, an 854x480 pane with a 26-pixel bar gives an 854x454 applet at y=26.
	 */
	private static void resizeApp() {
		Dimension appletSize = Wom.wom.getContentPane().getSize();
		Dimension buttonSize = menuBar.getSize();
		Dimension newSize = new Dimension(appletSize.width, appletSize.height - buttonSize.height);
		applet.setSize(newSize);
		applet.setBounds(0, buttonSize.height, appletSize.width, appletSize.height - buttonSize.height);
		applet.validate();
	}
	
	private static Object callMethod(Object target, String methodName) {
        return callMethod(target, methodName, new Class[] {}, new Object[] {});
    }

    /**
     * Parameter types are taken from the arguments' runtime classes, so a null argument throws,
     * and a method declared with a supertype or primitive parameter is not matched.
     */
    private static Object callMethod(Object target, String methodName, Object[] args) {
        Class[] paramTypes = new Class[args.length];
        for (int i = 0; i < paramTypes.length; i++)
        	paramTypes[i] = args[i].getClass();
        return callMethod(target, methodName, paramTypes, args);
    }

    /**
     * Looks up only public methods of the target's runtime class. A missing method, an access
     * failure and an exception thrown by the method are all rethrown wrapped in RuntimeException.
     */
    private static Object callMethod(Object target, String methodName, Class[] paramTypes, Object[] args) {
        try {
            Method m = target.getClass().getMethod(methodName, paramTypes);
            System.out.println("Calling "+methodName);
            return m.invoke(target, args);
        } catch(NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch(IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch(InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Shut down the applet and release the Minecraft objects it holds
	 */
	@SuppressWarnings("deprecation")
	private static void shutdownApplet() {
		// detach and stop the applet
		panel.remove(applet);
		// Each teardown step has its own try, so a failure in one does not stop the rest. The
		// order is: detach from the panel, stop, unlink the level, cancel the compass, destroy the
		// display, destroy the applet.
		try {
			applet.stop();
		} catch (Exception e) {
			System.out.println("Caght exception shutting down applet:");
			e.printStackTrace();
		}
		
		// disentangle the weird mess of minecraft classes

		l m;
		Level level;
		try {
			m = applet.getMinecraft();
			// The level's listener, its renderer reference and its block array are cleared, so the
			// old game objects are no longer reachable through the level.
			level = m.d;
			level.removeListener$74652038(m.e);
			level.rendererContext$5cd64a7f = null;
			level.blocks = null;
		} catch (Exception e) {
			System.out.println("Caght exception disentangling minecraft:");
			e.printStackTrace();
		}

		try {
			// remove the compass
			Compass.oldCompass.cancel();
			// Cleared so that no stale compass remains referenced after cancel().
			Compass.oldCompass = null;
		} catch (Exception e) {
			System.out.println("Caght exception removing compass:");
			e.printStackTrace();
		}

		try {
			// destroy the old Display
			Display.destroy();
		} catch (Exception e) {
			System.out.println("Caght exception destroying display:");
			e.printStackTrace();
		}

		try {
			WomApplet.minecraft = null;
			applet.destroy();
		} catch (Exception e) {
			System.out.println("Caght exception destroying applet:");
			e.printStackTrace();
		}
		// With applet null, run() would build a new one, and dumpLevel reports the missing applet
		// and returns.
		applet = null;
		
		// do a standard garbage collection, but then print out any remaining threads...

		System.runFinalization();
		// After finalization and a GC pass, every live thread is dumped with its locks, showing
		// what is still running.
		System.gc();
		
		ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
		ThreadInfo[] tinfo = tmx.dumpAllThreads(true, true);
        for (ThreadInfo ti : tinfo) {
            System.out.print(ti.toString());
        }

	}


	/**
	 * Check if app should start maximized
	 * @return whether to display maximized
	 */
	private static boolean isInitiallyMaximized() {
		// Any stored value counts; saveSize either stores "yes" or removes the key.
		return PREFERENCES.get(KEY_MAXIMIZED, null) != null;
	}

	/**
	 * Default size for app on first run
	 */
	private final static int DEFAULT_WIDTH   = 854, DEFAULT_HEIGHT  = 480;
	/**
	 * Check the size to start GUI using - saved if present, fixed 
	 * default otherwise
	 * @return dimensions to start Swing window to
	 */
	private static Dimension getInitialSize() {
		// A missing key defaults to "", which fails to parse and falls back to the default size. A
		// stored size below the default in either dimension resets both; for example, 1000x400
		// becomes 854x480.
		String widthPref = PREFERENCES.get(KEY_WIDTH, "");
		String heightPref = PREFERENCES.get(KEY_HEIGHT, "");
		try {
			int w = Integer.parseInt(widthPref);
			int h = Integer.parseInt(heightPref);
			if (w < DEFAULT_WIDTH || h< DEFAULT_HEIGHT) {
				w = DEFAULT_WIDTH;
				h = DEFAULT_HEIGHT;
			} 
			return new Dimension(w,h);
		} catch (NumberFormatException nfe) {
			return new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		}
	}

	/**
	 * Save window size for next run
	 */
	private void saveSize() {
        // When maximised, only the flag is written, so the last unmaximised width and height stay
        // stored for the next non-maximised start.
        if (getExtendedState() == JFrame.MAXIMIZED_BOTH)
            PREFERENCES.put(KEY_MAXIMIZED, "yes");
        else {
            PREFERENCES.remove(KEY_MAXIMIZED);
            PREFERENCES.put(KEY_WIDTH, Integer.toString(getContentPane().getWidth()));
            PREFERENCES.put(KEY_HEIGHT, Integer.toString(getContentPane().getHeight()));
        }
	}
	


	
	public final String getUsername() {
	    return myUsername;
	}
	public final void setUsername(String newName) {
		myUsername = newName;
	}
    
	/**
	 * Set details for ad-hoc login (e.g., without prior authentication)
	 * 
	 * @param host
	 *            host to connect to (prefixed with mc:// for unauthenticated servers)
	 * @param username
	 *            Minecraft username
	 * @param verificationKey
	 *            password used for login
	 * @param remember
	 * 			  whether to store the login details
	 * @return an empty string
	 */
	public final String setDirect(String host,  String username, String verificationKey, boolean remember) {
	    
		// Always replaces the applet; run() keeps this one, because it only creates an applet when
		// none exists.
		applet = new WomApplet(Wom.wom);
		
		Wom.wom.setLoginCookie(username, verificationKey, remember);

		if (!host.startsWith("mc://")) LoginManager.LogIn(username, verificationKey);

		LoginManager.ConnectToServer(Wom.wom, applet, host);

		return "";

    }
    
	public String getLoginCookie() {
		// A stored cookie takes precedence; the in-memory one is the fallback and is empty until
		// setLoginCookie runs.
		return PREFERENCES.get(KEY_LOGIN, loginCookie);
	}
	
    /**
     * Record login cookie in username|verificationKey format and set the username
     * @param username username
     * @param verificationKey password
     * @param remember whether to store the cookie in the preferences
     */
	public final void setLoginCookie(String username, String verificationKey, boolean remember) {
		// For example, username player1 with key k1 gives "player1|k1".
		loginCookie = username+ "|" + verificationKey;
		myUsername = username;
		if (remember) {
			PREFERENCES.put(KEY_LOGIN, loginCookie);
		} else {
			// Not remembering also deletes any cookie saved earlier.
			PREFERENCES.remove(KEY_LOGIN);
		}
	}
	
    public static Map getBookmarks() {
    	// TreeMap returns bookmarks sorted by label. If the backing store fails, keys() throws
    	// before any entry is added, so an empty map is returned.
    	Map items = new TreeMap();
    	try {
			String[] children = BOOKMARKS.keys();
			for (String c: children) {
				items.put(c, BOOKMARKS.get(c, ""));
			}
		} catch (BackingStoreException bsex) {
			System.err.println("Error reading bookmarks: " + bsex.toString());
		}
    	return items;
    }
    
    /**
     * Add bookmark
     * @param label label
     * @param details file name/URL with data
     */
    public static void saveBookmark(String label, String details) {
		// Null details delete the label instead of storing it.
		if (details==null) {
			BOOKMARKS.remove(label);
		} else {
			BOOKMARKS.put(label, details);
		}
    }
    
    // Business methods
    
	public void setStatus(String status) {
		// The text is appended directly to the fixed title, so callers supply any separator.
		setTitle(title+status);
	}
	
	/**
	 * Reverses the row order of a packed 3-bytes-per-pixel image, turning the bottom-up rows from
	 * glReadPixels into top-down rows. Width is in pixels and is tripled to get bytes per row;
	 * with width 2 and height 2, bytes 0-5 move to 6-11 and bytes 6-11 move to 0-5. A null input
	 * returns null.
	 */
	public static byte[] flipPixels(byte[] before, int width, int height) {
		width *= 3;
		
		byte[] after = null;
		if (before != null) {
            after = new byte[width * height];

            for(int pos1 = 0; pos1 < height; pos1++) {
	            for(int pos2 = 0; pos2 < width; pos2++) {
                    after[((height - pos1 - 1) * width) + pos2] = before[(pos1 * width) + pos2];
	            }
            }
        }
		return after;
	}
		
	public static void dumpScreen(int width, int height) {
		try {
			System.out.println("Taking screenshot: "+width+"x"+height);
			applet.getMinecraft();
			byte [] buffer;
			char sizex = 6400;
			int sizey = height;
			int buffercolors = sizex * sizey * 3;
			
			// Pixels are read from the front buffer as unsigned RGB bytes into a direct buffer,
			// then copied into a heap array for flipping.
			GL11.glReadBuffer(GL11.GL_FRONT);
			ByteBuffer temp = ByteBuffer.allocateDirect(buffercolors);
			GL11.glReadPixels(0, 0, sizex, sizey, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, temp);
			buffer = new byte[buffercolors];
			temp.get(buffer);
			buffer = flipPixels(buffer, sizex, height);
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			int[] nBits = {8, 8, 8};
			int[] bOffs = {0, 1, 2};
			ComponentColorModel colorModel = new ComponentColorModel(cs, nBits, false, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
			DataBuffer dataBuffer			= new DataBufferByte(buffer, buffer.length);
			// The raster is width pixels wide but uses a scanline stride of sizex*3 bytes, so each
			// image row starts at the beginning of a sizex-wide row in the buffer.
			WritableRaster raster			= Raster.createInterleavedRaster(dataBuffer, width, height, sizex * 3, 3, bOffs, null);
			BufferedImage image			= new BufferedImage(colorModel, raster, false, null);
			// The file name comes from the current time down to the second, in the working
			// directory, so two shots in the same second share a name.
			String imagePath = String.format("screenshot_%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.png", Calendar.getInstance());
			ImageIO.write(image,"png",new File(imagePath));							

	} catch (Exception e) {
		System.out.println("Caught exception taking screenshot:");
		e.printStackTrace();
	} 	
}




	/**
	 * Save level data to hard drive
	 */
	public static void dumpLevel() {
		// The streams are declared outside the try so that finally can close the file stream on
		// every path.
		DataOutputStream dos = null;
		ObjectOutputStream oos = null;
		GZIPOutputStream gz = null;
		FileOutputStream fos = null;
		try {
			String levelPath = String.format("level_%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.dat", Calendar.getInstance());
			fos = new FileOutputStream(levelPath);
			gz = new GZIPOutputStream(fos);
			dos = new DataOutputStream(gz);
			// A fixed int and a format byte of 2 are written through DataOutputStream before the
			// serialized Level, all inside one gzip stream.
			dos.writeInt(656127880);
			dos.writeByte(2);
			// The ObjectOutputStream wraps the same gzip stream, so its stream header follows the
			// bytes written above.
			oos = new ObjectOutputStream(gz);
			
			// Copy the level fields into a fresh Level object
			Level copy, level;
			// These checks run after the file has been opened; on an early return, finally still
			// closes the file stream.
			if (applet == null) {
				System.out.println("No applet object!");
				return;
			}
			l minecraft = applet.getMinecraft();
			if (minecraft == null) {
				System.out.println("No minecraft object!");
				return;
			}
			if (minecraft.d == null) {
				System.out.println("No minecraft level object!");
				return;
			}
			level = minecraft.d;						
			
			// Only the block copy and the size, name, creator, time and spawn fields are taken
			// from the live level into the object that is serialized.
			copy = new Level();
			
			copy.blocks = level.copyBlocks();
			copy.width = level.width;
			copy.height = level.height;
			copy.depth = level.depth;
			copy.name = level.name;
			copy.creator = level.creator;
			copy.createTime = level.createTime;
			copy.xSpawn = level.xSpawn;
			copy.ySpawn = level.ySpawn;
			copy.zSpawn = level.zSpawn;
			copy.rotSpawn = level.rotSpawn;
			oos.writeObject(copy);
			
			dos.close();
			oos.close();
		} catch (Exception e) {
			System.out.println("Caught exception dumping level:");
			e.printStackTrace();
			return;
		} finally {
			try {
				// Closing fos again in finally releases the file handle on error paths; a
				// FileOutputStream may be closed more than once.
				if (fos != null) fos.close();
			} catch (IOException e) {
			}
		}
	}

	
	/**
	 * Alerts are kept in insertion order; cleanAlerts swaps in a new list rather than editing this
	 * one.
	 */
	public static ArrayList alerts = new ArrayList();
	
	public boolean proceeding = false; // true if the user progresses past credentials page
	public boolean resumable = false; // true if a previous connection was saved
	public boolean resuming = false; // true if they want to reuse the saved connection on the first connection
	public boolean quickConnection = false; // true if they just want to jump straight in
	/**
	 * When true, run() skips the server list and passes the stored username, session id and
	 * haspaid to the applet.
	 */
	public boolean singleplayer = false;
	
	public static void addAlert(String a) {
		Alert n = new Alert(a);
		alerts.add(n);
	}

	public static void cleanAlerts() {
		// Keeps only alerts newer than 8 seconds; at time 20000 ms, an alert from 12000 is dropped
		// because it is not greater than the cutoff, and one from 12001 is kept.
		if (alerts.size()==0) return;
		// alerts expire after 8 seconds
		long oldest = new Date().getTime() - 8000L;
		ArrayList alerts_new = new ArrayList();
		for (Iterator it=alerts.iterator();it.hasNext();) {
			Alert a = (Alert) it.next();
			if (a.time>oldest) alerts_new.add(a);
		}
		alerts = alerts_new;
	}
	
}
