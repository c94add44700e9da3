// Stand-in for Simple Voice Chat's events and packets: what the voice chat host hands to the plugins.
package standin;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.CreateOpenALContextEvent;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.NameTagIconRenderEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

/**
 * Plain value holders for the voice chat packets and events: the records and small classes keep
 * what their constructors got and return it from the interface getters, and the locational builder
 * refuses to build without a position and Opus data. Base keeps the cancel flag, and cancel() sets
 * it only on events built as cancellable, so the server start, client receive and OpenAL context
 * events always stay uncancelled.
 */
final class VoiceEvents {
	private VoiceEvents() {
	}

	// ---- packets

	record Mic(byte[] getOpusEncodedData, boolean isWhispering) implements MicrophonePacket {
	}

	// A voice sent on from a player entity; `sender` is the speaker, `entity` the entity it comes from.
	record EntitySound(UUID sender, UUID entity, byte[] getOpusEncodedData, float getDistance, boolean whispering)
			implements EntitySoundPacket {
		@Override
		public LocationalSoundPacket.Builder locationalSoundPacketBuilder() {
			return new LocationalBuilder(sender, getOpusEncodedData, getDistance);
		}
	}

	record Locational(UUID sender, Position position, float distance, byte[] data) implements LocationalSoundPacket {
	}

	static final class LocationalBuilder implements LocationalSoundPacket.Builder {
		private final UUID sender;
		private byte[] data;
		private float distance;
		private Position position;

		LocationalBuilder(UUID sender, byte[] data, float distance) {
			this.sender = sender;
			this.data = data;
			this.distance = distance;
		}

		@Override
		public LocationalSoundPacket.Builder position(Position position) {
			this.position = position;
			return this;
		}

		@Override
		public LocationalSoundPacket.Builder distance(float distance) {
			this.distance = distance;
			return this;
		}

		@Override
		public LocationalSoundPacket.Builder opusEncodedData(byte[] data) {
			this.data = data;
			return this;
		}

		@Override
		public LocationalSoundPacket build() {
			if (position == null) throw new IllegalStateException("a locational sound packet needs a position");
			if (data == null) throw new IllegalStateException("a locational sound packet needs Opus data");
			return new Locational(sender, position, distance, data);
		}
	}

	// ---- events

	abstract static class Base implements Event {
		private final boolean cancellable;
		private volatile boolean cancelled;

		Base(boolean cancellable) {
			this.cancellable = cancellable;
		}

		@Override
		public boolean cancel() {
			if (cancellable) cancelled = true;
			return cancelled;
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}
	}

	static final class ServerStarted extends Base implements VoicechatServerStartedEvent {
		private final VoicechatServerApi api;

		ServerStarted(VoicechatServerApi api) {
			super(false);
			this.api = api;
		}

		@Override
		public VoicechatServerApi getVoicechat() {
			return api;
		}
	}

	static final class MicEvent extends Base implements MicrophonePacketEvent {
		private final VoicechatServerApi api;
		private final VoicechatConnection sender;
		private final MicrophonePacket packet;

		MicEvent(VoicechatServerApi api, VoicechatConnection sender, MicrophonePacket packet) {
			super(true);
			this.api = api;
			this.sender = sender;
			this.packet = packet;
		}

		@Override
		public VoicechatServerApi getVoicechat() {
			return api;
		}

		@Override
		public MicrophonePacket getPacket() {
			return packet;
		}

		@Override
		public VoicechatConnection getSenderConnection() {
			return sender;
		}

		// A microphone packet goes to the server only.
		@Override
		public VoicechatConnection getReceiverConnection() {
			return null;
		}
	}

	static final class EntitySoundEvent extends Base implements EntitySoundPacketEvent {
		private final VoicechatServerApi api;
		private final VoicechatConnection sender;
		private final VoicechatConnection receiver;
		private final EntitySoundPacket packet;

		EntitySoundEvent(VoicechatServerApi api, VoicechatConnection sender, VoicechatConnection receiver, EntitySoundPacket packet) {
			super(true);
			this.api = api;
			this.sender = sender;
			this.receiver = receiver;
			this.packet = packet;
		}

		@Override
		public VoicechatServerApi getVoicechat() {
			return api;
		}

		@Override
		public EntitySoundPacket getPacket() {
			return packet;
		}

		@Override
		public VoicechatConnection getSenderConnection() {
			return sender;
		}

		@Override
		public VoicechatConnection getReceiverConnection() {
			return receiver;
		}
	}

	// What the local client is about to play from one source; plugins may replace the samples.
	abstract static class Receive extends Base implements ClientReceiveSoundEvent {
		private final UUID id;
		private short[] audio;

		Receive(UUID id, short[] audio) {
			super(false);
			this.id = id;
			this.audio = audio;
		}

		@Override
		public UUID getId() {
			return id;
		}

		@Override
		public short[] getRawAudio() {
			return audio;
		}

		@Override
		public void setRawAudio(short[] rawAudio) {
			audio = rawAudio;
		}
	}

	static final class ReceiveEntity extends Receive implements ClientReceiveSoundEvent.EntitySound {
		ReceiveEntity(UUID id, short[] audio) {
			super(id, audio);
		}
	}

	static final class ReceiveLocational extends Receive implements ClientReceiveSoundEvent.LocationalSound {
		ReceiveLocational(UUID id, short[] audio) {
			super(id, audio);
		}
	}

	static final class ReceiveStatic extends Receive implements ClientReceiveSoundEvent.StaticSound {
		ReceiveStatic(UUID id, short[] audio) {
			super(id, audio);
		}
	}

	static final class OpenALContext extends Base implements CreateOpenALContextEvent {
		private final long device;

		OpenALContext(long device) {
			super(false);
			this.device = device;
		}

		@Override
		public long getDevice() {
			return device;
		}
	}

	// Asked before the voice icon is drawn beside a player's name tag; cancelling hides the icon.
	static final class NameTagIcon extends Base implements NameTagIconRenderEvent {
		private final UUID entity;

		NameTagIcon(UUID entity) {
			super(true);
			this.entity = entity;
		}

		@Override
		public UUID getEntityId() {
			return entity;
		}
	}
}
