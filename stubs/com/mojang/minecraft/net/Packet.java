/*
 * Stand-in for the host game's packet table: only the members this project calls, plus what the
 * stand-in needs. fieldTypes lists the fields after the id byte; size counts the id byte too.
 */
package com.mojang.minecraft.net;

public class Packet {
	public static final Packet[] PACKETS = new Packet[256];

	private static final Class B = Byte.TYPE, S = Short.TYPE, STR = String.class, ARR = byte[].class;

	public static final Packet IDENT = new Packet(0x00, B, STR, STR, B);
	public static final Packet PING = new Packet(0x01);
	public static final Packet LEVEL_INIT = new Packet(0x02);
	public static final Packet LEVEL_CHUNK = new Packet(0x03, S, ARR, B);
	public static final Packet LEVEL_FINAL = new Packet(0x04, S, S, S);
	public static final Packet PLACE_BLOCK = new Packet(0x05, S, S, S, B, B);
	public static final Packet SET_BLOCK = new Packet(0x06, S, S, S, B);
	public static final Packet SPAWN = new Packet(0x07, B, STR, S, S, S, B, B);
	public static final Packet POSITION = new Packet(0x08, B, S, S, S, B, B);
	public static final Packet MOVE_ROTATE = new Packet(0x09, B, B, B, B, B, B);
	public static final Packet MOVE = new Packet(0x0A, B, B, B, B);
	public static final Packet ROTATE = new Packet(0x0B, B, B, B);
	public static final Packet DESPAWN = new Packet(0x0C, B);
	public static final Packet CHAT = new Packet(0x0D, B, STR);
	public static final Packet DISCONNECT = new Packet(0x0E, STR);
	public static final Packet USER_TYPE = new Packet(0x0F, B);

	public byte id;
	public Class[] fieldTypes;
	public int size;

	private Packet(int id, Class... fieldTypes) {
		this.id = (byte) id;
		this.fieldTypes = fieldTypes;
		size = 1;
		for (Class c : fieldTypes)
			size += c == B ? 1 : c == S ? 2 : c == STR ? 64 : 1024;
		PACKETS[id] = this;
	}
}
