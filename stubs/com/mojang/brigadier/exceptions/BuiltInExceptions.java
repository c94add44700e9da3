// Stand-in for Brigadier's BuiltInExceptions: the reader, number and dispatcher errors, with Brigadier's wording.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/**
 * Unlike Brigadier's, this stub has no long-range or long-reading types, no
 * expected-start-of-quote type and no dispatcher parse-exception type.
 */
public class BuiltInExceptions {
	private static SimpleCommandExceptionType simple(String text) {
		return new SimpleCommandExceptionType(new LiteralMessage(text));
	}

	private static DynamicCommandExceptionType dynamic(String format) {
		return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(format, a)));
	}

	// Brigadier's range messages name the bound first and the value found second: (found, bound).
	private static Dynamic2CommandExceptionType range(String kind, String word) {
		return new Dynamic2CommandExceptionType((found, bound) ->
			new LiteralMessage(kind + " must not be " + word + " than " + bound + ", found " + found));
	}

	/**
	 * These are instance fields, so two BuiltInExceptions objects hold different type objects; in
	 * Brigadier they are static and shared by every instance.
	 */
	private final Dynamic2CommandExceptionType doubleTooLow = range("Double", "less");
	private final Dynamic2CommandExceptionType doubleTooHigh = range("Double", "more");
	private final Dynamic2CommandExceptionType floatTooLow = range("Float", "less");
	private final Dynamic2CommandExceptionType floatTooHigh = range("Float", "more");
	private final Dynamic2CommandExceptionType integerTooLow = range("Integer", "less");
	private final Dynamic2CommandExceptionType integerTooHigh = range("Integer", "more");
	private final DynamicCommandExceptionType literalIncorrect = dynamic("Expected literal %s");
	private final SimpleCommandExceptionType readerExpectedEndOfQuote = simple("Unclosed quoted string");
	private final DynamicCommandExceptionType readerInvalidEscape = dynamic("Invalid escape sequence '%s' in quoted string");
	private final DynamicCommandExceptionType readerInvalidBool = dynamic("Invalid bool, expected true or false but found '%s'");
	private final SimpleCommandExceptionType readerExpectedBool = simple("Expected bool");
	private final DynamicCommandExceptionType readerInvalidInt = dynamic("Invalid integer '%s'");
	private final SimpleCommandExceptionType readerExpectedInt = simple("Expected integer");
	private final DynamicCommandExceptionType readerInvalidDouble = dynamic("Invalid double '%s'");
	private final SimpleCommandExceptionType readerExpectedDouble = simple("Expected double");
	private final DynamicCommandExceptionType readerInvalidFloat = dynamic("Invalid float '%s'");
	private final SimpleCommandExceptionType readerExpectedFloat = simple("Expected float");
	private final DynamicCommandExceptionType readerExpectedSymbol = dynamic("Expected '%s'");
	private final SimpleCommandExceptionType dispatcherUnknownCommand = simple("Unknown command");
	private final SimpleCommandExceptionType dispatcherUnknownArgument = simple("Incorrect argument for command");
	private final SimpleCommandExceptionType dispatcherExpectedArgumentSeparator =
		simple("Expected whitespace to end one argument, but found trailing data");

	public Dynamic2CommandExceptionType doubleTooLow() { return doubleTooLow; }
	public Dynamic2CommandExceptionType doubleTooHigh() { return doubleTooHigh; }
	public Dynamic2CommandExceptionType floatTooLow() { return floatTooLow; }
	public Dynamic2CommandExceptionType floatTooHigh() { return floatTooHigh; }
	public Dynamic2CommandExceptionType integerTooLow() { return integerTooLow; }
	public Dynamic2CommandExceptionType integerTooHigh() { return integerTooHigh; }
	public DynamicCommandExceptionType literalIncorrect() { return literalIncorrect; }
	public SimpleCommandExceptionType readerExpectedEndOfQuote() { return readerExpectedEndOfQuote; }
	public DynamicCommandExceptionType readerInvalidEscape() { return readerInvalidEscape; }
	public DynamicCommandExceptionType readerInvalidBool() { return readerInvalidBool; }
	public SimpleCommandExceptionType readerExpectedBool() { return readerExpectedBool; }
	public DynamicCommandExceptionType readerInvalidInt() { return readerInvalidInt; }
	public SimpleCommandExceptionType readerExpectedInt() { return readerExpectedInt; }
	public DynamicCommandExceptionType readerInvalidDouble() { return readerInvalidDouble; }
	public SimpleCommandExceptionType readerExpectedDouble() { return readerExpectedDouble; }
	public DynamicCommandExceptionType readerInvalidFloat() { return readerInvalidFloat; }
	public SimpleCommandExceptionType readerExpectedFloat() { return readerExpectedFloat; }
	public DynamicCommandExceptionType readerExpectedSymbol() { return readerExpectedSymbol; }
	public SimpleCommandExceptionType dispatcherUnknownCommand() { return dispatcherUnknownCommand; }
	public SimpleCommandExceptionType dispatcherUnknownArgument() { return dispatcherUnknownArgument; }
	public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return dispatcherExpectedArgumentSeparator; }
}
