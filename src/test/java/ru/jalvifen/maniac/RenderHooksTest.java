/*
 * Calls the client-side classes that each mixin hands its work to, with the arguments the mixin
 * would build, on a live round of the example hospital. One client shares the server's process, so
 * its state is read on the server thread through this class's own onServer. round joins the local
 * player only when none is playing, adds a modded second doctor and starts a SILENCE night.
 * endRound ends the round, removes the maniac and lets two ticks pass before the players leave.
 * Each test builds render states and draw calls by hand and checks the positions, flags and
 * recorded text the mod produces from them.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.joml.Vector4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_10055;
import net.minecraft.class_10090;
import net.minecraft.class_11659;
import net.minecraft.class_11971;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1632;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_22;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2625;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3966;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_9209;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;
import ru.jalvifen.maniac.client.Disguises;
import ru.jalvifen.maniac.client.HeldProps;
import ru.jalvifen.maniac.client.HiddenBodies;
import ru.jalvifen.maniac.client.HospitalMapLabels;
import ru.jalvifen.maniac.client.Items;
import ru.jalvifen.maniac.client.Outfits;
import ru.jalvifen.maniac.client.PropPick;
import ru.jalvifen.maniac.client.PsihFog;
import ru.jalvifen.maniac.client.PsihSounds;
import ru.jalvifen.maniac.client.SignStyles;
import ru.jalvifen.maniac.client.model.ManiacModel;
import ru.jalvifen.maniac.client.model.ManiacRenderer;
import standin.Launcher;

/**
 * The mod classes each mixin hands on to, called as the mixin would on what a round in the example hospital
 * set up, seen from the local client (rh_amy; rh_bob is a second doctor, whose client has the mod too).
 */
class RenderHooksTest {
	/**
	 * Packed light value passed to both the sign and the map rendering calls.
	 */
	private static final int LIGHT = 0xF000F0;
	/**
	 * The running server, set again before every test by round.
	 */
	private MinecraftServer server;
	// The local player: rh_amy, or whoever an earlier test left playing on the client.
	private String me = "rh_amy";
	/**
	 * True only if this class joined the local player, so endRound makes him leave only in that
	 * case.
	 */
	private boolean joined;

	@BeforeEach
	void round() {
		server = Host.start();
		// An earlier test may have left a player on the client; that player is reused instead of
		// joining rh_amy.
		joined = Launcher.localPlayer() == null;
		if (joined) console("player " + me + " join");
		// Reads the name back so that me is right in both cases.
		me = Launcher.localPlayer().method_5820();
		// Joined as modded, so the server treats rh_bob's client as having the mod, which the
		// disguise test waits for.
		console("player rh_bob join modded");
		console("psihnight SILENCE");
		console("function example:start_game");
	}

	@AfterEach
	void endRound() {
		console("scoreboard players set $game_active maniac_cure 0");
		console("psihmaniac despawn");
		// A tick out of the round: the fallen stand up again, the hidden come out.
		console("wait 2");
		console("player rh_bob leave");
		if (joined) console("player " + me + " leave");
	}

