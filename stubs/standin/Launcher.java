// Stand-in launcher: does Fabric Loader's and a dedicated server's part so the mod can run without Minecraft.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

// Usage: java -cp <classes and libraries> standin.Launcher  (game directory = current directory), then type
// commands on standard input, e.g. `player alice join`, `psihmaniac status`, `wait 40`, `stop`.
public final class Launcher {
	// Where joining players appear: the example hospital's lobby, the point Skins' mannequins face.
	private static final double SPAWN_X = 10.5, SPAWN_Y = 1, SPAWN_Z = 21.5;
	private static final String PLAYER_USAGE = "usage: player <name> join [modded]|leave|speak <wav>";

	private static boolean modsInitialized;
	private static MinecraftServer server;
	private static Thread serverThread;
	// The integrated server's own player: the first to join while there is none.
	private static class_3222 localPlayer;

	private Launcher() {
	}

	public static void main(String[] args) throws IOException {
		start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (server != null && server.method_3806() && (line = in.readLine()) != null) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.equals("stop")) break;
			try {
				run(line);
			} catch (RuntimeException e) {
				System.out.println("[console] " + e.getMessage());
			}
		}
		boolean crashed = server != null && server.crash() != null;
		stop();
		System.exit(crashed ? 1 : 0);
	}

	// Boots the server (mods are initialized once per JVM) and returns once SERVER_STARTED has fired.
	public static synchronized MinecraftServer start() {
		if (server != null) return server;
		initializeMods();
		class_7157 registryAccess = new class_7157() {
		};
		class_2170 commands = new class_2170(class_2170.class_5364.field_25420, registryAccess);
		MinecraftServer s = new MinecraftServer(FabricLoader.getInstance().getGameDir(), commands);
		CountDownLatch booted = new CountDownLatch(1);
		Thread t = new Thread(() -> s.runServer(() -> {
			boot(s, registryAccess);
			booted.countDown();
		}, () -> shutdown(s)), "Server thread");
		t.start();
		try {
			while (!booted.await(10, TimeUnit.MILLISECONDS)) {
				if (!t.isAlive()) throw new IllegalStateException("the server did not start", s.crash());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while the server started", e);
		}
		server = s;
		serverThread = t;
		return s;
	}

	// Runs one console line: a host verb here, anything else as a command from the console, on the server
	// thread; returns when it has run.
	public static void run(String line) {
		MinecraftServer s = server;
		if (s == null || !s.method_3806()) throw new IllegalStateException("the server is not running");
		String[] words = line.strip().split("\\s+");
		switch (words[0]) {
			case "wait" -> waitTicks(words);
			case "player" -> player(s, words);
			case "client" -> {
				await(s.submit(() -> ClientHost.run(words)));
				// A tap lasts one client tick: the console goes on once that tick has run (and let the key go).
				if (words.length == 3 && words[1].equals("key")) {
					waitTicks(new String[] {"wait", "1"});
					await(s.submit(() -> { }));
				}
			}
			case "stop" -> stop();
			default -> await(s.submit(() -> command(s, line.strip())));
		}
	}

	// A console command. A real console keeps the command's result to itself; this one prints it after what
	// the command sent (`[result] n`), so that a count or a 0 can be seen. Nothing is printed for a failed one.
	private static void command(MinecraftServer s, String line) {
		Integer result = s.method_3734().run(s.method_3739(), line);
		if (result != null) System.out.println("[result] " + result);
	}

	public static synchronized void stop() {
		MinecraftServer s = server;
		if (s == null) return;
		s.method_3747(true);
		server = null;
		serverThread = null;
		localPlayer = null;
		VoiceHost.clientStopped();
	}

	// The local player (the integrated client's), or null while none has joined.
	public static class_3222 localPlayer() {
		return localPlayer;
	}

	// `player <name> join [modded]|leave`: what a player's client does when it connects or disconnects.
	private static void player(MinecraftServer s, String[] words) {
		// `player <name> speak <wav>`: the voice chat host sends it, frame by frame as the client would.
		if (words.length == 4 && words[2].equals("speak")) {
			VoiceHost.speak(words[1], words[3]);
			return;
		}
		if (PlayerVerbs.run(s, words)) return;
		boolean modded = words.length == 4 && words[2].equals("join") && words[3].equals("modded");
		if (words.length != 3 && !modded) {
			System.out.println(PLAYER_USAGE);
			return;
		}
		String name = words[1];
		switch (words[2]) {
			case "join" -> await(s.submit(() -> join(s, name, modded)));
			case "leave" -> await(s.submit(() -> leave(s, name)));
			default -> System.out.println(PLAYER_USAGE);
		}
	}

	// On the server thread: an offline-mode profile, placed at the spawn, listed, put into the overworld, then
	// JOIN fires with the player's packet sender. The local player is the host of an integrated server
	// that allows commands, so it has operator level 4 (the lobby's start runs `function` from its source).
	// Another player's client is one without the mod, or with it (modded: RemoteClient).
	private static void join(MinecraftServer s, String name, boolean modded) {
		if (!name.matches("[A-Za-z0-9_]{1,16}")) {
			System.out.println("[player] not a player name: " + name);
			return;
		}
		if (s.method_3760().method_14566(name) != null) {
			System.out.println("[player] " + name + " is already online");
			return;
		}
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		class_3218 world = s.method_30002();
		class_3222 player = new class_3222(s, world, new GameProfile(id, name));
		player.method_5808(SPAWN_X, SPAWN_Y, SPAWN_Z, 0.0F, 0.0F);
		boolean local = localPlayer == null;
		if (local) player.setPermissionLevel(class_2170.field_31841);
		s.method_3760().add(player);
		world.method_18213(player);
		if (local) {
			localPlayer = player;
			attachClient(player);
			VoiceHost.clientStarted();
		} else if (modded) {
			RemoteClient.connect(player);
		}
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, ServerPlayNetworking.getSender(player), s);
		// Vanilla announces joins and leaves with a translated yellow message; here they are plain
		// literal text.
		s.method_3760().method_43514(class_2561.method_43470(name + " joined the game"), false);
		if (modded && !local) RemoteClient.joined(player);
	}

	// On the server thread: DISCONNECT fires while the player is still there; then it leaves the level and
	// the list, and its connection's state is dropped.
	private static void leave(MinecraftServer s, String name) {
		class_3222 player = s.method_3760().method_14566(name);
		if (player == null) {
			System.out.println("[player] " + name + " is not online");
			return;
		}
		ClientHost.detach(player);
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, s);
		player.method_5650(class_1297.class_5529.field_27001);
		s.method_3760().remove(player);
		ServerPlayNetworking.forget(player.method_5667());
		if (player == localPlayer) {
			localPlayer = null;
			VoiceHost.clientStopped();
		}
		s.method_3760().method_43514(class_2561.method_43470(player.method_7334().name() + " left the game"), false);
	}

	// The one place where the integrated client takes the local player as its own.
	private static void attachClient(class_3222 player) {
		ClientHost.attach(player);
	}

	// `wait <ticks>`: blocks the console until that many server ticks have passed.
	private static void waitTicks(String[] words) {
		if (words.length != 2) throw new IllegalArgumentException("usage: wait <ticks>");
		int n;
		try {
			n = Integer.parseInt(words[1]);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("wait: not a number of ticks: " + words[1]);
		}
		if (n < 0) throw new IllegalArgumentException("wait: ticks must not be negative");
		MinecraftServer s = server;
		int target = s.method_3780() + n;
		while (s.method_3780() < target) {
			if (!s.method_3806()) throw new IllegalStateException("the server stopped while waiting", s.crash());
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static void await(CompletableFuture<?> future) {
		while (true) {
			try {
				future.get(20, TimeUnit.MILLISECONDS);
				return;
			} catch (TimeoutException e) {
				Thread t = serverThread;
				if (t == null || !t.isAlive()) throw new IllegalStateException("the server stopped before the line ran");
			} catch (ExecutionException e) {
				throw new IllegalStateException(e.getCause().toString(), e.getCause());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	// Fabric Loader's part: the `main` entrypoints are created and initialized, in the order listed.
	private static void initializeMods() {
		if (modsInitialized) return;
		modsInitialized = true;
		Loader loader = Loader.INSTANCE;
		// Fabric Loader runs the main entrypoints of every loaded mod; here only those in the one
		// fabric.mod.json on the class path run.
		for (ModInitializer init : loader.createEntrypoints("main", ModInitializer.class)) init.onInitialize();
		handOnOtherEntrypoints(loader);
	}

	// The one place where the other entrypoints go: `client` (ClientModInitializer, to the integrated client),
	// `voicechat` (to the voice chat stand-in) and `lambdynlights` (to the LambDynamicLights stand-in, a client mod:
	// only with a client).
	private static void handOnOtherEntrypoints(Loader loader) {
		VoiceHost.load(loader);
		ClientHost.start(loader);
		if (ClientHost.client() != null) DynamicLightsHost.load(loader);
	}

	// On the server thread: the integrated server's start.
	// Commands are registered for a dedicated server, as its console is what drives this one.
	private static void boot(MinecraftServer s, class_7157 registryAccess) {
		// In real Fabric API, CommandRegistrationCallback fires while the command tree is built,
		// before SERVER_STARTING; here it fires after, so a SERVER_STARTING listener finds no
		// commands registered yet.
		ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(s);
		VanillaCommands.register(s.method_3734().method_9235());
		CommandRegistrationCallback.EVENT.invoker().register(s.method_3734().method_9235(),
			registryAccess, class_2170.class_5364.field_25420);
		ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(s);
		VoiceHost.serverStarted(s);
		System.out.println("[server] started");
	}

	// On the server thread, after the last tick.
	private static void shutdown(MinecraftServer s) {
		ClientHost.serverStopping(s);
		ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(s);
		// Vanilla's shutdown disconnects every online player between SERVER_STOPPING and
		// SERVER_STOPPED, which fires DISCONNECT for each; here that never happens, so players
		// still online at stop get no DISCONNECT.
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(s);
		System.out.println("[server] stopped");
	}
}
