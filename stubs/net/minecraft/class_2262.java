// Stand-in for Minecraft's BlockPosArgumentType (class_2262): "x y z" of integers or `~` offsets, read as a block position.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class class_2262 implements ArgumentType<class_2267> {
	// OUT_OF_WORLD_EXCEPTION
	public static final SimpleCommandExceptionType field_10704 =
		new SimpleCommandExceptionType(new LiteralMessage("That position is out of this world!"));

	// blockPos
	public static class_2262 method_9698() {
		return new class_2262();
	}

	// getLoadedBlockPos: the position, which must lie within the source world's height
	public static class_2338 method_9696(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
		class_2338 pos = method_48299(context, name);
		class_3218 world = context.getSource().method_9225();
		// Only the height limit is checked here; Minecraft's also throws when the chunk at the
		// position is not loaded.
		if (world.method_31606(pos)) throw field_10704.create();
		return pos;
	}

	// getBlockPos: the position, unchecked
	public static class_2338 method_48299(CommandContext<class_2168> context, String name) {
		return context.getArgument(name, class_2267.class).method_9704(context.getSource());
	}

	@Override
	public class_2267 parse(StringReader reader) throws CommandSyntaxException {
		// No ^ local coordinates are read here, which Minecraft's reads.
		return class_2280.parseBlock(reader);
	}

	@Override
	public String toString() {
		return "blockPos()";
	}
}
