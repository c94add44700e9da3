// Stand-in for the Simple Voice Chat API's NameTagIconRenderEvent: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface NameTagIconRenderEvent extends Event {
	UUID getEntityId();
}
