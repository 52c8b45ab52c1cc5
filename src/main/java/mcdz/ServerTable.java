/*
 * Presents a sorted set of Server objects as a read-only five-column Swing table. Rows follow the
 * set's iteration order rather than insertion order, and each cell lookup walks the set to its
 * row.
 */
package mcdz;

import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

public class ServerTable extends AbstractTableModel {
	/**
	 * A TreeSet orders servers by their natural ordering, and a server that compares equal to one
	 * already present is not added.
	 */
	private TreeSet list = new TreeSet();
	
	public void add(Server server) {
		list.add(server);
	}
	
	public TreeSet items() {
		return list;
	}
	
	@Override
	public Class getColumnClass(int col) {
		switch(col) {
		case 3: case 4:
			return Integer.class;
		default:
			return String.class;
		}
	}
	
	@Override
	public String getColumnName(int col) {
		switch(col) {
		case 0: return "Server";
		case 1: return "Description";
		case 2: return "Flags";
		case 3: return "Users";
		case 4: return "Max";
		default: return "Wha?!";
		}
	}

	public int getRowCount() {
		return list.size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return 5;
	}
	
	/**
	 * Walks the iterator from the first entry, so the cost grows with row. A row past the end
	 * yields the last server, and an empty set throws from the first next call.
	 */
	public Server getServer(int row) {
		Iterator iter = list.iterator();
		int i = 0;
		Server serv = (Server) iter.next();
		while(i++ < row && iter.hasNext())
			serv = (Server) iter.next();
		return serv;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int col) {
		Server serv = getServer(row);
		switch(col) {
		case 0: return serv.name;
		case 1: return serv.description;
		case 2: return serv.flags;
		case 3: return new Integer(serv.users);
		case 4: return new Integer(serv.max);
		default: return "";
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object value, int row, int col) {
	}

}
