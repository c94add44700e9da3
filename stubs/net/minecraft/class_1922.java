// Stand-in for Minecraft's BlockView (class_1922): block and block-entity lookup, and the block raycast.
package net.minecraft;

public interface class_1922 {
	class_2680 method_8320(class_2338 pos);

	class_2586 method_8321(class_2338 pos);

	// Walks the cells the segment start..end passes through, in order, and returns the first hit on the
	// shape the context asks for (fluids are not traced); a miss ends at the segment's end.
	default class_3965 method_17742(class_3959 context) {
		class_243 start = context.method_17750();
		class_243 end = context.method_17747();
		double dx = end.field_1352 - start.field_1352;
		double dy = end.field_1351 - start.field_1351;
		double dz = end.field_1350 - start.field_1350;
		int x = (int) Math.floor(start.field_1352);
		int y = (int) Math.floor(start.field_1351);
		int z = (int) Math.floor(start.field_1350);
		int endX = (int) Math.floor(end.field_1352);
		int endY = (int) Math.floor(end.field_1351);
		int endZ = (int) Math.floor(end.field_1350);
		int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
		int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
		int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
		double deltaX = stepX == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
		double deltaY = stepY == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
		double deltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
		double maxX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? x + 1 - start.field_1352 : start.field_1352 - x);
		double maxY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? y + 1 - start.field_1351 : start.field_1351 - y);
		double maxZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? z + 1 - start.field_1350 : start.field_1350 - z);
		class_2338.class_2339 pos = new class_2338.class_2339();
		int guard = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 3;
		while (guard-- > 0) {
			pos.method_10103(x, y, z);
			class_2680 state = method_8320(pos);
			// Minecraft also traces the fluid shape when the context's fluid handling asks for it
			// and keeps whichever hit lies nearer; this stub never does.
			class_265 shape = context.method_17748(state, this, pos);
			if (!shape.method_1110()) {
				class_3965 hit = shape.method_1092(start, end, pos.method_10062());
				if (hit != null) return hit;
			}
			if (x == endX && y == endY && z == endZ) break;
			if (maxX < maxY && maxX < maxZ) {
				if (maxX > 1.0) break;
				x += stepX;
				maxX += deltaX;
			} else if (maxY < maxZ) {
				if (maxY > 1.0) break;
				y += stepY;
				maxY += deltaY;
			} else {
				if (maxZ > 1.0) break;
				z += stepZ;
				maxZ += deltaZ;
			}
		}
		return class_3965.method_17778(end, class_2350.method_10142(-dx, -dy, -dz), class_2338.method_49638(end));
	}
}
