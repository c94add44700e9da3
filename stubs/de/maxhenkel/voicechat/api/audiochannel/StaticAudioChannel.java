// Stand-in for the Simple Voice Chat API's StaticAudioChannel: only the members this mod calls.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface StaticAudioChannel extends AudioChannel {
	void addTarget(VoicechatConnection connection);

	void clearTargets();
}
