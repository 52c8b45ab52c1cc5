/*
 * Shows a non-modal dialog, owned by Wom.wom, that offers four answers about the server's custom
 * texture pack. Yes and Always call downloadSkin on the given proxy. Always and Never also store
 * the pref.autoskin preference, while Yes and No save nothing. Every button hides the dialog, and
 * the constructor builds, packs and shows it in one pass, so creating the object is enough to
 * display it.
 */
package mcdz;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

// Asks whether the server's custom texture pack should be downloaded
public class SkinDialog extends JDialog {
    public SkinDialog(final ProxySocketChannel proxy) {
        // The false flag makes the dialog non-modal, so the constructor returns right after
        // setVisible and the caller is not blocked while the user decides.
        super(Wom.wom, "Load textures?", false);

        // The icon is optional; when Wom.icon is null the window keeps the default icon.
        if (Wom.icon != null) {
            setIconImage(Wom.icon);
        }
        
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        Box box = Box.createHorizontalBox();
        JLabel label = new JLabel("Server has a custom texture pack for this map.");
        box.add(label);
        // Glue after each label absorbs extra width, so the text stays left-aligned in the
        // vertical stack.
        box.add(Box.createHorizontalGlue());
        panel.add(box);
        panel.add(Box.createVerticalStrut(8));

        box = Box.createHorizontalBox();
        label = new JLabel("Do you want to use the custom texture pack?");
        box.add(label);
        box.add(Box.createHorizontalGlue());
        panel.add(box);
        panel.add(Box.createVerticalStrut(8));
        
        box = Box.createHorizontalBox();
        // Glue placed before the buttons pushes the whole row to the right edge.
        box.add(Box.createHorizontalGlue());
        JButton yesButton = new JButton("Yes");
        JButton noButton = new JButton("No");        
        JButton alwaysButton = new JButton("Always");
        JButton neverButton = new JButton("Never");
        box.add(yesButton);
        box.add(Box.createVerticalStrut(5));
        box.add(noButton);
        box.add(Box.createVerticalStrut(5));
        box.add(alwaysButton);
        box.add(Box.createVerticalStrut(5));
        box.add(neverButton);
        panel.add(box);
        panel.add(Box.createVerticalStrut(8));
        
        box = Box.createHorizontalBox();
        label = new JLabel("To change your selection, use /client");
        box.add(label);
        box.add(Box.createHorizontalGlue());
        panel.add(box);
        
        
        yesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("User selected yes");
                proxy.downloadSkin();
                setVisible(false);
            }
        });
      
        noButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("User selected no");
                setVisible(false);
            }
        });
        
        alwaysButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("User selected always");
                // Persists the choice as yes; Never stores never, and these two are the only
                // buttons that write pref.autoskin.
                Wom.PREFERENCES.put("pref.autoskin", "yes");
                proxy.downloadSkin();
                setVisible(false);
            }
        });
        
        neverButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("User selected never");
                Wom.PREFERENCES.put("pref.autoskin", "never");
                setVisible(false);
            }
        });
        
        // Pressing Enter triggers Always, which both saves the preference and starts the download.
        this.getRootPane().setDefaultButton(alwaysButton);
                
        add(panel);
        // pack runs after the panel is added so the size fits its contents, and centering runs
        // after pack so it uses that final size.
        pack();

        setLocationRelativeTo(Wom.wom);
        setResizable(false);
        setVisible(true);

    }
}
