// Stand-in for Minecraft's execute command: only as, at, positioned and run, so the console can run a command as a player or where one stands.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2267;
import net.minecraft.class_2277;
import net.minecraft.class_2300;
import net.minecraft.class_3218;

final class ExecuteCommand {
	// How many of as/at/positioned one line may chain before `run`.
	private static final int MAX_STEPS = 3;

	// One source in, the sources the step leads to out (one per entity for as and at).
	private interface Step {
		List<class_2168> apply(CommandContext<class_2168> ctx, class_2168 source) throws CommandSyntaxException;
	}

	private ExecuteCommand() {
	}

	static void register(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(steps(class_2170.method_9247("execute").requires(class_2170.method_71774(class_2170.field_31839)), List.of()));
	}

	// The tree after the steps so far: `run <command>`, and while there is room, one more step. Argument names
	// carry the step's index, as one context holds the arguments of the whole line.
	private static <T extends ArgumentBuilder<class_2168, T>> T steps(T node, List<Step> steps) {
		node.then(class_2170.method_9247("run").then(class_2170.method_9244("command", StringArgumentType.greedyString())
			.executes(ctx -> run(ctx, steps))));
		// Vanilla execute sends each step back to its own root, so a line may chain any number of
		// modifiers; this tree stops after MAX_STEPS and then offers only run.
		if (steps.size() == MAX_STEPS) return node;
		String as = "as" + steps.size(), at = "at" + steps.size(), pos = "pos" + steps.size();
		node.then(class_2170.method_9247("as").then(steps(class_2170.method_9244(as, class_2186.method_9306()), with(steps,
			(ctx, source) -> {
				List<class_2168> out = new ArrayList<>();
				for (class_1297 e : ctx.getArgument(as, class_2300.class).method_9816(source)) out.add(source.method_9232(e));
				return out;
			}))));
		node.then(class_2170.method_9247("at").then(steps(class_2170.method_9244(at, class_2186.method_9306()), with(steps,
			(ctx, source) -> {
				List<class_2168> out = new ArrayList<>();
				for (class_1297 e : ctx.getArgument(at, class_2300.class).method_9816(source)) {
					// Vanilla `at` also takes each entity's rotation; here only the world and
					// position change, so the source keeps its own facing.
					out.add(source.method_9227((class_3218) e.method_73183()).method_9208(e.method_73189()));
				}
				return out;
			}))));
		node.then(class_2170.method_9247("positioned").then(steps(class_2170.method_9244(pos, class_2277.method_9737()), with(steps,
			(ctx, source) -> List.of(source.method_9208(ctx.getArgument(pos, class_2267.class).method_9302(source)))))));
		return node;
	}

	private static List<Step> with(List<Step> steps, Step next) {
		List<Step> out = new ArrayList<>(steps);
		out.add(next);
		return out;
	}

	// Each step is taken from every source the one before led to, then the command runs once per source;
	// a run that fails tells its source. The result is the sum of the runs' results.
	private static int run(CommandContext<class_2168> ctx, List<Step> steps) throws CommandSyntaxException {
		List<class_2168> sources = List.of(ctx.getSource());
		for (Step step : steps) {
			List<class_2168> next = new ArrayList<>();
			for (class_2168 source : sources) next.addAll(step.apply(ctx, source));
			sources = next;
		}
		String command = StringArgumentType.getString(ctx, "command");
		int sum = 0;
		for (class_2168 source : sources) {
			Integer result = source.method_9211().method_3734().run(source, command);
			if (result != null) sum += result;
		}
		return sum;
	}
}
