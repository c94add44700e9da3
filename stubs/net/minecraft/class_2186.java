// Stand-in for Minecraft's EntityArgumentType (class_2186): an entity selector or player name, one or many, players only or any entity.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;

/**
 * Gives no suggestions or examples, since Brigadier's defaults return none; Minecraft's type
 * suggests selectors and online player names.
 */
public class class_2186 implements ArgumentType<class_2300> {
	public static final SimpleCommandExceptionType TOO_MANY_ENTITIES_EXCEPTION =
		simple("Only one entity is allowed, but the provided selector allows more than one");
	public static final SimpleCommandExceptionType TOO_MANY_PLAYERS_EXCEPTION =
		simple("Only one player is allowed, but the provided selector allows more than one");
	public static final SimpleCommandExceptionType PLAYER_SELECTOR_HAS_ENTITIES_EXCEPTION =
		simple("Only players may be affected by this command, but the provided selector includes entities");
	public static final SimpleCommandExceptionType ENTITY_NOT_FOUND_EXCEPTION = simple("No entity was found");
	public static final SimpleCommandExceptionType PLAYER_NOT_FOUND_EXCEPTION = simple("No player was found");
	public static final SimpleCommandExceptionType NOT_ALLOWED_EXCEPTION = simple("Selector not allowed");

	private static SimpleCommandExceptionType simple(String text) {
		return new SimpleCommandExceptionType(new LiteralMessage(text));
	}

	private final boolean singleTarget;
	private final boolean playersOnly;

	protected class_2186(boolean singleTarget, boolean playersOnly) {
		this.singleTarget = singleTarget;
		this.playersOnly = playersOnly;
	}

	// entity
	public static class_2186 method_9309() {
		return new class_2186(true, false);
	}

	// entities
	public static class_2186 method_9306() {
		return new class_2186(false, false);
	}

	// player
	public static class_2186 method_9305() {
		return new class_2186(true, true);
	}

	// players
	public static class_2186 method_9308() {
		return new class_2186(false, true);
	}

	// getEntity
	public static class_1297 method_9313(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, class_2300.class).method_9809(context.getSource());
	}

	// getEntities: at least one
	public static Collection<? extends class_1297> method_9317(CommandContext<class_2168> context, String name)
			throws CommandSyntaxException {
		Collection<? extends class_1297> found = method_9307(context, name);
		if (found.isEmpty()) throw ENTITY_NOT_FOUND_EXCEPTION.create();
		return found;
	}

	// getOptionalEntities
	public static Collection<? extends class_1297> method_9307(CommandContext<class_2168> context, String name)
			throws CommandSyntaxException {
		return context.getArgument(name, class_2300.class).method_9816(context.getSource());
	}

	// getPlayer
	public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, class_2300.class).method_9811(context.getSource());
	}

	// getPlayers: at least one
	public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name)
			throws CommandSyntaxException {
		List<class_3222> found = context.getArgument(name, class_2300.class).method_9813(context.getSource());
		if (found.isEmpty()) throw PLAYER_NOT_FOUND_EXCEPTION.create();
		return found;
	}

	@Override
	public class_2300 parse(StringReader reader) throws CommandSyntaxException {
		return parse(reader, true);
	}

	// With a source, selectors (@...) need permission level 2.
	@Override
	public <S> class_2300 parse(StringReader reader, S source) throws CommandSyntaxException {
		boolean atAllowed = !(source instanceof class_2168 s) || s.method_9259(class_2170.field_31839);
		return parse(reader, atAllowed);
	}

	private class_2300 parse(StringReader reader, boolean atAllowed) throws CommandSyntaxException {
		int start = reader.getCursor();
		class_2300 selector = new class_2303(reader, atAllowed).method_9882();
		if (selector.method_9815() > 1 && singleTarget) {
			reader.setCursor(start);
			throw (playersOnly ? TOO_MANY_PLAYERS_EXCEPTION : TOO_MANY_ENTITIES_EXCEPTION).createWithContext(reader);
		}
		if (selector.method_9819() && playersOnly && !selector.method_9820()) {
			reader.setCursor(start);
			throw PLAYER_SELECTOR_HAS_ENTITIES_EXCEPTION.createWithContext(reader);
		}
		return selector;
	}

	@Override
	public String toString() {
		return (singleTarget ? "entity" : "entities") + (playersOnly ? "(players)" : "()");
	}
}
