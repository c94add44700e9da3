// Stand-in for Minecraft's CommandManager (class_2170): the server's command dispatcher, builders and prefixed execution.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_2170 {
	private static final Logger LOGGER = LoggerFactory.getLogger("CommandManager");

	public static final int field_31839 = 2;
	public static final int field_31840 = 3;
	public static final int field_31841 = 4;

	private final CommandDispatcher<class_2168> field_9832 = new CommandDispatcher<>();

	// The vanilla commands are the host's; mods add theirs through CommandRegistrationCallback.
	public class_2170(class_5364 environment, class_7157 registryAccess) {
	}

	// getDispatcher
	public CommandDispatcher<class_2168> method_9235() {
		return field_9832;
	}

	// literal
	public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
		return LiteralArgumentBuilder.literal(literal);
	}

	// argument
	public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	// requirePermissionLevel: true for sources with at least that level
	public static Predicate<class_2168> method_71774(int level) {
		return source -> source.method_9259(level);
	}

	// executeWithPrefix: drops a leading '/', then parses and runs the line
	public void method_44252(class_2168 source, String command) {
		run(source, command);
	}

	// Not Minecraft's: method_44252 that hands back the command's result, or null when it failed (the error
	// went to the source). The stand-in console prints it; `execute ... run` adds it up.
	public Integer run(class_2168 source, String command) {
		String line = command.startsWith("/") ? command.substring(1) : command;
		return execute(field_9832.parse(line, source), line);
	}

	private Integer execute(ParseResults<class_2168> parse, String command) {
		class_2168 source = parse.getContext().getSource();
		try {
			return field_9832.execute(parse);
		} catch (CommandSyntaxException e) {
			source.method_9213(e.getRawMessage() instanceof class_2561 text ? text
				: class_2561.method_43470(e.getRawMessage().getString()));
			if (e.getInput() != null && e.getCursor() >= 0) {
				int at = Math.min(e.getInput().length(), e.getCursor());
				StringBuilder where = new StringBuilder();
				if (at > 10) where.append("...");
				where.append(e.getInput(), Math.max(0, at - 10), at).append(e.getInput().substring(at)).append("<--[HERE]");
				// This stub sends the context as plain text; Minecraft styles the part after the
				// cursor and the "<--[HERE]" marker.
				source.method_9213(class_2561.method_43470(where.toString()));
			}
		} catch (class_2164 e) {
			source.method_9213(e.method_9199());
		} catch (RuntimeException e) {
			LOGGER.error("Command exception: /{}", command, e);
			source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
		}
		return null;
	}

	// RegistrationEnvironment
	public enum class_5364 {
		field_25419, // ALL
		field_25420, // DEDICATED
		field_25421 // INTEGRATED
	}
}
