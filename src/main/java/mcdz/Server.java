/*
 * One row of the server list: from the list page, from a cached line, or from a tab-separated
 * line of the launcher's own servers (name, description, users, max, flags, id[, mppass]); a line
 * with an mppass is a direct server reached by a mc:// link.
 */
package mcdz;

public class Server implements Comparable
{
	private static final String PLAY_URL = "http://minecraft.net/classic/play/";

	public String name;
	public String description = "";
	public String flags = "";
	public int users;
	public int max;
	private String url;

	public Server(String name, int users, int max, String id)
	{
		this.name = name;
		this.users = users;
		this.max = max;
		this.url = PLAY_URL + id;
	}

	public Server(String user, String line)
	{
		String[] fields = line.split("\t", -1);
		name = field(fields, 0);
		description = field(fields, 1);
		users = number(field(fields, 2));
		max = number(field(fields, 3));
		flags = field(fields, 4);
		String id = field(fields, 5);
		if (fields.length > 6)
		{
			url = "mc://" + id + "/" + user + "/" + fields[6].trim();
		}
		else
		{
			url = PLAY_URL + id;
		}
	}

	private static String field(String[] fields, int index)
	{
		return index < fields.length ? fields[index].trim() : "";
	}

	private static int number(String text)
	{
		try
		{
			return Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public String getUrl()
	{
		return url;
	}

	public int compareTo(Object other)
	{
		Server server = (Server) other;
		int order = name.compareToIgnoreCase(server.name);
		return order != 0 ? order : url.compareTo(server.url);
	}
}
