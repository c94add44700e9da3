// Stand-in for Minecraft's MapState (class_22): a map's 128x128 colors and its named markers.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class class_22 {
	public final int field_116;
	public final int field_115;
	public final byte field_119;
	public final boolean field_17403;
	public final byte[] field_122 = new byte[128 * 128];
	private final Map<String, Decoration> decorations = new LinkedHashMap<>();

	// One marker: its type, its place on the map (-128..127 on each axis, centre 0), its heading in sixteenths.
	public record Decoration(class_6880<class_9428> type, byte x, byte z, byte rotation, Optional<class_2561> name) {
	}

	/**
	 * The showDecorations, unlimitedTracking and dimension arguments are dropped here; Minecraft's
	 * map state keeps them.
	 */
	public class_22(int centerX, int centerZ, byte scale, boolean showDecorations, boolean unlimitedTracking,
			boolean locked, class_5321<class_1937> dimension) {
		this.field_116 = centerX;
		this.field_115 = centerZ;
		this.field_119 = scale;
		this.field_17403 = locked;
	}

	public void method_32365(int x, int z, byte color) {
		field_122[x + z * 128] = color;
	}

	// Places or moves the marker of that key; a point off the map takes the marker away.
	public void method_107(class_6880<class_9428> type, class_1936 world, String key, double x, double z, double rotation, class_2561 text) {
		int blocksPerPixel = 1 << field_119;
		double px = (x - field_116) / blocksPerPixel;
		double pz = (z - field_115) / blocksPerPixel;
		// Off the map, this stub always drops the marker; Minecraft keeps a player's marker at the
		// map edge as an off-map marker, depending on distance and unlimited tracking.
		if (px < -64 || px >= 64 || pz < -64 || pz >= 64) {
			decorations.remove(key);
			return;
		}
		byte mx = (byte) Math.max(-128, Math.min(127, (int) Math.floor(px * 2 + 0.5)));
		byte mz = (byte) Math.max(-128, Math.min(127, (int) Math.floor(pz * 2 + 0.5)));
		byte rot = (byte) Math.floorMod(Math.round(rotation * 16.0 / 360.0), 16);
		decorations.put(key, new Decoration(type, mx, mz, rot, Optional.ofNullable(text)));
	}

	public void method_32368(String key) {
		decorations.remove(key);
	}

	public Collection<Decoration> decorations() {
		return Collections.unmodifiableCollection(decorations.values());
	}

	@Override
	public String toString() {
		return "MapState{center=" + field_116 + "," + field_115 + ", scale=" + field_119 + ", locked=" + field_17403
			+ ", decorations=" + decorations + "}";
	}
}
