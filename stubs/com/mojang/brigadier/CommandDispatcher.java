// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses input against them and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
	public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

	private final RootCommandNode<S> root;

	public CommandDispatcher(RootCommandNode<S> root) {
		this.root = root;
	}

	public CommandDispatcher() {
		this(new RootCommandNode<>());
	}

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> build = command.build();
		root.addChild(build);
		return build;
	}

	/** Runs a parse result; unread input, an unknown command or a node without a command are errors. */
	public int execute(ParseResults<S> parse) throws CommandSyntaxException {
		ImmutableStringReader reader = parse.getReader();
		if (reader.canRead()) {
			if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
			if (parse.getContext().getRange().isEmpty()) {
				throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
			}
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
		}
		CommandContext<S> context = parse.getContext().build(reader.getString());
		if (context.getCommand() == null) {
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
		}
		// Runs only this one command and returns its result, whereas Brigadier also follows
		// redirects and forks and reports each result to its result consumer.
		return context.getCommand().run(context);
	}

	public ParseResults<S> parse(String command, S source) {
		return parse(new StringReader(command), source);
	}

	public ParseResults<S> parse(StringReader command, S source) {
		CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
		return parseNodes(root, command, context);
	}

	private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
		S source = contextSoFar.getSource();
		Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
		List<ParseResults<S>> potentials = new ArrayList<>();
		int cursor = originalReader.getCursor();
		for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
			if (!child.canUse(source)) continue;
			CommandContextBuilder<S> context = contextSoFar.copy();
			StringReader reader = new StringReader(originalReader);
			try {
				// A RuntimeException thrown by an argument type escapes parse here, whereas
				// Brigadier wraps it in dispatcherParseException and records it as this child's
				// error.
				child.parse(reader, context);
				if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
					throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
				}
			} catch (CommandSyntaxException ex) {
				errors.put(child, ex);
				continue;
			}
			context.withCommand(child.getCommand());
			// Redirects are not followed, so descending always needs a separator plus one more
			// character, whereas Brigadier asks for only one character after a redirected node.
			if (reader.canRead(2)) {
				reader.skip();
				potentials.add(parseNodes(child, reader, context));
			} else {
				potentials.add(new ParseResults<>(context, reader, Map.of()));
			}
		}
		if (!potentials.isEmpty()) {
			// Best first: input read to the end, then fewer errors (a stable sort keeps registration order).
			potentials.sort((a, b) -> {
				boolean aLeft = a.getReader().canRead(), bLeft = b.getReader().canRead();
				if (aLeft != bLeft) return aLeft ? 1 : -1;
				boolean aErr = !a.getExceptions().isEmpty(), bErr = !b.getExceptions().isEmpty();
				if (aErr != bErr) return aErr ? 1 : -1;
				return 0;
			});
			return potentials.get(0);
		}
		StringReader rest = new StringReader(originalReader);
		rest.setCursor(cursor);
		return new ParseResults<>(contextSoFar, rest, errors);
	}
}
