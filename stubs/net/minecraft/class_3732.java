// Stand-in for Minecraft's PatrolEntity (class_3732): a hostile that may lead a patrol.
package net.minecraft;

public abstract class class_3732 extends class_1588 {
	private boolean patrolLeader;
	private boolean patrolling;

	protected class_3732(class_1299<? extends class_3732> type, class_1937 world) {
		super(type, world);
	}

	public void method_16217(boolean patrolLeader) {
		this.patrolLeader = patrolLeader;
		this.patrolling = true;
	}
}