	// AvatarRendererMixin, PlayerPoseMixin, EntityRideMixin, PickMixin: bodies in a locker, fallen and carried.
	@Test
	void hiddenFallenAndCarriedBodies() {
		hide("rh_bob", "69.5 6 73.5", "68 6 73");
		// Builds rh_bob's render state the way the renderer does, then lets HiddenBodies move and
		// pose it as the avatar renderer mixin would.
		class_10055 stowed = onServer(() -> {
			class_742 bob = seen("rh_bob");
			class_10055 state = (class_10055) client().method_1561().method_72977(bob, 1f);
			HiddenBodies.place(bob, state);
			return state;
		});
		// Standing in the locker's block, 0.12 toward its door.
		assertEquals(6.0, stowed.field_53326, 1e-9);
		// The locker block's centre is (68.5, 73.5), so a horizontal distance of 0.12 from it is
		// the shift toward the door.
		assertEquals(0.12, Math.hypot(stowed.field_53325 - 68.5, stowed.field_53327 - 73.5), 1e-9);
		assertEquals(class_4050.field_18076, stowed.field_53465);
		// The look dealt at the round's start is patched over his skin.
		class_2960 body = onServer(() -> Outfits.apply(player("rh_bob").method_5667(), seen("rh_bob").method_52814())
				.comp_1626().comp_3627());
		// The outfit's body texture replaces the skin texture, so its path must lie under
		// entity/doctor/.
		assertTrue(body.method_12832().startsWith("entity/doctor/"), body.toString());
		console("player rh_bob sneak true");
		console("wait 2");
		console("player rh_bob sneak false");

		console("psihsanity " + me + " fall");
		console("wait 2");
		// Both the server's player and the client's own player must show the fall, while rh_bob as
		// the client sees him must not.
		assertTrue(onServer(() -> Downed.isDowned(player(me)) && Downed.isDowned(client().field_1724)));
		assertFalse(onServer(() -> Downed.isDowned(seen("rh_bob"))));

		// Carried from the corridor: on the maniac's shoulder, 0.45 up, 0.25 aside and 0.45 back.
		console("tp @e[type=minecraft:vindicator] 50.5 6 85.5");
		console("psihmaniac carry rh_bob");
		class_1632 maniac = ManiacManager.active();
		class_243 shoulder = onServer(() -> {
			assertTrue(Carry.onShoulder(player("rh_bob")));
			// The shoulder point relative to the maniac's position, so the check does not depend
			// on where he stands.
			return Carry.shoulder(maniac).method_1020(maniac.method_73189());
		});
		assertEquals(0.45, shoulder.field_1351, 1e-9);
		// Only the horizontal length is checked, √(0.25² + 0.45²) ≈ 0.515, because the split
		// between x and z depends on which way the maniac faces.
		assertEquals(Math.hypot(0.25, 0.45), Math.hypot(shoulder.field_1352, shoulder.field_1350), 1e-9);
		// One tick for the carry to reach the client's copy of rh_bob.
		console("wait 1");
		class_1297[] picked = onServer(() -> {
			class_742 bob = seen("rh_bob");
			assertTrue(Carry.onShoulder(bob));
			// Aimed at him, she targets the one carrying him.
			client().field_1765 = new class_3966(bob, bob.method_73189());
			PropPick.adjust(1f);
			// PropPick must rewrite both the crosshair hit and the targeted entity; the test
			// asserts each of them separately.
			return new class_1297[] {((class_3966) client().field_1765).method_17782(), client().field_1692};
		});
		assertSame(maniac, picked[0]);
		assertSame(maniac, picked[1]);
		// The maniac is drawn by ManiacRenderer, in its carrying pose.
		assertTrue(onServer(() -> client().method_1561().method_3953(maniac) instanceof ManiacRenderer
				&& client().method_1561().method_72977(maniac, 1f) instanceof ManiacModel.State s && s.carrying));
	}

	// FogRendererMixin and SoundPacketMixin: the round's fog, and the maniac's voice played by the client itself.
	@Test
	void theRoundsFogAndTheManiacsVoice() {
		// The round's state reaches the client at most 11 ticks after the start; it fades in by 0.04 a tick.
		console("wait 30");
		// PsihFog.apply changes the colour vector in place and sets its own start and end fields,
		// so all of them are read back in the same task.
		float[] fog = onServer(() -> {
			assertTrue(PsihFog.applies());
			Vector4f color = new Vector4f(0.5f, 0.6f, 0.7f, 1f);
			PsihFog.apply(color, 0f, 96f);
			return new float[] {ru.jalvifen.maniac.client.ClientState.inGame, PsihFog.start, PsihFog.end, color.x, color.w};
		});
		// At most 11 ticks of delay leaves at least 19 ticks of fading: 19 × 0.04 = 0.76, above
		// the 0.5 checked here.
		assertTrue(fog[0] > 0.5f, "the round's presence has faded in: " + fog[0]);
		// Blended from vanilla's 96 toward the round's far end of at most 22.
		assertTrue(fog[2] <= 96f - (96f - 22f) * fog[0] + 1e-3f, "fog end " + fog[2]);
		assertTrue(fog[1] < fog[2]);
		assertTrue(fog[3] < 0.5f, "darker fog");
		// The fog darkens the colour but must keep its alpha at 1.
		assertEquals(1f, fog[4]);

		class_1632 maniac = ManiacManager.active();
		class_243 at = maniac.method_73189();
		// Only the roar at the maniac's own position returns true; the same sound 10 blocks away,
		// or another sound id, returns false.
		assertTrue(onServer(() -> PsihSounds.serverVoice("maniac.roar", at, 1f, 1f)));
		assertFalse(onServer(() -> PsihSounds.serverVoice("maniac.roar", at.method_1031(10, 0, 0), 1f, 1f)));
		assertFalse(onServer(() -> PsihSounds.serverVoice("maniac.whistle", at, 1f, 1f)));
	}

