/*
 * Launches the client. It derives the install folder from the working directory, checks for the
 * native libraries and lib/wom.jar, and offers to download lib/minecraft.jar when it is absent. It
 * then creates the skins, lib/auto, lib/default and lib/minecraft folders, unpacks the game jar
 * into lib/minecraft unless a marker file exists, and publishes the folder paths as system
 * properties. A new class loader over those folders and wom.jar then loads mcdz.Wom and runs it on
 * this thread. Each failure goes through fatal, so later steps can assume earlier ones succeeded.
 */
package mcdz;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.swing.JOptionPane;

public class Main
{

    /**
     * Never returns normally, because System.exit(1) follows the dialog; callers therefore need no
     * return after calling it.
     */
    private static void fatal(String message)
    {
        JOptionPane.showOptionDialog(null, "Fatal error:\r\n  " + message, "Fatal", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]
            {
                "Quit"
            }, "Quit");
        System.exit(1);
    }

    public static void main(String[] args)
    {
        String os = System.getProperty("os.name").toLowerCase();
        String workDir = new File(".").getAbsolutePath();
        // The absolute path of "." ends in a separator and a dot, so /home/u/app/. becomes
        // /home/u/app once the last two characters are cut.
        workDir = workDir.substring(0, workDir.length() - 2);
        String nativeDir = workDir + File.separator + "native" + File.separator;
        // If none of the prefixes match, nativeDir stays at the native folder itself, which then
        // passes the existence check below.
        if (os.startsWith("win"))
        {
            nativeDir += "windows";
        }
        if (os.startsWith("mac"))
        {
            nativeDir += "macosx";
        }
        if (os.startsWith("solaris") || os.startsWith("sunos"))
        {
            nativeDir += "solaris";
        }
        if (os.startsWith("linux") || os.startsWith("unix"))
        {
            nativeDir += "linux";
        }
        File nativeFolder = new File(nativeDir);
        if (!(nativeFolder.exists() && nativeFolder.isDirectory()))
        {
            fatal("There is a problem with your installation\r\n  Native folder is empty\r\n\r\nPlease reinstall.");
        }
        // Set before any client code is loaded, so code loaded later can read the native folder
        // from these properties.
        System.setProperty("org.lwjgl.librarypath", nativeDir);
        System.setProperty("net.java.games.input.librarypath", nativeDir);
        System.setProperty("java.library.path", nativeDir);
        File womFile = new File(workDir + File.separator + "lib" + File.separator + "wom.jar");
        if (!womFile.exists())
        {
            fatal("There is a problem with your installation\r\n  The wom.jar does not exist\r\n\r\nPlease reinstall.");
        }
        File file = new File(workDir + File.separator + "lib" + File.separator + "minecraft.jar");
        if (!file.exists())
        {
            int r = JOptionPane.showOptionDialog(null, "You do not have a copy of minecraft.jar installed.\r\n\r\nDo you wish to download it or quit?", "Missing file", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]
                {
                    "Download", "Quit"
                }, "Download");
            // YES_OPTION is 0, the index of Download; choosing Quit or closing the dialog (which
            // returns -1) exits with status 0.
            if (r == JOptionPane.YES_OPTION)
            {
                File folder = new File(workDir + File.separator + "lib");
                if (!folder.exists())
                {
                    // mkdir creates only the last folder; the isDirectory check then catches both
                    // a failed mkdir and an existing plain file named lib.
                    folder.mkdir();
                }
                if (!folder.isDirectory())
                {
                    fatal("Cannot create directory \"" + folder.getAbsolutePath() + "\"");
                }
                if (!folder.canWrite())
                {
                    fatal("Cannot write to directory \"" + folder.getAbsolutePath() + "\"");
                }
                try
                {
                    URL url = new URL("https://s3.amazonaws.com/MinecraftDownload/classic/minecraft.jar");
                    URLConnection con = url.openConnection();
                    con.setDoOutput(false);
                    con.setDoInput(true);
                    InputStream resp = con.getInputStream();
                    File part = new File(file.getPath() + ".part"); // a broken download is never taken for the jar
                    FileOutputStream out = new FileOutputStream(part);
                    byte[] data = new byte[4096];
                    int len;
                    while ((len = resp.read(data)) != -1)
                    {
                        out.write(data, 0, len);
                    }
                    resp.close();
                    out.close();
                    // Because the rename happens only after the whole body is written, an
                    // interrupted download leaves no jar and the next start offers the download
                    // again.
                    if (!part.renameTo(file))
                    {
                        fatal("Cannot write \"" + file.getAbsolutePath() + "\"");
                    }
                }
                catch (IOException e)
                {
                    fatal("Error downloading minecraft.jar: " + e);
                }
            }
            else
            {
                System.exit(0);
            }
        }
        try
        {
            File skinFolder = new File(workDir + File.separator + "skins");
            if (!skinFolder.exists())
            {
                System.out.println("Making skin folder: " + skinFolder.getPath());
                skinFolder.mkdir();
            }
            File autoFolder = new File(workDir + File.separator + "lib" + File.separator + "auto");
            if (!autoFolder.exists())
            {
                System.out.println("Making auto-load folder: " + autoFolder.getPath());
                autoFolder.mkdir();
            }
            File defaultFolder = new File(workDir + File.separator + "lib" + File.separator + "default");
            if (!defaultFolder.exists())
            {
                System.out.println("Making default folder: " + defaultFolder.getPath());
                defaultFolder.mkdir();
            }
            File minecraftDir = new File(workDir + File.separator + "lib" + File.separator + "minecraft");
            if (!minecraftDir.exists())
            {
                System.out.println("Making minecraft folder: " + minecraftDir.getPath());
                minecraftDir.mkdir();
            }

            // Canonical and ending in a separator, so the prefix test below accepts only files
            // inside lib/minecraft and rejects a sibling such as lib/minecraftX.
            String path = minecraftDir.getCanonicalPath() + File.separator;

            File keepfile = new File(workDir + File.separator + "lib" + File.separator + "minecraft" + File.separator + "null"); // extraction is skipped if this file exists

            if (!keepfile.exists())
            {
                JarInputStream minecraftJar = new JarInputStream(new FileInputStream(file));
                JarEntry entry = null;
                while ((entry = minecraftJar.getNextJarEntry()) != null)
                {
                    // Directory entries need no handling because each file's parent folders are
                    // created on demand below.
                    if (entry.isDirectory())
                    {
                        continue;
                    }

                    String name = entry.getName();
                    if (name.endsWith("MOJANG_C.SF") || name.endsWith("MOJANG_C.DSA")) // don't extract the signature files
                    {
                        continue;
                    }

                    // An entry named ../x resolves outside minecraftDir and fails the prefix check
                    // on the next line.
                    File outfile = new File(minecraftDir, entry.getName());
                    if (!outfile.getCanonicalPath().startsWith(path)) // stop zip exploits
                    {
                        continue;
                    }

                    File parent = outfile.getParentFile();
                    if (!parent.exists())
                    {
                        parent.mkdirs();
                    }

                    System.out.println("Writing " + name);
                    FileOutputStream entryWriter = new FileOutputStream(outfile);
                    entry.getSize();

                    byte[] buffer = new byte[1024];
                    int count = 0;
                    // read returns -1 at the end of the current entry, ending this copy before the
                    // next getNextJarEntry call.
                    while ((count = minecraftJar.read(buffer, 0, 1024)) > 0)
                    {
                        entryWriter.write(buffer, 0, count);
                    }
                    entryWriter.close();
                }
                minecraftJar.close();
            }
            // Set before the class loader is built, so the loaded client can read these folder
            // paths.
            System.setProperty("com.wom.skinFolder", skinFolder.getPath());
            System.setProperty("com.wom.autoFolder", autoFolder.getPath());
            System.setProperty("com.wom.defaultFolder", defaultFolder.getPath());
            // After its parent, the loader searches these URLs in order, so a class in lib/auto
            // takes precedence over one in lib/default, wom.jar or the unpacked game files.
            ClassLoader loader = new URLClassLoader(new URL[]
                {
                    autoFolder.toURI().toURL(), defaultFolder.toURI().toURL(), womFile.toURI().toURL(), minecraftDir.toURI().toURL(),
                });
            // newInstance needs a public no-argument constructor; run executes on this thread, so
            // main ends only when it returns, and any Exception it throws is reported through
            // fatal.
            Runnable wom = (Runnable) loader.loadClass("mcdz.Wom").newInstance();
            wom.run();

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            fatal("Error launching wom client:\r\n  " + ex);
        }
    }
}
