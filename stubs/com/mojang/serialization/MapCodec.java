// Stand-in for DataFixerUpper's MapCodec: reads a value from the fields of a map and writes it into them; only unit() is made.
package com.mojang.serialization;

import java.util.Map;

public abstract class MapCodec<A> {
	// The value read from the fields.
	public abstract A decode(Map<String, Object> fields);

	// The fields with the value written into them.
	public abstract Map<String, Object> encode(A value, Map<String, Object> fields);

	// A codec for a value with no fields: it reads as that value whatever the map holds, and writes nothing.
	public static <A> MapCodec<A> unit(A value) {
		return new MapCodec<>() {
			@Override
			public A decode(Map<String, Object> fields) {
				return value;
			}

			@Override
			public Map<String, Object> encode(A written, Map<String, Object> fields) {
				return fields;
			}

			@Override
			public String toString() {
				return "MapCodec[unit " + value + "]";
			}
		};
	}
}
