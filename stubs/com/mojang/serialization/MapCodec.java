// Stand-in for DataFixerUpper's MapCodec: only unit() is made, for the codecs the mod registers.
package com.mojang.serialization;

public abstract class MapCodec<A> {
	// A codec for a value with no fields.
	public static <A> MapCodec<A> unit(A value) {
		// This stub's codec only names the value. DataFixerUpper's unit codec decodes to that
		// value and encodes no fields.
		return new MapCodec<>() {
			@Override
			public String toString() {
				return "MapCodec[unit " + value + "]";
			}
		};
	}
}
