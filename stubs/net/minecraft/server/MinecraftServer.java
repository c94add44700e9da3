// Stand-in for Minecraft's MinecraftServer: one overworld, the player list, scoreboard, commands, tick counter and server thread.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2995;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_3485;
import net.minecraft.class_5218;
import net.minecraft.class_5321;

public class MinecraftServer implements class_2165, Executor {
	private final Path gameDir;
	private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
	private final class_3324 playerManager;
	private final class_2995 scoreboard;
	private final class_2170 commandManager;
	private final class_3485 structureTemplateManager;
	private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	// Run at the end of each tick until they return false; kept on the server thread only.
	private final List<BooleanSupplier> tickTasks = new ArrayList<>();
	private volatile int ticks;
	private volatile boolean running = true;
	private volatile Thread serverThread;
	private volatile Throwable crash;

	// The command manager is made before the server, as a dedicated server's data pack load makes it.
	public MinecraftServer(Path gameDir, class_2170 commandManager) {
		this.gameDir = gameDir.toAbsolutePath().normalize();
		try {
			Files.createDirectories(method_27050(class_5218.field_24188));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		this.worlds.put(class_1937.field_25179, new class_3218(this));
		this.playerManager = new class_3324(this);
		this.scoreboard = new class_2995(this);
		this.commandManager = commandManager;
		this.structureTemplateManager = new class_3485(this);
	}

	public class_3324 method_3760() {
		return playerManager;
	}

	public class_3218 method_30002() {
		return worlds.get(class_1937.field_25179);
	}

	public Iterable<class_3218> method_3738() {
		return worlds.values();
	}

	public class_2995 method_3845() {
		return scoreboard;
	}

	public class_2170 method_3734() {
		return commandManager;
	}

	public class_3485 method_27727() {
		return structureTemplateManager;
	}

	public int method_3780() {
		return ticks;
	}

	public Path method_27050(class_5218 path) {
		return gameDir.resolve("world").resolve(path.method_27423()).normalize();
	}

	// The console: full permission, at the overworld's origin; what commands send it is printed.
	public class_2168 method_3739() {
		// Vanilla places the console's command source at the overworld's spawn point; this stub
		// always places it at the origin.
		return new class_2168(this, class_243.field_1353, method_30002(), class_2170.field_31841, "Server",
			class_2561.method_43470("Server"), this, null);
	}

	// CommandOutput: the console prints what it is sent.
	@Override
	public void method_43496(class_2561 message) {
		// Vanilla sends what the console receives to its log; this stub prints it straight to
		// standard output.
		System.out.println(message.getString());
	}

	@Override
	public boolean method_9200() {
		return true;
	}

	@Override
	public boolean method_9201() {
		return true;
	}

	public boolean method_3806() {
		return running;
	}

	public boolean method_18854() {
		return Thread.currentThread() == serverThread;
	}

	// Runs the task now when called on the server thread, else queues it for the server thread.
	@Override
	public void execute(Runnable task) {
		// Until runServer has recorded a server thread, the task runs at once on the calling
		// thread. Vanilla's server thread exists from construction, so a call from any other
		// thread would be queued for it.
		if (method_18854() || serverThread == null) task.run();
		else tasks.add(task);
	}

	public CompletableFuture<Void> submit(Runnable task) {
		return submit(() -> {
			task.run();
			return null;
		});
	}

	public <V> CompletableFuture<V> submit(Supplier<V> task) {
		if (method_18854()) {
			try {
				return CompletableFuture.completedFuture(task.get());
			} catch (Throwable t) {
				return CompletableFuture.failedFuture(t);
			}
		}
		return CompletableFuture.supplyAsync(task, tasks::add);
	}

	// One server tick: the counter goes up, each level ticks its entities, END_SERVER_TICK fires, then each
	// tick task runs once.
	public void method_3748(BooleanSupplier shouldKeepTicking) {
		ticks++;
		for (class_3218 world : worlds.values()) world.method_18765(shouldKeepTicking);
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
		tickTasks.removeIf(task -> !task.getAsBoolean());
	}

	// On the server thread: the task runs at the end of every tick from the next one on, until it returns false
	// (a held key's click, one a tick however the ticks fall in time).
	public void everyTick(BooleanSupplier task) {
		tickTasks.add(task);
	}

	// Asks the server thread to finish its loop.
	public void method_3747(boolean waitForShutdown) {
		running = false;
		Thread t = serverThread;
		if (waitForShutdown && t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// The server thread's body: boot, then 20 ticks a second (queued tasks run between ticks), then shutdown.
	// An exception out of a tick stops the server, as a crash would; it is kept for crash().
	public void runServer(Runnable boot, Runnable shutdown) {
		serverThread = Thread.currentThread();
		try {
			boot.run();
			long next = System.nanoTime();
			while (running) {
				next += 50_000_000L;
				long deadline = next;
				method_3748(() -> System.nanoTime() < deadline);
				runTasksUntil(deadline);
			}
		} catch (Throwable t) {
			crash = t;
			running = false;
			System.out.println("[server] crashed: " + t);
			t.printStackTrace(System.out);
		} finally {
			try {
				runTasks();
				shutdown.run();
			} catch (Throwable t) {
				if (crash == null) crash = t;
				t.printStackTrace(System.out);
			}
		}
	}

	public Throwable crash() {
		return crash;
	}

	private void runTasksUntil(long deadline) throws InterruptedException {
		while (running) {
			long left = deadline - System.nanoTime();
			if (left <= 0) break;
			Runnable task = tasks.poll(left, TimeUnit.NANOSECONDS);
			if (task != null) task.run();
		}
		runTasks();
	}

	private void runTasks() {
		Runnable task;
		while ((task = tasks.poll()) != null) task.run();
	}
}
