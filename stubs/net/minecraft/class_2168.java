// Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command, where, with what permission, and where its messages go.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
	// REQUIRES_PLAYER_EXCEPTION, REQUIRES_ENTITY_EXCEPTION
	public static final SimpleCommandExceptionType field_9823 =
		new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

	private final class_2165 output;
	private final class_243 position;
	private final class_3218 world;
	private final int level;
	private final String name;
	private final class_2561 displayName;
	private final MinecraftServer server;
	private final class_1297 entity;
	private final boolean silent;

	public class_2168(class_2165 output, class_243 pos, class_3218 world, int level, String name,
			class_2561 displayName, MinecraftServer server, class_1297 entity) {
		this(output, pos, world, level, name, displayName, server, entity, false);
	}

	private class_2168(class_2165 output, class_243 pos, class_3218 world, int level, String name,
			class_2561 displayName, MinecraftServer server, class_1297 entity, boolean silent) {
		this.output = output;
		this.position = pos;
		this.world = world;
		this.level = level;
		this.name = name;
		this.displayName = displayName;
		this.server = server;
		this.entity = entity;
		this.silent = silent;
	}

	// withEntity: the entity runs it, under its name
	public class_2168 method_9232(class_1297 entity) {
		String n = entity.method_5477().getString();
		return new class_2168(output, position, world, level, n, entity.method_5477(), server, entity, silent);
	}

	// withPosition
	public class_2168 method_9208(class_243 pos) {
		return new class_2168(output, pos, world, level, name, displayName, server, entity, silent);
	}

	// withWorld
	public class_2168 method_9227(class_3218 world) {
		return world == this.world ? this
			: new class_2168(output, position, world, level, name, displayName, server, entity, silent);
	}

	// withSilent: no feedback and no errors reach the output
	public class_2168 method_9217() {
		return silent ? this : new class_2168(output, position, world, level, name, displayName, server, entity, true);
	}

	// withLevel
	public class_2168 method_9206(int level) {
		return level == this.level ? this
			: new class_2168(output, position, world, level, name, displayName, server, entity, silent);
	}

	// hasPermissionLevel
	public boolean method_9259(int level) {
		return this.level >= level;
	}

	// getName
	public String method_9214() {
		return name;
	}

	// getServer
	public MinecraftServer method_9211() {
		return server;
	}

	// getWorld
	public class_3218 method_9225() {
		return world;
	}

	// getPosition
	public class_243 method_9222() {
		return position;
	}

	// getEntity
	public class_1297 method_9228() {
		return entity;
	}

	// getPlayer
	public class_3222 method_44023() {
		return entity instanceof class_3222 player ? player : null;
	}

	// getPlayerOrThrow
	public class_3222 method_9207() throws CommandSyntaxException {
		if (entity instanceof class_3222 player) return player;
		throw field_9823.create();
	}

	// sendFeedback: the text is only built when someone will see it
	public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
		// broadcastToOps is ignored here; Minecraft also passes the feedback on to online
		// operators when it is true.
		if (silent || !output.method_9200()) return;
		output.method_43496(feedbackSupplier.get());
	}

	// sendError
	public void method_9213(class_2561 message) {
		// The error reaches the output as given; Minecraft sends it styled red.
		if (silent || !output.method_9201()) return;
		output.method_43496(message);
	}
}
