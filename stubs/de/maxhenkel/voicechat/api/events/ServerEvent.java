// Stand-in for the Simple Voice Chat API's ServerEvent: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface ServerEvent extends Event {
	VoicechatServerApi getVoicechat();
}
