// Stand-in for the Simple Voice Chat API's VoicechatServerApi: only the members this mod calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
	StaticAudioChannel createStaticAudioChannel(UUID channelId);

	LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position initialPosition);

	VoicechatConnection getConnectionOf(UUID playerUuid);

	void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet);
}
