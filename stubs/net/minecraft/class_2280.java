// Stand-in for Minecraft's DefaultPosArgument (class_2280): three world coordinates, each absolute or `~` relative.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class class_2280 implements class_2267 {
	static final SimpleCommandExceptionType INCOMPLETE =
		new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

	private final double x, y, z;
	private final boolean relX, relY, relZ;

	private class_2280(double x, boolean relX, double y, boolean relY, double z, boolean relZ) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.relX = relX;
		this.relY = relY;
		this.relZ = relZ;
	}

	@Override
	public class_243 method_9302(class_2168 source) {
		class_243 at = source.method_9222();
		return new class_243(relX ? at.field_1352 + x : x, relY ? at.field_1351 + y : y, relZ ? at.field_1350 + z : z);
	}

	/** "x y z" of integers or `~offset`, as a block position argument reads it. */
	public static class_2280 parseBlock(StringReader reader) throws CommandSyntaxException {
		return parse(reader, true, false);
	}

	/** "x y z" of numbers or `~offset`; with centerIntegers a whole x or z gets +0.5 (the block's middle). */
	public static class_2280 parseVec(StringReader reader, boolean centerIntegers) throws CommandSyntaxException {
		return parse(reader, false, centerIntegers);
	}

	private static class_2280 parse(StringReader reader, boolean ints, boolean center) throws CommandSyntaxException {
		int start = reader.getCursor();
		double[] v = new double[3];
		boolean[] rel = new boolean[3];
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				if (!reader.canRead() || reader.peek() != ' ') {
					reader.setCursor(start);
					throw INCOMPLETE.createWithContext(reader);
				}
				reader.skip();
			}
			// When a coordinate is missing, whether at the start or after a separating space, this
			// throws the incomplete error, whereas vanilla reports that a coordinate was expected.
			if (!reader.canRead()) {
				reader.setCursor(start);
				throw INCOMPLETE.createWithContext(reader);
			}
			if (reader.peek() == '~') {
				reader.skip();
				rel[i] = true;
				v[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
			} else if (ints) {
				v[i] = reader.readInt();
			} else {
				int from = reader.getCursor();
				v[i] = reader.readDouble();
				boolean whole = !reader.getString().substring(from, reader.getCursor()).contains(".");
				if (center && i != 1 && whole) v[i] += 0.5;
			}
		}
		return new class_2280(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
	}

	@Override
	public String toString() {
		return (relX ? "~" : "") + x + " " + (relY ? "~" : "") + y + " " + (relZ ? "~" : "") + z;
	}
}
