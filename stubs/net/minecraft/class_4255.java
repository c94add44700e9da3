// Stand-in for Minecraft's LongDoorInteractGoal (class_4255): opens the door on the way and closes it behind.
package net.minecraft;

public class class_4255 extends class_1343 {
	private final boolean delayedClose;
	private int ticksLeft;

	public class_4255(class_1308 mob, boolean delayedClose) {
		super(mob);
		this.delayedClose = delayedClose;
	}

	@Override
	public boolean method_6266() {
		return delayedClose && ticksLeft > 0 && super.method_6266();
	}

	@Override
	public void method_6269() {
		super.method_6269();
		ticksLeft = 20;
		method_6255(true);
	}

	@Override
	public void method_6270() {
		method_6255(false);
	}

	@Override
	public void method_6268() {
		ticksLeft--;
		super.method_6268();
	}
}
