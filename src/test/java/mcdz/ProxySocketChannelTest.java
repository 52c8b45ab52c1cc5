/*
 * Checks that reading through a ProxySocketChannel reports end of stream with -1 once the server
 * has accepted and closed the connection.
 */
package mcdz;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProxySocketChannelTest {

	@Test
	public void readTellsTheGameWhenTheServerHasClosed() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SocketChannel channel = new ProxySocketChannel(SocketChannel.open(new InetSocketAddress(server.getInetAddress(), server.getLocalPort())));
		// The peer closes before the read, so the read meets end of stream instead of waiting for
		// data.
		server.accept().close();
		server.close();
		assertEquals(-1, channel.read(ByteBuffer.allocate(1024)));
	}
}