	// HeldPropsMixin and LootNameMixin: the flashlight and the keys are drawn and named by the mod.
	@Test
	void heldPropsAndLootNames() {
		console("psihflash give " + me);
		// One tick for the given item to reach the client's inventory, which is searched below.
		console("wait 1");
		class_1799 flashlight = onServer(() -> find(client().field_1724.method_31548(), Flashlight::is));
		assertTrue(HeldProps.handles(flashlight));
		assertEquals("Фонарик", Items.lootName(flashlight).getString());
		assertTrue(HeldProps.handles(Items.key(0)));
		// Key 0 is named after the first entry of KEY_NAMES.
		assertEquals("Ключ от " + Items.KEY_NAMES.getFirst(), Items.lootName(Items.key(0)).getString());
		class_1799 plain = new class_1799(class_1802.field_8408);
		// An ordinary item is left to vanilla: not handled, and no loot name.
		assertFalse(HeldProps.handles(plain));
		assertNull(Items.lootName(plain));
	}

	// SignRendererMixin and MapRendererMixin: a painted sign as a plate with its lines, the plan with its rooms.
	@Test
	void signsAndMapLabels() {
		// Records the submitted draw calls as text lines, which both halves of the test search for
		// their labels.
		class_11659.Recorder out = new class_11659.Recorder();
		assertTrue(onServer(() -> {
			class_2338 pos = new class_2338(49, 3, 44);
			// A sign of the example world, read from the client's level.
			class_2625 sign = (class_2625) client().field_1687.method_8321(pos);
			class_11971 state = new class_11971();
			// Fills the state with what the sign renderer would extract: position, block state,
			// light and both sides' text.
			state.field_62673 = pos;
			state.field_62674 = client().field_1687.method_8320(pos);
			state.field_62676 = LIGHT;
			state.field_62739 = sign.method_49853();
			state.field_62740 = sign.method_49854();
			// True when SignStyles drew the sign itself.
			return SignStyles.submit(state, new class_4587(), out);
		}));
		String sign = String.join("\n", out.records());
		assertTrue(sign.contains("text \"ПУЛЬТ\"") && sign.contains("text \"ОХРАНЫ\""), sign);

		console("psihmap give " + me);
		console("wait 1");
		// Cleared so that the sign's records cannot satisfy the map's checks.
		out.clear();
		onServer(() -> {
			class_1799 map = find(client().field_1724.method_31548(), HospitalMap::is);
			// The map id component of the held map; the same id names the texture and looks up the
			// map state on the server.
			class_9209 id = map.method_58694(class_9334.field_49646);
			// What the map renderer extracts: the texture of that map and its markers.
			class_10090 state = new class_10090();
			state.field_53638 = class_2960.method_60656("map/" + id.comp_2315());
			// Copies every decoration's x, z and optional name into a marker, as the renderer's
			// extraction does.
			for (class_22.Decoration d : server.method_30002().method_17891(id).decorations()) {
				class_10090.class_10091 marker = new class_10090.class_10091();
				marker.field_53641 = d.x();
				marker.field_53642 = d.z();
				marker.field_53645 = d.name().orElse(null);
				state.field_53639.add(marker);
			}
			// beforeRender runs first on the same state, then render draws the labels into the
			// recorder.
			HospitalMapLabels.beforeRender(state);
			HospitalMapLabels.render(state, new class_4587(), out, false, LIGHT);
			return null;
		});
		// She stands on the first floor (the plan's floor 2): its ward rooms are labelled, the ground floor's hall
		// is not, and the small doctors' room is too small to label on the whole-floor plan.
		String plan = String.join("\n", out.records());
		assertTrue(plan.contains("text \"Палата 1\"") && plan.contains("text \"Палата 2\""), plan);
		assertFalse(plan.contains("Приёмный покой"), plan);
		// The doctors' room is left out even though it is on this floor.
		assertFalse(plan.contains("Ординаторская"), plan);
	}

