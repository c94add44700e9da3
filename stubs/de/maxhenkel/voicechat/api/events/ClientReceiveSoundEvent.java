// Stand-in for the Simple Voice Chat API's ClientReceiveSoundEvent: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface ClientReceiveSoundEvent extends Event {
	UUID getId();

	short[] getRawAudio();

	void setRawAudio(short[] rawAudio);

	interface EntitySound extends ClientReceiveSoundEvent {
	}

	interface LocationalSound extends ClientReceiveSoundEvent {
	}

	interface StaticSound extends ClientReceiveSoundEvent {
	}
}
