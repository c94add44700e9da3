// Stand-in for Minecraft's own server commands: only function, summon, setblock, fill, scoreboard, tag, gamemode, tp, give, kill and say, as the mod and the example datapack use them.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.class_11891;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2164;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2259;
import net.minecraft.class_2262;
import net.minecraft.class_2277;
import net.minecraft.class_2300;
import net.minecraft.class_2303;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_266;
import net.minecraft.class_2680;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.class_9013;
import net.minecraft.class_9015;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class VanillaCommands {
	// The largest volume one fill may change (the game rule's default).
	private static final int FILL_LIMIT = 32768;
	// Functions calling functions: deeper than this is taken for a loop.
	private static final int MAX_FUNCTION_DEPTH = 256;

	private static final DynamicCommandExceptionType UNKNOWN_FUNCTION = dynamic("Unknown function %s");
	private static final DynamicCommandExceptionType INVALID_ID = dynamic("Invalid ID: %s");
	private static final DynamicCommandExceptionType UNKNOWN_ENTITY_TYPE = dynamic("Can't find element '%s' of type 'minecraft:entity_type'");
	private static final DynamicCommandExceptionType UNKNOWN_ITEM = dynamic("Unknown item '%s'");
	private static final DynamicCommandExceptionType UNKNOWN_COMPONENT = dynamic("Unknown component '%s'");
	private static final DynamicCommandExceptionType INVALID_COLOR = dynamic("Invalid color '%s'");
	private static final DynamicCommandExceptionType BAD_TEXT = dynamic("Not a text component: %s");
	private static final DynamicCommandExceptionType UNKNOWN_OBJECTIVE = dynamic("Unknown scoreboard objective '%s'");
	private static final DynamicCommandExceptionType READ_ONLY = dynamic("Scoreboard objective '%s' is read-only");
	private static final DynamicCommandExceptionType UNKNOWN_CRITERION = dynamic("Unknown criterion '%s'");
	private static final DynamicCommandExceptionType TOO_MANY_BLOCKS = dynamic("Too many blocks in the specified area (maximum " + FILL_LIMIT + ", specified %s)");
	private static final SimpleCommandExceptionType FUNCTION_TOO_DEEP = simple("Functions nest too deep (a function calls itself?)");
	private static final SimpleCommandExceptionType SUMMON_FAILED = simple("Unable to summon entity");
	private static final SimpleCommandExceptionType SUMMON_POSITION = simple("Invalid position for summon");
	private static final SimpleCommandExceptionType SETBLOCK_FAILED = simple("Could not set the block");
	private static final SimpleCommandExceptionType FILL_FAILED = simple("No blocks were filled");
	private static final SimpleCommandExceptionType OBJECTIVE_EXISTS = simple("An objective already exists by that name");
	private static final SimpleCommandExceptionType EXPECTED_HOLDER = simple("Expected a score holder");
	private static final SimpleCommandExceptionType TAG_ADD_FAILED = simple("Nothing changed. Those entities already have that tag or have too many tags");
	private static final SimpleCommandExceptionType TAG_REMOVE_FAILED = simple("Nothing changed. Those entities don't have that tag");
	private static final SimpleCommandExceptionType EXPECTED_ITEM_ID = simple("An item needs an id");

	private static int functionDepth;

	private VanillaCommands() {
	}

	private static DynamicCommandExceptionType dynamic(String format) {
		return new DynamicCommandExceptionType(arg -> new LiteralMessage(String.format(Locale.ROOT, format, arg)));
	}

	private static SimpleCommandExceptionType simple(String text) {
		return new SimpleCommandExceptionType(new LiteralMessage(text));
	}

	private static LiteralArgumentBuilder<class_2168> op(String name) {
		return class_2170.method_9247(name).requires(class_2170.method_71774(class_2170.field_31839));
	}

	private static void feedback(class_2168 source, String text) {
		source.method_9226(() -> class_2561.method_43470(text), true);
	}

	public static void register(CommandDispatcher<class_2168> dispatcher) {
		registerFunction(dispatcher);
		registerSummon(dispatcher);
		registerBlocks(dispatcher);
		registerScoreboard(dispatcher);
		registerTag(dispatcher);
		registerGamemode(dispatcher);
		registerTp(dispatcher);
		ExecuteCommand.register(dispatcher);
		registerGive(dispatcher);
		// A target is required here; the game's kill with no argument kills the source entity.
		dispatcher.register(op("kill").then(class_2170.method_9244("targets", class_2186.method_9306())
			.executes(ctx -> kill(ctx.getSource(), class_2186.method_9317(ctx, "targets")))));
		dispatcher.register(op("say").then(class_2170.method_9244("message", StringArgumentType.greedyString())
			.executes(ctx -> say(ctx.getSource(), StringArgumentType.getString(ctx, "message")))));
	}

	// ---- function

	private static void registerFunction(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(op("function").then(class_2170.method_9244("name", new IdArgument())
			.executes(ctx -> function(ctx.getSource(), ctx.getArgument("name", class_2960.class)))));
	}

	// Runs world/datapacks/<pack>/data/<ns>/function/<path>.mcfunction line by line, silently and at most at
	// level 2, as the game runs functions; a line that fails is logged and the rest still run.
	static int function(class_2168 source, class_2960 id) throws CommandSyntaxException {
		// The file is read from disk on every call, while the game loads functions once when data
		// packs load or reload; function tags (#ns:tag) and macro arguments, which the game's
		// function command accepts, are not parsed here.
		Path file = findFunction(source.method_9211(), id);
		if (file == null) throw UNKNOWN_FUNCTION.create(id);
		if (functionDepth >= MAX_FUNCTION_DEPTH) throw FUNCTION_TOO_DEEP.create();
		List<String> lines;
		try {
			lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new class_2164(class_2561.method_43470("Could not read function " + id + ": " + e.getMessage()));
		}
		class_2168 lineSource = source.method_9217();
		if (lineSource.method_9259(class_2170.field_31840)) lineSource = lineSource.method_9206(class_2170.field_31839);
		CommandDispatcher<class_2168> dispatcher = source.method_9211().method_3734().method_9235();
		int ran = 0;
		functionDepth++;
		try {
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i).strip();
				if (line.isEmpty() || line.startsWith("#")) continue;
				ran++;
				String failure = runLine(dispatcher, lineSource, line);
				if (failure != null) System.out.println("[function] " + id + ":" + (i + 1) + ": " + failure);
			}
		} finally {
			functionDepth--;
		}
		int n = ran;
		feedback(source, "Executed " + n + " commands from function " + id);
		return n;
	}

	// Runs one command; null when it ran, else what went wrong.
	private static String runLine(CommandDispatcher<class_2168> dispatcher, class_2168 source, String line) {
		try {
			ParseResults<class_2168> parse = dispatcher.parse(line, source);
			dispatcher.execute(parse);
			return null;
		} catch (CommandSyntaxException e) {
			return e.getMessage();
		} catch (class_2164 e) {
			return e.method_9199().getString();
		} catch (RuntimeException e) {
			return "unexpected error: " + e;
		}
	}

	// The first data pack (by folder name) with a pack.mcmeta that holds the function.
	private static Path findFunction(MinecraftServer server, class_2960 id) {
		// Only folder packs under datapacks are searched, in name order with the first hit
		// winning; the game also reads zipped and built-in packs and lets a later pack in its
		// enabled list override an earlier one.
		Path packs = server.method_27050(class_5218.field_24188).resolve("datapacks");
		if (!Files.isDirectory(packs)) return null;
		String relative = "data/" + id.method_12836() + "/function/" + id.method_12832() + ".mcfunction";
		try (Stream<Path> list = Files.list(packs)) {
			for (Path pack : list.sorted().toList()) {
				if (!Files.isRegularFile(pack.resolve("pack.mcmeta"))) continue;
				Path file = pack.resolve(relative);
				if (Files.isRegularFile(file)) return file;
			}
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	// ---- summon

	private static void registerSummon(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(op("summon").then(class_2170.method_9244("entity", new IdArgument())
			.executes(ctx -> summon(ctx.getSource(), ctx.getArgument("entity", class_2960.class), ctx.getSource().method_9222(), null))
			.then(class_2170.method_9244("pos", class_2277.method_9737())
				.executes(ctx -> summon(ctx.getSource(), ctx.getArgument("entity", class_2960.class), class_2277.method_9736(ctx, "pos"), null))
				.then(class_2170.method_9244("nbt", new CompoundArgument())
					.executes(ctx -> summon(ctx.getSource(), ctx.getArgument("entity", class_2960.class),
						class_2277.method_9736(ctx, "pos"), ctx.getArgument("nbt", class_2487.class)))))));
	}

	private static int summon(class_2168 source, class_2960 typeId, class_243 pos, class_2487 nbt) throws CommandSyntaxException {
		if (!class_7923.field_41177.method_10250(typeId)) throw UNKNOWN_ENTITY_TYPE.create(typeId);
		class_1299<?> type = class_7923.field_41177.method_63535(typeId);
		class_3218 world = source.method_9225();
		if (!world.method_8477(class_2338.method_49638(pos))) throw SUMMON_POSITION.create();
		if (type == class_1299.field_6097) throw SUMMON_FAILED.create();
		// Mobs never get the spawn setup the game runs when summon is given no NBT, so the random
		// equipment and variants chosen there are missing.
		class_1297 entity = type.method_5883(world, class_3730.field_16462);
		if (entity == null) throw SUMMON_FAILED.create();
		entity.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, entity.method_36454(), entity.method_36455());
		if (nbt != null) applyNbt(entity, nbt);
		if (!world.method_8649(entity)) throw SUMMON_FAILED.create();
		feedback(source, "Summoned new " + entity.method_5477().getString());
		return 1;
	}

	// The entity fields the mod's and the datapack's summons set; other keys are ignored, as the game does
	// with keys an entity doesn't read. Values a client would draw with are kept in the data tracker.
	private static void applyNbt(class_1297 e, class_2487 nbt) throws CommandSyntaxException {
		// Only the keys below are read; keys the game's entity loading also reads, such as Pos,
		// Motion, Health or Passengers, change nothing here.
		for (class_2520 tag : nbt.method_10554("Tags").orElseGet(class_2499::new)) {
			if (tag instanceof class_2519 s) e.method_5780(s.value());
		}
		if (nbt.method_10580("CustomName") != null) e.method_5665(text(nbt.method_10580("CustomName")));
		nbt.method_10577("CustomNameVisible").ifPresent(e::method_5880);
		nbt.method_10577("Invulnerable").ifPresent(e::method_5684);
		nbt.method_10577("Silent").ifPresent(e::method_5803);
		nbt.method_10577("NoGravity").ifPresent(e::method_5875);
		nbt.method_10577("Glowing").ifPresent(e::method_5834);
		nbt.method_10577("Invisible").ifPresent(e::method_5648);
		float[] rotation = floats(nbt.method_10580("Rotation"), 2);
		if (rotation != null) {
			e.method_5808(e.method_23317(), e.method_23318(), e.method_23321(), rotation[0], rotation[1]);
			e.method_5847(rotation[0]);
			if (e instanceof class_1309) e.method_5636(rotation[0]);
		}
		if (e instanceof class_1308 mob) {
			nbt.method_10577("NoAI").ifPresent(mob::method_5977);
			if (nbt.method_68566("PersistenceRequired", false)) mob.method_5971();
		}
		if (e instanceof class_8113 display) applyDisplay(display, nbt);
		if (e instanceof class_8150 interaction) {
			nbt.method_10583("width").ifPresent(interaction::method_49109);
			nbt.method_10583("height").ifPresent(interaction::method_49113);
			nbt.method_10577("response").ifPresent(interaction::method_49108);
		}
		if (e instanceof class_11891 mannequin) {
			nbt.method_10577("immovable").ifPresent(v -> mannequin.method_5841().set("immovable", v));
			nbt.method_10577("hide_description").ifPresent(v -> mannequin.method_5841().set("hide_description", v));
			nbt.method_10562("profile").ifPresent(v -> mannequin.method_5841().set("profile", v.method_10707()));
		}
	}

	private static void applyDisplay(class_8113 display, class_2487 nbt) throws CommandSyntaxException {
		nbt.method_10562("transformation").ifPresent(t -> display.method_48849(new class_4590(vector(t.method_10580("translation")),
			quaternion(t.method_10580("left_rotation")), vector(t.method_10580("scale")), quaternion(t.method_10580("right_rotation")))));
		nbt.method_10583("view_range").ifPresent(display::method_48861);
		nbt.method_10550("interpolation_duration").ifPresent(display::method_52524);
		nbt.method_10550("teleport_duration").ifPresent(display::method_52526);
		nbt.method_10558("billboard").filter(b -> Set.of("fixed", "vertical", "horizontal", "center").contains(b))
			.ifPresent(b -> display.method_5841().set("billboard", b));
		if (display instanceof class_8113.class_8123 text) {
			if (nbt.method_10580("text") != null) text.method_48911(text(nbt.method_10580("text")));
			nbt.method_10550("background").ifPresent(text::method_48910);
			nbt.method_10550("line_width").ifPresent(text::method_48908);
			nbt.method_10577("see_through").ifPresent(v -> text.method_5841().set("see_through", v));
			nbt.method_10577("shadow").ifPresent(v -> text.method_5841().set("shadow", v));
		}
		if (display instanceof class_8113.class_8122 item && nbt.method_10562("item").isPresent()) {
			item.method_48897(itemStack(nbt.method_10562("item").get()));
		}
	}

	private static float[] floats(class_2520 tag, int size) {
		if (!(tag instanceof class_2499 list) || list.size() != size) return null;
		float[] out = new float[size];
		for (int i = 0; i < size; i++) {
			if (!(list.get(i) instanceof class_2514 n)) return null;
			out[i] = n.method_10700();
		}
		return out;
	}

	private static Vector3f vector(class_2520 tag) {
		float[] v = floats(tag, 3);
		return v == null ? null : new Vector3f(v[0], v[1], v[2]);
	}

	private static Quaternionf quaternion(class_2520 tag) {
		float[] q = floats(tag, 4);
		return q == null ? null : new Quaternionf(q[0], q[1], q[2], q[3]);
	}

	// An item stack as {id:"ns:item",count:n,components:{...}}.
	private static class_1799 itemStack(class_2487 tag) throws CommandSyntaxException {
		String id = tag.method_10558("id").orElseThrow(EXPECTED_ITEM_ID::create);
		class_2960 key = id(id);
		if (!class_7923.field_41178.method_10250(key)) throw UNKNOWN_ITEM.create(key);
		class_1792 item = class_7923.field_41178.method_63535(key);
		class_1799 stack = new class_1799(item, tag.method_10550("count").orElse(1));
		class_2487 components = tag.method_68568("components");
		for (String name : components.method_10541()) {
			class_2520 value = components.method_10580(name);
			switch (name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name) {
				case "custom_data" -> stack.method_57379(class_9334.field_49628,
					class_9279.method_57456(value instanceof class_2487 c ? c : new class_2487()));
				case "custom_name" -> stack.method_57379(class_9334.field_49631, text(value));
				case "item_name" -> stack.method_57379(class_9334.field_50239, text(value));
				case "item_model" -> stack.method_57379(class_9334.field_54199, id(value instanceof class_2519 s ? s.value() : ""));
				// Any component other than the four above fails here, where the game accepts every
				// registered component type.
				default -> throw UNKNOWN_COMPONENT.create(name);
			}
		}
		return stack;
	}

	private static class_2960 id(String text) throws CommandSyntaxException {
		try {
			return class_2960.method_60654(text);
		} catch (RuntimeException e) {
			throw INVALID_ID.create(text);
		}
	}

	// A text component: a string, a list (the first part with the rest appended) or {text, color, bold, italic, extra}.
	private static class_5250 text(class_2520 tag) throws CommandSyntaxException {
		if (tag instanceof class_2519 s) return class_2561.method_43470(s.value());
		if (tag instanceof class_2514 n) return class_2561.method_43470(String.valueOf(n.method_10702()));
		if (tag instanceof class_2499 list && !list.isEmpty()) {
			class_5250 first = text(list.get(0));
			for (int i = 1; i < list.size(); i++) first.method_10852(text(list.get(i)));
			return first;
		}
		// A compound needs a text key, and only color, bold, italic and extra are read; the game
		// also takes translate, score, selector and keybind components and other style keys such
		// as underlined.
		if (!(tag instanceof class_2487 c) || c.method_10558("text").isEmpty()) throw BAD_TEXT.create(tag);
		class_5250 out = class_2561.method_43470(c.method_10558("text").get());
		class_2583 style = class_2583.field_24360;
		if (c.method_10558("color").isPresent()) style = style.method_27703(color(c.method_10558("color").get()));
		if (c.method_10577("bold").isPresent()) style = style.method_10982(c.method_10577("bold").get());
		if (c.method_10577("italic").isPresent()) style = style.method_10978(c.method_10577("italic").get());
		out.method_10862(style);
		for (class_2520 extra : c.method_10554("extra").orElseGet(class_2499::new)) out.method_10852(text(extra));
		return out;
	}

	private static class_5251 color(String name) throws CommandSyntaxException {
		if (name.matches("#[0-9a-fA-F]{6}")) return class_5251.method_27717(Integer.parseInt(name.substring(1), 16));
		for (class_124 f : class_124.values()) {
			if (f.method_543() && f.method_537().equals(name)) return class_5251.method_27718(f);
		}
		throw INVALID_COLOR.create(name);
	}

	// ---- setblock and fill

	private static void registerBlocks(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(op("setblock").then(class_2170.method_9244("pos", class_2262.method_9698())
			.then(class_2170.method_9244("block", new BlockStateArgument())
				.executes(ctx -> setblock(ctx.getSource(), class_2262.method_9696(ctx, "pos"), ctx.getArgument("block", class_2680.class))))));
		dispatcher.register(op("fill").then(class_2170.method_9244("from", class_2262.method_9698())
			.then(class_2170.method_9244("to", class_2262.method_9698())
				.then(class_2170.method_9244("block", new BlockStateArgument())
					.executes(ctx -> fill(ctx.getSource(), class_2262.method_9696(ctx, "from"), class_2262.method_9696(ctx, "to"),
						ctx.getArgument("block", class_2680.class)))))));
	}

	private static int setblock(class_2168 source, class_2338 pos, class_2680 state) throws CommandSyntaxException {
		class_3218 world = source.method_9225();
		// Only plain replacement is done: the game's destroy and keep modes and block-entity data
		// in the block argument are not supported, and no neighbor update follows the change as it
		// does in the game.
		if (world.method_8320(pos).equals(state) || !world.method_8652(pos, state, 2)) throw SETBLOCK_FAILED.create();
		feedback(source, "Changed the block at " + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260());
		return 1;
	}

	private static int fill(class_2168 source, class_2338 from, class_2338 to, class_2680 state) throws CommandSyntaxException {
		int x0 = Math.min(from.method_10263(), to.method_10263()), x1 = Math.max(from.method_10263(), to.method_10263());
		int y0 = Math.min(from.method_10264(), to.method_10264()), y1 = Math.max(from.method_10264(), to.method_10264());
		int z0 = Math.min(from.method_10260(), to.method_10260()), z1 = Math.max(from.method_10260(), to.method_10260());
		long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
		// The limit is fixed here, where the game reads it from a game rule; the game's destroy,
		// hollow, keep, outline and replace modes are absent.
		if (volume > FILL_LIMIT) throw TOO_MANY_BLOCKS.create(volume);
		class_3218 world = source.method_9225();
		int changed = 0;
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				for (int z = z0; z <= z1; z++) {
					class_2338 pos = new class_2338(x, y, z);
					if (!world.method_8320(pos).equals(state) && world.method_8652(pos, state, 2)) changed++;
				}
			}
		}
		if (changed == 0) throw FILL_FAILED.create();
		int n = changed;
		feedback(source, "Successfully filled " + n + " block(s)");
		return n;
	}

	// ---- scoreboard

	private static void registerScoreboard(CommandDispatcher<class_2168> dispatcher) {
		// Only objectives add, players set, add and get exist; the game's optional display name
		// for a new objective and its other subcommands fail to parse here.
		dispatcher.register(op("scoreboard")
			.then(class_2170.method_9247("objectives").then(class_2170.method_9247("add")
				.then(class_2170.method_9244("objective", StringArgumentType.word())
					.then(class_2170.method_9244("criterion", StringArgumentType.word())
						.executes(ctx -> addObjective(ctx.getSource(), StringArgumentType.getString(ctx, "objective"),
							StringArgumentType.getString(ctx, "criterion")))))))
			.then(class_2170.method_9247("players")
				.then(class_2170.method_9247("set").then(class_2170.method_9244("targets", new ScoreHolderArgument(true))
					.then(class_2170.method_9244("objective", StringArgumentType.word())
						.then(class_2170.method_9244("score", IntegerArgumentType.integer())
							.executes(ctx -> setScore(ctx, false))))))
				.then(class_2170.method_9247("add").then(class_2170.method_9244("targets", new ScoreHolderArgument(true))
					.then(class_2170.method_9244("objective", StringArgumentType.word())
						.then(class_2170.method_9244("score", IntegerArgumentType.integer(0))
							.executes(ctx -> setScore(ctx, true))))))
				.then(class_2170.method_9247("get").then(class_2170.method_9244("target", new ScoreHolderArgument(false))
					.then(class_2170.method_9244("objective", StringArgumentType.word())
						.executes(VanillaCommands::getScore))))));
	}

	private static int addObjective(class_2168 source, String name, String criterionName) throws CommandSyntaxException {
		class_269 scoreboard = source.method_9211().method_3845();
		class_274 criterion = class_274.method_1224(criterionName).orElseThrow(() -> UNKNOWN_CRITERION.create(criterionName));
		if (scoreboard.method_1170(name) != null) throw OBJECTIVE_EXISTS.create();
		scoreboard.method_1168(name, criterion, class_2561.method_43470(name), criterion.method_1227(), false, null);
		feedback(source, "Created new objective [" + name + "]");
		return scoreboard.method_1151().size();
	}

	private static class_266 objective(class_2168 source, String name, boolean writable) throws CommandSyntaxException {
		class_266 objective = source.method_9211().method_3845().method_1170(name);
		if (objective == null) throw UNKNOWN_OBJECTIVE.create(name);
		if (writable && objective.method_1116().method_1226()) throw READ_ONLY.create(name);
		return objective;
	}

	// `players set` (add false) and `players add` (add true); the result is the sum of the new scores.
	private static int setScore(CommandContext<class_2168> ctx, boolean add) throws CommandSyntaxException {
		class_2168 source = ctx.getSource();
		Collection<class_9015> holders = ctx.getArgument("targets", ScoreHolders.class).resolve(source);
		class_266 objective = objective(source, StringArgumentType.getString(ctx, "objective"), true);
		int value = IntegerArgumentType.getInteger(ctx, "score");
		class_269 scoreboard = source.method_9211().method_3845();
		int sum = 0;
		int last = 0;
		for (class_9015 holder : holders) {
			var score = scoreboard.method_1180(holder, objective);
			last = add ? score.method_55414(value) : value;
			if (!add) score.method_55410(value);
			sum += last;
		}
		String obj = "[" + objective.method_1113() + "]";
		String who = holders.size() == 1 ? holders.iterator().next().method_5476().getString() : holders.size() + " entities";
		int now = last;
		feedback(source, add ? (holders.size() == 1 ? "Added " + value + " to " + obj + " for " + who + " (now " + now + ")"
				: "Added " + value + " to " + obj + " for " + who)
			: "Set " + obj + " for " + who + " to " + value);
		return sum;
	}

	private static int getScore(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		class_2168 source = ctx.getSource();
		class_9015 holder = ctx.getArgument("target", ScoreHolders.class).resolve(source).iterator().next();
		class_266 objective = objective(source, StringArgumentType.getString(ctx, "objective"), false);
		class_9013 score = source.method_9211().method_3845().method_55430(holder, objective);
		String who = holder.method_5476().getString();
		if (score == null) {
			throw new class_2164(class_2561.method_43470("Can't get value of " + objective.method_1113() + " for " + who + "; none is set"));
		}
		int value = score.method_55397();
		feedback(source, who + " has " + value + " [" + objective.method_1113() + "]");
		return value;
	}

	// ---- tag

	private static void registerTag(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(op("tag").then(class_2170.method_9244("targets", class_2186.method_9306())
			.then(class_2170.method_9247("add").then(class_2170.method_9244("name", StringArgumentType.word())
				.executes(ctx -> tag(ctx, true))))
			.then(class_2170.method_9247("remove").then(class_2170.method_9244("name", StringArgumentType.word())
				.executes(ctx -> tag(ctx, false))))
			.then(class_2170.method_9247("list").executes(VanillaCommands::listTags))));
	}

	private static int tag(CommandContext<class_2168> ctx, boolean add) throws CommandSyntaxException {
		Collection<? extends class_1297> targets = class_2186.method_9317(ctx, "targets");
		String name = StringArgumentType.getString(ctx, "name");
		int changed = 0;
		for (class_1297 e : targets) {
			if (add ? e.method_5780(name) : e.method_5738(name)) changed++;
		}
		if (changed == 0) throw (add ? TAG_ADD_FAILED : TAG_REMOVE_FAILED).create();
		String who = targets.size() == 1 ? targets.iterator().next().method_5477().getString() : targets.size() + " entities";
		feedback(ctx.getSource(), (add ? "Added tag '" + name + "' to " : "Removed tag '" + name + "' from ") + who);
		return changed;
	}

	private static int listTags(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		Collection<? extends class_1297> targets = class_2186.method_9317(ctx, "targets");
		List<String> tags = new ArrayList<>();
		for (class_1297 e : targets) tags.addAll(e.method_5752());
		String text;
		if (targets.size() == 1) {
			String who = targets.iterator().next().method_5477().getString();
			text = tags.isEmpty() ? who + " has no tags" : who + " has " + tags.size() + " tags: " + String.join(", ", tags);
		} else {
			text = targets.size() + " entities have " + tags.size() + " total tags: " + String.join(", ", tags);
		}
		feedback(ctx.getSource(), text);
		return tags.size();
	}

	// ---- gamemode

	private static void registerGamemode(CommandDispatcher<class_2168> dispatcher) {
		LiteralArgumentBuilder<class_2168> gamemode = op("gamemode");
		for (class_1934 mode : class_1934.values()) {
			gamemode.then(class_2170.method_9247(mode.method_8381())
				.executes(ctx -> gamemode(ctx.getSource(), List.of(ctx.getSource().method_9207()), mode))
				.then(class_2170.method_9244("targets", class_2186.method_9308())
					.executes(ctx -> gamemode(ctx.getSource(), class_2186.method_9312(ctx, "targets"), mode))));
		}
		dispatcher.register(gamemode);
	}

	private static int gamemode(class_2168 source, Collection<class_3222> players, class_1934 mode) {
		String name = mode.method_8381().substring(0, 1).toUpperCase(Locale.ROOT) + mode.method_8381().substring(1) + " Mode";
		int changed = 0;
		for (class_3222 p : players) {
			if (!p.method_7336(mode)) continue;
			changed++;
			// The changed player gets no message of their own here, where the game also tells them
			// their game mode was updated.
			feedback(source, p == source.method_9228() ? "Set own game mode to " + name
				: "Set " + p.method_5477().getString() + "'s game mode to " + name);
		}
		return changed;
	}

	// ---- tp (whoever is moved stops riding first, as in the game)

	private static void registerTp(CommandDispatcher<class_2168> dispatcher) {
		// Targets are always required and no facing or rotation arguments are parsed, where the
		// game also accepts tp with only a location or destination, moving the source entity.
		dispatcher.register(op("tp").then(class_2170.method_9244("targets", class_2186.method_9306())
			.then(class_2170.method_9244("location", class_2277.method_9737())
				.executes(ctx -> teleport(ctx.getSource(), class_2186.method_9317(ctx, "targets"), ctx.getSource().method_9225(),
					class_2277.method_9736(ctx, "location"), null)))
			.then(class_2170.method_9244("destination", class_2186.method_9309())
				.executes(ctx -> {
					class_1297 to = class_2186.method_9313(ctx, "destination");
					return teleport(ctx.getSource(), class_2186.method_9317(ctx, "targets"), (class_3218) to.method_73183(),
						to.method_73189(), to);
				}))));
	}

	private static int teleport(class_2168 source, Collection<? extends class_1297> targets, class_3218 world, class_243 pos,
			class_1297 destination) {
		for (class_1297 e : targets) {
			float yaw = destination != null ? destination.method_36454() : e.method_36454();
			float pitch = destination != null ? destination.method_36455() : e.method_36455();
			e.method_5848();
			e.method_48105(world, pos.field_1352, pos.field_1351, pos.field_1350, Set.of(), yaw, pitch, true);
		}
		String who = targets.size() == 1 ? targets.iterator().next().method_5477().getString() : targets.size() + " entities";
		String where = destination != null ? destination.method_5477().getString()
			: String.format(Locale.ROOT, "%f, %f, %f", pos.field_1352, pos.field_1351, pos.field_1350);
		feedback(source, "Teleported " + who + " to " + where);
		return targets.size();
	}

	// ---- give (items handed out from the console, in place of what a map leaves to pick up)

	private static void registerGive(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(op("give").then(class_2170.method_9244("targets", class_2186.method_9308())
			.then(class_2170.method_9244("item", new IdArgument())
				.executes(ctx -> give(ctx.getSource(), class_2186.method_9312(ctx, "targets"), ctx.getArgument("item", class_2960.class), 1))
				.then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 6400))
					.executes(ctx -> give(ctx.getSource(), class_2186.method_9312(ctx, "targets"), ctx.getArgument("item", class_2960.class),
						IntegerArgumentType.getInteger(ctx, "count")))))));
	}

	// Each player gets count items, in stacks of the item's size; what finds no room drops at their feet.
	private static int give(class_2168 source, Collection<class_3222> players, class_2960 id, int count) throws CommandSyntaxException {
		if (!class_7923.field_41178.method_10250(id)) throw UNKNOWN_ITEM.create(id);
		class_1792 item = class_7923.field_41178.method_63535(id);
		for (class_3222 p : players) {
			int left = count;
			while (left > 0) {
				class_1799 stack = new class_1799(item, Math.min(left, new class_1799(item).method_7914()));
				left -= stack.method_7947();
				p.method_31548().method_7394(stack);
				if (!stack.method_7960()) p.method_7328(stack, false);
			}
		}
		String name = new class_1799(item).method_7964().getString();
		String who = players.size() == 1 ? players.iterator().next().method_5477().getString() : players.size() + " players";
		feedback(source, "Gave " + count + " [" + name + "] to " + who);
		return players.size();
	}

	// ---- kill: each target is killed as the game kills it (living ones die, others are removed)

	private static int kill(class_2168 source, Collection<? extends class_1297> targets) {
		for (class_1297 e : targets) e.method_5768(source.method_9225());
		String who = targets.size() == 1 ? targets.iterator().next().method_5477().getString() : targets.size() + " entities";
		feedback(source, "Killed " + who);
		return targets.size();
	}

	// ---- say

	private static int say(class_2168 source, String message) {
		// Selectors in the message are not resolved and it goes out as a plain system message,
		// where the game expands them and sends a chat message from the source.
		source.method_9211().method_3760().method_43514(class_2561.method_43470("[" + source.method_9214() + "] " + message), false);
		return 1;
	}

	// ---- argument types

	// A namespaced id ("ns:path", or "path" in minecraft's namespace).
	static final class IdArgument implements ArgumentType<class_2960> {
		@Override
		public class_2960 parse(StringReader reader) throws CommandSyntaxException {
			int start = reader.getCursor();
			while (reader.canRead() && idChar(reader.peek())) reader.skip();
			String text = reader.getString().substring(start, reader.getCursor());
			try {
				return class_2960.method_60654(text);
			} catch (RuntimeException e) {
				reader.setCursor(start);
				throw INVALID_ID.createWithContext(reader, text);
			}
		}

		private static boolean idChar(char c) {
			return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
		}
	}

	// A block state, "ns:id[prop=value,...]", looked up in the block registry.
	static final class BlockStateArgument implements ArgumentType<class_2680> {
		@Override
		public class_2680 parse(StringReader reader) throws CommandSyntaxException {
			return class_2259.method_41955(class_7923.field_41175, reader, false).comp_622();
		}
	}

	// An SNBT compound.
	static final class CompoundArgument implements ArgumentType<class_2487> {
		@Override
		public class_2487 parse(StringReader reader) throws CommandSyntaxException {
			return new class_2522(reader).method_10727();
		}
	}

	// Score holders: an entity selector, or any name up to the next space (`$game_active` and the like).
	static final class ScoreHolderArgument implements ArgumentType<ScoreHolders> {
		private final boolean multiple;

		ScoreHolderArgument(boolean multiple) {
			this.multiple = multiple;
		}

		@Override
		public ScoreHolders parse(StringReader reader) throws CommandSyntaxException {
			int start = reader.getCursor();
			if (reader.canRead() && reader.peek() == '@') {
				class_2300 selector = new class_2303(reader).method_9882();
				if (!multiple && selector.method_9815() > 1) {
					reader.setCursor(start);
					throw class_2186.TOO_MANY_ENTITIES_EXCEPTION.createWithContext(reader);
				}
				return new ScoreHolders(selector, null);
			}
			while (reader.canRead() && reader.peek() != ' ') reader.skip();
			String name = reader.getString().substring(start, reader.getCursor());
			if (name.isEmpty()) throw EXPECTED_HOLDER.createWithContext(reader);
			return new ScoreHolders(null, name);
		}
	}

	record ScoreHolders(class_2300 selector, String name) {
		Collection<class_9015> resolve(class_2168 source) throws CommandSyntaxException {
			if (selector == null) return List.of(class_9015.method_55422(name));
			List<class_9015> found = new ArrayList<>(selector.method_9816(source));
			if (found.isEmpty()) throw class_2186.ENTITY_NOT_FOUND_EXCEPTION.create();
			return found;
		}
	}
}
