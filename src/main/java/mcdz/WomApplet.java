/*
 * Subclasses the Minecraft applet so it can run outside a browser. The code base and document base
 * are fixed, and applet parameters come from an in-memory map filled through putParameter instead
 * of a page. Callers fill parameters such as server, port, mppass and username, and can check
 * missingParameters before init. Private fields of the parent class are read by reflection: resize
 * forwards each new size to the object returned by getMinecraft, and init creates a Compass when
 * the client.hacks preference is on.
 */
package mcdz;

import com.mojang.a.a;
import com.mojang.minecraft.MinecraftApplet;
import com.mojang.minecraft.l;

import java.awt.Canvas;
import java.awt.Dimension;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WomApplet extends MinecraftApplet {

    private Wom wom;
    public static l minecraft;
    /**
     * Raw map from parameter name to value; getParameter casts each value to String, so only
     * strings should be stored.
     */
    private Map parameters;
    /**
     * Cleared after the first failed reflective lookup, so resize stops retrying it.
     */
    private boolean tryAccess = true;

    public WomApplet(Wom wom) {
        this.wom = wom;
        this.parameters = new HashMap();
    }

    public URL getCodeBase() {
        try {
            return new URL("http://minecraft.net:80/");
        } catch (Exception e) {
            System.err.println("Exception: " + e.toString());
            return null;
        }
    }

    public URL getDocumentBase() {
        try {
            return new URL("http://minecraft.net:80/play.jsp");
        } catch (Exception e) {
            System.err.println("Exception: " + e.toString());
            return null;
        }
    }

    public void putParameter(String param, String value) {
        parameters.put(param, value);
    }

    public String getParameter(String name) {
        // Returns null for any name that was never put.
        return (String) parameters.get(name);
    }

    /**
     * Builds a comma-separated list of the required parameters that are missing; server, port and
     * passcode are required only outside single-player mode. Example: in multiplayer with only
     * server set, the text grows to "Server Port, Passcode, User, " and cutting the last two
     * characters gives "Server Port, Passcode, User". Returns null when nothing is missing.
     */
    public String missingParameters() {
        String missing = "";
        if (!Wom.wom.singleplayer) {
            if (parameters.get("server") == null) {
                missing = missing + "Server IP, ";
            }
            if (parameters.get("port") == null) {
                missing = missing + "Server Port, ";
            }
            if (parameters.get("mppass") == null) {
                missing = missing + "Passcode, ";
            }
        }
        if (parameters.get("username") == null) {
            missing = missing + "User, ";
        }
        if (missing.length() > 0) {
            return missing.substring(0, missing.length() - 2);
        } else {
            return null;
        }
    }

    public void resize(Dimension dim) {
        super.resize(dim);
        if (tryAccess) {
            minecraft = getMinecraft();
            // The field can still be null before the parent applet has created it, so that case is
            // skipped.
            if (minecraft != null) {
                minecraft.b = dim.width;
                minecraft.c = dim.height;
            }
        }
    }

    // Reads the applet's private field through reflection; returns null on failure
    // and stops further attempts from resize
    public l getMinecraft() {
        try {
            Field minecraftField = MinecraftApplet.class.getDeclaredField("minecraft");
            minecraftField.setAccessible(true);
            return (l) minecraftField.get(this);
        } catch (Exception e) {
            System.err.println("Could not access private field; returning null: " + e);
            tryAccess = false;
            return null;
        }
    }

    // Reads the applet's private field through reflection; returns null on failure
    public Canvas getCanvas() {
        try {
            Field canvasField = MinecraftApplet.class.getDeclaredField("canvas");
            canvasField.setAccessible(true);
            return (Canvas) canvasField.get(this);
        } catch (Exception e) {
            System.err.println("Could not access private field; returning null: " + e);
            return null;
        }
    }

    public void init() {
        super.init();
        if (Wom.PREFERENCES.get("client.hacks", "on").equals("on")) {
            new Compass(wom, getMinecraft());
        }
        try {
            // Takes server and port from the parameters; a missing parameter or a non-numeric port
            // throws, and the empty catch leaves the assignment undone.
            getMinecraft().y.b =
                    new a(parameters.get("server").toString(),
                    Integer.parseInt(parameters.get("port").toString()));
        } catch (Exception e1) {
        }
    }
}
