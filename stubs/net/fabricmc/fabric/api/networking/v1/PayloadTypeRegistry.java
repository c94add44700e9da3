// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload id, per direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public interface PayloadTypeRegistry<B extends ByteBuf> {
	<T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id, class_9139<? super B, T> codec);

	/**
	 * Only the play registries exist here; Fabric API's PayloadTypeRegistry also offers
	 * configurationS2C and configurationC2S.
	 */
	static PayloadTypeRegistry<class_9129> playS2C() {
		return Impl.PLAY_S2C;
	}

	static PayloadTypeRegistry<class_9129> playC2S() {
		return Impl.PLAY_C2S;
	}

	// Stand-in implementation; also carries payloads over the "wire": id and body written into a buffer, then read back.
	final class Impl implements PayloadTypeRegistry<class_9129> {
		static final Impl PLAY_S2C = new Impl("play s2c");
		static final Impl PLAY_C2S = new Impl("play c2s");

		private final String side;
		private final Map<class_2960, class_8710.class_9155<? super class_9129, ?>> types = new LinkedHashMap<>();

		private Impl(String side) {
			this.side = side;
		}

		@Override
		public synchronized <T extends class_8710> class_8710.class_9155<? super class_9129, T> register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
			if (types.containsKey(id.comp_2242())) {
				throw new IllegalArgumentException("Packet type " + id + " is already registered!");
			}
			class_8710.class_9155<? super class_9129, T> type = new class_8710.class_9155<>(id, codec);
			types.put(id.comp_2242(), type);
			return type;
		}

		public synchronized boolean isRegistered(class_2960 id) {
			return types.containsKey(id);
		}

		// Writes the payload's id and body with its registered codec, reads them back as the other end would, and returns what was read.
		public class_8710 transfer(class_8710 payload) {
			class_2960 id = payload.method_56479().comp_2242();
			class_9129 out = new class_9129(Unpooled.buffer());
			class_9135.field_48554.encode(out, id.toString());
			encodeBody(codec(id), out, payload);
			byte[] wire = new byte[out.readableBytes()];
			out.getBytes(out.readerIndex(), wire);
			class_9129 in = new class_9129(Unpooled.wrappedBuffer(wire));
			class_2960 readId = class_2960.method_60654(class_9135.field_48554.decode(in));
			class_8710 read = codec(readId).decode(in);
			if (in.readableBytes() > 0) {
				throw new IllegalStateException("Payload " + readId + " was larger than I expected, found " + in.readableBytes() + " bytes extra");
			}
			return read;
		}

		private synchronized class_9139<? super class_9129, ? extends class_8710> codec(class_2960 id) {
			class_8710.class_9155<? super class_9129, ?> type = types.get(id);
			if (type == null) throw new IllegalArgumentException("Payload " + id + " is not registered for " + side);
			return type.comp_2244();
		}

		@SuppressWarnings("unchecked")
		private static <T extends class_8710> void encodeBody(class_9139<? super class_9129, T> codec, class_9129 buf, class_8710 payload) {
			codec.encode(buf, (T) payload);
		}
	}
}
