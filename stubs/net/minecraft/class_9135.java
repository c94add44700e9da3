// Stand-in for Minecraft's PacketCodecs (class_9135): the primitive codecs and the list helpers this mod uses.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public interface class_9135 {
	// BOOL
	class_9139<ByteBuf, Boolean> field_48547 = class_9139.method_56437(ByteBuf::writeBoolean, ByteBuf::readBoolean);
	// BYTE
	class_9139<ByteBuf, Byte> field_48548 = class_9139.method_56437((buf, b) -> buf.writeByte(b), ByteBuf::readByte);
	// VAR_INT: 7 bits a byte, high bit set while more follow
	class_9139<ByteBuf, Integer> field_48550 = class_9139.method_56437(class_9135::writeVarInt, class_9135::readVarInt);
	// INTEGER: four bytes, big-endian
	class_9139<ByteBuf, Integer> field_49675 = class_9139.method_56437(ByteBuf::writeInt, ByteBuf::readInt);
	// FLOAT
	class_9139<ByteBuf, Float> field_48552 = class_9139.method_56437(ByteBuf::writeFloat, ByteBuf::readFloat);
	// STRING: UTF-8 with a var-int byte length, at most 32767 characters
	class_9139<ByteBuf, String> field_48554 = method_56364(Short.MAX_VALUE);

	// string(maxLength)
	static class_9139<ByteBuf, String> method_56364(int maxLength) {
		return class_9139.method_56437((buf, s) -> {
			// Strings and lists throw IllegalArgumentException and IllegalStateException here,
			// where Minecraft throws netty's EncoderException and DecoderException, so handlers
			// catching only those will miss these errors.
			if (s.length() > maxLength) {
				throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
			}
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			if (bytes.length > maxLength * 3) {
				throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
			}
			writeVarInt(buf, bytes.length);
			buf.writeBytes(bytes);
		}, buf -> {
			int length = readVarInt(buf);
			if (length > maxLength * 3) {
				throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
			}
			if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
			if (length > buf.readableBytes()) {
				throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + buf.readableBytes());
			}
			byte[] bytes = new byte[length];
			buf.readBytes(bytes);
			String s = new String(bytes, StandardCharsets.UTF_8);
			if (s.length() > maxLength) {
				throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
			}
			return s;
		});
	}

	// toList: a var-int count, then each element
	static <B extends ByteBuf, V> class_9139.class_9140<B, V, List<V>> method_56363() {
		return method_58000(Integer.MAX_VALUE);
	}

	// toList(maxLength): as toList, refusing more than maxLength elements either way
	static <B extends ByteBuf, V> class_9139.class_9140<B, V, List<V>> method_58000(int maxLength) {
		return element -> class_9139.method_56437((buf, list) -> {
			if (list.size() > maxLength) {
				throw new IllegalArgumentException(list.size() + " elements exceeded max size of: " + maxLength);
			}
			writeVarInt(buf, list.size());
			for (V v : list) element.encode(buf, v);
		}, buf -> {
			int count = readVarInt(buf);
			if (count > maxLength) {
				throw new IllegalStateException(count + " elements exceeded max size of: " + maxLength);
			}
			if (count < 0) throw new IllegalStateException("Negative element count: " + count);
			List<V> list = new ArrayList<>(Math.min(count, 65536));
			for (int i = 0; i < count; i++) list.add(element.decode(buf));
			return list;
		});
	}

	private static void writeVarInt(ByteBuf buf, int value) {
		while ((value & ~0x7F) != 0) {
			buf.writeByte((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		buf.writeByte(value);
	}

	private static int readVarInt(ByteBuf buf) {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			if (shift >= 35) throw new IllegalStateException("VarInt too big");
			byte b = buf.readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return value;
		}
	}
}
