// Stand-in for the Simple Voice Chat API's LocationalAudioChannel: only the members this mod calls.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.Position;

public interface LocationalAudioChannel extends AudioChannel {
	void updateLocation(Position position);

	void setDistance(float distance);
}
