/*
 * Modal dialog that asks for the credentials and how to go on: log in to the server list, resume
 * the saved connection, play singleplayer, follow a URL or mc:// link, connect to a server given
 * by its address or to a local server. It sets the Wom fields that Wom.run reads and returns when
 * closed; without a choice, proceeding stays false.
 */
package mcdz;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {

	private final DummyFrame owner;
	private final Wom wom;
	private final JTextField userField = new JTextField(20);
	private final JPasswordField passwordField = new JPasswordField(20);
	private final JCheckBox rememberBox = new JCheckBox("Remember");
	private final JCheckBox detectBox = new JCheckBox("Detect graphics again");

	public LoginDialog(DummyFrame parent, Wom wom) {
		super(parent, "Login", true);
		this.owner = parent;
		this.wom = wom;

		String[] login = wom.getLoginCookie().split("\\|", 2);
		if (login.length == 2) {
			userField.setText(login[0]);
			passwordField.setText(login[1]);
			rememberBox.setSelected(true);
		}

		final JTextField urlField = new JTextField(30);
		final JTextField hostField = new JTextField(12);
		final JTextField portField = new JTextField("25565", 5);
		final JTextField directUserField = new JTextField(10);
		final JTextField mppassField = new JTextField(12);
		final JTextField localPortField = new JTextField("25565", 5);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
		fields.add(new JLabel("User:"));
		fields.add(named(userField, "user"));
		fields.add(new JLabel("Password:"));
		fields.add(named(passwordField, "password"));
		panel.add(fields);
		panel.add(row(new JComponent[] { rememberBox, detectBox }));

		JButton loginButton = new JButton("Login");
		JButton resumeButton = new JButton("Resume");
		resumeButton.setEnabled(wom.resumable);
		JButton singleButton = new JButton("Singleplayer");
		panel.add(row(new JComponent[] { loginButton, resumeButton, singleButton }));

		JButton urlButton = new JButton("Connect");
		panel.add(row(new JComponent[] { new JLabel("URL:"), named(urlField, "url"), urlButton }));

		JButton directButton = new JButton("Direct");
		panel.add(row(new JComponent[] { new JLabel("Server:"), named(hostField, "host"), new JLabel("Port:"), named(portField, "port"),
				new JLabel("User:"), named(directUserField, "directUser"), new JLabel("Mppass:"), named(mppassField, "mppass"), directButton }));

		JButton localButton = new JButton("Local");
		panel.add(row(new JComponent[] { new JLabel("Local server port:"), named(localPortField, "localPort"), localButton }));

		loginButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LoginManager.LogIn(user(), password());
				remember();
				finish();
			}
		});

		resumeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LoginDialog.this.wom.resuming = true;
				finish();
			}
		});

		singleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remember();
				LoginDialog.this.wom.singleplayer = true;
				finish();
			}
		});

		urlButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LoginDialog.this.wom.setDirect(urlField.getText().trim(), user(), password(), rememberBox.isSelected());
				LoginDialog.this.wom.quickConnection = true;
				finish();
			}
		});

		directButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Wom w = LoginDialog.this.wom;
				w.directServer = hostField.getText().trim();
				w.directPort = Integer.parseInt(portField.getText().trim());
				w.directUser = directUserField.getText().trim();
				w.directPass = mppassField.getText().trim();
				finish();
			}
		});

		localButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remember();
				Wom.applet = new WomApplet(LoginDialog.this.wom);
				LoginManager.ConnectToLocalServer(localPortField.getText().trim(), user(), Wom.applet);
				LoginDialog.this.wom.quickConnection = true;
				finish();
			}
		});

		getRootPane().setDefaultButton(loginButton);
		add(panel);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private static JComponent named(JComponent component, String name) {
		component.setName(name);
		return component;
	}

	private static Box row(JComponent[] components) {
		Box box = Box.createHorizontalBox();
		for (JComponent c : components) {
			box.add(c);
			box.add(Box.createHorizontalStrut(5));
		}
		box.add(Box.createHorizontalGlue());
		return box;
	}

	private String user() {
		return userField.getText().trim();
	}

	private String password() {
		return new String(passwordField.getPassword());
	}

	private void remember() {
		wom.setLoginCookie(user(), password(), rememberBox.isSelected());
	}

	private void finish() {
		Wom.detectGl = detectBox.isSelected();
		wom.proceeding = true;
		dispose();
		owner.dispose();
	}
}
