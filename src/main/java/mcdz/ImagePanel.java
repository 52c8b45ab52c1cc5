/*
 * Swing panel that loads an image from the classpath root at construction and paints it at the
 * top-left corner. After setSizeToImage, the image size plus padding is stored and reported as the
 * minimum, maximum and preferred size, so layout managers keep the panel at exactly that size.
 * Before that call, or if loading failed, the JPanel defaults apply. A missing or unreadable
 * resource only prints a message and leaves the panel blank.
 */
package mcdz;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * A JPanel with an image on it, which resizes to the image.
 */
public class ImagePanel extends JPanel
{
    private BufferedImage image = null;
    private Dimension mySize = null;

    public ImagePanel(String imageName)
    {
        try
        {
            // The leading slash resolves the name from the classpath root rather than relative to
            // this class's package.
            URL im = this.getClass().getResource("/" + imageName);
            if (im != null)
            {
                // ImageIO.read returns null for an unsupported format, and the null checks below
                // cover that case too.
                image = ImageIO.read(im);
            }
            else
            {
                System.out.println("Cannot find " + imageName);
            }
        }
        catch (IOException e)
        {
            System.out.println("Exception loading " + imageName + ": " + e);
        }
    }

    /**
     * Sets the panel size to equal that of the image's size.
     */
    public void setSizeToImage()
    {
        this.setSizeToImage(0, 0);
    }

    /**
     * Sets the panel size to equal that of the image's size, padded with the
     * given amounts.
     *
     * @param xpad Padding in the x direction
     * @param ypad Padding in the y direction
     */
    public void setSizeToImage(int xpad, int ypad)
    {
        // Without an image, mySize stays null and the size getters keep returning the JPanel
        // defaults.
        if (image == null)
        {
            return;
        }

        // e.g. a 200x100 image with padding 10 and 5 gives 210x105.
        int pWidth = image.getWidth() + xpad;
        int pHeight = image.getHeight() + ypad;

        mySize = new Dimension(pWidth, pHeight);
        setSize(mySize);
    }

    /**
     * Draws the image onto the panel
     */
    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (image != null)
        {
            // The observer can be null because a BufferedImage is already fully loaded.
            g.drawImage(image, 0, 0, null);
        }
    }

    @Override
    public Dimension getMinimumSize()
    {
        if (mySize == null)
        {
            return super.getMinimumSize();
        }
        return mySize;
    }

    @Override
    public Dimension getMaximumSize()
    {
        if (mySize == null)
        {
            return super.getMaximumSize();
        }
        return mySize;
    }

    @Override
    public Dimension getPreferredSize()
    {
        if (mySize == null)
        {
            return super.getPreferredSize();
        }
        return mySize;
    }
}
