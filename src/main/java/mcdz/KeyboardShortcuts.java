/*
 * Small dialog, owned by the game frame, listing the keys the game handles and the /client
 * commands that ProxySocketChannel answers.
 */
package mcdz;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class KeyboardShortcuts extends JDialog
{
	private static final String TEXT = "<html><b>Keys</b><table>"
		+ "<tr><td>W A S D, arrow keys</td><td>walk</td></tr>"
		+ "<tr><td>Space</td><td>jump; with hacks enabled, hold to fly up</td></tr>"
		+ "<tr><td>Mouse</td><td>turn (click the game to grab the mouse, Escape lets it go)</td></tr>"
		+ "<tr><td>T</td><td>open chat</td></tr>"
		+ "<tr><td>Enter</td><td>send the chat line</td></tr>"
		+ "<tr><td>Escape</td><td>close chat</td></tr>"
		+ "<tr><td>Tab (hold)</td><td>list the connected players</td></tr>"
		+ "</table><b>Chat commands</b><table>"
		+ "<tr><td>/client smooth on|off</td><td>mouse smoothing</td></tr>"
		+ "<tr><td>/client ui on|off</td><td>the on-screen display</td></tr>"
		+ "<tr><td>/client skin ask|always|never</td><td>the server's texture pack</td></tr>"
		+ "<tr><td>/client chattimes on|off</td><td>chat timestamps</td></tr>"
		+ "<tr><td>/client chatbg on|off|talk</td><td>chat background</td></tr>"
		+ "<tr><td>/client colors new|old|beta</td><td>colour scheme</td></tr>"
		+ "<tr><td>/client scale NUMBER</td><td>font scale in percent, default 100</td></tr>"
		+ "<tr><td>/client hacks on|off</td><td>hacks, from the next start</td></tr>"
		+ "<tr><td>/client immovable on|off|talk</td><td>stand still, or only while chatting</td></tr>"
		+ "<tr><td>/client help</td><td>list these commands in the chat</td></tr>"
		+ "</table></html>";

	public KeyboardShortcuts(Wom parent)
	{
		super(parent, "Shortcuts", false);
		JLabel label = new JLabel(TEXT);
		label.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		add(label);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}
}
