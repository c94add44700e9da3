// Stand-in for Minecraft's MapRenderState (class_10090): a map's texture id and its markers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_10090 {
	public class_2960 field_53638;
	public final List<class_10091> field_53639 = new ArrayList<>();

	public static class class_10091 {
		// position on the map, -128..127 (two per map pixel, centred)
		public byte field_53641;
		public byte field_53642;
		public boolean field_53644;
		public class_2561 field_53645;
	}
}
