// Stand-in host of the integrated client: the one class_310 of the JVM, joined to the server's level when the
// first player joins, ticked with the server, fed the payloads and packets sent to that player, driven by the
// console's `client` verbs.
package standin;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1297;
import net.minecraft.class_1675;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8610;
import net.minecraft.class_8710;
import net.minecraft.class_9779;
import net.minecraft.server.MinecraftServer;

public final class ClientHost {
	private static class_310 client;
	// The server's player behind this client, while joined.
	private static volatile class_3222 local;
	// What the server sent this client, handled on the client thread in order (as the connection's queue is).
	private static final Queue<Runnable> inbox = new ConcurrentLinkedQueue<>();
	// Keys pressed by `client key <key>` (a tap): let go after the next client tick.
	private static final Queue<class_3675.class_306> taps = new ConcurrentLinkedQueue<>();
	private static long lastTickNanos = System.nanoTime();
	private static double mouseX = -1;
	private static double mouseY = -1;
	private static Throwable crash;

	private ClientHost() {
	}

	// Fabric Loader's client part, once per JVM: the client is made (options read from the game directory), the
	// `client` entrypoints run, then CLIENT_STARTED. From then on each server tick ends with a client tick.
	public static synchronized void start(Loader loader) {
		if (client != null) return;
		// A build without the mod's client classes runs as a dedicated server would: no client.
		for (String name : loader.entrypoints("client")) {
			if (ClientHost.class.getClassLoader().getResource(name.replace('.', '/') + ".class") == null) {
				System.out.println("[loader] entrypoint client " + name + ": not in this build, no client");
				return;
			}
		}
		client = new class_310(FabricLoader.getInstance().getGameDir().toFile());
		for (ClientModInitializer init : loader.createEntrypoints("client", ClientModInitializer.class)) init.onInitializeClient();
		client.field_1690.method_1636();
		ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
		ServerTickEvents.END_SERVER_TICK.register(ClientHost::serverTicked);
	}

	public static class_310 client() {
		return client;
	}

