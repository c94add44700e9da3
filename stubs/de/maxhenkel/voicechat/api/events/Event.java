// Stand-in for the Simple Voice Chat API's Event: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

public interface Event {
	// Returns whether the event is now cancelled (false for an event that can't be).
	boolean cancel();

	boolean isCancelled();
}
