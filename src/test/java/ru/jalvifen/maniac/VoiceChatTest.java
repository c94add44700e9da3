/*
 * Drives voice chat end to end. Players join through console lines and are tagged doctor and
 * in_game in a round that $game_active opens. They then speak a synthetic WAV built by voice and
 * wav, and the checks read the per-listener frame counts printed to the console. round and
 * endRound wrap every test. joined records each player who joined, so endRound can make them
 * leave, despawn the maniac and reset Delusions before the next test.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.jalvifen.maniac.client.ClientState;
import standin.Launcher;

/** Voice chat through the two plugins as the launcher loads them: a spoken WAV in, phrases kept, frames out. */
class VoiceChatTest {
	@BeforeEach
	void round() {
		Host.start();
		// The objective is created first, so the score set on the next line has an objective to go
		// into.
		console("scoreboard objectives add maniac_cure dummy");
		console("scoreboard players set $game_active maniac_cure 1");
	}

	// Players joined here leave even when a check failed, so no other test finds them online.
	private final java.util.List<String> joined = new java.util.ArrayList<>();

	@AfterEach
	void endRound() {
		console("psihmaniac despawn");
		for (String name : joined) console("player " + name + " leave");
		console("scoreboard players set $game_active maniac_cure 0");
		Delusions.reset();
	}

	// The speaker's voice reaches the listener in the open directly, the one behind a wall along the way
	// round it (VoiceNoise sends it on from where it seems to come), and VoiceMemory keeps the phrase.
	@Test
	void aSpokenPhraseIsHeardAndKept() throws IOException {
		// A concrete floor from y 61 to 63, so players placed at y 64 stand on it.
		console("fill 490 61 490 510 63 510 minecraft:white_concrete");
		doctor("VoiceAda", 500.5, 64, 500.5);
		doctor("VoiceBen", 503.5, 64, 500.5);
		doctor("VoiceCal", 500.5, 64, 506.5);
		// A wall along z 503 from x 494 to 507 stands between VoiceAda at z 500.5 and VoiceCal at
		// 506.5; VoiceBen, at her z, has nothing in the way.
		console("fill 494 60 503 507 70 503 minecraft:white_concrete");
		// Long enough for VoiceMemory's half-second refresh and Acoustics' one-second one after the wall.
		console("wait 30");

		String said = console("player VoiceAda speak " + wav(voice(1.6, 140)));
		assertTrue(said.contains("VoiceAda spoke"), said);
		// 1.6 s at 48 kHz in 20 ms frames (960 samples) gives 76800 / 960 = 80 frames, all heard
		// by VoiceBen directly.
		assertTrue(said.contains("VoiceBen <- VoiceAda: 80 frames heard directly, 0 cancelled"), said);
		Matcher cal = Pattern.compile("VoiceCal <- VoiceAda: (\\d+) frames heard directly, (\\d+) cancelled by plugins, (\\d+) sent on").matcher(said);
		assertTrue(cal.find(), said);
		// More than half of Cal's frames take the way round the wall, and each one the plugins
		// cancelled is one sent on, so the two counts match.
		assertTrue(Integer.parseInt(cal.group(3)) > 40, said);
		assertEquals(cal.group(2), cal.group(3), said);

		String voices = console("psihmaniac voices");
		// The kept phrase only has to last 1.something seconds.
		assertTrue(voices.matches("(?s).*VoiceAda: 1 phrases, 1\\.\\d s.*"), voices);
	}

	// A kept phrase played by the maniac through a locational channel per listener; a fake phrase.
	// Dan is a doctor while he speaks (so he is recorded), then not, so the maniac hunts nobody meanwhile.
	@Test
	void theManiacMimicsAKeptPhrase() throws IOException {
		console("fill 90 7 90 112 9 112 minecraft:white_concrete");
		doctor("VoiceDan", 100.5, 10, 100.5);
		join("VoiceEve");
		console("tp VoiceEve 104.5 10 100.5");
		console("wait 12");
		console("player VoiceDan speak " + wav(voice(1.4, 120)));
		console("tag VoiceDan remove doctor");
		// A new round number, so the forced night is rolled at this spawn whatever ran before.
		console("scoreboard players add $round psih 1");
		console("psihnight AWAKE");
		console("psihmaniac spawn 102 10 104");
		console("wait 70");

		// Just awake, he roars first: his mouth is busy for a while.
		String says = console("psihmaniac mimic VoiceDan");
		// Asks again every 5 ticks, at most 40 times (200 ticks), while the reply still says busy
		// speaking.
		for (int i = 0; i < 40 && says.contains("busy speaking"); i++) {
			console("wait 5");
			says = console("psihmaniac mimic VoiceDan");
		}
		Matcher m = Pattern.compile("says VoiceDan's phrase \\((\\d+) ms\\)").matcher(says);
		assertTrue(m.find(), says);
		// Phrase length over the 20 ms frame gives the frames each listener must get; 1400 ms, for
		// instance, gives 70.
		int frames = Integer.parseInt(m.group(1)) / 20;
		String sent = console("wait 60");
		// Within 60 ticks both VoiceEve and VoiceDan, each on their own channel, receive every
		// frame.
		assertTrue(sent.contains("sent " + frames + " frames; VoiceEve: " + frames + " frames"), sent);
		assertTrue(sent.contains("sent " + frames + " frames; VoiceDan: " + frames + " frames"), sent);

		assertTrue(console("psihmaniac voices fake VoiceEve").contains("fake phrase for VoiceEve"));
		// VoiceEve never spoke, so her one kept phrase is the fake one, 1.6 s long.
		assertTrue(console("psihmaniac voices").contains("VoiceEve: 1 phrases, 1.6 s"));
	}

