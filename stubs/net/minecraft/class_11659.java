// Stand-in for Minecraft's OrderedRenderCommandQueue (class_11659): a command queue with ordered sub-queues; the recorder keeps one line per submission.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface class_11659 extends class_11785 {
	// getBatchingQueue: submissions drawn in the given order.
	class_11785 method_73529(int order);

	// Stand-in helper: records each submission with its order and the place it lands.
	final class Recorder implements class_11659 {
		private final List<String> records = new ArrayList<>();
		private final int order;
		private final Recorder root;

		public Recorder() {
			this.order = 0;
			this.root = this;
		}

		private Recorder(Recorder root, int order) {
			this.order = order;
			this.root = root;
		}

		public List<String> records() {
			return List.copyOf(root.records);
		}

		public void clear() {
			root.records.clear();
		}

		private void record(class_4587 matrices, String what) {
			Matrix4f m = matrices.method_23760().method_23761();
			Vector3f at = m.transformPosition(new Vector3f());
			root.records.add(String.format(Locale.ROOT, "[%d] %s at (%.3f, %.3f, %.3f)", order, what, at.x, at.y, at.z));
		}

		@Override
		public class_11785 method_73529(int order) {
			// Sub-queues write into the root's list, so records stay in submission order with the
			// order only as a tag; nothing here batches by order.
			return new Recorder(root, order);
		}

		@Override
		public void method_73478(class_4587 matrices, float x, float y, class_5481 text, boolean shadow, class_327.class_6415 layerType,
				int light, int color, int backgroundColor, int outlineColor) {
			matrices.method_22903();
			matrices.method_46416(x, y, 0f);
			record(matrices, String.format(Locale.ROOT, "text \"%s\" color %08X light %d", class_5481.plain(text), color, light));
			matrices.method_22909();
		}

		@Override
		public void submitModelPart(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay) {
			if (!part.field_3665) return;
			matrices.method_22903();
			part.method_22703(matrices);
			int boxes = part.cuboids().size();
			if (boxes > 0) record(matrices, "part " + layer + " boxes " + boxes + " light " + light);
			for (class_630 child : part.children()) submitModelPart(child, matrices, layer, light, overlay);
			matrices.method_22909();
		}

		@Override
		public void submitItem(class_4587 matrices, class_1799 stack, class_811 context, int light, int overlay) {
			record(matrices, "item " + stack + " light " + light);
		}
	}
}
