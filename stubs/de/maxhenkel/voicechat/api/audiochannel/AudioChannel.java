// Stand-in for the Simple Voice Chat API's AudioChannel: only the members this mod calls.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.ServerPlayer;
import java.util.function.Predicate;

public interface AudioChannel {
	void send(byte[] opusData);

	void flush();

	boolean isClosed();

	void setFilter(Predicate<ServerPlayer> filter);
}