	// DisguiseRenderMixin: while the maniac, awake, wears rh_bob's face, the client draws a stand-in of rh_bob in his
	// place.
	@Test
	void aDisguisedManiacIsDrawnAsItsStandIn() {
		class_1632 maniac = ManiacManager.active();
		// Created, positioned and added on the server thread, where the client's level is read in
		// this setup.
		class_1632 copy = onServer(() -> {
			// The client's own copy of the maniac under the server's entity id, as the spawn packet makes it (this
			// host's client level otherwise shows the server's entity itself, which lives in the server's level).
			class_1632 c = new class_1632(class_1299.field_6117, client().field_1687);
			// Uses the server entity's id, so the id-based removal in finally hits this copy.
			c.method_5838(maniac.method_5628());
			c.method_5814(maniac.method_23317(), maniac.method_23318(), maniac.method_23321());
			client().field_1687.method_53875(c);
			return c;
		});
		// The finally takes the copy out of the client's level even when an assertion fails.
		try {
			// Sends the maniac toward that point, so it is awake before the disguise.
			console("psihdevgo 74.5 6 61.5");
			// Away in the lobby: a disguise is dropped while the real one is in the prey's sight.
			console("player rh_bob move 10.5 1 21.5");
			// Waits up to 25 ticks for the server to record that rh_bob's client has the mod,
			// which the disguise needs.
			assertTrue(Play.waitFor(25, () -> ManiacSounds.modded(player("rh_bob"))), "rh_bob's client has the mod");
			assertTrue(console("psihmaniac disguise rh_bob").contains("disguised as rh_bob"));
			console("wait 2");
			class_742 puppet = assertInstanceOf(class_742.class, onServer(() -> Disguises.standIn(copy)));
			assertEquals("rh_bob", puppet.method_7334().name());
			assertTrue(puppet.method_73189().method_1022(copy.method_73189()) < 1e-6);
			assertNull(onServer(() -> Disguises.standIn(seen("rh_bob"))));
		} finally {
			onServer(() -> {
				// Removes the copy by its id from the client's level.
				client().field_1687.method_2945(copy.method_5628(), class_1297.class_5529.field_26999);
				return null;
			});
		}
	}

	// Moves there and holds use on the locker until its door gives (a jammed door is pulled again).
	private void hide(String name, String at, String locker) {
		console("player " + name + " move " + at);
		// At most four tries of holding use for 22 ticks and then waiting 20; the loop stops as
		// soon as the player is hidden.
		for (int i = 0; i < 4 && !onServer(() -> Hiding.isHidden(player(name))); i++) {
			console("player " + name + " use " + locker + " hold 22");
			console("wait 20");
		}
		// Fails with the player's name when the door never gave.
		assertTrue(onServer(() -> Hiding.isHidden(player(name))), name + " hides");
	}

	private static class_1799 find(class_1661 inventory, Predicate<class_1799> what) {
		// Returns the first matching stack and fails the test when no slot matches.
		for (int i = 0; i < inventory.method_5439(); i++) {
			if (what.test(inventory.method_5438(i))) return inventory.method_5438(i);
		}
		throw new AssertionError("not in the inventory");
	}

	private static class_310 client() {
		return class_310.method_1551();
	}

	private class_3222 player(String name) {
		// Null when no player of that name is online.
		return server.method_3760().method_14566(name);
	}

	// That player as the local client sees him.
	private class_742 seen(String name) {
		// Looks up the client's entity by the server player's UUID; the cast fails if that entity
		// is not a class_742.
		return (class_742) client().field_1687.method_18470(player(name).method_5667());
	}

	// Client and server share the server thread here: the client's state is read there.
	private <T> T onServer(Supplier<T> read) {
		try {
			// Blocks until the task has run on the server thread; the cause of an
			// ExecutionException is rethrown, so an assertion that failed inside keeps its own
			// message.
			return server.submit(read).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new AssertionError(e.getCause() != null ? e.getCause() : e);
		}
	}
}
