/*
 * Invisible frame that owns a dialog, so the dialog gets a title and icons in the task bar.
 */
package mcdz;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

public class DummyFrame extends JFrame
{
	public DummyFrame(String title, List<Image> icons)
	{
		super(title);
		List<Image> images = new ArrayList<Image>(icons);
		images.remove(null);
		setIconImages(images);
	}
}
