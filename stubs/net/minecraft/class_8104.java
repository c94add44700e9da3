// Stand-in for Minecraft's Brightness (class_8104): a display's fixed block and sky light.
package net.minecraft;

public record class_8104(int block, int sky) {
	public class_8104 {
		if (block < 0 || block > 15) throw new IllegalArgumentException("Block light must be in range 0..15");
		if (sky < 0 || sky > 15) throw new IllegalArgumentException("Sky light must be in range 0..15");
	}
}
