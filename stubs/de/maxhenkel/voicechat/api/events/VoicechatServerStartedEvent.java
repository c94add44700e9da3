// Stand-in for the Simple Voice Chat API's VoicechatServerStartedEvent: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStartedEvent extends ServerEvent {
}
