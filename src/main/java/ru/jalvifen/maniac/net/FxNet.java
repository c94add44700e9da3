/*
 * Defines the server-to-client payloads for screen debuffs, the fallen-player list, the carry HUD
 * and the escape struggle, each as a record with a type id and a stream codec. Each codec writes
 * the record's components in the listed order and rebuilds the record through its canonical
 * constructor, so a record's component list and its codec arguments must change together. Fallen
 * has no type id of its own and travels only inside FallenList. register() adds the four payload
 * types to Fabric's play-phase server-to-client registry.
 */
package ru.jalvifen.maniac.net;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Client-bound payloads for screen effects and the carry HUD, registered via {@link #register()}.
 */
public final class FxNet {
	private FxNet() {
	}

	/** Screen debuff of the given kind, lasting the given number of ticks. */
	public record Debuff(byte kind, int ticks) implements class_8710 {
		/**
		 * Values for Debuff.kind; the record itself does not check that kind is one of them.
		 */
		public static final byte SLOW = 0;
		public static final byte NAUSEA = 1;
		public static final byte BLIND = 2;
		public static final byte HALLUC = 3;
		public static final byte FALL = 4;

		/**
		 * The id comes from PsihNet.id, so the server and the client must build it the same way to
		 * match the payload.
		 */
		public static final class_8710.class_9154<Debuff> TYPE = new class_8710.class_9154<>(PsihNet.id("debuff"));
		/**
		 * Encodes kind and then ticks, and decodes them in that order into the constructor;
		 * swapping the pairs would shift the wire layout.
		 */
		public static final class_9139<ByteBuf, Debuff> CODEC = class_9139.method_56435(
				class_9135.field_48548, Debuff::kind,
				class_9135.field_48550, Debuff::ticks,
				Debuff::new);

		@Override
		public class_8710.class_9154<Debuff> method_56479() {
			return TYPE;
		}
	}

	/** One entry of the fallen-player list. */
	public record Fallen(String name, int ticksLeft, float lift) {
		/**
		 * Only used as the element codec of FallenList, so a lone Fallen can never be sent as a
		 * payload.
		 */
		public static final class_9139<ByteBuf, Fallen> CODEC = class_9139.method_56436(
				class_9135.field_48554, Fallen::name,
				class_9135.field_48550, Fallen::ticksLeft,
				class_9135.field_48552, Fallen::lift,
				Fallen::new);
	}

	/** List of fallen players. */
	public record FallenList(List<Fallen> list) implements class_8710 {
		public static final class_8710.class_9154<FallenList> TYPE = new class_8710.class_9154<>(PsihNet.id("fallen"));
		/**
		 * Wraps the element codec into a list codec and maps it to and from the record, so an
		 * empty list is sent as an empty FallenList.
		 */
		public static final class_9139<ByteBuf, FallenList> CODEC = Fallen.CODEC.method_56433(class_9135.method_56363())
				.method_56432(FallenList::new, FallenList::list);

		@Override
		public class_8710.class_9154<FallenList> method_56479() {
			return TYPE;
		}
	}

	/** Carry HUD state. */
	public record CarryState(String name, float struggle, int needle, int zone, int result) implements class_8710 {
		public static final class_8710.class_9154<CarryState> TYPE = new class_8710.class_9154<>(PsihNet.id("carry"));
		/**
		 * Five component pairs in declaration order; a sixth HUD field would need a codec factory
		 * that takes more pairs.
		 */
		public static final class_9139<ByteBuf, CarryState> CODEC = class_9139.method_56906(
				class_9135.field_48554, CarryState::name,
				class_9135.field_48552, CarryState::struggle,
				class_9135.field_48550, CarryState::needle,
				class_9135.field_48550, CarryState::zone,
				class_9135.field_48550, CarryState::result,
				CarryState::new);

		@Override
		public class_8710.class_9154<CarryState> method_56479() {
			return TYPE;
		}
	}

	/** State of the escape struggle. */
	public record Struggle(int needle, int from, int sweep, int zone, int result) implements class_8710 {
		public static final class_8710.class_9154<Struggle> TYPE = new class_8710.class_9154<>(PsihNet.id("struggle"));
		/**
		 * Every component uses the same integer codec, so any reordering here still compiles but
		 * silently swaps values on the client.
		 */
		public static final class_9139<ByteBuf, Struggle> CODEC = class_9139.method_56906(
				class_9135.field_48550, Struggle::needle,
				class_9135.field_48550, Struggle::from,
				class_9135.field_48550, Struggle::sweep,
				class_9135.field_48550, Struggle::zone,
				class_9135.field_48550, Struggle::result,
				Struggle::new);

		@Override
		public class_8710.class_9154<Struggle> method_56479() {
			return TYPE;
		}
	}

	/**
	 * Must run before any of these payloads is sent, because sending needs the codec registered
	 * for its type.
	 */
	public static void register() {
		PayloadTypeRegistry.playS2C().register(Debuff.TYPE, Debuff.CODEC);
		PayloadTypeRegistry.playS2C().register(FallenList.TYPE, FallenList.CODEC);
		PayloadTypeRegistry.playS2C().register(CarryState.TYPE, CarryState.CODEC);
		PayloadTypeRegistry.playS2C().register(Struggle.TYPE, Struggle.CODEC);
	}
}
