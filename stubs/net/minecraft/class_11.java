// Stand-in for Minecraft's Path (class_11): the nodes to walk, the one being walked to, and whether it ends at the target.
package net.minecraft;

import java.util.List;

public class class_11 {
	private final List<class_9> nodes;
	private final class_2338 target;
	private final boolean reachesTarget;
	private int currentNodeIndex;

	public class_11(List<class_9> nodes, class_2338 target, boolean reachesTarget) {
		this.nodes = List.copyOf(nodes);
		this.target = target;
		this.reachesTarget = reachesTarget;
	}

	// next
	public void method_44() {
		currentNodeIndex++;
	}

	public boolean method_46() {
		return currentNodeIndex >= nodes.size();
	}

	public class_9 method_45() {
		return nodes.isEmpty() ? null : nodes.getLast();
	}

	public class_9 method_40(int index) {
		return nodes.get(index);
	}

	public int method_38() {
		return nodes.size();
	}

	public int method_39() {
		return currentNodeIndex;
	}

	public class_2338 method_31031(int index) {
		return nodes.get(index).method_22879();
	}

	public class_9 method_29301() {
		return nodes.get(currentNodeIndex);
	}

	public boolean method_21655() {
		return reachesTarget;
	}

	public class_2338 method_48() {
		return target;
	}

	@Override
	public String toString() {
		return "Path(length=" + nodes.size() + ")";
	}
}
