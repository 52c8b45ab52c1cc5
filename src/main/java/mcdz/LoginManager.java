package mcdz;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class LoginManager
{

    /**
     * Returns false only when no SHA-1 provider exists; a silent server or a rejected login shows
     * a dialog and exits instead, so a caller never sees false for those.
     */
    public static boolean LogIn(String username, String password)
    {

        CookieList cl = new CookieList();
        // Installed before any request so the cookie set during login is kept in cl and sent back
        // with the home-page request below.
        CookieHandler.setDefault(cl);
        MessageDigest hash = null;
        try
        {
            hash = MessageDigest.getInstance("SHA-1");
            hash.update((username.toLowerCase()).getBytes());
            hash.update(password.getBytes());
            byte[] bytes = hash.digest();
            ServerDialog.toHex(bytes);
        }
        catch (NoSuchAlgorithmException ex)
        {
            System.out.println("No such algorith SHA1: " + ex);
            return false;
        }
        String page = ServerDialog.fetchUrl("https://minecraft.net/login", "username=" + URLEncoder.encode(username) + "&password=" + URLEncoder.encode(password), "http://minecraft.net/login");
        // An empty page counts as no answer, so the same POST is sent once more after two seconds
        // before giving up.
        if ("".equals(page))
        {  // retry once after a short pause
            try
            {
                Thread.sleep(2000);
            }
            catch (Exception x)
            {
            }
            page = ServerDialog.fetchUrl("https://minecraft.net/login", "username=" + URLEncoder.encode(username) + "&password=" + URLEncoder.encode(password), "http://minecraft.net/login");
        }
        if ("".equals(page))
        {
            JOptionPane.showOptionDialog(null, "http://minecraft.net is not responding", "Connection problem", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]{"Quit"}, "Quit");
            System.exit(1);
        }
        System.out.println("Actual login page: " + page);
        Cookie ck = cl.getCookie("https://minecraft.net", "PLAY_SESSION");
        try
        {
            Thread.sleep(3000);
        }
        catch (Exception x)
        {
        }
        // With a PLAY_SESSION cookie the home page replaces the login response as the page
        // checked; without one the login response itself is checked.
        if (ck != null)
        {
            page = ServerDialog.fetchUrl("http://minecraft.net", "", "https://minecraft.net/login");
        }
        if (!page.contains("Logged in as"))
        {
            JOptionPane.showOptionDialog(null, "http://minecraft.net didn't recognize you. Possibly incorrect name or/and password.", "Login problem", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]{"Quit"}, "Quit");
            System.exit(1);
        }
        return true;
    }

    public static void ConnectToServer(Wom wom, WomApplet applet, String _url)
    {
        int option = 1;
        String url = _url.trim();
        if (url.isEmpty())
        {
            Wom.wom.singleplayer = true;
            return;
        }
        if (url.startsWith("mc://"))
        {
            if (url.length() == 5)
            {
                return;
            }
            URL target = null;
            try
            {
                target = new URL("http://" + url.substring(5));
            }
            catch (MalformedURLException mue)
            {
                return;
            }
            if (target.getHost().length() < 1)
            {
                return;
            }
            int port = target.getPort();
            if (port == -1)
            {
                port = 25565;
            }
            String path = target.getPath();
            // "/alice/abc" splits into "", "alice", "abc", so name and mppass are parts[1] and
            // parts[2]; "/alice/" splits into only two parts and the address is ignored.
            String[] parts = path.split("/");
            if (parts.length < 3)
            {
                return;
            }
            applet.putParameter("server", target.getHost());
            applet.putParameter("port", "" + port);
            applet.putParameter("username", parts[1]);
            applet.putParameter("sessionid", "-1");
            applet.putParameter("mppass", parts[2]);
            applet.putParameter("haspaid", "true");
        }
        else
        {
            WomCache cache = WomCache.loadCache();
            HashMap query = ServerDialog.getQueryParameters(url);
            String serverKey = (String) query.get("server");
            boolean cached = cache.hasServerCached(wom.getLoginCookie(), serverKey);
            System.out.println("Cached: " + serverKey + " = " + cached);
            if (cached)
            {
                option = 2; // the cached connection fills in what the fetch leaves out
            }
            String cookie = wom.getLoginCookie();
            // Counts how many of the four connection values the query supplies directly; with all
            // four the fetch and the cache are both skipped.
            int given = 0;
            if (query.containsKey("ip"))
            {
                applet.putParameter("server", (String) query.get("ip"));
                given++;
            }
            if (query.containsKey("port"))
            {
                applet.putParameter("port", (String) query.get("port"));
                given++;
            }
            if (query.containsKey("user"))
            {
                applet.putParameter("username", (String) query.get("user"));
                given++;
            }
            if (query.containsKey("mppass"))
            {
                applet.putParameter("mppass", (String) query.get("mppass"));
                given++;
            }

            // Check if we have enough parameters to ignore the cache
            if (given == 4)
            {
                return;
            }
            try
            {
                url = url.replace("www.", "");
                // A timeout or IO error only sets option to -1 after its dialog, so the query
                // values below are still applied.
                ServerDialog.parseParameters(applet, ServerDialog.rawFetchUrl(url, "", "http://minecraft.net/classic/list"));
            }
            catch (SocketTimeoutException se)
            {
                JOptionPane.showOptionDialog(null, "Couldn't fetch Minecraft servers list. http://minecraft.net might be down or laggy.", "Connection problem", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]
                    {
                        "Quit"
                    }, "Quit");
                option = -1;
            }
            catch (IOException mue)
            {
                JOptionPane.showOptionDialog(null, "Error occured while retrieveing the servers list.", "IO Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]
                    {
                        "Quit"
                    }, "Quit");
                option = -1;
            }

            // Applied again after the fetch so query values override whatever the fetched page set
            // for the same keys.
            if (query.containsKey("ip"))
            {
                applet.putParameter("server", (String) query.get("ip"));
            }
            if (query.containsKey("port"))
            {
                applet.putParameter("port", (String) query.get("port"));
            }
            if (query.containsKey("user"))
            {
                applet.putParameter("username", (String) query.get("user"));
            }
            if (query.containsKey("mppass"))
            {
                applet.putParameter("mppass", (String) query.get("mppass"));
            }
            // A complete set is stored under this login and server key, even when the fetch
            // failed.
            String missing = applet.missingParameters();
            if (missing == null) // missing no parameters
            {
                cache.addServer(cookie, serverKey, applet);
                cache.saveCache();
                return;
            }
            // Something is still missing here; the cache fills it only if the fetch succeeded,
            // since a failure replaced 2 with -1, and with option 1 the applet is left incomplete.
            if (option == 2)
            {
                cache.getServer(cookie, serverKey, applet);
                return;
            }
            if (option == -1)
            {
                System.exit(1);
            }
        }
    }

    public static void ConnectToLocalServer(String port, String name, WomApplet applet)
    {
        applet.putParameter("server", "127.0.0.1");
        applet.putParameter("port", port);
        applet.putParameter("username", name);
        applet.putParameter("mppass", "0000000000000000");
        applet.putParameter("sessionid", "-1");
        applet.putParameter("haspaid", "true");
    }
}
