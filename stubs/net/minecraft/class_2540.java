// Stand-in for Minecraft's PacketByteBuf (class_2540): a byte buffer over a netty ByteBuf, reading and writing its bytes.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

// Netty's plain delegating wrapper is not public; a duplicate shares the parent's bytes and growth, as the real wrapper does.
@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {
	/**
	 * Adds none of the VarInt, string or NBT read and write methods that Minecraft's PacketByteBuf
	 * defines over the wrapped buffer.
	 */
	public class_2540(ByteBuf parent) {
		super(parent);
	}
}
