/*
 * Shows a modal picker that first checks the stored login, then lists servers from the validation
 * reply and the public list page (or the cached list when that fetch fails), plus editable
 * bookmarks and a URL field. Login checking posts the credentials to the login page, then to a
 * validation service whose reply lines become extra table rows. goForIt turns the chosen URL into
 * connection parameters on the applet and hides the dialog once they are complete, which lets the
 * modal constructor return. Static helpers open HTTP connections with timeouts, decompress gzip or
 * deflate replies, and pull param values out of HTML. Both constructors set womCache and loggedIn
 * before any method that reads them runs.
 */
package mcdz;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.PatternSyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * Two constructors give two modes: one resolves a given play URL with no window shown, the other
 * builds and shows the full picker.
 */
public class ServerDialog extends JDialog {

	/**
	 * Resolves play at once without building any components. The login cookie must hold at least
	 * one '|'. Its first part is the name, and the second part is passed where validateLogin
	 * expects the password.
	 */
	public ServerDialog(Wom wom, WomApplet applet, String play) {
		womCache = WomCache.loadCache();
		String login = wom.getLoginCookie();
		String[] split = login.split("\\|");
		String username = split[0];
		String sessionid = split[1];
		// With no table passed, validateLogin's parseDirect returns early, so server lines from
		// the validation reply are dropped in this mode.
		loggedIn = this.validateLogin(username, sessionid);
		goForIt(wom, applet, play);
	}

	/**
	 * Copies each element of the set into an array of the same size, trimmed and in iteration
	 * order. Any element that is not a String throws ClassCastException.
	 */
	public String[] sanitizeList(Set set) {
		String[] list = new String[set.size()];
		int i = 0;
		for (Iterator itr = set.iterator(); itr.hasNext();) {
			String a = (String) itr.next();
			list[i++] = a.trim();
		}
		return list;
	}

	/**
	 * Modal, so the final setVisible(true) blocks until goForIt hides the dialog or the process
	 * exits.
	 */
	public ServerDialog(JFrame parent, Wom wom, WomApplet applet) {
		super(parent, "Select a Server", true);
		if (wom.icon != null) {
			this.setIconImage(wom.icon);
		}

		womCache = WomCache.loadCache();

		String login = wom.getLoginCookie();
		String[] split = login.split("\\|");
		String username = split[0];
		String sessionid = split[1];

		ServerTable st = new ServerTable();

		// The table is passed here so the validation reply's server lines become rows before the
		// public list rows are appended.
		this.loggedIn = this.validateLogin(username, sessionid, st);

		if (!loggedIn) {
			JOptionPane
					.showOptionDialog(
							this,
							"Unable to authenticate\r\n\r\n" +
							"Your username/password may be incorrect" +
							" or there are no servers to validate your login.",
							"Authentication error",
							JOptionPane.DEFAULT_OPTION, //
							JOptionPane.ERROR_MESSAGE, //
							null,
							new Object[] { "Quit"},
							"Quit"
					);
			System.exit(1);
		}

		// parse public servers
		//
		int method = 1; //0 == done, 1 == get remote, 2 == use cache, 3 == skip, -1 == quit

		// Only a Retry choice keeps method at 1. errorMessage returns 2 only when the cache holds
		// servers, 3 for Continue, -1 for Quit, and 0 when the prompt is closed, which ends the
		// loop like a success.
		while (method == 1){

			try {
				String response = rawFetchUrl("http://minecraft.net/classic/list", "", "http://minecraft.net");
				parseServers(response, st);
				method = 0;
			} catch (SocketTimeoutException ste) {
				method = errorMessage("Timeout", "Server timed out while getting server list.", null, womCache.servers.size() > 0, false);
			} catch (IOException e) {
				method = errorMessage("Error", "Error occured while loading server list.", e, womCache.servers.size() > 0, false);
			}
		}

		// Each key of the cached list becomes a row through the two-argument Server constructor,
		// the same form parseDirect uses for validation reply lines.
		if (method == 2){
			//fetch the cached servers
			TreeMap<String, String> cache = womCache.getServerList();
			Iterator<Map.Entry<String,String>> i = cache.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String,String> e = i.next();
				st.add(new Server(username, e.getKey()));
			}
		} else if (method == -1){
			System.exit(1);
		}

		// parse bookmarked servers
		//
		final Map bookmarks = wom.getBookmarks();
		// Maps a component name to the map that turns its selected value into a URL. Only
		// "bookmarks" is registered, which matches the name given to the bookmark JList below.
		final HashMap lists = new HashMap();
		lists.put("bookmarks", bookmarks);

		// create fields
		//
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		final JTextField urlField = new JTextField(50);
		final JTextField filterField = new JTextField(10);

		Box filterBox = Box.createHorizontalBox();
		filterBox.add(new JLabel("Servers:"));
		filterBox.add(Box.createHorizontalStrut(250));
		filterBox.add(new JLabel("Filter:"));
		filterBox.add(Box.createHorizontalStrut(5));
		filterBox.add(filterField);
		panel.add(filterBox);

		panel.add(Box.createVerticalStrut(5));

