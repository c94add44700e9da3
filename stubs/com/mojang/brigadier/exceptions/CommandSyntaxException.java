// Stand-in for Brigadier's CommandSyntaxException: a command error with the input and the position it failed at.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
	public static final int CONTEXT_AMOUNT = 10;
	public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

	private final Message message;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(CommandExceptionType type, Message message) {
		this(type, message, null, -1);
	}

	public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
		// This stub drops the type and never fills in a stack trace. Brigadier keeps the type for
		// getType and records stack traces while ENABLE_COMMAND_STACK_TRACES is true.
		super(message.getString(), null, false, false);
		this.message = message;
		this.input = input;
		this.cursor = cursor;
	}

	@Override
	public String getMessage() {
		String text = message.getString();
		String context = getContext();
		return context == null ? text : text + " at position " + cursor + ": " + context;
	}

	public Message getRawMessage() {
		return message;
	}

	/** Up to ten characters before the failing position, then "<--[HERE]"; null without input. */
	public String getContext() {
		if (input == null || cursor < 0) return null;
		int at = Math.min(input.length(), cursor);
		StringBuilder b = new StringBuilder();
		if (at > CONTEXT_AMOUNT) b.append("...");
		b.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
		b.append("<--[HERE]");
		return b.toString();
	}

	public String getInput() {
		return input;
	}

	public int getCursor() {
		return cursor;
	}
}
