// Stand-in for the Simple Voice Chat API's CreateOpenALContextEvent: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

public interface CreateOpenALContextEvent extends Event {
	long getDevice();
}
