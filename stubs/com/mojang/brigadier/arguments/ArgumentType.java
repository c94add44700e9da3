// Stand-in for Brigadier's ArgumentType: reads one argument's value from the command text.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;

public interface ArgumentType<T> {
	T parse(StringReader reader) throws CommandSyntaxException;

	default <S> T parse(StringReader reader, S source) throws CommandSyntaxException {
		return parse(reader);
	}

	default Collection<String> getExamples() {
		return List.of();
	}
}
