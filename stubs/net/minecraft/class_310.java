// Stand-in for Minecraft's MinecraftClient (class_310): the client: its player, level, options, screen, sounds and renderers.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

// standin.ClientHost makes the one client of the JVM, joins it to a level when the local player joins and
// ticks it with the server.
public class class_310 implements Executor {
	private static volatile class_310 field_1700;

	public final File field_1697;
	public final class_315 field_1690;
	public final class_327 field_1772 = new class_327();
	public final class_757 field_1773 = new class_757();
	public class_746 field_1724;
	public class_638 field_1687;
	public class_437 field_1755;
	// crosshairTarget and targetedEntity: what the player looks at, updated each tick and frame.
	public class_239 field_1765;
	public class_1297 field_1692;
	private final class_1041 window = new class_1041(854, 480);
	private final class_1144 soundManager = new class_1144();
	private final class_1142 musicTracker = new class_1142(soundManager);
	private final class_374 toastManager = new class_374();
	private final class_10442 itemModelManager = new class_10442();
	private class_898 entityRenderDispatcher;
	private class_276 framebuffer;
	private class_634 networkHandler;
	private class_1297 cameraEntity;
	private class_9779 renderTickCounter = new class_9779.Frame(1.0F, 0.0F, false);
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private volatile Thread thread;

	/**
	 * Only a run directory is taken here and no window is opened; the real client is built from
	 * its full run arguments and starts the game.
	 */
	public class_310(File runDirectory) {
		this.field_1697 = runDirectory;
		this.field_1690 = new class_315(runDirectory);
		field_1700 = this;
	}

	// getInstance
	public static class_310 method_1551() {
		return field_1700;
	}

	// setScreen: the old screen is told it was removed, the new one is laid out for the window's GUI size.
	public void method_1507(class_437 screen) {
		class_437 old = field_1755;
		if (old != null && old != screen) old.method_25432();
		field_1755 = screen;
		// A null screen stays null here, while the real client puts up the title screen when no
		// level is loaded and the death screen when the player is dead.
		if (screen != null) {
			class_304.method_1437();
			screen.method_25423(this, window.method_4486(), window.method_4502());
		} else {
			class_304.method_1424();
		}
	}

	// getSoundManager
	public class_1144 method_1483() {
		return soundManager;
	}

	// getMusicTracker
	public class_1142 method_1538() {
		return musicTracker;
	}

	// getToastManager
	public class_374 method_1566() {
		return toastManager;
	}

	// getNetworkHandler: null when not connected.
	public class_634 method_1562() {
		return networkHandler;
	}

	// getCameraEntity: the entity the view is from; the player unless something else was set.
	public class_1297 method_1560() {
		return cameraEntity != null ? cameraEntity : field_1724;
	}

	// getRenderTickCounter
	public class_9779 method_61966() {
		return renderTickCounter;
	}

	public void setRenderTickCounter(class_9779 counter) {
		this.renderTickCounter = counter;
	}

	// getWindow
	public class_1041 method_22683() {
		return window;
	}

	// getFramebuffer: the main framebuffer, the window's size.
	public class_276 method_1522() {
		if (framebuffer == null) framebuffer = new class_6367("Main", window.method_4489(), window.method_4506(), true);
		return framebuffer;
	}

	// getEntityRenderDispatcher
	public class_898 method_1561() {
		if (entityRenderDispatcher == null) entityRenderDispatcher = new class_898(itemModelManager);
		return entityRenderDispatcher;
	}

	// getItemModelManager
	public class_10442 method_65386() {
		return itemModelManager;
	}

	// isOnThread: the client thread is the one its ticks run on.
	public boolean method_18854() {
		return Thread.currentThread() == thread;
	}

	// Runs now on the client thread, else at the start of the next client tick.
	@Override
	public void execute(Runnable task) {
		if (method_18854()) task.run();
		else tasks.add(task);
	}

	// Host side: the client thread takes its queued tasks.
	public void runTasks() {
		thread = Thread.currentThread();
		Runnable task;
		while ((task = tasks.poll()) != null) task.run();
	}

	// Host side: the client joins a level through a connection (joinWorld), or leaves it (all null).
	public void joinWorld(class_638 world, class_746 player, class_634 handler) {
		this.field_1687 = world;
		this.field_1724 = player;
		this.networkHandler = handler;
		this.cameraEntity = null;
		this.field_1765 = null;
		this.field_1692 = null;
	}
}
