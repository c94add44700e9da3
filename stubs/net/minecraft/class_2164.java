// Stand-in for Minecraft's CommandException (class_2164): a command failure carrying a text for the source.
package net.minecraft;

public class class_2164 extends RuntimeException {
	private final class_2561 message;

	public class_2164(class_2561 message) {
		super(message.getString(), null, false, false);
		this.message = message;
	}

	// getTextMessage
	public class_2561 method_9199() {
		return message;
	}
}
