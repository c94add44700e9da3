// Stand-in for the Simple Voice Chat API's VoicechatApi: only the members this mod calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public interface VoicechatApi {
	OpusEncoder createEncoder();

	OpusDecoder createDecoder();

	Position createPosition(double x, double y, double z);

	ServerLevel fromServerLevel(Object serverLevel);

	double getVoiceChatDistance();
}
