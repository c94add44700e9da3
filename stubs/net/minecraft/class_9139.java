// Stand-in for Minecraft's PacketCodec (class_9139): writes a value into a buffer and reads it back, field by field in order.
package net.minecraft;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface class_9139<B, V> extends class_9141<B, V>, class_9142<B, V> {
	// ofStatic: a codec from a (buf, value) encoder and a decoder.
	static <B, V> class_9139<B, V> method_56437(class_9142<B, V> encoder, class_9141<B, V> decoder) {
		return new class_9139<>() {
			@Override
			public V decode(B buf) {
				return decoder.decode(buf);
			}

			@Override
			public void encode(B buf, V value) {
				encoder.encode(buf, value);
			}
		};
	}

	// unit: writes nothing, always reads back the given value; encoding any other value is an error.
	static <B, V> class_9139<B, V> method_56431(V expected) {
		return method_56437((buf, value) -> {
			if (!value.equals(expected)) {
				throw new IllegalStateException("Can't encode '" + value + "', expected '" + expected + "'");
			}
		}, buf -> expected);
	}

	// xmap: the same bytes, seen as another type.
	default <O> class_9139<B, O> method_56432(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
		class_9139<B, V> self = this;
		return method_56437((buf, value) -> self.encode(buf, from.apply(value)), buf -> to.apply(self.decode(buf)));
	}

	// collect: hands this codec to a function that builds a codec of a container (e.g. PacketCodecs.toList()).
	default <O> class_9139<B, O> method_56433(class_9140<B, V, O> function) {
		return function.apply(this);
	}

	static <B, C, T1> class_9139<B, C> method_56434(class_9139<? super B, T1> codec1, Function<C, T1> from1,
			Function<T1, C> to) {
		return method_56437((buf, value) -> codec1.encode(buf, from1.apply(value)),
				buf -> to.apply(codec1.decode(buf)));
	}

	static <B, C, T1, T2> class_9139<B, C> method_56435(class_9139<? super B, T1> codec1, Function<C, T1> from1,
			class_9139<? super B, T2> codec2, Function<C, T2> from2, BiFunction<T1, T2, C> to) {
		return method_56437((buf, value) -> {
			codec1.encode(buf, from1.apply(value));
			codec2.encode(buf, from2.apply(value));
		}, buf -> {
			T1 a = codec1.decode(buf);
			T2 b = codec2.decode(buf);
			return to.apply(a, b);
		});
	}

	static <B, C, T1, T2, T3> class_9139<B, C> method_56436(class_9139<? super B, T1> codec1, Function<C, T1> from1,
			class_9139<? super B, T2> codec2, Function<C, T2> from2, class_9139<? super B, T3> codec3,
			Function<C, T3> from3, Function3<T1, T2, T3, C> to) {
		return method_56437((buf, value) -> {
			codec1.encode(buf, from1.apply(value));
			codec2.encode(buf, from2.apply(value));
			codec3.encode(buf, from3.apply(value));
		}, buf -> {
			T1 a = codec1.decode(buf);
			T2 b = codec2.decode(buf);
			T3 c = codec3.decode(buf);
			return to.apply(a, b, c);
		});
	}

	static <B, C, T1, T2, T3, T4> class_9139<B, C> method_56905(class_9139<? super B, T1> codec1,
			Function<C, T1> from1, class_9139<? super B, T2> codec2, Function<C, T2> from2,
			class_9139<? super B, T3> codec3, Function<C, T3> from3, class_9139<? super B, T4> codec4,
			Function<C, T4> from4, Function4<T1, T2, T3, T4, C> to) {
		return method_56437((buf, value) -> {
			codec1.encode(buf, from1.apply(value));
			codec2.encode(buf, from2.apply(value));
			codec3.encode(buf, from3.apply(value));
			codec4.encode(buf, from4.apply(value));
		}, buf -> {
			T1 a = codec1.decode(buf);
			T2 b = codec2.decode(buf);
			T3 c = codec3.decode(buf);
			T4 d = codec4.decode(buf);
			return to.apply(a, b, c, d);
		});
	}

	static <B, C, T1, T2, T3, T4, T5> class_9139<B, C> method_56906(class_9139<? super B, T1> codec1,
			Function<C, T1> from1, class_9139<? super B, T2> codec2, Function<C, T2> from2,
			class_9139<? super B, T3> codec3, Function<C, T3> from3, class_9139<? super B, T4> codec4,
			Function<C, T4> from4, class_9139<? super B, T5> codec5, Function<C, T5> from5,
			Function5<T1, T2, T3, T4, T5, C> to) {
		return method_56437((buf, value) -> {
			codec1.encode(buf, from1.apply(value));
			codec2.encode(buf, from2.apply(value));
			codec3.encode(buf, from3.apply(value));
			codec4.encode(buf, from4.apply(value));
			codec5.encode(buf, from5.apply(value));
		}, buf -> {
			T1 a = codec1.decode(buf);
			T2 b = codec2.decode(buf);
			T3 c = codec3.decode(buf);
			T4 d = codec4.decode(buf);
			T5 e = codec5.decode(buf);
			return to.apply(a, b, c, d, e);
		});
	}

	static <B, C, T1, T2, T3, T4, T5, T6> class_9139<B, C> method_58025(class_9139<? super B, T1> codec1,
			Function<C, T1> from1, class_9139<? super B, T2> codec2, Function<C, T2> from2,
			class_9139<? super B, T3> codec3, Function<C, T3> from3, class_9139<? super B, T4> codec4,
			Function<C, T4> from4, class_9139<? super B, T5> codec5, Function<C, T5> from5,
			class_9139<? super B, T6> codec6, Function<C, T6> from6, Function6<T1, T2, T3, T4, T5, T6, C> to) {
		return method_56437((buf, value) -> {
			codec1.encode(buf, from1.apply(value));
			codec2.encode(buf, from2.apply(value));
			codec3.encode(buf, from3.apply(value));
			codec4.encode(buf, from4.apply(value));
			codec5.encode(buf, from5.apply(value));
			codec6.encode(buf, from6.apply(value));
		}, buf -> {
			T1 a = codec1.decode(buf);
			T2 b = codec2.decode(buf);
			T3 c = codec3.decode(buf);
			T4 d = codec4.decode(buf);
			T5 e = codec5.decode(buf);
			T6 f = codec6.decode(buf);
			return to.apply(a, b, c, d, e, f);
		});
	}

	static <B, C, T1, T2, T3, T4, T5, T6, T7> class_9139<B, C> method_64265(class_9139<? super B, T1> codec1,
			Function<C, T1> from1, class_9139<? super B, T2> codec2, Function<C, T2> from2,
			class_9139<? super B, T3> codec3, Function<C, T3> from3, class_9139<? super B, T4> codec4,
			Function<C, T4> from4, class_9139<? super B, T5> codec5, Function<C, T5> from5,
			class_9139<? super B, T6> codec6, Function<C, T6> from6, class_9139<? super B, T7> codec7,
			Function<C, T7> from7, Function7<T1, T2, T3, T4, T5, T6, T7, C> to) {
		return method_56437((buf, value) -> {
			codec1.encode(buf, from1.apply(value));
			codec2.encode(buf, from2.apply(value));
			codec3.encode(buf, from3.apply(value));
			codec4.encode(buf, from4.apply(value));
			codec5.encode(buf, from5.apply(value));
			codec6.encode(buf, from6.apply(value));
			codec7.encode(buf, from7.apply(value));
		}, buf -> {
			T1 a = codec1.decode(buf);
			T2 b = codec2.decode(buf);
			T3 c = codec3.decode(buf);
			T4 d = codec4.decode(buf);
			T5 e = codec5.decode(buf);
			T6 f = codec6.decode(buf);
			T7 g = codec7.decode(buf);
			return to.apply(a, b, c, d, e, f, g);
		});
	}

	// ResultFunction: turns a codec of V into a codec of something built from V (a list, an optional...).
	@FunctionalInterface
	interface class_9140<B, S, T> {
		class_9139<B, T> apply(class_9139<B, S> codec);
	}
}
