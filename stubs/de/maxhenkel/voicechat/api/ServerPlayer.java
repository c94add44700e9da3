// Stand-in for the Simple Voice Chat API's ServerPlayer: only the members this mod calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
	UUID getUuid();
}
