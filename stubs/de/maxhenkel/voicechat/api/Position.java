// Stand-in for the Simple Voice Chat API's Position: only the members this mod calls.
package de.maxhenkel.voicechat.api;

public interface Position {
	double getX();

	double getY();

	double getZ();
}
