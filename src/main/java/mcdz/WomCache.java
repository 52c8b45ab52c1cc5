/*
 * Holds a serializable cache of per-user login data and a server list, stored in one file in the
 * user's home folder. users maps a user name to a UserCache, which maps a server ip to a
 * ConnectionCache holding the applet parameters for that connection; addServer copies values out
 * of a WomApplet and getServer copies them back. Entries age by their cacheTime: connections after
 * ten days, the server list after one day. cleanExpired drops stale connections and then any user
 * left with none. loadCache always returns an instance, falling back to an empty cache and
 * deleting a file it could not read.
 */
package mcdz;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class WomCache implements java.io.Serializable {
    public static final long serialVersionUID = 0;
    /**
     * Milliseconds since the epoch, compared against timeStamp by hasServerListCached.
     */
    public long cacheTime;
    
    /**
     * A non-static inner class, so each instance holds a reference to its WomCache and is
     * serialized together with it.
     */
    public class UserCache implements java.io.Serializable {
        public static final long serialVersionUID = 0;
        public String username;
        public String hasPaid;
        /**
         * Maps server ip to ConnectionCache.
         */
        public HashMap connections = new HashMap();

        public boolean isValid() {
            // A user with no connections left counts as invalid and is removed by
            // WomCache.cleanExpired.
            return (connections.size() > 0);
        }

        public boolean hasServerCached(String ip) {
            // Check if we have the user server cache
            if(connections.containsKey(ip)) {
                ConnectionCache connectionCache = (ConnectionCache) connections.get(ip);
                // An entry older than ten days reports false here, but it stays in the map until
                // cleanExpired runs.
                return connectionCache.isValid();
            } else {
                return false;
            } 
                
        }
        
        public void cleanExpired() {
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the map.
            Iterator iterator = connections.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ConnectionCache value = (ConnectionCache) entry.getValue();
                if(!value.isValid()) {
                    iterator.remove();
                }
            }
        }
        
        public void setFromApplet(WomApplet applet) {
            this.username = applet.getParameter("username");
            this.hasPaid = applet.getParameter("haspaid");
        }

        public void putToApplet(WomApplet applet) {
            applet.putParameter("username", this.username);
            applet.putParameter("haspaid", this.hasPaid);
        }
        
        public void putToApplet(String ip, WomApplet applet) {
            if(!(connections.containsKey(ip))) {
                // Checked before anything is copied, so an unknown ip leaves the applet unchanged.
                throw new ArrayIndexOutOfBoundsException("Cannt find server with that Id");
            }
            this.putToApplet(applet);
            ConnectionCache connection = (ConnectionCache) connections.get(ip);
            connection.putToApplet(applet);            
        }
        
        public void addServer(String ip, WomApplet applet) {
            ConnectionCache connection;
            // An existing entry is reused and overwritten, which also renews its cacheTime.
            if(connections.containsKey(ip)) {
                connection = (ConnectionCache) connections.get(ip);
            } else {
                connection = new ConnectionCache();
                connections.put(ip, connection);
            }
            connection.setFromApplet(applet);
        }
        
        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("    User: " + this.username + ", Paid: " + this.hasPaid + "\r\n");
            buffer.append("    Server Cache\r\n");
            Iterator iterator = connections.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                buffer.append("      " + entry.getKey() + "\r\n");
                buffer.append(((ConnectionCache) entry.getValue()).toString());
            }
            return buffer.toString();
        }
    }

    public class ConnectionCache implements java.io.Serializable {
        public static final long serialVersionUID = 0;
        public long cacheTime;
        public String sessionId;
        public String server;
        public String port;
        public String mpPass;

        public boolean isValid() {
            // Age is in milliseconds and 86400000 is one day, so the limit is 864000000. Example:
            // an entry cached nine days ago has age 777600000 and is valid; at exactly ten days it
            // is not.
            return ((WomCache.timeStamp() - this.cacheTime) < (86400000L * 10)); // refresh every 10 days
        }
        
        public void setFromApplet(WomApplet applet) {
            sessionId = applet.getParameter("sessionid");
            server = applet.getParameter("server");
            port = applet.getParameter("port");
            mpPass = applet.getParameter("mppass");
            // The stamp is taken when the values are copied, so each addServer restarts the
            // ten-day window.
            this.cacheTime = WomCache.timeStamp();
        }
        
        public void putToApplet(WomApplet applet) {
            // Null fields are copied as null, so the applet's earlier values for these names are
            // overwritten.
            applet.putParameter("sessionid", sessionId);
            applet.putParameter("server", server);
            applet.putParameter("port", port);
            applet.putParameter("mppass", mpPass);
        }
    
        @Override
        public String toString() {
            return "        SessionId: " + this.sessionId + ", Server: " + this.server + ":"+ this.port + ", MPPass: "+ this.mpPass + "\r\n";
        }
        
    }
    
    // class variables
    public HashMap users = new HashMap();
    /**
     * Maps a display name to a server id; getServerList turns each id into a play page address.
     */
    public HashMap servers = new HashMap();
    
    
    // Is Server List cached list valid
    public boolean hasServerListCached() {
        // Both conditions must hold: an empty list is never valid, and a list older than one day
        // (86400000 ms) is stale.
        return (servers.size() > 0) && ((this.timeStamp() - cacheTime) < (86400000L)); // refresh every day
    }
    
    // Has login information for server cached
    public boolean hasServerCached(String user, String ip) {
        if (users.containsKey(user)) {
            UserCache userCache = (UserCache) users.get(user);
            return userCache.hasServerCached(ip);
        }
        return false;
    }
    
    // Add login information for server cached, fill it from Applet
    public void addServer(String user, String ip, WomApplet applet) {
        UserCache userCache;
        if(users.containsKey(user)) {
            userCache = (UserCache) users.get(user);
        } else {
            userCache = new UserCache();
            users.put(user, userCache);
        }
        // User fields are refreshed from the applet on every add, so the newest username and
        // haspaid values win.
        userCache.setFromApplet(applet);
        userCache.addServer(ip, applet);
    }
    
    // Retrieve cached login information for server into the Applet
    public void getServer(String cookie, String ip, WomApplet applet) {
        // The key is the user name used by addServer; a miss throws instead of returning, so
        // callers should check hasServerCached first.
        if(!(users.containsKey(cookie))) {
            throw new ArrayIndexOutOfBoundsException("Cannt find user with that cookie");
        }
        UserCache userCache = (UserCache) users.get(cookie);
        userCache.putToApplet(ip, applet);
    }
    
    public TreeMap getServerList() {
        
        // The TreeMap keeps the result sorted by server name.
        TreeMap treeMap = new TreeMap();
        Iterator iterator = servers.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String url = "http://www.minecraft.net/play.jsp?server=" + entry.getValue();
            treeMap.put(entry.getKey(), url);
        }
        return treeMap; 
    }
    
    public void cleanExpired() {
        Iterator iterator = users.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            UserCache value = (UserCache) entry.getValue();
            value.cleanExpired();
            // Connections are pruned first, so a user whose connections have all expired is
            // removed in the same pass.
            if(!value.isValid()) {
                iterator.remove();
            }
        }
    }
    
    
    private static String getCacheFile() {
        return System.getProperty("user.home") + File.separator + ".wom-cache.dat"; // the user's own folder, not the shared temp folder
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Server list cache\r\n");
        Iterator iterator = servers.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            buffer.append("  Server: " + entry.getKey() + " = " + entry.getValue() + "\r\n");
        }
        
        buffer.append("User Cache\r\n");
        iterator = users.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            buffer.append("  " + entry.getKey() + "\r\n");
            buffer.append(((UserCache) entry.getValue()).toString());
        }
        return buffer.toString();
    }

    public void saveCache() {
        // Serializing this object also writes the nested user and connection caches; an
        // IOException is only logged.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(WomCache.getCacheFile()))) {
            out.writeObject(this);
        }
        catch(IOException e) {

            System.out.println("Couldn't save connection cache: "+e);
        }
    }

    public static WomCache loadCache() {
        WomCache cache = null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(WomCache.getCacheFile())) {
                // only the cache's own classes are read back
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Allows WomCache and its inner classes, whose names start with WomCache's
                    // name, plus HashMap. Any other class in the stream stops reading with
                    // InvalidClassException, which the IOException handler below catches.
                    if (!desc.getName().startsWith(WomCache.class.getName()) && !desc.getName().equals(HashMap.class.getName())) {
                        throw new InvalidClassException(desc.getName(), "not part of the cache");
                    }
                    return super.resolveClass(desc);
                }
            }) {
            // The cast fails with ClassCastException if the file holds an object of another type.
            cache = (WomCache) in.readObject();
        }
        catch(IOException e) {
            System.out.println("Couldn't load connection cache: "+e);
        }
        catch(ClassNotFoundException e) {
            System.out.println("Couldn't assign connection cache class: "+e);
        }
        catch(ClassCastException e) {
            cache = null;
            System.out.println("Couldn't cast cache class: "+e);
        }
        
        // Every failure above leaves cache null; the unreadable file is deleted so the next load
        // does not fail on it again, and an empty cache is returned.
        if(cache == null) {
            try {
                File file = new File(WomCache.getCacheFile());
                if (file.exists() ) {
                    file.delete();
                }
            }
            catch(Exception e) {}
            cache = new WomCache();
        }
        return cache;
    }    
    
    public static long timeStamp() {
        // Milliseconds since the epoch, the unit every age check here uses.
        return new Date().getTime();
    }        
}