	// What the local client receives is left alone, then warped once a hallucination (Delirium) sets
	// Delusions.voice; the voice icon is hidden over a fake player (FakeFriends' copy), not over a real one.
	@Test
	void receivedVoicesAreWarpedByDelusion() throws IOException, InterruptedException {
		// Joins VoiceLoc only when the launcher has no local player yet; the next line then
		// expects that player to be the local one.
		if (Launcher.localPlayer() == null) join("VoiceLoc");
		String name = Launcher.localPlayer().method_5820();
		join("VoiceFay");
		console("fill 285 61 285 315 63 315 minecraft:white_concrete");
		console("tp " + name + " 300.5 64 300.5");
		console("tp VoiceFay 302.5 64 300.5");
		console("tag " + name + " add doctor");
		console("tag " + name + " add in_game");
		Path wav = wav(voice(1.0, 180));

		String calm = console("player VoiceFay speak " + wav);
		// 1.0 s gives 50 frames of 20 ms, and with no delusion none of them are changed.
		assertTrue(calm.contains(name + " played entity voice from VoiceFay: 50 frames, 0 changed by plugins"), calm);

		assertTrue(until(ClientState::active), "the client never saw the round");
		console("psihsanity " + name + " halluc");
		// until lets ticks pass one by one, so the client has time to apply the halluc before the
		// next phrase is spoken.
		assertTrue(until(() -> Delusions.voice > 0), "no hallucination on the client");
		String mad = console("player VoiceFay speak " + wav);
		Matcher m = Pattern.compile(name + " played entity voice from VoiceFay: 50 frames, (\\d+) changed").matcher(mad);
		assertTrue(m.find(), mad);
		// More than 40 of the 50 frames must now come out changed.
		assertTrue(Integer.parseInt(m.group(1)) > 40, mad);

		// Copies of the other players come about her on the open floor; at each frame Simple Voice Chat asks whether
		// the voice icon goes beside each player's name tag.
		int fay = Host.start().method_3760().method_14566("VoiceFay").method_5628();
		String frames = mad;
		// Gathers each tick's output until a hidden-icon line shows up, at most 200 ticks; no line
		// gathered may name Fay's own entity.
		for (int i = 0; i < 200 && !frames.contains("[voice] name tag icon hidden over "); i++) frames += console("wait 1");
		assertTrue(frames.contains("[voice] name tag icon hidden over "), frames);
		assertFalse(frames.contains("(entity " + fay + ")"), frames);

		console("psihsanity " + name + " clear");
		console("tag " + name + " remove doctor");
		console("tag " + name + " remove in_game");
	}

	// Lets the server and the client tick until the condition holds, at most 200 ticks.
	private static boolean until(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) console("wait 1");
		// Checks once more after the loop, so a condition that comes true on the last tick still
		// passes.
		return done.getAsBoolean();
	}

	private void join(String name) {
		console("player " + name + " join");
		joined.add(name);
	}

	private void doctor(String name, double x, double y, double z) {
		join(name);
		// Locale.ROOT keeps the decimal separator a dot whatever the default locale, so tp can
		// parse the coordinates.
		console(String.format(java.util.Locale.ROOT, "tp %s %.2f %.2f %.2f", name, x, y, z));
		console("tag " + name + " add doctor");
		console("tag " + name + " add in_game");
	}

	// A voiced sound: a glottal-like pulse train at f0 through two formants, in syllables.
	private static short[] voice(double seconds, double f0) {
		// 48 kHz mono; 1.6 s gives 76800 samples.
		int n = (int) (seconds * 48000);
		short[] pcm = new short[n];
		double phase = 0;
		for (int i = 0; i < n; i++) {
			double t = i / 48000.0;
			// Loudness swings between 0.3 and 1.0 as |sin| with a 0.4 s period, so a syllable
			// comes every 0.4 s.
			double syllable = 0.3 + 0.7 * Math.abs(Math.sin(Math.PI * t / 0.4));
			// Phase grows by f0's angle per sample, so harmonic h is simply sin(h × phase).
			phase += 2 * Math.PI * f0 / 48000;
			double s = 0;
			for (int h = 1; h <= 20; h++) {
				double f = h * f0;
				// Harmonics are weighted by peaks at 700 and 1200 Hz on a 0.04 floor; at f0 140
				// the 5th harmonic falls on 700 Hz and weighs about 1.04.
				double formants = Math.exp(-Math.pow((f - 700) / 150, 2)) + 0.5 * Math.exp(-Math.pow((f - 1200) / 200, 2)) + 0.04;
				s += formants * Math.sin(h * phase) / h;
			}
			// Scaled by 12000 and clamped to ±32767, so the cast to short never wraps.
			pcm[i] = (short) Math.max(-32767, Math.min(32767, s * syllable * 12000));
		}
		return pcm;
	}

	private static Path wav(short[] pcm) throws IOException {
		// A 44-byte header, then two bytes per sample.
		ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		// The size field counts everything after the first eight bytes: 36 more header bytes and
		// the samples.
		b.putInt(0x46464952).putInt(36 + pcm.length * 2).putInt(0x45564157);
		// Format chunk: PCM format 1, one channel, 48000 Hz, 96000 bytes a second (48000 × 2),
		// block align 2 and 16 bits.
		b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1).putInt(48000).putInt(96000)
			.putShort((short) 2).putShort((short) 16);
		// Data chunk length: the sample bytes that follow.
		b.putInt(0x61746164).putInt(pcm.length * 2);
		for (short s : pcm) b.putShort(s);
		Path file = Files.createTempFile("voice", ".wav");
		// The file is removed when the JVM exits.
		file.toFile().deleteOnExit();
		Files.write(file, b.array());
		return file;
	}
}
