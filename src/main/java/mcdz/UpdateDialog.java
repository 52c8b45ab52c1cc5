/*
 * Checks whether the remote jar is newer than lib/minecraft.jar and, if so, downloads it on a
 * background thread while a modal dialog blocks the caller. The constructor compares the local
 * file's modification time with the connection's Last-Modified value, starts run on a thread named
 * Downloader, then shows itself. run writes the data to a .part file, moves it into place, sets
 * downloaded and hides the dialog on the event thread, which lets setVisible return. On success
 * the process exits so a restart loads the new jar; on failure the current jar stays in use.
 */
package mcdz;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

// Downloads a newer applet jar, if there is one, and then quits
public class UpdateDialog extends JDialog implements Runnable {

    private File localFile;
    private URLConnection connection;
    /**
     * Set to true only after the move into place succeeds, just before run queues the hide.
     */
    private boolean downloaded;

    public UpdateDialog(Wom parent) {
        super(parent, "Downloading Update", true);

        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(new JLabel("Downloading update. Please wait."));

        add(panel);
        pack();
        
        setLocationRelativeTo(parent);
        // Closing the window is disabled, so the modal wait ends only when run hides the dialog.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        boolean needsUpdate = false;
        try {
            URL url = new URL("https://www.minecraft.net/client/minecraft.jar");
            connection = url.openConnection();
            connection.setDoOutput(false);
            connection.setDoInput(true);

            localFile = new File("lib/minecraft.jar");

            // A missing file always needs a download; getLastModified returns 0 when the value is
            // unknown, so an existing file then counts as current.
            if (!localFile.exists() || localFile.lastModified() < connection.getLastModified()) {
                needsUpdate = true;
            }
        } catch (IOException e) {
            // On any error needsUpdate stays false and startup continues with the existing jar.
            System.err.println("Error checking for latest JAR version: " + e.toString());
        }

        if (needsUpdate) {
            new Thread(this, "Downloader").start();
            // Modal, so this call blocks until run hides the dialog.
            setVisible(true);
            
            if (!downloaded) {
                JOptionPane.showMessageDialog(this, "The update could not be downloaded. The current applet version is used.");
                return;
            }
            JOptionPane.showMessageDialog(
                    this, 
                    "The application will now quit. It should pick up the updated applet version when restarted.");
            System.exit(0);
        }
    }

    public void run() {
        File partFile = new File(localFile.getPath() + ".part"); // the working jar is replaced only by a whole download
        try {
            try (InputStream inStream = connection.getInputStream();
                    FileOutputStream outStream = new FileOutputStream(partFile)) {

                byte[] buffer = new byte[4096];
                int length;

                while ((length = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, length);
                }
            }
            Files.move(partFile.toPath(), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            downloaded = true;
        } catch (IOException e) {
            System.err.println("Error downloading latest JAR version: " + e.toString());
            // Removes the incomplete file so a failed download leaves only the old jar.
            partFile.delete();
        }
        
        // The hide is queued on the event dispatch thread in both outcomes, so the modal
        // setVisible in the constructor always returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { setVisible(false); }
        });
    }
}
