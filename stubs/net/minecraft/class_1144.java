// Stand-in for Minecraft's SoundManager (class_1144): plays sound instances by printing them and keeps what plays.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// Nothing is heard: a sound that starts is printed. Sound files are not here, so a one-shot sound counts as
// playing until the next sound tick; a repeating sound plays until stopped; a tickable one is ticked each
// client tick and ends when it says it is done.
public class class_1144 {
	private final List<class_1113> playing = new ArrayList<>();
	private final List<class_1113> started = new ArrayList<>();
	private final List<String> log = Collections.synchronizedList(new ArrayList<>());

	// play
	public void method_4873(class_1113 sound) {
		if (!sound.method_26273()) return;
		if (sound instanceof class_1117 t && t.method_4793()) return;
		if (sound.method_4781() <= 0.0F && !sound.method_4785()) return;
		String where = sound.method_4787() ? "relative" : String.format(Locale.ROOT, "at %.2f %.2f %.2f",
				sound.method_4784(), sound.method_4779(), sound.method_4778());
		String line = String.format(Locale.ROOT, "%s %s vol %.2f pitch %.2f %s%s", sound.method_4775(),
				sound.method_4774().method_14840(), sound.method_4781(), sound.method_4782(), where,
				sound.method_4786() ? " (loop)" : "");
		log.add(line);
		System.out.println("[client sound] " + line);
		playing.remove(sound);
		playing.add(sound);
		started.add(sound);
	}

	// stop
	public void method_4870(class_1113 sound) {
		if (playing.remove(sound)) System.out.println("[client sound] stop " + sound.method_4775());
	}

	// isPlaying
	public boolean method_4877(class_1113 sound) {
		return playing.contains(sound);
	}

	// stopAll
	public void method_4881() {
		playing.clear();
	}

	// tick: tickable sounds update (and end when done); one-shot sounds started before this tick have ended.
	public void method_4876(boolean paused) {
		if (paused) return;
		for (class_1113 sound : new ArrayList<>(playing)) {
			if (sound instanceof class_1117 t) {
				t.method_16896();
				if (t.method_4793()) {
					playing.remove(sound);
					continue;
				}
			}
			if (!sound.method_4786() && !started.contains(sound)) playing.remove(sound);
		}
		started.clear();
	}
}
