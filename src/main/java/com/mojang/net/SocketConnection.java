/*
 * Wraps one TCP connection with a 1 MiB read buffer and a 1 MiB write buffer, and encodes or
 * decodes packet fields by their declared types. send only appends bytes to writeBuffer and never
 * writes to the channel. Bytes leave only when writeBuffer is drained, as close does once.
 * readValue consumes bytes already held in readBuffer. The connected flag gates both methods, and
 * close clears it before closing the raw channel.
 */
package com.mojang.net;

import com.mojang.minecraft.net.ErrorHandler;
import com.mojang.minecraft.net.Packet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import mcdz.ProxySocketChannel;

public class SocketConnection {
	public SocketConnection(String host, int port) throws IOException {
		// channel wraps rawChannel. Connecting and closing use rawChannel, while socket options
		// and the flush in close go through channel.
		channel = new ProxySocketChannel(rawChannel);
		// The connect runs while the channel is still blocking, so the constructor returns only
		// once the connection is made. Later channel calls then return at once.
		rawChannel.connect(new InetSocketAddress(host, port));
		rawChannel.configureBlocking(false);
		socket = channel.socket();
		connected = true;
		readBuffer.clear();
		writeBuffer.clear();
		socket.setTcpNoDelay(true);
		socket.setTrafficClass(24);
		socket.setKeepAlive(false);
		socket.setReuseAddress(false);
		socket.setSoTimeout(100);
	}
	public void close() {
		try {
			// Makes a single write attempt. compact keeps any bytes the non-blocking channel did
			// not take at the front of the buffer.
			if(writeBuffer.position() > 0) {
				writeBuffer.flip();
				channel.write(writeBuffer);
				writeBuffer.compact();
			}
		}catch (Exception e) {
		}
		// Cleared before the close so that send and readValue return early from now on.
		connected = false;
		try {
			rawChannel.close();
		}catch (Exception e) {
		}
		socket = null;
		channel = null;
	}

	// Strings go out as 64 space-padded bytes, byte arrays as at least 1024 bytes.
	public void send(Packet packet, Object[] params) {
		if(!connected) return;
		// The id byte goes first. Each params[i] is then encoded by packet.fieldTypes[i], so
		// params must not be longer than fieldTypes.
		writeBuffer.put(packet.id);
		for (int i = 0; i < params.length; i++) {
			Object value = params[i];
			Class type = packet.fieldTypes[i];
			// Re-checked for every field. A disconnect partway through skips the remaining fields,
			// but the id and earlier fields stay in writeBuffer.
			if(!connected) continue;
			try {
				if(type == Long.TYPE)
					writeBuffer.putLong((Long)value);
				else if(type == Integer.TYPE)
					writeBuffer.putInt(((Number)value).intValue());
				else if(type == Short.TYPE)
					writeBuffer.putShort(((Number)value).shortValue());
				else if(type == Byte.TYPE)
					writeBuffer.put(((Number)value).byteValue());
				else if(type == Double.TYPE)
					writeBuffer.putDouble((Double)value);
				else if(type == Float.TYPE)
					writeBuffer.putFloat((Float)value);
				else if(type == String.class) {
					// Longer strings are cut at 64 bytes, and the cut can fall inside a multi-byte
					// UTF-8 character. For example, "hi" becomes 'h', 'i' and then 62 spaces.
					byte stringBytes[] = ((String)value).getBytes("UTF-8");
					Arrays.fill(stringBuffer, (byte) 32);
					for(int j = 0; j < 64 && j < stringBytes.length; j++)
						stringBuffer[j] = stringBytes[j];
					for(int l = stringBytes.length; l < 64; l++)
						stringBuffer[l] = 32;
					writeBuffer.put(stringBuffer);
				}else if(type == byteArrayClass) {
					byte bytes[] = (byte[])value;
					// A 10-byte array is zero-padded to 1024 bytes, while a 2000-byte array is
					// written whole as 2000 bytes.
					if(bytes.length < 1024)
						bytes = Arrays.copyOf(bytes, 1024);
					writeBuffer.put(bytes);
				}
			}catch(Exception ex) {
				// An error is passed to errorHandler and the loop goes on with the next field.
				errorHandler.handleError(ex);
			}
		}
	}

	/**
	 * Mirrors the encoding in send and returns the value boxed. A type it does not recognise
	 * returns null without consuming any bytes.
	 */
	public Object readValue(Class type) {
		if(!connected)
			return null;
		if(type == Long.TYPE)
			return readBuffer.getLong();
		if(type == Integer.TYPE)
			return readBuffer.getInt();
		if(type == Short.TYPE)
			return readBuffer.getShort();
		if(type == Byte.TYPE)
			return readBuffer.get();
		if(type == Double.TYPE)
			return readBuffer.getDouble();
		if(type == Float.TYPE)
			return readBuffer.getFloat();
		if(type == String.class) {
			readBuffer.get(stringBuffer);
			try {
				// trim removes the padding spaces, along with any other leading or trailing
				// whitespace.
				return (new String(stringBuffer, "UTF-8")).trim();
			}catch(Exception ex) {
				System.out.println("Uh oh, don't know hoy to get the " + type);
				errorHandler.handleError(ex);
				return null;
			}
		}
		if(type == byteArrayClass) {
			// Always consumes exactly 1024 bytes.
			byte bytes[] = new byte[1024];
			readBuffer.get(bytes);
			return bytes;
		}
		return null;
	}

	public volatile boolean connected = false;
	public SocketChannel channel;
	public ByteBuffer readBuffer = ByteBuffer.allocate(1048576);
	public ByteBuffer writeBuffer = ByteBuffer.allocate(1048576);
	public ErrorHandler errorHandler;
	private Socket socket;
	private boolean closing = false;
	/**
	 * Scratch space shared by send and readValue, and each use overwrites all 64 bytes.
	 */
	private byte[] stringBuffer = new byte[64];
	private SocketChannel rawChannel = SocketChannel.open();
	/**
	 * Used as the class to compare against for byte[] fields.
	 */
	private final Class byteArrayClass = (new byte[1]).getClass();
}
