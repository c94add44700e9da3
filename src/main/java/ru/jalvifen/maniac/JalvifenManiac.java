/*
 * Sets up the server side of the maniac round game. onInitialize wires lifecycle, entity-load,
 * tick, interaction, damage and network events to the game's static modules, and registerCommands
 * builds the operator commands that drive and inspect a round. On each server start the
 * configuration is loaded and ManiacManager is reset. Saved world state is then recovered before
 * the boot datapack function runs. Tick listeners run at the end of every server tick in the order
 * they are registered, and interaction callbacks are chained so that an earlier handler can
 * consume an event before later ones see it.
 */
package ru.jalvifen.maniac;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_11;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1632;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2248;
import net.minecraft.class_2262;
import net.minecraft.class_2277;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3489;
import net.minecraft.class_7923;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.jalvifen.maniac.net.PsihNet;
import ru.jalvifen.maniac.net.PsihSync;
import ru.jalvifen.maniac.net.RoundEvents;

/**
 * Fabric entry point; it holds no state of its own besides the logger, and everything else is
 * reached through static calls on other classes.
 */
public final class JalvifenManiac implements ModInitializer {
	/**
	 * The dev commands below echo their reports through this logger, so each report lands in the
	 * server log as well as in chat.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger("jalvifen_maniac");

	@Override
	public void onInitialize() {
		// Payload types are registered before any of the registerGlobalReceiver calls further
		// down, which need those types to already be known.
		PsihNet.register();
		// The config is reloaded on every server start and assigned before reset, so reset runs
		// with the fresh values already in place.
		ServerLifecycleEvents.SERVER_STARTING.register(server -> {
			ManiacManager.config = ManiacConfig.load();
			ManiacManager.reset();
		});
		// Runs once the levels are loaded. Saved power, wreck and fire-door state is recovered
		// first, then the world patch, the escape reset on the method_30002 level and the map
		// setup. The boot datapack function runs last, after all of that state exists.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			Power.recover(server);
			Wrecks.recover(server);
			FireDoors.recover(server);
			WorldPatch.apply(server);
			Escape.reset(server.method_30002());
			HospitalMap.setup(server);
			runFunction(server, null, "example:system/boot");
		});
		// On stop, the maniacs are despawned first, then Flashlight and Spares each clear their
		// state, in this order.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			ManiacManager.despawnAll(server);
			Flashlight.clearAll(server);
			Spares.clearAll(server);
		});

		// Each entity loaded into any server level is passed to all seven handlers, in this order;
		// only ManiacManager receives the level argument, and the others ignore it.
		ServerEntityEvents.ENTITY_LOAD.register(ManiacManager::onEntityLoad);
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> Traps.onLoad(entity));
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> Spares.onLoad(entity));
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> PowerPanel.onLoad(entity));
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> FireDoors.onLoad(entity));
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> Drawers.onLoad(entity));
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> ManiacBrain.onLoad(entity));
		// End-of-tick listeners run in registration order, so Traps and ManiacManager update
		// before every module registered after them in the same tick, for example PsihSync or
		// Hiding.
		ServerTickEvents.END_SERVER_TICK.register(Traps::tick);
		ServerTickEvents.END_SERVER_TICK.register(ManiacManager::tick);
		ServerTickEvents.END_SERVER_TICK.register(PsihSync::tick);
		ServerTickEvents.END_SERVER_TICK.register(Hiding::tick);
		ServerTickEvents.END_SERVER_TICK.register(Acoustics::tick);
		ServerTickEvents.END_SERVER_TICK.register(Lockers::tick);
		ServerTickEvents.END_SERVER_TICK.register(PlayerNoise::tick);
		ServerTickEvents.END_SERVER_TICK.register(LootShuffle::tick);
		ServerTickEvents.END_SERVER_TICK.register(WorldPatch::tick);
		ServerTickEvents.END_SERVER_TICK.register(Spares::tick);
		ServerTickEvents.END_SERVER_TICK.register(NightMods::tick);
		NightMods.registerCommand();
		Difficulty.register();
		ServerTickEvents.END_SERVER_TICK.register(Flashlight::tick);
		ServerTickEvents.END_SERVER_TICK.register(Escape::tick);
		ServerTickEvents.END_SERVER_TICK.register(HospitalMap::tick);
		ServerTickEvents.END_SERVER_TICK.register(Scares::tick);
		ServerTickEvents.END_SERVER_TICK.register(Stashes::tick);
		ServerTickEvents.END_SERVER_TICK.register(Drawers::tick);
		ServerTickEvents.END_SERVER_TICK.register(Wrecks::tick);
		ServerTickEvents.END_SERVER_TICK.register(FireDoors::tick);
		ServerTickEvents.END_SERVER_TICK.register(HumanMotion::tick);
		ServerTickEvents.END_SERVER_TICK.register(Barricades::tick);
		ServerTickEvents.END_SERVER_TICK.register(ExitScene::tick);
		ServerTickEvents.END_SERVER_TICK.register(SecurityPost::tick);
		ServerTickEvents.END_SERVER_TICK.register(Phones::tick);
		ServerTickEvents.END_SERVER_TICK.register(Sanity::tick);
		ServerTickEvents.END_SERVER_TICK.register(Carry::tick);
		ServerTickEvents.END_SERVER_TICK.register(Capture::tick);
		ServerTickEvents.END_SERVER_TICK.register(Downed::tick);
		ServerTickEvents.END_SERVER_TICK.register(SanityEffects::tick);
		ServerTickEvents.END_SERVER_TICK.register(Skins::tick);
		// Capture's damage filter is registered before the maniac filter further down. Fabric
		// stops at the first ALLOW_DAMAGE listener that returns false, so damage that Capture
		// vetoes never reaches the doctor-hit check.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register(Capture::allowDamage);
		// Fabric's use and attack callbacks stop at the first result other than PASS. These tied
		// and watching checks are registered ahead of every item, block and entity handler below,
		// so they get the first chance to refuse the action.
		UseItemCallback.EVENT.register((player, level, hand) -> Capture.blockTied(player));
		UseItemCallback.EVENT.register((player, level, hand) -> SecurityPost.blockWatching(player));
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> SecurityPost.blockWatching(player));
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> SecurityPost.blockWatching(player));
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> SecurityPost.blockWatching(player));
		AttackBlockCallback.EVENT.register((player, level, hand, pos, dir) -> SecurityPost.blockWatching(player));
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> Capture.blockTied(player));
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> Capture.blockTied(player));
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> Capture.blockTied(player));
		AttackBlockCallback.EVENT.register((player, level, hand, pos, dir) -> Capture.blockTied(player));
		// Each entity-use handler from here on returns PASS at once when level.method_8608() is
		// true, so the module's onUse code only runs in the other case.
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
			level.method_8608() ? class_1269.field_5811 : Capture.onUse(player, entity, hand));
		Downed.register();
		UseItemCallback.EVENT.register((player, level, hand) -> Flashlight.onUse(player, hand));
		UseItemCallback.EVENT.register((player, level, hand) -> Spares.onUse(player, hand));
		UseItemCallback.EVENT.register((player, level, hand) -> HospitalMap.onUse(player, hand));
		// Power ticks before PowerPanel within the same tick. The panel sync goes out only when
		// the server tick counter is a multiple of 40 (ticks 0, 40, 80 …), not on every tick.
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			Power.tick(server);
			PowerPanel.tick(server);
			if (server.method_3780() % 40 == 0) PowerPanel.sync(server);
		});
		// Entity-use handlers are tried in this order: capture, power panel, fire doors, drawers,
		// stashes, exit, security post, phones, spares pickup, skins. The first one to return a
		// non-PASS result consumes the click.
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
			level.method_8608() ? class_1269.field_5811 : PowerPanel.onUse(player, entity, hand));
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
			level.method_8608() ? class_1269.field_5811 : FireDoors.onUse(player, entity, hand));
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
			level.method_8608() ? class_1269.field_5811 : Drawers.onUse(player, entity, hand));
		// keepPulling is fed from block use and item use too, not only from entity use, so it
		// receives the player's use action whatever that action lands on.
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> Drawers.keepPulling(player));
		UseItemCallback.EVENT.register((player, level, hand) -> Drawers.keepPulling(player));
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
			level.method_8608() ? class_1269.field_5811 : Stashes.onUse(player, entity, hand));
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
			level.method_8608() ? class_1269.field_5811 : ExitScene.onUse(player, entity, hand));
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
			level.method_8608() ? class_1269.field_5811 : SecurityPost.onUse(player, entity, hand));
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
			level.method_8608() ? class_1269.field_5811 : Phones.onUse(player, entity, hand));
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
			level.method_8608() ? class_1269.field_5811 : Spares.onPickup(player, entity, hand));
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
			level.method_8608() ? class_1269.field_5811 : Skins.onUse(player, entity, hand));
		// Unlike the use handlers, this attack handler and the two Decor handlers have no
		// method_8608 guard, so they are called whatever the level reports.
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
			Skins.onAttack(player, entity));
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> Decor.onEntity(player, entity));
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> Decor.onEntity(player, entity));
		// Block-use handlers run in this order: barricades, decor, hiding, escape, furniture. They
		// come after the blocking checks and keepPulling, and a non-PASS result from any of them
		// stops the rest.
		UseBlockCallback.EVENT.register(Barricades::onUse);
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> Decor.onUse(player, level, hit));
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> Hiding.onUse(player, level, hit));
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> Escape.onUse(player, level, hit));
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> Decor.onFurniture(player, level, hit));
		// Besides the hiding release, Flashlight.forget drops the disconnecting player from the
		// flashlight module.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			Hiding.exit(handler.method_32311(), true); // release a hiding player who disconnects
			Flashlight.forget(handler.method_32311());
		});
		// The client's capability report carries only the dynamicLights flag, which is handed to
		// Flashlight for the sending player.
		ServerPlayNetworking.registerGlobalReceiver(PsihNet.Caps.TYPE,
			(payload, ctx) -> Flashlight.onCaps(ctx.player(), payload.dynamicLights()));
		// One tap packet is offered to all four modules in this order. Every call runs whatever
		// the earlier ones did, so each module decides for itself whether the tap concerns it.
		ServerPlayNetworking.registerGlobalReceiver(PsihNet.StashTap.TYPE,
			(payload, ctx) -> { Stashes.onTap(ctx.player()); Carry.onTap(ctx.player()); Capture.onTap(ctx.player()); PowerPanel.onTap(ctx.player()); });
		// Lobby actions from a client are forwarded unchanged to RoundEvents together with the
		// sending player.
		ServerPlayNetworking.registerGlobalReceiver(PsihNet.LobbyAction.TYPE,
			(payload, ctx) -> RoundEvents.onLobbyAction(ctx.player(), payload.action()));
		Mimicry.register();

		// Filter for maniac entities only. Any other entity returns true at once, which leaves its
		// damage to the other listeners.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
			if (!ManiacManager.isManiac(entity)) return true;
			if (ManiacManager.config.debug) {
				LOGGER.info("[maniac] damage {} amount={} from={}", source.method_5525(), amount, source.method_5529());
			}
			// A direct pickaxe hit by a doctor is reported to the brain.
			if (ManiacManager.isActiveManiac(entity) && source.method_5529() instanceof class_3222 attacker
				&& source.method_5526() == attacker && ManiacManager.isDoctor(attacker)
				&& attacker.method_6047().method_31573(class_3489.field_42612)
				&& amount >= 1.5F) {
				// Reached only when the attacker is also the direct source (a melee hit, not a
				// projectile), is a doctor, holds a tagged item in the main hand and deals at
				// least 1.5. For example, a 1.0 tap is ignored and a 2.0 hit is reported with the
				// pickaxe flag true.
				ManiacBrain brain = ManiacManager.brain();
				if (brain != null) brain.onDoctorHit(attacker, true);
			}
			// Maniacs only take damage whose type is in this tag.
			return source.method_48789(class_8103.field_42242);
		});

		// Reports non-pickaxe doctor hits on the active maniac. It returns PASS on every path, so
		// the attack itself still goes ahead and then reaches the damage filter above.
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
			// Only the side where method_8608 is false reports hits, so a single swing cannot be
			// counted twice from here.
			if (level.method_8608()) return class_1269.field_5811;
			if (!(player instanceof class_3222 doctor)) return class_1269.field_5811;
			if (!ManiacManager.isActiveManiac(entity) || !ManiacManager.isDoctor(doctor)) return class_1269.field_5811;
			// Pickaxe hits are handled in the damage path above.
			boolean pickaxe = doctor.method_6047().method_31573(class_3489.field_42612);
			// Any other weapon counts only with a nearly fully charged swing.
			boolean powerful = doctor.method_7261(0.5F) >= 0.9F;
			// Example: a sword swing at charge 0.95 reports onDoctorHit(doctor, false). The same
			// swing at 0.6, or any pickaxe swing, returns without reporting.
			if (pickaxe || !powerful) return class_1269.field_5811;
			ManiacBrain brain = ManiacManager.brain();
			if (brain != null) brain.onDoctorHit(doctor, false);
			return class_1269.field_5811;
		});
		// registerCommands runs each time Fabric fires this callback, so it only builds command
		// nodes and keeps no state between runs.
		CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> registerCommands(dispatcher));
		LOGGER.info("Jalvifen maniac AI loaded");
	}

	/**
	 * Builds the operator command trees. Every root uses the same permission predicate, and most
	 * executes lambdas return how many players or things they affected (0 on failure), which
	 * Brigadier passes on as the command result.
	 */
	private static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(class_2170.method_9247("psihui")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9247("open")
				.then(class_2170.method_9244("screen", StringArgumentType.word())
					.then(class_2170.method_9244("targets", class_2186.method_9308()).executes(ctx -> {
						// screen must be a single word. The result counts only the targets for
						// which openScreen reported success, so 0 means no target accepted it.
						String screen = StringArgumentType.getString(ctx, "screen");
						int sent = 0;
						for (class_3222 p : class_2186.method_9312(ctx, "targets")) {
							if (PsihSync.openScreen(p, screen)) sent++;
						}
						return sent;
					}))))
			.then(class_2170.method_9247("event")
				.then(class_2170.method_9244("kind", StringArgumentType.word())
					.then(class_2170.method_9244("targets", class_2186.method_9308())
						.executes(ctx -> RoundEvents.fire(ctx.getSource().method_9211(),
							StringArgumentType.getString(ctx, "kind"),
							class_2186.method_9312(ctx, "targets")))))));
		dispatcher.register(class_2170.method_9247("psihscare")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9244("kind", StringArgumentType.word())
				.then(class_2170.method_9244("targets", class_2186.method_9308()).executes(ctx -> {
					int n = 0;
					for (class_3222 p : class_2186.method_9312(ctx, "targets")) {
						// The kind argument is read again for each target, and n counts only the
						// targets for which Scares.force returned true.
						if (Scares.force(p, StringArgumentType.getString(ctx, "kind"))) n++;
					}
					return n;
				}))));
		dispatcher.register(class_2170.method_9247("psihtrap")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9247("at")
				.then(class_2170.method_9244("targets", class_2186.method_9308()).executes(ctx -> {
					int n = 0;
					for (class_3222 p : class_2186.method_9312(ctx, "targets")) {
						// two blocks ahead of the player along the horizontal look direction
						class_243 look = p.method_5828(1F).method_18805(1, 0, 1).method_1029().method_1021(2);
						// The player's level, the rounded block position and the value of
						// method_36454 are handed to begin. When begin returns null, nothing is
						// armed and that player is not counted.
						Traps.Trap t = Traps.begin(p.method_51469(),
							class_2338.method_49638(p.method_73189().method_1019(look)), p.method_36454());
						if (t != null) {
							Traps.arm(p.method_51469(), t); // arm it right away
							n++;
						}
					}
					return n;
				})))
			.then(class_2170.method_9247("go").executes(ctx -> {
				// go asks the brain to run its trap routine with no position, and the pos branch
				// passes a block position. Both return 0 when there is no brain or when debugTrap
				// declines.
				ManiacBrain brain = ManiacManager.brain();
				return brain != null && brain.debugTrap(null) ? 1 : 0;
			})
			.then(class_2170.method_9244("pos", class_2262.method_9698()).executes(ctx -> {
				ManiacBrain brain = ManiacManager.brain();
				return brain != null && brain.debugTrap(class_2262.method_48299(ctx, "pos")) ? 1 : 0;
			}))));
		dispatcher.register(class_2170.method_9247("psihescape")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9247("reset").executes(ctx -> {
				// Resets the escape state on the method_30002 level, whatever level the caller is
				// in.
				Escape.reset(ctx.getSource().method_9211().method_30002());
				return 1;
			})));
		dispatcher.register(class_2170.method_9247("psihloot")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9247("shuffle").executes(ctx -> {
				// The seed is System.nanoTime(), so two shuffles almost never give the same
				// layout. The chat line also reports the current battery and kit counts taken from
				// Spares.
				int n = LootShuffle.shuffle(ctx.getSource().method_9211().method_30002(), System.nanoTime());
				ctx.getSource().method_9226(() -> class_2561.method_43470("Items shuffled: " + n
					+ ", batteries: " + Spares.count(Spares.Kind.CELL)
					+ ", repair kits: " + Spares.count(Spares.Kind.KIT)), false);
				// Clamped so that a negative n from shuffle is reported as 0.
				return Math.max(0, n);
			}))
			.then(class_2170.method_9247("spots").executes(ctx -> {
				class_3218 level = ctx.getSource().method_9211().method_30002();
				// Lists candidate spots inside the configured bounds and marks each one 0.2 above
				// its point with three particles of small spread, so placement can be checked by
				// eye.
				List<class_243> spots = LootShuffle.surfaces(level, ManiacManager.config.bounds());
				for (class_243 s : spots) { // mark each spot with particles
					level.method_65096(class_2398.field_11211, s.field_1352, s.field_1351 + 0.2, s.field_1350,
						3, 0.1, 0.1, 0.1, 0.0);
				}
				ctx.getSource().method_9226(() -> class_2561.method_43470("Furniture spots: " + spots.size()), false);
				return spots.size();
			})));
		dispatcher.register(class_2170.method_9247("psihdevblocks")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9244("a", class_2262.method_9698())
				.then(class_2170.method_9244("b", class_2262.method_9698()).executes(ctx -> {
					// Walks every position in the box spanned by a and b, corners included, and
					// logs each one whose state is not air by method_26215. A large box therefore
					// writes one log line per solid block.
					class_2338 a = class_2262.method_9696(ctx, "a");
					class_2338 b = class_2262.method_9696(ctx, "b");
					class_3218 lvl = ctx.getSource().method_9225();
					for (class_2338 q : class_2338.method_10097(a, b)) {
						class_2680 st = lvl.method_8320(q);
						if (!st.method_26215()) {
							LOGGER.info("[blk] {} {}", q.method_23854(), st); // to latest.log
						}
					}
					return 1;
				}))));
		dispatcher.register(class_2170.method_9247("psihdevgo")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9244("pos", class_2277.method_9737()).executes(ctx -> {
				// Sends the brain to investigate an exact position; without a brain the command
				// returns 0 and does nothing.
				ManiacBrain brain = ManiacManager.brain();
				if (brain == null) return 0;
				brain.debugInvestigate(class_2277.method_9736(ctx, "pos"));
				return 1;
			})));
		dispatcher.register(class_2170.method_9247("psihdevnav")
			.requires(class_2170.method_71774(class_2170.field_31839)).executes(ctx -> {
				// Surveys the nav grid: for each cell it checks the cell's own block and the block
				// below it, tallies blocks with partial collision shapes, and then tests the
				// doctor starts and hiding places against the grid.
				class_3218 lvl = ctx.getSource().method_9225();
				NavGrid g = ManiacManager.grid();
				if (g == null) return 0;
				// The TreeMap sorts the log lines by id, and sample keeps the first position seen
				// for each id as an example.
				java.util.Map<String, Integer> counts = new java.util.TreeMap<>();
				java.util.Map<String, String> sample = new java.util.HashMap<>();
				g.forEachCell(key -> {
					class_2338 p = class_2338.method_10092(key);
					// The array holds p itself, so q == p is a reference test that tags the first
					// entry as @feet and the block below it as @below.
					for (class_2338 q : new class_2338[]{p, p.method_10074()}) {
						class_2680 st = lvl.method_8320(q);
						class_265 shape = st.method_26220(lvl, q);
						// Empty and full-cube collision shapes are skipped, so only partial shapes
						// are tallied.
						if (shape.method_1110() || class_2248.method_9614(shape)) continue;
						String id = class_7923.field_41175.method_10221(st.method_26204()) + (q == p ? " @feet" : " @below");
						counts.merge(id, 1, Integer::sum);
						sample.putIfAbsent(id, q.method_23854());
					}
				});
				counts.forEach((k, v) -> LOGGER.info("[nav] {} x{} e.g. {}", k, v, sample.get(k)));
				for (int[] s : ManiacManager.config.doctorStarts) { // which cell each doctor start maps to
					class_2338 b = new class_2338(s[0], s[1], s[2]);
					// nearestCell with radius 2 can return null, which is logged as is and means
					// the start has no grid cell within that distance.
					LOGGER.info("[nav] start {} -> {}", b.method_23854(), g.nearestCell(b, 2));
				}
				// Every hiding place in the bounds should have a standing cell within 2;
				// each one without it is logged.
				int hides = 0, lost = 0;
				// Scans every block of the configured bounds, so the cost grows with the volume of
				// the box.
				for (class_2338 q : class_2338.method_10094(
					ManiacManager.config.boundsMin[0], ManiacManager.config.boundsMin[1], ManiacManager.config.boundsMin[2],
					ManiacManager.config.boundsMax[0], ManiacManager.config.boundsMax[1], ManiacManager.config.boundsMax[2])) {
					if (!Hiding.isHidingPlace(lvl, q)) continue;
					hides++;
					if (g.nearestCell(q, 2) == null) {
						lost++;
						LOGGER.info("[nav] hiding place without a stand: {} {}", q.method_23854(),
							lvl.method_8320(q).method_26204());
					}
				}
				LOGGER.info("[nav] hiding places {} without stand {}", hides, lost);
				// Result is the number of distinct block-and-position ids; the same block seen at
				// feet and below counts as two.
				return counts.size();
			}));
		dispatcher.register(class_2170.method_9247("psihflash")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9247("give")
				.then(class_2170.method_9244("targets", class_2186.method_9308()).executes(ctx -> {
					// The result is the target count and is not checked against what give actually
					// did.
					Collection<class_3222> targets = class_2186.method_9312(ctx, "targets");
					targets.forEach(Flashlight::give);
					return targets.size();
				}))));
		// SanityEffects.withCommands attaches its own subcommands to the targets node, and the
		// value branch is added beside them with value limited to 0..100.
		dispatcher.register(class_2170.method_9247("psihsanity")
			.requires(class_2170.method_71774(class_2170.field_31839))
			// further subcommands hang off the targets argument
			.then(SanityEffects.withCommands(class_2170.method_9244("targets", class_2186.method_9308()))
				.then(class_2170.method_9244("value", FloatArgumentType.floatArg(0, 100)).executes(ctx -> {
					Collection<class_3222> targets = class_2186.method_9312(ctx, "targets");
					float v = FloatArgumentType.getFloat(ctx, "value");
					targets.forEach(p -> Sanity.set(p, v));
					return targets.size();
				}))));
		dispatcher.register(class_2170.method_9247("psihmap")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9247("give")
				.then(class_2170.method_9244("targets", class_2186.method_9308()).executes(ctx -> {
					Collection<class_3222> targets = class_2186.method_9312(ctx, "targets");
					targets.forEach(HospitalMap::give);
					return targets.size();
				}))));
		// what is a single word, and n is optional; when it is omitted, phoneCommand receives 0.
		dispatcher.register(class_2170.method_9247("psihphone")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9244("player", class_2186.method_9305())
				.then(class_2170.method_9244("what", StringArgumentType.word())
					.executes(ctx -> phoneCommand(ctx, 0))
					.then(class_2170.method_9244("n", IntegerArgumentType.integer())
						.executes(ctx -> phoneCommand(ctx, IntegerArgumentType.getInteger(ctx, "n")))))));
		dispatcher.register(class_2170.method_9247("psihhear")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9247("play")
				.then(class_2170.method_9244("at", class_2277.method_9737()).executes(ctx -> {
					class_243 at = class_2277.method_9736(ctx, "at");
					// Plays one fixed sound at the given point with volume and pitch 1 and no
					// excluded player, for testing how it carries.
					ctx.getSource().method_9225().method_43128(null, at.field_1352, at.field_1351, at.field_1350,
						class_3417.field_14921, class_3419.field_15248, 1.0f, 1.0f);
					return 1;
				})))
			// Sound leaks, checked over a fresh nav grid built from the doctor starts.
			.then(class_2170.method_9247("leaks").executes(ctx -> {
				// A fresh grid is built here instead of using ManiacManager.grid(). It is seeded
				// from every configured doctor start, limited to the configured bounds, and given
				// a predicate that returns false for every position. The count from leaks becomes
				// the command result.
				java.util.ArrayList<class_2338> starts = new java.util.ArrayList<>();
				for (int[] st : ManiacManager.config().doctorStarts) starts.add(new class_2338(st[0], st[1], st[2]));
				return Acoustics.leaks(ctx.getSource().method_9225(),
					NavGrid.build(ctx.getSource().method_9225(), starts, ManiacManager.config().bounds(), (x, y, z) -> false));
			}))
			.then(class_2170.method_9244("pos", class_2277.method_9737()).executes(ctx -> {
				// What can be heard at this position right now.
				class_3218 level = ctx.getSource().method_9225();
				// probe receives the level, the position and the server's player list from
				// method_14571, and the text it returns goes to chat and to the log.
				String s = Acoustics.probe(level, class_2277.method_9736(ctx, "pos"), level.method_8503().method_3760().method_14571());
				ctx.getSource().method_9226(() -> class_2561.method_43470(s), false);
				LOGGER.info("[hear] {}", s); // and the chat line goes to latest.log
				return 1;
			})));
		dispatcher.register(class_2170.method_9247("psihfire")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9247("alarm").executes(ctx -> {
				class_3218 level = ctx.getSource().method_9211().method_30002();
				// Passes the current server tick and the configured per-alarm count. A result of 0
				// shows an error message with the possible reasons but still returns 0.
				int n = FireDoors.alarm(level, level.method_8503().method_3780(), ManiacManager.config().fireShuttersPerAlarm);
				if (n == 0) ctx.getSource().method_9213(class_2561.method_43470(
					"No shutter dropped: not in a round, already down, or none may close"));
				return n;
			}))
			.then(class_2170.method_9247("shut")
				.then(class_2170.method_9244("index", IntegerArgumentType.integer(0, FireDoors.SPANS.size() - 1))
					.executes(ctx -> {
						// The index range 0..SPANS.size()-1 is fixed when the command is built,
						// and alarmOne acts on that single span at the current tick.
						class_3218 level = ctx.getSource().method_9211().method_30002();
						return FireDoors.alarmOne(level, level.method_8503().method_3780(),
							IntegerArgumentType.getInteger(ctx, "index"));
					})))
			// /psihfire lift raises all shutters
			.then(class_2170.method_9247("lift").executes(ctx -> FireDoors.liftAll(ctx.getSource().method_9211().method_30002())))
			.then(class_2170.method_9247("probe").executes(ctx -> {
				String st = FireDoors.probe(ctx.getSource().method_9211().method_30002());
				ctx.getSource().method_9226(() -> class_2561.method_43470(st), false);
				LOGGER.info("[fire] {}", st); // and the chat line goes to latest.log
				return 1;
			}))
			.then(class_2170.method_9247("status").executes(ctx -> {
				// status needs only the server tick, not a level.
				String st = FireDoors.status(ctx.getSource().method_9211().method_3780());
				ctx.getSource().method_9226(() -> class_2561.method_43470(st), false);
				LOGGER.info("[fire] {}", st); // and the chat line goes to latest.log
				return 1;
			})));
		dispatcher.register(class_2170.method_9247("psihpower")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9247("cut").executes(ctx -> Power.cut(ctx.getSource().method_9211().method_30002())))
			.then(class_2170.method_9247("restore").executes(ctx -> {
				// restore is called with true, and the command reports 1 whatever restore did.
				Power.restore(ctx.getSource().method_9211().method_30002(), true);
				return 1;
			}))
			// dev: a panel in the wall next to you
			.then(class_2170.method_9247("panel").executes(ctx -> {
				// The search starts from the caller's rounded block position. When placeNear finds
				// no wall, the error message is shown and 0 is returned.
				boolean ok = PowerPanel.placeNear(ctx.getSource().method_9225(),
					class_2338.method_49638(ctx.getSource().method_9222()));
				if (!ok) ctx.getSource().method_9213(class_2561.method_43470("No wall next to you"));
				return ok ? 1 : 0;
			}))
			// dev: force a wiring fault now
			.then(class_2170.method_9247("fault").executes(ctx -> {
				boolean ok = PowerPanel.forceFault();
				if (!ok) ctx.getSource().method_9213(class_2561.method_43470("Needs a blackout, a live panel and no short yet"));
				return ok ? 1 : 0;
			}))
			// dev: a repair kit into the caller's inventory
			.then(class_2170.method_9247("kit").executes(ctx -> {
				// The kit goes into the calling player's inventory, so this branch needs a player
				// as the command source.
				ctx.getSource().method_9207().method_31548().method_7394(Spares.create(Spares.Kind.KIT));
				return 1;
			}))
			// dev: the power survey as text
			.then(class_2170.method_9247("survey").executes(ctx -> {
				// The survey text is sent to chat only; unlike probe and status, it is not written
				// to the log.
				String s = Power.survey(ctx.getSource().method_9211().method_30002());
				ctx.getSource().method_9226(() -> class_2561.method_43470(s), false);
				return 1;
			})));
		dispatcher.register(class_2170.method_9247("psihmaniac")
			.requires(class_2170.method_71774(class_2170.field_31839))
			.then(class_2170.method_9247("spawn")
				.executes(ctx -> spawn(ctx.getSource(), null))
				.then(class_2170.method_9244("pos", class_2277.method_9737()).executes(ctx ->
					spawn(ctx.getSource(), class_2277.method_9736(ctx, "pos")))))
			.then(class_2170.method_9247("wreck").executes(ctx -> {
				ManiacBrain b = ManiacManager.brain();
				// forceWreck gets the caller's exact position. ok is also false when there is no
				// brain, and the chat text covers both causes.
				boolean ok = b != null && b.forceWreck(ctx.getSource().method_9222());
				ctx.getSource().method_9226(() -> class_2561.method_43470(ok ? "Off to smash it"
					: "No maniac or nothing to smash nearby"), false);
				return ok ? 1 : 0;
			}))
			.then(class_2170.method_9247("despawn").executes(ctx -> {
				// The result is the number of maniacs removed, so 0 means none were present.
				int n = ManiacManager.despawnAll(ctx.getSource().method_9211());
				ctx.getSource().method_9226(() -> class_2561.method_43470("Removed maniacs: " + n), false);
				return n;
			}))
			.then(class_2170.method_9247("noise")
				.then(class_2170.method_9244("pos", class_2277.method_9737())
					.then(class_2170.method_9244("radius", DoubleArgumentType.doubleArg(1, 64)).executes(ctx -> {
						// Adds a noise at pos with a radius limited to 1..64 by the argument type.
						ManiacManager.addNoise(ctx.getSource().method_9225(),
							class_2277.method_9736(ctx, "pos"),
							DoubleArgumentType.getDouble(ctx, "radius"));
						return 1;
					}))))
			.then(class_2170.method_9247("carry")
				.then(class_2170.method_9244("player", class_2186.method_9305()).executes(ctx -> {
					// The && chain short-circuits, so Carry.start is only attempted when a maniac
					// is active and the player counts as prey.
					class_1632 mob = ManiacManager.active();
					class_3222 p = class_2186.method_9315(ctx, "player");
					return mob != null && ManiacManager.isPrey(p) && Carry.start(p, mob) ? 1 : 0;
				})))
			.then(class_2170.method_9247("aim")
				.then(class_2170.method_9244("kicks", IntegerArgumentType.integer(0, 20)).executes(ctx -> {
					// Works only in debug mode and only while something is being carried or
					// someone is tied. The same kick count is then passed to both Carry.aim and
					// Capture.aimAll.
					if (!ManiacManager.config.debug) return 0; // debug mode only
					if (!Carry.active() && Capture.tiedCount() == 0) return 0;
					Carry.aim(IntegerArgumentType.getInteger(ctx, "kicks"));
					Capture.aimAll(IntegerArgumentType.getInteger(ctx, "kicks"));
					return 1;
				})))
			.then(class_2170.method_9247("chain")
				.then(class_2170.method_9244("player", class_2186.method_9305()).executes(ctx -> {
					// Non-prey players are refused with 0; for prey, capture runs and the command
					// reports 1 without checking its outcome.
					class_3222 p = class_2186.method_9315(ctx, "player");
					if (!ManiacManager.isPrey(p)) return 0;
					Capture.capture(ctx.getSource().method_9211(), p);
					return 1;
				})))
			.then(class_2170.method_9247("chase")
				.then(class_2170.method_9244("player", class_2186.method_9305()).executes(ctx -> {
					// Returns 1 only when a brain exists and debugChase accepts the chosen player.
					ManiacBrain brain = ManiacManager.brain();
					return brain != null && brain.debugChase(class_2186.method_9315(ctx, "player")) ? 1 : 0;
				})))
			.then(class_2170.method_9247("drop").executes(ctx -> {
				ManiacBrain brain = ManiacManager.brain();
				// Dropping needs both a brain and an active carry; null is passed to dropCarried.
				if (brain == null || !Carry.active()) return 0;
				brain.dropCarried(null);
				return 1;
			}))
			.then(class_2170.method_9247("stun")
				.then(class_2170.method_9244("ticks", IntegerArgumentType.integer(1, 400)).executes(ctx -> {
					ManiacBrain brain = ManiacManager.brain();
					if (brain == null) return 0;
					// Stuns for 1..400 ticks, which is 20 seconds at the normal 20 ticks per
					// second.
					brain.stun(IntegerArgumentType.getInteger(ctx, "ticks"));
					return 1;
				})))
			.then(class_2170.method_9247("debug")
				.then(class_2170.method_9244("enabled", BoolArgumentType.bool()).executes(ctx -> {
					// Changes only the loaded config object, so the next server start resets it
					// through ManiacConfig.load().
					ManiacManager.config.debug = BoolArgumentType.getBool(ctx, "enabled");
					return 1;
				})))
			// Compares the vanilla path from the active maniac to pos with the nav grid route.
			.then(class_2170.method_9247("path")
				.then(class_2170.method_9244("pos", class_2277.method_9737()).executes(ctx -> {
					class_1632 mob = ManiacManager.active();
					if (mob == null) return 0;
					class_243 at = class_2277.method_9736(ctx, "pos");
					// Vanilla pathfinding to the block at pos with a reach of 1; path is null when
					// no path is found.
					class_11 path = mob.method_5942().method_6348(class_2338.method_49638(at), 1);
					// and the same question asked of the nav grid, from the cell it stands on
					NavGrid grid = ManiacManager.grid();
					// The start cell is searched within 2 of the mob's block and the target within
					// 3. If either lookup fails, route stays null and the text says so.
					class_2338 from = grid == null ? null : grid.nearestCell(mob.method_24515(), 2);
					class_2338 to = grid == null ? null : grid.nearestCell(class_2338.method_49638(at), 3);
					java.util.List<class_2338> route = from == null || to == null ? null : grid.route(from, to);
					// how many vanilla path nodes stand in or on an obstacle
					int onFurniture = 0;
					if (path != null) {
						class_3218 lvl = ctx.getSource().method_9225();
						// A node counts once even when both it and the block below it are
						// obstacles.
						for (int i = 0; i < path.method_38(); i++) {
							class_2338 n = path.method_31031(i);
							if (NavGrid.obstacle(lvl, n, lvl.method_8320(n))
								|| NavGrid.obstacle(lvl, n.method_10074(), lvl.method_8320(n.method_10074()))) onFurniture++;
						}
					}
					String text = "vanilla: " + (path == null ? "null"
						: path.method_38() + " nodes, end " + path.method_45().method_22879().method_23854()
							+ " reach=" + path.method_21655() + " onFurniture=" + onFurniture)
						+ "; grid: from=" + from + " to=" + to + " route=" + (route == null ? "null" : route.size());
					LOGGER.info("[maniac path] {}", text);
					// The full route cell list is logged only in debug mode, as x,y,z triples
					// separated by spaces.
					if (route != null && ManiacManager.config().debug) {
						StringBuilder cells = new StringBuilder();
						for (class_2338 c : route) cells.append(c.method_10263()).append(',')
							.append(c.method_10264()).append(',').append(c.method_10260()).append(' ');
						LOGGER.info("[maniac path] route {}", cells);
					}
					ctx.getSource().method_9226(() -> class_2561.method_43470(text), false);
					return 1;
				})))
			.then(class_2170.method_9247("status").executes(ctx -> {
				ManiacBrain brain = ManiacManager.brain();
				// The text goes to chat either way, but the result is 0 when there is no brain, so
				// callers can test it.
				String text = brain == null ? "no active maniac" : brain.describe();
				ctx.getSource().method_9226(() -> class_2561.method_43470(text), false);
				LOGGER.info("[maniac status] {}", text); // also to latest.log
				return brain == null ? 0 : 1;
			}))
			.then(Mimicry.disguiseCommand())
			.then(Mimicry.mimicCommand())
			.then(Mimicry.voicesCommand()));
	}

	/**
	 * Spawns at pos or, when pos is null, at the configured spawn point. The position then goes
	 * through NightMods.roll, which can change it, and the maniac is placed in the method_30002
	 * level whatever the caller's level. The command always reports 1.
	 */
	private static int spawn(class_2168 source, class_243 pos) {
		ManiacConfig cfg = ManiacManager.config;
		class_243 at = pos != null ? pos : new class_243(cfg.spawn[0], cfg.spawn[1], cfg.spawn[2]);
		at = NightMods.roll(source.method_9211(), at); // command spawns go through the night roll too
		ManiacManager.spawn(source.method_9211().method_30002(), at);
		source.method_9226(() -> class_2561.method_43470("Maniac spawned"), false);
		return 1;
	}

	/** Runs a datapack function as the server, or, when an entity is given, as that entity
	 * at its position and in its level. */
	static void runFunction(MinecraftServer server, class_1297 as, String function) {
		// Starts from the server's own command source. With an entity, the source takes on that
		// entity, its position and its level, and the cast requires that level to be a class_3218.
		class_2168 source = server.method_3739().method_9217();
		if (as != null) source = source.method_9232(as).method_9208(as.method_73189()).method_9227((class_3218) as.method_73183());
		// The id is appended to "function ", so it must be a full namespaced function id such as
		// example:system/boot.
		server.method_3734().method_44252(source, "function " + function);
	}

	/**
	 * Shared by both phone branches. n is 0 when the argument was not given, and the player lookup
	 * throws when the selector matches no player.
	 */
	private static int phoneCommand(CommandContext<class_2168> ctx, int n) throws CommandSyntaxException {
		String s = Phones.debug(class_2186.method_9315(ctx, "player"),
			StringArgumentType.getString(ctx, "what"), n);
		ctx.getSource().method_9226(() -> class_2561.method_43470(s), false);
		// and echoed to latest.log
		LOGGER.info("[phone] {}", s);
		return 1;
	}
}
