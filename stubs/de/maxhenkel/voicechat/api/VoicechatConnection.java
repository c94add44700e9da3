// Stand-in for the Simple Voice Chat API's VoicechatConnection: only the members this mod calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
	ServerPlayer getPlayer();

	boolean isInGroup();
}