	// The first player to join is this client's player: a connection and a level reading the server's, the
	// client player mirroring the server's; the channels this client receives are announced, then JOIN.
	// Later players are clients without the mod, or RemoteClient's. Call on the server thread.
	public static synchronized void attach(class_3222 player) {
		if (client == null || local != null) return;
		local = player;
		crash = null;
		class_634 handler = new class_634(client, player);
		class_638 world = new class_638(handler, player.method_51469());
		handler.setWorld(world);
		class_746 me = new class_746(client, world, handler, player.method_7334());
		client.joinWorld(world, me, handler);
		ClientPlayConnectionEvents.INIT.invoker().onPlayInit(handler, client);
		announceChannels(player);
		syncWorld(true);
		lastTickNanos = System.nanoTime();
		System.out.println("[client] joined as " + player.method_7334().name());
		ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking.getSender(), client);
	}

	// The payload channels a client with the mod receives (this client's receivers), announced for that player.
	static void announceChannels(class_3222 player) {
		for (var id : ClientPlayNetworking.getGlobalReceivers()) ServerPlayNetworking.addClientChannel(player.method_5667(), id);
	}

	// The local player left (or the server stops): DISCONNECT, then the client is out of the level.
	public static synchronized void detach(class_3222 player) {
		if (client == null || local == null || player != null && player != local) return;
		class_634 handler = client.method_1562();
		if (client.field_1755 != null) client.method_1507(null);
		ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
		client.joinWorld(null, null, null);
		client.method_1483().method_4881();
		inbox.clear();
		System.out.println("[client] left the server");
		local = null;
	}

	public static void serverStopping(MinecraftServer server) {
		detach(null);
	}

	// The hand-off of ServerPlayNetworking: a decoded payload for a player; this client's own are queued.
	public static void deliver(class_3222 player, class_8710 payload) {
		if (player != local || local == null) return;
		inbox.add(() -> {
			if (!ClientPlayNetworking.receive(payload)) {
				System.out.println("[client] no receiver for payload " + payload.method_56479().comp_2242());
			}
		});
	}

	// A packet the server sent to a player's connection; this client's own are queued for its handler.
	public static void packet(class_8610 connection, class_2596<?> packet) {
		class_3222 me = local;
		if (me == null || connection != me.field_13987) return;
		inbox.add(() -> {
			class_634 handler = client.method_1562();
			if (handler != null) handler.onPacket(packet);
		});
	}

	// A game message to a player (system chat or action bar); this client's mods may hold it back.
	public static void gameMessage(class_3222 player, class_2561 message, boolean overlay) {
		if (player != local || local == null) return;
		inbox.add(() -> {
			if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) {
				ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
			} else {
				System.out.println("[client] message held back: " + message.getString());
			}
		});
	}

	// Client ticks

	private static void serverTicked(MinecraftServer server) {
		if (client == null || crash != null) return;
		try {
			tick();
		} catch (RuntimeException | Error e) {
			// The client crashed; the server goes on without it, as a dedicated server would.
			crash = e;
			System.out.println("[client] crashed: " + e);
			e.printStackTrace(System.out);
		}
	}

	// One client tick: queued tasks and what the server sent, START_CLIENT_TICK, the vanilla key handling, the
	// screen, the client's own player and entities, sounds, the camera and crosshair, END_CLIENT_TICK. Tapped keys
	// are let go afterwards.
	private static void tick() {
		lastTickNanos = System.nanoTime();
		client.runTasks();
		syncWorld(true);
		processInbox();
		ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
		if (client.field_1755 != null) {
			client.field_1755.method_25393();
		} else if (client.field_1724 != null) {
			handleInputEvents();
		}
		class_638 world = client.field_1687;
		if (world != null && client.field_1724 != null) {
			world.method_18116();
			// Vanilla places the camera and finds the crosshair target every frame, at that
			// frame's tick progress. Here both happen once a tick, at progress 1.0.
			updateView(1.0F);
		}
		client.method_1483().method_4876(false);
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
		class_3675.class_306 key;
		while ((key = taps.poll()) != null) release(key);
		// Here exactly one frame is drawn, straight after each client tick; vanilla draws frames
		// on their own schedule, apart from ticks.
		frame();
	}

	// The frame drawn after each tick, in the camera the tick placed: the dynamic lights catch up, then the world is
	// drawn (the GPU stand-ins record the calls; voice chat asks about the players' name tags) and END_MAIN fires.
	// The HUD is drawn on `client hud`.
	private static void frame() {
		if (client.field_1687 == null || client.field_1724 == null) return;
		client.setRenderTickCounter(frameTicks());
		DynamicLightsHost.frame();
		VoiceHost.nameTags(client.field_1687, client.field_1724);
		WorldRenderEvents.END_MAIN.invoker().endMain(() -> client.field_1773);
	}

	// The frame's part of the client thread: tasks, then the server's packets (with the level caught up first).
	private static void processInbox() {
		syncWorld(false);
		Runnable r;
		while ((r = inbox.poll()) != null) {
			r.run();
			syncWorld(false);
		}
	}

	// The level catches up with the server's; players move (last tick's place kept for interpolation) once a tick.
	private static void syncWorld(boolean movePlayers) {
		class_3222 me = local;
		if (me == null || client.field_1687 == null) return;
		client.field_1687.sync(me, client.field_1724, movePlayers);
		client.method_1562().syncPlayerList(me.method_5682().method_3760().method_14571());
	}

	// The vanilla keys the client handles itself outside screens: the perspective toggle.
	private static void handleInputEvents() {
		while (client.field_1690.field_1824.method_1436()) {
			client.field_1690.method_31043(client.field_1690.method_31044().method_31036());
		}
	}

	// The camera follows the camera entity; the crosshair target is what it looks at within reach.
	private static void updateView(float tickDelta) {
		class_1297 cam = client.method_1560();
		if (cam == null || client.field_1687 == null) return;
		boolean thirdPerson = !client.field_1690.method_31044().method_31034();
		client.field_1773.method_19418().method_19321(client.field_1687, cam, thirdPerson,
				client.field_1690.method_31044().method_31035(), tickDelta);
		updateCrosshairTarget(cam, tickDelta);
	}

	// findCrosshairTarget: the block the look meets within the longer of the two reaches; an entity nearer than
	// that block wins; each kind only counts within its own reach.
	private static void updateCrosshairTarget(class_1297 cam, float tickDelta) {
		class_746 player = client.field_1724;
		double blockReach = player.method_55754();
		double entityReach = player.method_55755();
		double reach = Math.max(blockReach, entityReach);
		class_243 eye = cam.method_5836(tickDelta);
		class_243 look = cam.method_5828(tickDelta);
		class_243 end = eye.method_1019(look.method_1021(reach));
		class_3965 block = client.field_1687.method_17742(new class_3959(eye, end, class_3959.class_3960.field_17559,
				class_3959.class_242.field_1348, cam));
		double blockDist = block.method_17783() == class_239.class_240.field_1333 ? reach * reach : block.method_17784().method_1025(eye);
		class_243 far = eye.method_1019(look.method_1021(Math.sqrt(blockDist)));
		class_238 box = cam.method_5829().method_18804(look.method_1021(Math.sqrt(blockDist))).method_1014(1.0);
		class_3966 entity = class_1675.method_18075(cam, eye, far, box, e -> !e.method_7325() && e.method_5863(), blockDist);
		client.field_1692 = null;
		// When an entity is nearer than the block but beyond entity reach, this falls back to the
		// block if the block is within block reach; vanilla gives a miss instead. With reaches of
		// 4.5 for blocks and 3 for entities, an entity at 3.5 gives 12.25 < 16 but not 12.25 <= 9.
		// A block at 4 then passes 16 <= 20.25, so the block is chosen here, while vanilla gives a
		// miss.
		if (entity != null && entity.method_17784().method_1025(eye) < blockDist
				&& entity.method_17784().method_1025(eye) <= entityReach * entityReach) {
			client.field_1765 = entity;
			client.field_1692 = entity.method_17782();
		} else if (block.method_17783() != class_239.class_240.field_1333 && blockDist <= blockReach * blockReach) {
			client.field_1765 = block;
		} else {
			client.field_1765 = class_3965.method_17778(end, block.method_17780(), block.method_17777());
		}
	}

	// How far the frame is past the last client tick, in ticks (a tick is 50 ms).
	private static class_9779 frameTicks() {
		// Progress and delta are both the time since the last client tick, capped at one tick: 30
		// ms gives 0.6 for each. Vanilla's delta counts the ticks since the previous frame
		// instead.
		float progress = (float) Math.min(1.0, (System.nanoTime() - lastTickNanos) / 50_000_000.0);
		return new class_9779.Frame(progress, progress, false);
	}

	// Console verbs: client key <key> [hold|release] | hud | screen | click <x> <y>. Run on the client thread.

	public static void run(String[] words) {
		if (client == null) throw new IllegalStateException("client: there is no client");
		if (words.length < 2) throw new IllegalArgumentException("usage: client key <key> [hold|release] | hud | screen | click <x> <y>");
		client.runTasks();
		processInbox();
		switch (words[1]) {
			case "key" -> key(words);
			case "hud" -> hud();
			case "screen" -> screen();
			case "click" -> click(words);
			default -> throw new IllegalArgumentException("client: unknown verb " + words[1]);
		}
	}

	// `client key <key>`: a binding's id (key.jump), its last part (jump, guide) or a key's name (space, h,
	// left.shift, mouse.right). A tap is let go after the next client tick; hold and release keep it down or
	// let it go.
	private static void key(String[] words) {
		if (words.length < 3 || words.length > 4) throw new IllegalArgumentException("usage: client key <key> [hold|release]");
		class_3675.class_306 key = keyOf(words[2]);
		if (key == null) throw new IllegalArgumentException("client key: no key or key binding called " + words[2]);
		String mode = words.length == 4 ? words[3] : "tap";
		switch (mode) {
			case "tap" -> {
				press(key);
				taps.add(key);
			}
			case "hold" -> press(key);
			case "release" -> release(key);
			default -> throw new IllegalArgumentException("client key: hold or release, not " + mode);
		}
	}

	private static class_3675.class_306 keyOf(String name) {
		class_304 binding = class_304.byId(name);
		if (binding == null) {
			for (class_304 k : class_304.all()) {
				String id = k.method_1431();
				if (id.substring(id.lastIndexOf('.') + 1).equals(name)) binding = k;
			}
		}
		if (binding != null) return binding.boundKey();
		return class_3675.byName(name);
	}

	// A key goes down: an open screen takes keyboard keys; without one, the bindings on it are pressed.
	private static void press(class_3675.class_306 key) {
		class_3675.setHeld(key, true);
		String name = key.method_27445().getString();
		class_437 screen = client.field_1755;
		if (screen != null) {
			if (key.method_1442() == class_3675.class_307.field_1672) {
				System.out.println("[client] " + name + " down over " + screen.getClass().getSimpleName() + " (use client click)");
				return;
			}
			boolean handled = screen.method_25404(new class_11908(key.method_1444(), 0, 0));
			System.out.println("[client] key " + name + " on " + screen.getClass().getSimpleName() + ": "
					+ (handled ? "handled" : "not handled"));
			return;
		}
		class_304.method_1416(key, true);
		class_304.method_1420(key);
		StringBuilder bound = new StringBuilder();
		for (class_304 k : class_304.all()) {
			if (k.boundKey().equals(key)) bound.append(bound.length() == 0 ? "" : ", ").append(k.method_1431());
		}
		System.out.println("[client] key " + name + " pressed" + (bound.length() == 0 ? "" : ": " + bound));
	}

	private static void release(class_3675.class_306 key) {
		class_3675.setHeld(key, false);
		if (client.field_1755 == null) class_304.method_1416(key, false);
	}

	// `client hud`: every HUD element, in order, drawn into one recording context, then what was drawn.
	private static void hud() {
		if (client.field_1687 == null || client.field_1724 == null) {
			System.out.println("[client hud] not in a level");
			return;
		}
		if (client.field_1690.field_1842) {
			System.out.println("[client hud] hidden (F1)");
			return;
		}
		class_9779 frame = frameTicks();
		client.setRenderTickCounter(frame);
		updateView(frame.method_60637(false));
		class_332 context = new class_332(client.method_22683().method_4486(), client.method_22683().method_4502());
		HudElementRegistry.renderAll(context, frame);
		System.out.println("[client hud]");
		System.out.println(context.print());
	}

	// `client screen`: the open screen drawn into a recording context (the pointer where the last click was).
	private static void screen() {
		class_437 screen = client.field_1755;
		if (screen == null) {
			System.out.println("[client screen] none open");
			return;
		}
		class_9779 frame = frameTicks();
		client.setRenderTickCounter(frame);
		class_332 context = new class_332(client.method_22683().method_4486(), client.method_22683().method_4502());
		screen.method_25394(context, (int) mouseX, (int) mouseY, frame.method_60636());
		System.out.println("[client screen] " + screen.getClass().getSimpleName());
		System.out.println(context.print());
	}

	// `client click <x> <y>`: the left button pressed and let go there, on the open screen.
	private static void click(String[] words) {
		if (words.length != 4) throw new IllegalArgumentException("usage: client click <x> <y>");
		double x;
		double y;
		try {
			x = Double.parseDouble(words[2]);
			y = Double.parseDouble(words[3]);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("client click: not a GUI position: " + words[2] + " " + words[3]);
		}
		class_437 screen = client.field_1755;
		if (screen == null) throw new IllegalStateException("client click: no screen is open");
		mouseX = x;
		mouseY = y;
		class_11909 click = new class_11909(x, y, new class_11910(0, 0));
		boolean handled = screen.method_25402(click, false);
		// The release reaches the screen only if the press left it open, and it comes right after
		// the press. Vanilla sends the release to whatever screen is open when the button actually
		// comes up.
		if (client.field_1755 == screen) screen.method_25406(click);
		System.out.println(String.format(Locale.ROOT, "[client] click at %s,%s on %s: %s", words[2], words[3],
				screen.getClass().getSimpleName(), handled ? "handled" : "not handled"));
	}
}
