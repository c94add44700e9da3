// Stand-in for the Simple Voice Chat API's Event: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

public interface Event {
	void cancel();

	boolean isCancelled();
}