		JTable table = new JTable(st);
		JScrollPane serverPane = new JScrollPane(table);
		panel.add(serverPane);
		table.setName("servers");
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Sorting and filtering happen in the view, so view row numbers differ from model rows.
		// The selection listener converts them for this reason.
		final TableRowSorter<ServerTable> sorter = new TableRowSorter<ServerTable>(st);
		table.setRowSorter(sorter);

		TableColumnModel tm = table.getColumnModel();
		// These widths assume the ServerTable model exposes at least five columns. getColumn
		// throws for an index past the last one.
		tm.getColumn(0).setPreferredWidth(230);
		tm.getColumn(1).setPreferredWidth(240);
		tm.getColumn(2).setPreferredWidth(90);
		tm.getColumn(3).setPreferredWidth(45);
		tm.getColumn(4).setPreferredWidth(45);
		table.setColumnModel(tm);

		panel.add(Box.createVerticalStrut(5));

		Box bookmarksBox = Box.createHorizontalBox();
		bookmarksBox.add(new JLabel("Bookmarks:"));
		bookmarksBox.add(Box.createHorizontalGlue());
		final JButton addBookmarkButton = new JButton("Add");
		bookmarksBox.add(addBookmarkButton);
		bookmarksBox.add(Box.createHorizontalStrut(5));
		final JButton editBookmarkButton = new JButton("Edit");
		bookmarksBox.add(editBookmarkButton);
		bookmarksBox.add(Box.createHorizontalStrut(5));
		final JButton deleteBookmarkButton = new JButton("Delete");
		bookmarksBox.add(deleteBookmarkButton);
		panel.add(bookmarksBox);

		panel.add(Box.createVerticalStrut(5));

		// The list model holds its own copy of the names, and bookmarks holds name to URL. The add
		// and delete handlers must update both to keep them aligned.
		BookmarkListModel listModel = new BookmarkListModel(bookmarks);
		final JList servers = new JList(listModel);
		JScrollPane scrollPane = new JScrollPane(servers);
		panel.add(scrollPane);
		servers.setName("bookmarks");
		servers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		panel.add(Box.createVerticalStrut(5));

		Box urlBox = Box.createHorizontalBox();
		urlBox.add(new JLabel(
				"<html>Choose a server above or " +
				"paste a <code>/classic/play</code> URL below. " +
				"Leave blank to generate a level.</html>"
		));
		urlBox.add(Box.createHorizontalGlue());
		panel.add(urlBox);

		panel.add(Box.createVerticalStrut(5));

		Box box = Box.createHorizontalBox();
		box.add(new JLabel("URL:"));
		box.add(Box.createHorizontalStrut(5));
		box.add(urlField);
		panel.add(box);

		panel.add(Box.createVerticalStrut(5));

		box = Box.createHorizontalBox();
		box.add(Box.createHorizontalGlue());
		final JButton goButton = new JButton("Go!");
		box.add(goButton);
		box.add(Box.createHorizontalGlue());
		panel.add(box);

		// listen for changes to the filter field
		//
		filterField.getDocument().addDocumentListener(new DocumentListener() {

			public void changedUpdate(DocumentEvent e) {
				process();
			}

			public void removeUpdate(DocumentEvent e) {
				process();
			}

			public void insertUpdate(DocumentEvent e) {
				process();
			}

			// Prepends (?i) for a case-insensitive match on column 0 only. Empty text gives
			// "(?i)", which matches every row. An incomplete pattern such as "[" throws and
			// returns early, so the previous filter stays active while the user is still typing.
			public void process(){
				RowFilter filter = null;
				try {
					filter = RowFilter.regexFilter("(?i)" + filterField.getText(), 0);
				} catch (PatternSyntaxException ex) {
					return;
				}
				sorter.setRowFilter(filter);
			}
		});

