/*
 * Tests how Server reads list lines, and that ServerTable sorts by name.
 */
package mcdz;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ServerTest {

	@Test
	public void parsesCachedAndDirectLines() {
		// Empty description and flags fields, ending in a hash, give a play-page URL.
		Server cached = new Server("alice", "Fun & Games\t\t3\t16\t\tabc123");
		assertEquals("Fun & Games", cached.name);
		assertEquals(3, cached.users);
		assertEquals(16, cached.max);
		assertEquals("http://minecraft.net/classic/play/abc123", cached.getUrl());

		// With an address:port field, the URL joins that address, the user name and the final
		// field.
		Server direct = new Server("alice", "Direct\tA server\t1\t8\tpvp\t127.0.0.1:25567\tf00d");
		assertEquals("A server", direct.description);
		assertEquals("pvp", direct.flags);
		assertEquals("mc://127.0.0.1:25567/alice/f00d", direct.getUrl());

		// A count that is not a number, and a missing max, both leave zero instead of throwing.
		Server broken = new Server("alice", "Odd\tx\tmany");
		assertEquals(0, broken.users);
		assertEquals(0, broken.max);
	}

	@Test
	public void tableSortsByNameAndKeepsServersWithTheSameName() {
		ServerTable table = new ServerTable();
		table.add(new Server("b", 1, 10, "2"));
		table.add(new Server("A", 2, 10, "1"));
		// Row 2 holding users 3 shows that both servers named b are kept and that the later b
		// sorts last.
		table.add(new Server("b", 3, 10, "3"));
		assertEquals(3, table.getRowCount());
		assertEquals("A", table.getValueAt(0, 0));
		assertEquals(3, table.getValueAt(2, 3));
	}
}
