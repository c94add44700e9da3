// Stand-in for Minecraft's ToastManager (class_374): the pop-ups in the top right corner.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_374 {
	private final List<Object> toasts = new ArrayList<>();

	// clear: every shown and queued toast goes.
	public void method_2000() {
		toasts.clear();
	}
}