		// listen for when the add, edit and delete buttons are pressed
		//
		addBookmarkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				String name;
				// Re-prompts while the name is already taken. Cancel (null) or an empty name ends
				// the loop, and the check below then abandons the add.
				do {
					name = JOptionPane.showInputDialog(addBookmarkButton, "Enter a name for the bookmark:");
					if (name != null && bookmarks.containsKey(name)) {
						JOptionPane.showMessageDialog(addBookmarkButton, "That name is already in use. Please choose another.");
					}
				} while (name != null && !name.isEmpty() && bookmarks.containsKey(name));
				if (name == null || name.isEmpty()) return;
				String url;
				// The prompt is prefilled with the URL field. An empty answer asks again, and
				// Cancel abandons the add without changing anything.
				do {
					url = JOptionPane.showInputDialog(addBookmarkButton, "Enter the URL for the bookmark:", urlField.getText());
				} while (url != null && url.isEmpty());
				if (url == null) return;
				bookmarks.put(name, url);
				// add re-sorts the names, so the new entry's index depends on alphabetical order,
				// not on insertion order.
				listModel.add(name);
				servers.clearSelection();
				Wom.saveBookmark(name, url);
			}
		});

		// Only the URL of the selected name changes. The list model is left alone because the
		// names are unchanged, and the add button serves as the dialog's parent.
		editBookmarkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				int i = servers.getSelectedIndex();
				// No selection gives -1 and returns. The upper bound also guards a stale index
				// after a delete.
				if (i < 0 || i >= listModel.getSize()) return;
				String name = (String) listModel.getElementAt(i);
				String url = (String) bookmarks.get(name);
				do {
					url = JOptionPane.showInputDialog(addBookmarkButton, "Enter the URL for the bookmark:", url);
				} while (url != null && url.isEmpty());
				if (url == null) return;
				bookmarks.put(name, url);
				servers.clearSelection();
				Wom.saveBookmark(name, url);
			}
		});

		// Removes the name from the map, the list model and the saved bookmarks. Null is passed as
		// the URL to saveBookmark for the deleted name.
		deleteBookmarkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				int i = servers.getSelectedIndex();
				if (i < 0 || i >= listModel.getSize()) return;
				String name = (String) listModel.getElementAt(i);
				bookmarks.remove(name);
				listModel.remove(i);
				servers.clearSelection();
				Wom.saveBookmark(name, null);
			}
		});

		// listen for when the Go button is pressed
		//
		goButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goForIt(wom, applet, urlField.getText());
			}
		});

		// listen for server and bookmark selections
		//
		ListSelectionListener listener = new ListSelectionListener() {
			// One listener serves both components. JList events have the list as their source,
			// while table events come from its selection model, so the else branch handles the
			// table.
			public void valueChanged(ListSelectionEvent ev) {
				Object o = ev.getSource();
				if (o instanceof JList) {
					JList list = (JList) o;
					Object selection = list.getSelectedValue();
					if (selection == null) return;
					String url = (String) ((Map) lists.get(list.getName())).get(selection);
					urlField.setText(url);
					// Clearing the table fires a table event with no selected row, which does
					// nothing, so the bookmark's URL stays in the field.
					table.clearSelection();
					if (!list.equals(servers)){
						servers.clearSelection();
					}
				} else {
					int i = table.getSelectedRow();
					if (i > -1){
						// Converts the view row to a model row, because with a filter like "abc"
						// active, view row 0 can be any model row.
						i = table.convertRowIndexToModel( i );
						ServerTable st = (ServerTable) table.getModel();
						Server s = st.getServer(i);
						urlField.setText(s.getUrl());
						// Clearing the bookmark list fires a list event whose selected value is
						// null, which returns at once and leaves the table's URL in the field.
						servers.clearSelection(); // only a chosen row replaces the bookmark
					}
				}
			}
		};
		// A double click acts on the URL field, which the first click's selection event has
		// already filled.
		MouseListener ml = new MouseAdapter() {
			public void mouseClicked(MouseEvent ev) {
				if (ev.getClickCount() == 2) {
					goForIt(wom, applet, urlField.getText());
				}
			}
		};
		table.getSelectionModel().addListSelectionListener(listener);
		table.addMouseListener(ml);
		servers.addListSelectionListener(listener);
		servers.addMouseListener(ml);

		// add the panel and pack the dialog
		//
		this.getRootPane().setDefaultButton(goButton);
		this.add(panel);
		this.pack();
		this.setLocationRelativeTo(null);
		this.setVisible(true);
	}

	/**
	 * Maps the user's choice to the method codes used by the constructor and goForIt. cached
	 * offers Retry, Cached and Quit. Otherwise retry chooses between Retry/Continue/Quit and
	 * Retry/Quit. Every variant shows "Timeout" as its title.
	 */
	private int errorMessage(String title, String message, Exception e, boolean cached, boolean retry){
		if (e != null){
			message = message + "\r\n  "
					+ e.getMessage().replaceAll(" for URL: http://.*", "").replaceAll(": ", ":\r\n    ");
		}

		if (cached){
			int response = JOptionPane.showOptionDialog(
					this,
					message + "\r\n\r\n"
							+ "Do you wish to retry, use a cached version or quit?",
							"Timeout",
							JOptionPane.YES_NO_CANCEL_OPTION, //
							JOptionPane.ERROR_MESSAGE, //
							null,
							new Object[] { "Retry", "Cached", "Quit" },
							"Retry"
			);

			// With custom options, showOptionDialog returns the index of the clicked button. Retry
			// at 0 equals YES_OPTION, the second button at 1 equals NO_OPTION, and Quit at 2
			// equals CANCEL_OPTION.
			if (response == JOptionPane.YES_OPTION) {
				return 1;//retry
			} else if (response == JOptionPane.NO_OPTION) {
				return 2;//cached
			} else if (response == JOptionPane.CANCEL_OPTION) {
				return -1;//quit
			}

		} else if (!retry){

			int response = JOptionPane.showOptionDialog(this,
					message + "\r\n\r\n" +
							"Do you wish to retry, continue or quit?",
							"Timeout",
							JOptionPane.YES_NO_OPTION, //
							JOptionPane.ERROR_MESSAGE, //
							null,
							new Object[] { "Retry", "Continue", "Quit" },
							"Retry"
					);

			if (response == JOptionPane.YES_OPTION) {
				return 1;//retry
			} else if (response == JOptionPane.NO_OPTION) {
				return 3;//continue
			} else if (response == JOptionPane.CANCEL_OPTION) {
				return -1;//quit
			}

		} else {
			int response = JOptionPane.showOptionDialog(this,
					message + "\r\n\r\nDo you wish to retry or quit?",
					"Timeout",
					JOptionPane.YES_NO_OPTION, //
					JOptionPane.ERROR_MESSAGE, //
					null,
					new Object[] { "Retry", "Quit" },
					"Retry"
					);

			if (response == JOptionPane.YES_OPTION) {
				return 1;//retry
			} else if (response == JOptionPane.NO_OPTION) {
				return -1;//quit
			}

		}

		// Reached when the prompt is closed, since CLOSED_OPTION (-1) matches no branch. Callers
		// treat 0 as done.
		return 0;
	}


	public static HashMap getQueryParameters(String urlString){
		HashMap map = new HashMap();
		String split[] = urlString.split("\\?");
		if (split.length > 1){
			String queryString = split[1];
			String parameters[] = queryString.split("&");
			int len = parameters.length;
			for (int i = 0; i < len; i++){
				String par = parameters[i];
				String ppar[] = par.split("=");
				try {
					String key = URLDecoder.decode(ppar[0], "UTF-8");
					String value = null;
					if (ppar.length > 1){
						value = URLDecoder.decode(ppar[1], "UTF-8");
					}
					map.put(key, value);
				} catch (Exception e){
				}
			}
		}
		return map;
	}

	/**
	 * Holds the last trimmed, non-empty URL given to goForIt. It is set before any connection
	 * attempt, so it is kept even when resolving fails.
	 */
	public String currentUrl;

	public void goForIt(Wom wom, WomApplet applet, String url) {
		int method = 1; //0 == done, 1 == get remote, 2 == use cache, 3 == skip, -1 == quit
		// get the play url from the list
		//
		url = url.trim();
		// A blank URL selects singleplayer and hides the dialog without touching the applet's
		// parameters.
		if (url.isEmpty()) {
			Wom.wom.singleplayer = true;
			setVisible(false);
			return;
		}
		currentUrl = url;

		if (url.startsWith("mc://")) {
			//Connect directly to a server through URL

			if(url.length() == 5){
				return;
			}
			URL con = null;
			try {
				// Swapping the scheme for http lets java.net.URL split out the host, port and
				// path.
				con = new URL("http://"+url.substring(5));
			} catch (MalformedURLException ex) {
				return;
			}
			if (con.getHost().length() < 1){
				return;
			}
			int port = con.getPort();
			if (port == -1) {
				port = 25565;
			}
			String path = con.getPath();
			String[] args = path.split("/");
			if (args.length < 3){
				return;
			}

			// mc://ip:port/<username>/<mppass>
			//
			applet.putParameter("server", con.getHost());
			applet.putParameter("port", "" + port);
			applet.putParameter("username", args[1]);
			// Direct links always send sessionid -1 and haspaid true.
			applet.putParameter("sessionid", "-1");
			applet.putParameter("mppass", args[2]);
			applet.putParameter("haspaid", "true");
			setVisible(false);
		}
		else {
			//Connect to a server through minecraft.net

			HashMap args = getQueryParameters(url);
			String server = (String) args.get("server");

			// server is null when the URL has no server query key. The cache is keyed by the login
			// cookie and this value.
			boolean cached = womCache.hasServerCached(wom.getLoginCookie(), server);
			System.out.println("Cached: " + server + " = " + cached);

			//use connection details given in the URL query
			String key = wom.getLoginCookie();
			// Counts how many of the four connection keys the query supplied. When all four are
			// present, the page fetch is skipped.
			int given = 0;
			if (args.containsKey("ip")) {
				applet.putParameter("server", (String) args.get("ip"));
				given++;
			}

			if (args.containsKey("port")) {
				applet.putParameter("port", (String) args.get("port"));
				given++;
			}

			if (args.containsKey("user")) {
				applet.putParameter("username", (String) args.get("user"));
				given++;
			}

			if (args.containsKey("mppass")) {
				applet.putParameter("mppass", (String) args.get("mppass"));
				given++;
			}

			if (given == 4) {
				setVisible(false);
				return;
			}

			try {
				url = url.replace("www.", "");
				// get the play page
				//
				String page = rawFetchUrl(url, "", "http://minecraft.net/classic/list");

				// parse parameters
				//
				parseParameters(applet, page);
			} catch (SocketTimeoutException ste) {
				method = errorMessage("Timeout", "Minecraft.net timed out while getting server details.", null, cached, true);
			} catch (IOException e) {
				method = errorMessage("Error", "Error occured while loading Minecraft.net server list.", e, cached, true);
			}

			//let the URL query override the fetched parameters
			if (args.containsKey("ip")) {
				applet.putParameter("server", (String) args.get("ip"));
			}

			if (args.containsKey("port")) {
				applet.putParameter("port", (String) args.get("port"));
			}

			if (args.containsKey("user")) {
				applet.putParameter("username", (String) args.get("user"));
			}

			if (args.containsKey("mppass")) {
				applet.putParameter("mppass", (String) args.get("mppass"));
			}

			// A null result is taken to mean every required value is set, so the set is cached
			// under the login cookie and server and then saved.
			String missing = applet.missingParameters();
			if (missing == null) {
				womCache.addServer(key, server, applet);
				womCache.saveCache();
				setVisible(false);
			} else {
				// Only a Cached choice restores the saved parameters. Retry does not loop here:
				// the dialog stays open and pressing Go again repeats the attempt. When the fetch
				// succeeded but values are still missing, nothing happens either.
				if (method == 2){
					womCache.getServer(key, server, applet);
					setVisible(false);
				} else if (method == -1){
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Writes each byte, masked to 0..255, as two lowercase hex digits with a leading zero below
	 * 16. For example, bytes 0x0A,0xFF give "0aff", twice the input length.
	 */
	public static String toHex(byte[] message) {

		StringBuffer mdString = new StringBuffer(message.length * 2);
		for (int i = 0; i < message.length; i++) {
			int val = message[i] & 0xff;
			if (val < 16) {
				mdString.append("0");
			}
			mdString.append(Long.toString(val, 16));
		}
		return mdString.toString();
	}

	/**
	 * Sends a GET, since the content is empty, and splits each line at its first '=' into a
	 * trimmed key and value. Lines without '=' are skipped, and a repeated key keeps the later
	 * value. On IOException, the entries read so far are returned.
	 */
	public static HashMap fetchConfig(String urlString){

		HashMap map = new HashMap();

		//Read config URL
		try (BufferedReader br = new BufferedReader(new InputStreamReader(getInputStream(makeConnection(urlString, ""))))) {
			String inputline = "";
			while ((inputline = br.readLine()) != null) {
				System.out.println("Read line: " + inputline);
				String[] split = inputline.split("=", 2);
				if (split.length > 1){
					map.put(split[0].trim(), split[1].trim());
					System.out.println("Adding config "+split[0].trim()+" = "+split[1].trim());
				}
			}
			return map;
		} catch (IOException e) {
			System.out.println("Caught exception: " + e);
		}

		return map;
	}

	/**
	 * Chooses the decoder from the Content-Encoding header, ignoring case. gzip is checked first,
	 * so a header naming both is read as gzip, and any other encoding is returned raw.
	 */
	private static InputStream getInputStream(URLConnection conn) throws IOException {
		InputStream is = conn.getInputStream();

		//Check if response is compressed
		String encoding = conn.getContentEncoding();
		if (encoding != null){
			encoding = encoding.toLowerCase();
			if (encoding.contains("gzip") == true){
				is = new GZIPInputStream(is);
			}
			else if (encoding.contains("deflate") == true){
				is = new InflaterInputStream(is);
			}
		}

		return is;
	}

	/**
	 * Uses the URL as its own Referer and sends the client headers, not the browser-style ones.
	 */
	private static URLConnection makeConnection(String urlString, String content) throws IOException{
		return makeConnection(urlString, content, urlString, true);
	}

	/**
	 * Returns null for mc: URLs. html picks client identity headers or a browser User-Agent.
	 * Timeouts are 15 s to connect and 40 s per read. A non-empty content becomes a form POST
	 * body, written before connect.
	 */
	private static URLConnection makeConnection(String urlString, String content, String referer, boolean html) throws IOException{

		System.out.println("Making connection to "+urlString);

		if (urlString.startsWith("mc:")){
			return null;
		}

		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		conn.addRequestProperty("Referer", referer);
		conn.setReadTimeout(40000);
		conn.setConnectTimeout(15000);
		conn.setDoInput(true);
		if (html){
			conn.addRequestProperty("X-Wom-Version", MainPlayer.version);
			// Reads the running Wom instance's username, so Wom.wom must already be set before any
			// html request.
			conn.addRequestProperty("X-Wom-Username", Wom.wom.myUsername);
			conn.addRequestProperty("User-Agent", "WoM/"+MainPlayer.version);
		} else {
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.7; rv:6.0) Gecko/20100101 Firefox/6.0 FirePHP/0.5");
		}
		conn.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		conn.addRequestProperty("Accept-Language", "en-us,en;q=0.5");
		conn.addRequestProperty("Accept-Encoding", "gzip, deflate, compress");
		conn.addRequestProperty("Connection", "keep-alive");

		if (content.length() > 0){
			conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.addRequestProperty("Content-Length", Integer.toString(content.length()));
			conn.setDoOutput(true);
			// setDoOutput makes an HTTP connection send a POST. Opening the output stream
			// connects, so the later connect() call has no further effect.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(content);
			wr.flush();
			wr.close();
		}

		conn.connect();
		return conn;
	}

	//
	// Fetches a HTTP/HTTPS url as binary into a file
	// returns the number of bytes written, 0 on failure
	public static int fetchUrl(File out, String urlString, String content){
		try {
			URLConnection conn = makeConnection(urlString, content);

			try (InputStream is = getInputStream(conn); FileOutputStream fos = new FileOutputStream(out)) {

				int bufferSize = 10240;
				byte[] buffer = new byte[bufferSize];
				int size = 0;
				int recv = 0;
				while((recv = is.read(buffer, 0, bufferSize)) >= 0){
					if (recv > 0){
						fos.write(buffer, 0, recv);
						size += recv;
					}
				}

				return size;
			}

		} catch (IOException e) {
			System.out.println("Error fetching "+urlString+" to file: " + out + ": " + e);
		}

		out.delete();
		return 0;
	}

	//
	// Fetch a HTTP/HTTPS url as a string of data
	//
	public static String fetchUrl(String urlString, String content) {
		// Uses the URL itself as the referrer.
		return fetchUrl(urlString, content, urlString);
	}

	/**
	 * Turns any IOException into the literal "", which callers compare against to detect failure.
	 */
	public static String fetchUrl(String urlString, String content, String referrer) {
		try {
			return rawFetchUrl(urlString, content, referrer);
		} catch (IOException e) {
			System.out.println("Caught exception: " + e);
		}
		return "";
	}

	/**
	 * Joins lines with "\n", so CRLF replies come back with LF and a trailing newline after the
	 * last line. The reader decodes with the platform default charset.
	 */
	public static String rawFetchUrl(String urlString, String content, String referrer) throws IOException {

		URLConnection conn = makeConnection(urlString, content, referrer, true);

		try (BufferedReader br = new BufferedReader(new InputStreamReader(getInputStream(conn)))) {
			StringBuffer sb = new StringBuffer();
			String inputline = "";
			while ((inputline = br.readLine()) != null) {
				sb.append(inputline);
				sb.append("\n");
			}
			return sb.toString();
		}

	}

	/**
	 * Needs the exact text param name="X" value=" with these spaces and quotes, and returns
	 * everything up to the next quote. A match at index 0 counts as absent, and any miss gives "".
	 */
	public static String getParameterOffPage(String page, String parameter) {

		String param = "param name=\"" + parameter + "\" value=\"";
		int start = page.indexOf(param);
		if (start > 0) {
			start += param.length();
			int end = page.indexOf("\"", start);
			if (end > 0) {
				return page.substring(start, end);
			}
		}
		return "";
	}

	private boolean validateLogin(String name, String pass) {
		return validateLogin(name, pass, null);
	}

	/**
	 * Installs a process-wide cookie handler so the login session cookie travels with every later
	 * URLConnection, including those made by other code. It then posts the login form, confirms
	 * the "Logged in as" text, scrapes mppass from a play page, and checks it with the validation
	 * service. An unrecognised login or an unreachable site ends the process.
	 */
	private boolean validateLogin(String name, String pass, ServerTable st) {

		//Validate login using wom direct
		CookieList cookiemgr = new CookieList();
		CookieHandler.setDefault(cookiemgr);

		String passHash = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// Hashes the lower-cased name and then the password with SHA-1, using the platform
			// default charset for both. The hex digest is later sent as passHash.
			md.update(name.toLowerCase().getBytes());
			md.update(pass.getBytes());
			byte[] result = md.digest();
			passHash = toHex(result);
		} catch (NoSuchAlgorithmException e) {
			System.out.println("No such algorith SHA1: " + e);
			return false;
		}

		//Log into mc from client
		String response =
				fetchUrl("https://minecraft.net/login", "username=" + URLEncoder.encode(name) + "&password=" + URLEncoder.encode(pass),
						"http://minecraft.net/login");

		// == compares identity. It matches the interned "" literal that fetchUrl returns on
		// IOException, not a fetched body that merely happens to be empty.
		if (response == ""){
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
			// Retry
			response =
				fetchUrl("https://minecraft.net/login", "username=" + URLEncoder.encode(name) + "&password=" + URLEncoder.encode(pass),
						"http://minecraft.net/login");
		}

		if (response == ""){
			JOptionPane.showOptionDialog(null,
					"http://minecraft.net is not responding", "Connection problem", JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE, null, new Object[] { "Quit" }, "Quit");
			System.exit(1);
		}

		Cookie play_session = cookiemgr.getCookie("https://minecraft.net", "PLAY_SESSION");

		// When the session cookie is set, the home page is fetched, with one retry after 3 s, to
		// look for "Logged in as". Otherwise the login POST reply itself is checked.
		if (play_session != null) {
			response = fetchUrl("http://minecraft.net", "", "https://minecraft.net/login");
			if (response == ""){
				try {
					Thread.sleep(3000);
					response = fetchUrl("http://minecraft.net", "", "https://minecraft.net/login");
				} catch (Exception e) {
				}
			}
		}
		System.out.println("Actual login page: " + response);

		if (response.contains("Logged in as")) {

			String wom_server = fetchUrl("http://auth.launcher.example/server.txt", "");
			// An empty server name, a missing mppass, or an empty validation reply still returns
			// true, so only an explicit rejection below ends the process.
			if (wom_server.length() > 0) {
				wom_server = wom_server.trim();
				System.out.println("Getting server data for: " + wom_server);

				String wom_page =
						fetchUrl("http://minecraft.net/classic/play/" + URLEncoder.encode(wom_server), "", "http://minecraft.net/classic/list");

				if (wom_page == ""){
					try {
						Thread.sleep(3000);
						wom_page = fetchUrl("http://minecraft.net/classic/play/" + URLEncoder.encode(wom_server), "", "http://minecraft.net/classic/list");
					} catch (Exception e) {
					}
				}

				String mppass = getParameterOffPage(wom_page, "mppass");
				System.out.println("MPPass: " + (mppass.length() > 0 ? "<found>" : "<missing>"));

				if (mppass.length() > 0) {
					String wom_user = getParameterOffPage(wom_page, "username");

					System.out.println("Got user details: " + wom_user);
					String loginurl = "https://auth.launcher.example/validate.php";
					String params = "username=" + URLEncoder.encode(wom_user) + "&passHash=" + URLEncoder.encode(passHash) + "&server="
							+ URLEncoder.encode(wom_server) + "&mppass=" + URLEncoder.encode(mppass);
					response = "";
					// Up to two attempts, one second apart. The second is skipped once a non-empty
					// reply arrives.
					for (int attempt = 0; attempt < 2; attempt++) {
						response = fetchUrl(loginurl, params);
						if (!response.equals(""))
							break;
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
					}
					if (!response.equals("")) {

						int nl = response.indexOf('\n');
						// The first line must be non-empty and start with "Validated". The
						// remaining lines are added as server rows under the login name.
						if (nl > 0) {
							String request = response.substring(0, nl);
							if (request.startsWith("Validated")) {
								System.out.println("Wom direct is happy to see and validated us");
								parseDirect(name, response.substring(nl + 1), st);
								return true;
							}
						}

						System.out.println("WoM no likes us... :( " + response);

						JOptionPane.showOptionDialog(null, "WoM didn't recognize you. Possibly incorrect name or password.",
								"Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[] { "Quit" }, "Quit");
						System.exit(1);
					}
					return true;
				} else {
					return true;
				}
			} else {

				return true;
			}

		} else {

			JOptionPane.showOptionDialog(null,
					"http://minecraft.net didn't recognize you. Possibly incorrect name or/and password.",
					"Login problem", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[] { "Quit" }, "Quit");
			System.exit(1);
		}

		//Minecraft.net login failed, so lets try bleding edge client login
		System.out.println("MC.net failed, attempting to perform survival authentication");

		String loginurl = "https://login.minecraft.net/";
		// Posts the credentials with version 999999 and expects a colon-separated reply whose
		// third and fourth fields are the account name and session id.
		String params = "user=" + URLEncoder.encode(name) + "&password=" + URLEncoder.encode(pass) + "&version=999999";
		response = fetchUrl(loginurl, params, "");

		if (response.startsWith("User not premium") == true){
			System.out.println("User is not premium, fallback to direct authentication");
		}

		String[] split = response.trim().split(":");
		if (split.length <= 3){
			System.out.println("Got unknown survival response: "+response);
		}
		String survivalName = split[2];
		String sessionId = split[3];

		//Perform a dance with minecraft to convience sessions that we are logged on

		//Get server id
		String serverId = fetchUrl("http://auth.launcher.example/direct.txt", "");
		serverId = serverId.trim();

		//Set server id
		params = "user=" + URLEncoder.encode(survivalName) + "&sessionId=" + sessionId + "&serverId=" + serverId;
		response = fetchUrl("http://session.minecraft.net/game/joinserver.jsp", params, "");

		if (response.trim().toLowerCase().equals("ok") == false){
			//Got unknown response
		}

		//Login to wom direct
		System.out.println("Connecting to wom direct to validate myself using survival token");

		loginurl = "https://auth.launcher.example/validate.php";
		// survival=1 asks the service to check the survival account name in place of an mppass.
		params = "username=" + URLEncoder.encode(survivalName) + "&passHash=" + URLEncoder.encode(passHash) + "&survival=1";

		String survivalResponse = fetchUrl(loginurl, params);

		//Get some nice information from the first line
		int nl = survivalResponse.indexOf('\n');
		String request = survivalResponse.substring(0, nl);
		if (request.equals("Validated")) {
			//Yay, its validated

			parseDirect(name, survivalResponse.substring(nl + 1), st);
			return true;
		}

		//So this falls, try to log into wom direct directly
		loginurl = "https://auth.launcher.example/login.php";
		// Sends the SHA-1 hex as the password field. A first line of "Logged in as NAME" replaces
		// name with NAME for the added rows.
		params = "username=" + URLEncoder.encode(name) + "&password=" + URLEncoder.encode(passHash);

		response = fetchUrl(loginurl, params);

		nl = response.indexOf('\n');
		if (nl > 0) {
			request = response.substring(0, nl);
			if (request.startsWith("Logged in as ")) {
				name = request.substring("Logged in as ".length());
				System.out.println("Wom direct is happy to see us and logged us in: " + name);
				parseDirect(name, response.substring(nl + 1), st);
				return true;
			} else if (request.equals("Invalid login")) {
				System.out.println("Unable to login to wom direct. This is the last straw");
			} else {
				System.out.println("Got unknown wom direct error: " + request);
			}
		} else {
			System.out.println("Aww, empty response from Wom direct... We're in the crap now.");
		}

		return false;
	}

	/**
	 * Returns null when not logged in. Otherwise it reads the raw body in 4 KB chunks with a 10 s
	 * read timeout, with no Content-Encoding handling and a fixed Referer.
	 */
	private String getPage(String url, String referer) throws IOException {
		if (!loggedIn) {
			System.out.println("Not logged in, getting page: " + url);
			return null;
		}

		// use mc connection
		//
		StringBuilder sb = new StringBuilder();
		URL target = new URL(url);
		URLConnection con = target.openConnection();
		con.addRequestProperty("Referer", "http://minecraft.net/");
		con.setDoInput(true);
		con.setReadTimeout(10000);
		con.setConnectTimeout(15000);
		con.connect();

		BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

		char[] chars = new char[4096];
		int read;
		while ((read = reader.read(chars)) != -1) {
			sb.append(chars, 0, read);
		}

		reader.close();

		return sb.toString();
	}

	private String decodeServerName(String n) {
		// Collapses one level of &amp; first, so a doubly escaped "&amp;amp;" reaches
		// Entities.unescape as "&amp;".
		return Entities.unescape(n.replaceAll("&amp;", "&"));
	}

	private void parseDirect(String name, String data, ServerTable st) {
		if (st == null) return; // the singleplayer login lists no servers
		// Each line becomes a row built from the name and the line text. split drops trailing
		// empty strings, so a final newline adds no blank row.
		String[] a = data.split("\n");
		for (String s: a) {
			st.add(new Server(name, s));
		}
	}

	/**
	 * For each "classic/play/" after the first anchor, it takes the id up to the next quote, the
	 * name between '>' and "</a>", and the next two <td> cells as count and max. A count or max
	 * that is not a number throws NumberFormatException, which the constructor's IOException
	 * handlers do not catch.
	 */
	private void parseServers(String page, ServerTable st) {
		int pos = page.indexOf("<a href=\"");
		boolean success = false;

		while (pos != -1) {
			// parse the line
			//<tr><td><a href="/classic/play/<id>"><name></a></td><td><count></td><td><max></td></tr>
			String pid, name, count, max;
			pos = page.indexOf("classic/play/", pos);
			if (pos == -1) {
				break;
			}

			pid = page.substring(pos + 13, page.indexOf("\"", pos));

			pos = page.indexOf(">", pos) + 1;
			name = page.substring(pos, page.indexOf("</a>", pos));

			pos = page.indexOf("<td>", pos) + 4;
			count = page.substring(pos, page.indexOf("</td>", pos));

			pos = page.indexOf("<td>", pos) + 4;
			max = page.substring(pos, page.indexOf("</td>", pos));

			name = decodeServerName(name);

			// add to buffer
			//
			st.add(new Server(name, Integer.valueOf(count), Integer.valueOf(max), pid));
			// The cache is cleared only once the first row parses, so a page with no server rows
			// keeps the previous cached list.
			if (!success) {
				womCache.servers.clear();
				success = true;
			}

			// For name Fun, count 3, max 32 and id abc, the key is "Fun\t\t3\t32\t\tabc" and the
			// value is abc.
			womCache.servers.put(name + "\t\t" + count + "\t" + max + "\t\t" + pid, pid);
		}
	}

	/**
	 * Applet parameter names read from a play page. They double as the names put onto the applet.
	 */
	private static final String[] PARAMETERS = { "username", "sessionid", "loadmap_user", "loadmap_id", "server",
		"port", "mppass", "haspaid"};

	/**
	 * For each name found on the page, it takes the text after the next value=" up to the
	 * following quote. Names that are absent leave the applet's current value unchanged.
	 */
	public static void parseParameters(WomApplet applet, String page) {
		for (String s: PARAMETERS) {
			int pos = page.indexOf("name=\"" + s + "\"");
			if (pos != -1) {
				pos = page.indexOf("value=\"", pos) + "value=\"".length();
				String value = page.substring(pos, page.indexOf("\"", pos));
				// keep session secrets out of the log
				System.out.println(s + ": " + (s.equals("mppass") || s.equals("sessionid") ? "<hidden>" : value));
				applet.putParameter(s, value);
			}
		}
	}

	@Override
	public void setVisible(boolean flag) {
		super.setVisible(flag);
		// Hiding the dialog also disposes its owner when that owner is a DummyFrame.
		if (!flag && this.getParent() instanceof DummyFrame) {
			((DummyFrame) this.getParent()).dispose();
		}
	}

	/**
	 * A list view of bookmark names. add re-sorts and then fires a change over the whole range.
	 * remove keeps the current order.
	 */
	private static class BookmarkListModel extends AbstractListModel {

		// fields
		//
		private List bookmarks;

		@Override
		public Object getElementAt(int index) {
			return bookmarks.get(index);
		}

		@Override
		public int getSize() {
			return bookmarks.size();
		}

		public void add(String s) {
			bookmarks.add(s);
			Collections.sort(bookmarks);
			fireContentsChanged(this, 0, this.getSize());
		}

		public void remove(int i) {
			bookmarks.remove(i);
			fireContentsChanged(this, 0, this.getSize());
		}

		// constructor
		//
		BookmarkListModel(Map bookmarks) {
			// Copies the names in the map's key iteration order, so the list starts sorted only if
			// that map's keys are already sorted.
			this.bookmarks = new ArrayList(bookmarks.keySet());
		}
	}

	/**
	 * Loaded by both constructors. parseServers replaces its server entries, and goForIt adds and
	 * restores per-server parameters.
	 */
	private WomCache womCache;
	/**
	 * Set by both constructors from validateLogin's result. In this class only getPage reads it.
	 */
	private boolean loggedIn = false;

}
