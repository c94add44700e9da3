// Stand-in for Minecraft's Vec3ArgumentType (class_2277): "x y z" of numbers or `~` offsets, read as a position.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2277 implements ArgumentType<class_2267> {
	private final boolean centerIntegers;

	private class_2277(boolean centerIntegers) {
		this.centerIntegers = centerIntegers;
	}

	// vec3: whole x and z numbers point at the middle of the block
	public static class_2277 method_9737() {
		return new class_2277(true);
	}

	// getVec3
	public static class_243 method_9736(CommandContext<class_2168> context, String name) {
		return context.getArgument(name, class_2267.class).method_9302(context.getSource());
	}

	@Override
	public class_2267 parse(StringReader reader) throws CommandSyntaxException {
		// No ^ local coordinates are read here, which Minecraft's Vec3ArgumentType reads.
		return class_2280.parseVec(reader, centerIntegers);
	}

	@Override
	public String toString() {
		return "vec3()";
	}
}
