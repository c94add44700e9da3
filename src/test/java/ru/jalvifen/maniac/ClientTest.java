/*
 * Runs the integrated client beside the test server and checks the round from the client's side.
 * join and leave bracket every test: the local player joins only if none is there yet, and leave
 * undoes what a test may have left behind (a round, the maniac, an open screen, extra players).
 * Most checks go through deliver, which sends one payload from the server, lets the client take it
 * and reads client state, all in one server-thread task. Other checks use console commands that
 * press keys, click, and print the HUD or a screen. until and hudWith wait tick by tick for state
 * the client reaches on its own clock.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_10090;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1632;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_344;
import net.minecraft.class_364;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_5498;
import net.minecraft.class_745;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;
import ru.jalvifen.maniac.client.ClientPeek;
import ru.jalvifen.maniac.client.ClientState;
import ru.jalvifen.maniac.client.Delirium;
import ru.jalvifen.maniac.client.Disguises;
import ru.jalvifen.maniac.client.GuideScreen;
import ru.jalvifen.maniac.client.HideCam;
import ru.jalvifen.maniac.client.HidingOverlay;
import ru.jalvifen.maniac.client.HospitalMapLabels;
import ru.jalvifen.maniac.client.InventoryLook;
import ru.jalvifen.maniac.client.Items;
import ru.jalvifen.maniac.client.MenuScreen;
import ru.jalvifen.maniac.client.Outfits;
import ru.jalvifen.maniac.client.PsihSounds;
import ru.jalvifen.maniac.client.RoundState;
import ru.jalvifen.maniac.client.Scares;
import ru.jalvifen.maniac.client.SecurityCam;
import ru.jalvifen.maniac.client.StashHud;
import ru.jalvifen.maniac.net.FxNet;
import ru.jalvifen.maniac.net.PsihNet;
import ru.jalvifen.maniac.net.PsihSync;
import standin.ClientHost;
import standin.Launcher;

/**
 * The integrated client (PsihClient) as the launcher runs it: what the server sends fills the client's
 * state, the HUD draws it, keys open the screens whose buttons answer the server, and the client's ticks act.
 * The local player is cl_amy (or whoever an earlier test left on the client); cl_ben is a doctor without the mod,
 * cl_dan one with it (a remote client).
 */
class ClientTest {
	private MinecraftServer server;
	private String me;
	/**
	 * True when this test joined the local player; leave logs that player out only then, so a
	 * player left by an earlier test stays for the next one.
	 */
	private boolean joined;
	// What the join printed (with the first ticks after it), when this test joined the local player.
	private String joinOutput = "";
	/**
	 * Extra players joined during a test; leave logs them out.
	 */
	private final List<String> others = new ArrayList<>();

	@BeforeEach
	void join() {
		server = Host.start();
		// A local player left by an earlier test is reused under its own name rather than joined
		// again.
		joined = Launcher.localPlayer() == null;
		if (joined) joinOutput = console("player cl_amy join") + console("wait 3");
		me = Launcher.localPlayer().method_5820();
		// A game state reaches the client every 10 ticks: from then on it knows it is on the mod's server.
		console("wait 12");
	}

	@AfterEach
	void leave() {
		console("scoreboard players set $game_active maniac_cure 0");
		console("psihmaniac despawn");
		// Any open screen is closed on the server thread before the ticks that follow, so the next
		// test does not start inside a screen.
		if (client().field_1755 != null) onServer(() -> { client().method_1507(null); return null; });
		// 12 ticks is longer than the 10-tick game-state period, so the client sees the ended
		// round before players leave.
		console("wait 12");
		for (String name : others) console("player " + name + " leave");
		if (joined) console("player " + me + " leave");
	}

	// Every S2C payload of PsihNet and FxNet has a client receiver, and each, sent by the server through its
	// codec, lands in the client class that keeps it.
	@Test
	void everyServerPayloadFillsTheClientState() throws Exception {
		// The registry's implementation is needed for isRegistered, which tells server-to-client
		// payloads apart from the client-to-server ones (such as StashTap) that are declared in
		// the same classes.
		var s2c = (PayloadTypeRegistry.Impl) PayloadTypeRegistry.playS2C();
		Set<class_2960> receivers = ClientPlayNetworking.getGlobalReceivers();
		int payloads = 0;
		for (Class<?> owner : List.of(PsihNet.class, FxNet.class)) {
			// Every nested class that implements the payload interface counts; its static TYPE
			// field gives the id.
			for (Class<?> c : owner.getDeclaredClasses()) {
				if (!class_8710.class.isAssignableFrom(c)) continue;
				class_2960 id = ((class_8710.class_9154<?>) c.getField("TYPE").get(null)).comp_2242();
				if (!s2c.isRegistered(id)) continue;
				payloads++;
				assertTrue(receivers.contains(id), id + " has no client receiver");
			}
		}
		// Pins the number of server-to-client payloads, so adding or removing one without updating
		// this test fails here.
		assertEquals(34, payloads);

		UUID self = player().method_5667();
		long start = net.minecraft.class_156.method_658();
		// A UUID derived from the name cl_ghost, a player who is not online, used as the occupant
		// of a hiding spot.
		UUID ghost = UUID.nameUUIDFromBytes("cl_ghost".getBytes(StandardCharsets.UTF_8));
		class_2338 spot = new class_2338(601, 6, 601);
		// Each deliver sends one payload and reads the fields it should set; Threat(2, 0.5, 5)
		// must leave threat 2, closeness 0.5 and maniacState 5.
		assertEquals(List.of(2, 0.5f, 5), deliver(new PsihNet.Threat((byte) 2, 0.5f, (byte) 5),
				() -> List.of(ClientState.threat, ClientState.closeness, ClientState.maniacState)));
		// The bit masks 0b101 and 0b11 come back as the ints 5 and 3.
		assertEquals(List.of(true, 5, 3, "cl_ghost"), deliver(new PsihNet.GameState(false, 0b101, 0b11, 0, false, "cl_ghost", 7f),
				() -> List.of(RoundState.onServer, ClientState.game.keys(), ClientState.game.ingredients(), ClientState.game.partner())));
		assertEquals(List.of("doctors", 1200), deliver(new PsihNet.RoundEvent("end", "doctors", 0, 1200, 3, 1, 2),
				() -> List.of(RoundState.end.winner(), RoundState.end.durationTicks())));
		assertEquals(List.of(Difficulty.Level.HARD, true, true), deliver(new PsihNet.LobbySettings("hard", true),
				() -> List.of(RoundState.difficulty, RoundState.darkness, RoundState.settingsKnown)));
		assertEquals(List.of(0.7f, 0.4f, true), deliver(new PsihNet.Stealth(0.7f, 0.4f, true),
				() -> List.of(ClientState.noiseTarget, ClientState.awarenessTarget, ClientState.suspicious)));
		assertEquals(true, deliver(new PsihNet.PowerState(true, 1, 4, 10f, 6f, 20f), () -> ClientState.powerOff));
		assertEquals(List.of(10.5, class_2350.field_11034, 0b0101, 2, true), deliver(new PsihNet.PanelState(10.5f, 7f, 20.5f, 3, 0b0101, 2, false),
				() -> List.of(ClientState.panelX, ClientState.panelFacing, ClientState.litWings, ClientState.panelFault, ClientState.hasPanel)));
		assertEquals(List.of(new PsihNet.Door((byte) 2, 1f, 2f, 3f)), deliver(new PsihNet.Doors(List.of(new PsihNet.Door((byte) 2, 1f, 2f, 3f))),
				() -> ClientState.doors));
		assertEquals(5, deliver(new PsihNet.KeyRing(5), () -> ClientState.keyTotal));
		deliver(new PsihNet.KeyRing(7), () -> null);
		assertEquals(List.of(new PsihNet.DrawerBox(1f, 2f, 3f)), deliver(new PsihNet.ShutDrawers(List.of(new PsihNet.DrawerBox(1f, 2f, 3f))),
				() -> ClientState.drawers));
		assertEquals(List.of(new PsihNet.DrawerBox(4f, 5f, 6f)), deliver(new PsihNet.OpenDrawers(List.of(new PsihNet.DrawerBox(4f, 5f, 6f))),
				() -> ClientState.drawerHandles));
		assertEquals(Set.of(spot), deliver(new PsihNet.Wrecked(List.of(spot)), () -> ClientState.wrecked));
		assertEquals(List.of(0.3f, -1), deliver(new PsihNet.SanityState(0.3f, (byte) -1), () -> List.of(ClientState.sanity, ClientState.sanityTrend)));
		assertEquals(Set.of("cl_ghost"), deliver(new PsihNet.Captives(List.of(new PsihNet.Captive("cl_ghost", 400, 0.2f, 0.1f))),
				() -> Capture.clientTied));
		assertNotNull(deliver(new PsihNet.Outfits(List.of(new PsihNet.Outfit(self, (byte) 1))),
				() -> Outfits.apply(self, client().method_1562().method_2871(self).method_52810())));
		// Camera index 1 of two draws "CAM 2" and the second camera's name upper-cased (Подвал as
		// ПОДВАЛ): the index is zero-based in the payload and one-based on screen.
		String cams = hudOf(new PsihNet.CameraView(true, 1, List.of(new PsihNet.Cam("Холл", 40f, 3f, 40f, 0f, 20f),
				new PsihNet.Cam("Подвал", 50f, 3f, 50f, 90f, 20f))));
		assertTrue(cams.contains("CAM 2") && cams.contains("ПОДВАЛ"), cams);
		assertEquals(false, deliver(new PsihNet.CameraView(false, 0, List.of()), SecurityCam::active));
		assertEquals(List.of("cl_ghost", true), deliver(new PsihNet.PostState("cl_ghost", true), () -> List.of(ClientState.postGuard, ClientState.postTalking)));
		assertEquals(Set.of(spot), deliver(new PsihNet.Barricaded(List.of(spot)), () -> Barricades.clientDoors));
		assertEquals(Set.of(4242), deliver(new PsihNet.Beams(List.of(4242)), ClientPeek::beams));
		// A map whose view the server sent gives its markers' names to the labels drawn over it.
		class_10090 map = new class_10090();
		// Map 4343 is named both in the texture id and in the MapView below. Its single marker has
		// a name before beforeRender and none after it.
		map.field_53638 = class_2960.method_60656("map/4343");
		map.field_53639.add(new class_10090.class_10091());
		map.field_53639.getFirst().field_53645 = class_2561.method_43470("выход");
		deliver(new PsihNet.MapView(4343, 1, true, 10, 20), () -> {
			HospitalMapLabels.beforeRender(map);
			return null;
		});
		assertNull(map.field_53639.getFirst().field_53645);
		assertEquals(true, deliver(new PsihNet.Scare(1, 600f, 6f, 600f), Scares::recentSting));
		assertEquals(List.of(true, 1, 3), deliver(new PsihNet.TrapState(true, 1, 3),
				() -> List.of(ClientState.trapCaught, ClientState.trapPresses, ClientState.trapNeeded)));
		assertEquals(true, deliver(new PsihNet.StashState(true, 0.5f, 4, 0, "ящик"), ClientPeek::stashActive));
		// Inactive, with Integer.MIN_VALUE in the third field, is the "no stash" form this class
		// also uses for clean-up.
		assertEquals(false, deliver(new PsihNet.StashState(false, 0f, Integer.MIN_VALUE, 0, ""), ClientPeek::stashActive));
		assertEquals(List.of(true, 0.6f), deliver(new PsihNet.Flash(true, 0.6f), () -> List.of(ClientState.flashOn, ClientState.flashCharge)));
		assertEquals(List.of(true, true), deliver(new PsihNet.HideState(true, 0, spot, 2), () -> List.of(HidingOverlay.hidden, HideCam.hidden())));
		assertEquals(List.of(false, false), deliver(new PsihNet.HideState(false, 0, spot, 2), () -> List.of(HidingOverlay.hidden, HideCam.hidden())));
		assertEquals(true, deliver(new PsihNet.HiddenSpots(List.of(new PsihNet.Hidden(ghost, 0, spot, 2))), () -> ClientPeek.occupied(spot, self)));
		// ClientPeek.field reads the private field by name. The hush is kept as an end time on the
		// client's clock, so it must be at least 1500 past start, which was read before sending.
		long hushed = deliver(new PsihNet.ManiacHush(1500), () -> (Long) ClientPeek.field(PsihSounds.class, "serverLockUntil"));
		assertTrue(hushed >= start + 1500);
		assertTrue(deliver(new FxNet.Debuff((byte) 0, 100), () -> (Long) ClientPeek.field(Delirium.class, "slowUntil")) > 0);
		// A zero-length Debuff sets slowUntil to -1, not to a time in the past.
		assertEquals(-1L, deliver(new FxNet.Debuff((byte) 0, 0), () -> ClientPeek.field(Delirium.class, "slowUntil")));
		assertEquals(Set.of("cl_ghost"), deliver(new FxNet.FallenList(List.of(new FxNet.Fallen("cl_ghost", 600, 0.3f))), () -> Downed.clientFallen));
		assertEquals(Set.of(), deliver(new FxNet.FallenList(List.of()), () -> Downed.clientFallen));
		assertEquals(List.of("cl_ghost", 0.4f), deliver(new FxNet.CarryState("cl_ghost", 0.4f, 0, 0, 0),
				() -> List.of(Carry.clientCarried, Carry.clientStruggle)));
		// An empty name clears the carry state again; nothing is read back.
		deliver(new FxNet.CarryState("", 0f, 0, 0, 0), () -> null);
		assertEquals(new FxNet.Struggle(3, 2, 350, 5, 0), deliver(new FxNet.Struggle(3, 2, 350, 5, 0), () -> ClientState.struggle));
		// OpenScreen opens the guide, on its escape recipe tab for "recipe".
		assertInstanceOf(GuideScreen.class, deliver(new PsihNet.OpenScreen("recipe"), () -> client().field_1755));
		assertTrue(console("client screen").contains("text \"ПОБЕГ\""));

		// What this test set on the client goes back to what the server says.
		deliver(new PsihNet.LobbySettings(Difficulty.selected().id, Difficulty.darkness()), () -> null);
		deliver(new PsihNet.Captives(List.of()), () -> null);
		deliver(new PsihNet.HiddenSpots(List.of()), () -> null);
		deliver(new PsihNet.TrapState(false, 0, 0), () -> null);
		deliver(new PsihNet.PostState("", false), () -> null);
	}

	// In a round of the example hospital, the HUD draws what the server's actions sent: the lobby hint, the
	// intro, the objective and the countdown, a toast for a found escape item, a scare, the blackout objective,
	// the CCTV overlay, the hiding prompt, the captive card and the end screen.
	@Test
	void theHudDrawsTheRoundTheServerRuns() {
		// cl_ben joins without the mod to make a second doctor; the 12 ticks let a game state
		// reach the client before the lobby hint is checked.
		joinOther("cl_ben");
		console("wait 12");
		assertTrue(hud().contains("H — ИГРОКИ И УПРАВЛЕНИЕ"));
		// A quiet night (no blackout, traps or far starts), so the round goes the same way every time.
		console("psihnight SILENCE");
		console("function example:start_game");
		// The intro runs 5.2 s by the client's clock: its title shows from 0.7 s, the objective after it.
		assertTrue(until(() -> RoundState.introAt >= 0 && ClientState.active()), "the round never reached the client");
		hudWith("ВЫ — ВРАЧИ", "ЭТА НОЧЬ: МЁРТВАЯ ТИШИНА");
		hudWith("text \"СОБЕРИТЕ ВСЁ ДЛЯ ПОБЕГА\"", "маньяк проснётся через", "рассудок");

		// An escape item picked up: the next game state brings it, and a toast says so.
		onServer(() -> player().method_31548().method_7394(new class_1799(PsihSync.INGREDIENTS.get(0))));
		hudWith(Items.INGREDIENT_NAMES.get(0), "Для побега: 1/6");

		console("psihscare jump " + me);
		hudWith("jalvifen_maniac:textures/gui/jumpscare.png");

		console("psihpower cut");
		console("wait 12");
		// 0/4 means none of the panel's switches is up yet; the wait lets the power state reach
		// the HUD.
		assertTrue(hud().contains("ПОДНИМИТЕ РУБИЛЬНИКИ НА ЭЛЕКТРОЩИТЕ · 0/4"));
		console("psihpower restore");

		console("tp " + me + " 44.5 1 46.5");
		console("player " + me + " use-entity psih_post_box");
		console("wait 2");
		String cctv = hud();
		// Using the post box opens the CCTV view: the HUD draws CAM 1 and no longer shows the
		// objective.
		assertTrue(cctv.contains("text \"CAM 1\"") && !cctv.contains("Текущее задание:"), cctv);
		// A sneak press leaves the camera; sneak is released afterwards so the key is not still
		// down for later steps.
		console("player " + me + " sneak true");
		console("wait 3");
		console("player " + me + " sneak false");

		console("tp " + me + " 70.5 6 73.5");
		// Facing yaw 90 from 70.5 6 73.5 looks at the locker at 68 6 73 that hide() uses, where
		// the hiding prompt appears.
		console("player " + me + " look 90 20");
		console("wait 2");
		assertTrue(hud().contains("зажми, чтобы спрятаться"));

		console("psihmaniac chain " + me);
		console("wait 3");
		assertTrue(hud().contains("ВАС ПРИКОВАЛИ"));

		// The end screen is forced with psihui event rather than by playing the round out.
		console("psihui event doctors " + me);
		hudWith("ВРАЧИ ВЫБРАЛИСЬ", "ОГЛУШЕНИЙ");
		// The ingredient found earlier is taken away again, so the next test's count starts at 0.
		removeIngredients();
	}

	// H opens MenuScreen in the lobby; its difficulty, darkness and start buttons send LobbyAction, and the
	// server's answer comes back; /psihui open shows GuideScreen; in a round the inventory wears InventoryLook.
	@Test
	void theGuideKeyOpensTheMenuWhoseButtonsAnswerTheServer() {
		console("client key H");
		assertInstanceOf(MenuScreen.class, client().field_1755);
		String menu = console("client screen");
		assertTrue(menu.contains("text \"Начать игру\"") && menu.contains("text \"лобби\"") && menu.contains("text \"" + me + "\""), menu);

		// at() gives a point just inside the label, so the click lands on its button. The click's
		// output, together with the next 2 ticks, must show lobby_action arriving from this
		// player.
		String asked = console("client click " + at(menu, "Сложная")) + console("wait 2");
		assertTrue(asked.contains("[payload <- " + me + "] jalvifen_maniac:lobby_action"), asked);
		assertEquals(Difficulty.Level.HARD, Difficulty.selected());
		assertEquals(Difficulty.Level.HARD, RoundState.difficulty);
		// A player changes the settings at most once a second.
		console("wait 20");
		console("client click " + at(menu, "Полная темнота"));
		console("wait 2");
		assertTrue(Difficulty.darkness() && RoundState.darkness);
		assertTrue(console("client screen").contains("text \"вкл\""));
		console("psihdark off");
		// Changes made through the console reach the client too, and they put the settings back to
		// normal and off for later tests.
		console("psihdifficulty normal");
		console("wait 2");
		assertFalse(Difficulty.darkness() || RoundState.darkness);
		assertEquals(Difficulty.Level.NORMAL, RoundState.difficulty);

		console("psihnight SILENCE");
		// With a silent night set first, the start button must send round_event to this player,
		// close the menu and make the game active.
		String started = console("client click " + at(menu, "Начать игру")) + console("wait 2");
		assertTrue(started.contains("[payload -> " + me + "] jalvifen_maniac:round_event"), started);
		assertNull(client().field_1755);
		assertTrue(onServer(() -> ManiacManager.gameActive(server)));

		console("psihui open guide " + me);
		console("wait 2");
		assertInstanceOf(GuideScreen.class, client().field_1755);
		assertTrue(console("client screen").contains("text \"ЦЕЛЬ\""));
		console("client key escape");
		assertNull(client().field_1755);

		// The inventory in a round: InventoryScreenMixin hands its background and labels to InventoryLook.
		int scale = client().method_22683().method_4495();
		try {
			onServer(() -> {
				client().method_22683().method_15997(1);
				return null;
			});
			// The screen is opened and drawn in one task, so no tick can change or close it in
			// between.
			String drawn = onServer(() -> {
				Inventory screen = new Inventory(client().field_1724);
				client().method_1507(screen);
				return screen.drawAsTheMixinDoes();
			});
			for (String text : List.of("ЗАДАЧИ", "Ключи", "Вещи для побега", "0/6", "памятка врача")) {
				assertTrue(drawn.contains("text \"" + text + "\""), drawn);
			}
		} finally {
			onServer(() -> {
				client().method_1507(null);
				client().method_22683().method_15997(scale);
				return null;
			});
		}
	}

	// Client ticks: Caps once per connection, the perspective lock, the flashlight's fresh press (and the
	// light it turns on: its FlashPass cone), the hide hold and hide camera, the security camera, the round's
	// sounds, the hallucination (Delirium) and the maniac's disguise (Disguises).
	@Test
	void theClientTicksActOnKeysAndState() {
		if (joined) {
			// Caps is counted in what the join printed only when this test did the join; the next
			// 10 ticks must not send it again.
			assertEquals(1, count(joinOutput, "[payload <- " + me + "] jalvifen_maniac:caps"), joinOutput);
			assertEquals(0, count(console("wait 10"), "jalvifen_maniac:caps"), "Caps is sent again only when it changes");
		}
		// On the mod's server the camera stays in first person; in creative the perspective key works.
		assertTrue(console("client key togglePerspective").contains("key.togglePerspective"));
		assertEquals(class_5498.field_26664, client().field_1690.method_31044());
		console("gamemode creative " + me);
		console("wait 2");
		console("client key togglePerspective");
		assertEquals(class_5498.field_26665, client().field_1690.method_31044());
		console("gamemode adventure " + me);
		console("wait 2");
		// Back in adventure, the view returns to first person without any key press.
		assertEquals(class_5498.field_26664, client().field_1690.method_31044());

		console("psihnight SILENCE");
		String started = console("function example:start_game") + console("wait 20");
		// The drone sound within 20 ticks of the start shows that the client's round sounds began.
		assertTrue(started.contains("[client sound] jalvifen_maniac:ambient.drone"), started);

		// Hide hold at a locker, then the hide camera inside it.
		console("tp " + me + " 70.5 6 73.5");
		console("player " + me + " look 90 20");
		console("client key use hold");
		console("wait 5");
		// Holding use for 5 ticks shows the hide hold and its prompt; after release, hide()
		// completes the entry, retrying if the door jams.
		assertTrue(ClientPeek.hideHolding());
		assertTrue(hud().contains("прячусь…"));
		console("client key use release");
		hide();
		assertTrue(HideCam.active() && HideCam.hidden());
		// Inside, the walking keys go dead, and the view (what CameraMixin asks HideCam) is in the locker.
		console("client key w hold");
		console("wait 2");
		// The forward key reads as not pressed while hidden, even though it is being held.
		assertFalse(client().field_1690.field_1894.method_1434());
		console("client key w release");
		// The pose is requested as CameraMixin would request it, with partial tick 1 and the
		// player's eyes and angles. It must end within 0.5 of 68.5 7.5 73.5, which is centred on
		// the locker block in x and z.
		assertTrue(until(() -> onServer(() -> HideCam.pose(client().field_1724, 1f, client().field_1724.method_33571(),
				client().field_1724.method_36454(), client().field_1724.method_36455()).pos()).method_1022(new class_243(68.5, 7.5, 73.5)) < 0.5),
				"the view never got into the locker");
		console("player " + me + " sneak true");
		console("wait 5");
		console("player " + me + " sneak false");
		assertFalse(HidingOverlay.hidden);
		// Out again: the view comes back to the player's eyes (frame by frame, as CameraMixin asks), then HideCam lets go.
		assertTrue(until(() -> onServer(() -> HideCam.pose(client().field_1724, 1f, client().field_1724.method_33571(),
				client().field_1724.method_36454(), client().field_1724.method_36455())) == null));
		assertFalse(HideCam.active());

		// The security camera: the view leaves the player for the camera, D moves to the next one.
		console("tp " + me + " 44.5 1 46.5");
		console("player " + me + " use-entity psih_post_box");
		console("wait 3");
		assertTrue(SecurityCam.active());
		class_243 first = onServer(() -> SecurityCam.pose(client().field_1724).pos());
		// The first camera must be more than 2 blocks from the player's eyes, so the view has
		// really left the player.
		assertTrue(first.method_1022(onServer(() -> player().method_33571())) > 2, first.toString());
		console("client key w hold");
		console("wait 2");
		assertFalse(client().field_1690.field_1894.method_1434());
		console("client key w release");
		console("client key d");
		// D must shift the view more than a block away from the first camera.
		assertTrue(until(() -> onServer(() -> SecurityCam.pose(client().field_1724).pos()).method_1022(first) > 1),
				"D did not move the view to the next camera");
		console("player " + me + " sneak true");
		console("wait 3");
		console("player " + me + " sneak false");
		assertFalse(SecurityCam.active());

		// A hallucination starts the delusion on the client.
		console("psihsanity " + me + " halluc");
		console("wait 2");
		// The hallucination must raise the client's voice level above 0; the clear command is then
		// sent.
		assertTrue(Delusions.voice > 0);
		console("psihsanity " + me + " clear");

		// The flashlight: the client's use counts only on a fresh press of the use key.
		console("psihflash give " + me);
		// Selects the hotbar slot holding the flashlight, found by searching slots 0 to 8 on the
		// server, or -1 if there is none.
		console("player " + me + " slot " + onServer(() -> {
			for (int i = 0; i < 9; i++) if (Flashlight.is(player().method_31548().method_5438(i))) return i;
			return -1;
		}));
		console("wait 2");
		console("client key use hold");
		assertEquals(class_1269.field_5812, clientUseItem());
		console("wait 5");
		// With the key held, the first use gives one result and a use 5 ticks into the same hold
		// gives the other. After release and 2 ticks the first result returns, because that is a
		// fresh press again.
		assertEquals(class_1269.field_5814, clientUseItem());
		console("client key use release");
		console("wait 2");
		assertEquals(class_1269.field_5812, clientUseItem());
		// What the client sends on a successful use: the server turns the light on, and FlashPass draws its cone
		// (it stays on for as few ticks as the switch allows: the client reads the light of its whole volume).
		console("player " + me + " use-item");
		console("wait 2");
		assertTrue(ClientState.flashOn);
		assertTrue(onServer(() -> ClientPeek.hasCone(client().field_1724)));
		console("wait 4");
		console("player " + me + " use-item");
		console("wait 2");
		assertFalse(ClientState.flashOn);
		// Slot 0 takes the flashlight out of the hand.
		console("player " + me + " slot 0");

		// The maniac in a doctor's look, forced once awake: refused while a doctor's client lacks the mod (cl_ben's),
		// done once every doctor's has it (cl_dan's, a remote client); each client tick the stand-in body follows him.
		console("player cl_dan join modded");
		others.add("cl_dan");
		joinOther("cl_ben");
		for (String name : List.of("cl_dan", "cl_ben")) {
			console("tag " + name + " add doctor");
			console("tag " + name + " add in_game");
		}
		console("psihdevgo 74.5 6 61.5");
		// Up to 25 ticks for the server to record cl_dan's client as modded.
		assertTrue(Play.waitFor(25, () -> ManiacSounds.modded(server.method_3760().method_14566("cl_dan"))));
		assertTrue(console("psihmaniac disguise cl_dan").contains("cl_ben has no mod, or an old one"));
		console("tag cl_ben remove doctor");
		// The first disguise is refused because cl_ben is a doctor without the mod. Once cl_ben's
		// doctor tag is removed, only modded doctors remain and the second attempt succeeds.
		assertTrue(console("psihmaniac disguise cl_dan").contains("disguised as cl_dan, going for " + me));
		console("wait 2");
		class_1632 maniac = onServer(ManiacManager::active);
		// The client's puppet for the disguised maniac must carry cl_dan's name and stand exactly
		// at the maniac's server position.
		class_1297 puppet = (class_1297) ClientPeek.field(Disguises.class, "puppet");
		assertInstanceOf(class_745.class, puppet);
		assertEquals("cl_dan", ((class_1657) puppet).method_7334().name());
		assertEquals(onServer(maniac::method_73189), puppet.method_73189());
		// A DisguiseLook for the maniac's entity id with true sets the puppet's crouching flag.
		assertEquals(true, deliver(new PsihNet.DisguiseLook(maniac.method_5628(), true, (byte) 1), () -> ClientPeek.field(Disguises.class, "crouching")));
		assertTrue(console("psihmaniac disguise stop").contains("[result] 1"));
		// Stopping the disguise removes the puppet within 5 ticks.
		assertTrue(Play.waitFor(5, () -> ClientPeek.field(Disguises.class, "puppet") == null));
	}

	// Rules: a click beside the buttons sends nothing; a second setting within a second is refused; H again
	// closes the menu; outside the lobby it offers no start and no settings.
	@Test
	void theMenuOffersTheLobbyOnlyInTheLobby() {
		console("client key H");
		String lobby = console("client screen");
		// 1 1 is the screen's top-left corner, away from every button, so nothing goes to the
		// server.
		String empty = console("client click 1 1") + console("wait 2");
		assertFalse(empty.contains("lobby_action"), empty);
		console("wait 20");
		console("client click " + at(lobby, "Сложная"));
		console("client click " + at(lobby, "Хардкор"));
		console("wait 2");
		// After the one-second gap, two settings are clicked back to back: Hard is taken, the
		// Hardcore click right after it is refused, and HARD stays.
		assertEquals(Difficulty.Level.HARD, Difficulty.selected());
		console("psihdifficulty normal");
		console("client key H");
		// H with the menu already open closes it.
		assertNull(client().field_1755);

		console("psihnight SILENCE");
		console("function example:start_game");
		console("wait 12");
		console("client key H");
		String menu = console("client screen");
		assertTrue(menu.contains("text \"идёт раунд\""), menu);
		// In a round, the menu says a round is running and shows neither the start button nor the
		// difficulty section.
		assertFalse(menu.contains("Начать игру") || menu.contains("СЛОЖНОСТЬ"), menu);
		console("client key escape");
		assertNull(client().field_1755);
	}

	// Rules: a screen that is open keeps H from opening the menu; an unknown OpenScreen opens the guide's first tab.
	@Test
	void theGuideKeyWaitsForOpenScreens() {
		console("psihui open nosuch " + me);
		console("wait 2");
		assertInstanceOf(GuideScreen.class, client().field_1755);
		assertTrue(console("client screen").contains("text \"ЦЕЛЬ\""));
		console("client key H");
		// H while the guide is open must not replace it with the menu; escape is then sent only if
		// some screen is still open.
		assertFalse(client().field_1755 instanceof MenuScreen);
		if (client().field_1755 != null) console("client key escape");
	}

	// Rules: StashTap goes out on a fresh jump press while a stash runs (what KeyboardInputMixin hands StashHud
	// each input tick), and the stash holds the player still; no stash, no tap.
	@Test
	void aStashTapIsAFreshJumpWhileTheStashRuns() {
		// With no stash running, holdStill(true) is false and nothing is sent.
		assertFalse(onServer(() -> StashHud.holdStill(true)));
		String idle = console("wait 2");
		assertFalse(idle.contains("stash_tap"), idle);
		// Starts a stash on the client; the inactive StashState at the end stops it.
		deliver(new PsihNet.StashState(true, 0.3f, 6, 0, ""), () -> null);
		String taps = captured(() -> {
			StashHud.holdStill(false);
			// A release comes first so the next press is fresh. Two presses in a row give one tap,
			// because the second is a held key and not a fresh one, yet it still holds the player.
			assertTrue(StashHud.holdStill(true));
			assertTrue(StashHud.holdStill(true));
		}) + console("wait 2");
		// Exactly one stash_tap must appear in what the task and the next 2 ticks printed.
		assertEquals(1, count(taps, "[payload <- " + me + "] jalvifen_maniac:stash_tap"), taps);
		deliver(new PsihNet.StashState(false, 0f, Integer.MIN_VALUE, 0, ""), () -> null);
	}

	// Rules: a game state toasts only what is new between two snapshots of a running round; the first is silent.
	@Test
	void toastsComeOnlyFromNewFindsInARound() {
		// A no-round state comes first, so the next snapshot is the round's first and stays
		// silent.
		deliver(new PsihNet.GameState(false, 0, 0, 0, false, "", 0f), () -> null);
		// The first running snapshot already has key bit 0 and makes no toast.
		assertEquals(0, deliver(new PsihNet.GameState(true, 0b1, 0, 0, false, "", 0f), ClientState.toasts::size));
		// The next snapshot adds key bit 1 (0b11), ingredient bit 0 and the exit: three toasts in
		// key, ingredient, exit order, and nothing for key bit 0, which was already known.
		List<String> titles = deliver(new PsihNet.GameState(true, 0b11, 0b1, 0, true, "", 0f),
				() -> ClientState.toasts.stream().map(ClientState.Toast::title).toList());
		assertEquals(List.of("Ключ " + Items.KEY_NAMES.get(1), Items.INGREDIENT_NAMES.get(0), "Выход открыт"), titles);
		// The next snapshot of the server's own (no round) puts things back.
		deliver(new PsihNet.GameState(false, 0, 0, 0, false, "", 0f), () -> null);
	}

	// Helpers

	private static class_310 client() {
		return ClientHost.client();
	}

	private class_3222 player() {
		return server.method_3760().method_14566(me);
	}

	private void joinOther(String name) {
		console("player " + name + " join");
		others.add(name);
	}

	private <T> T onServer(Supplier<T> read) {
		try {
			// Runs read on the server thread and waits for it; failures come back wrapped in
			// IllegalStateException, so the tests need no checked exceptions.
			return server.submit(read).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}

	// What a task on the server thread printed.
	private String captured(Runnable task) {
		// mark is the current end of the printed log, so since(mark) returns only what this task
		// printed.
		int mark = Host.mark();
		onServer(() -> {
			task.run();
			return null;
		});
		return String.join("\n", Host.since(mark));
	}

	// The server sends the payload to the local player; the client takes what arrived (as a frame does before
	// drawing), then the client state is read, all in one go so no tick comes between.
	private <T> T deliver(class_8710 payload, Supplier<T> read) {
		// The value is passed out through a list because the Runnable handed to captured returns
		// nothing.
		List<T> seen = new ArrayList<>(1);
		captured(() -> {
			ServerPlayNetworking.send(player(), payload);
			ClientHost.run(new String[] {"client", "hud"});
			seen.add(read.get());
		});
		return seen.getFirst();
	}

	// The HUD as drawn right after the payload arrived.
	private String hudOf(class_8710 payload) {
		return captured(() -> {
			ServerPlayNetworking.send(player(), payload);
			ClientHost.run(new String[] {"client", "hud"});
		});
	}

	private static String hud() {
		return console("client hud");
	}

	// Holding use on the locker at 68 6 73 until the player is in (its door jams now and then: let go, pull again).
	private void hide() {
		// At most 4 tries, each a 30-tick hold plus a 5-tick wait; it stops early once
		// HidingOverlay shows the player hidden.
		for (int i = 0; i < 4 && !HidingOverlay.hidden; i++) {
			console("player " + me + " use 68 6 73 hold 30");
			console("wait 5");
		}
	}

	// Lets the server (and the client with it) tick until the condition holds, at most 200 ticks: the client's fades
	// and transitions run by its clock, which ticks never run ahead of.
	private static boolean until(Supplier<Boolean> done) {
		// The condition is checked before each tick and once more after the last, so a condition
		// already true costs no tick and the 200th tick's result is still seen.
		for (int i = 0; i < 200; i++) {
			if (done.get()) return true;
			console("wait 1");
		}
		return done.get();
	}

	// Waits (as until does) for a HUD that draws all the parts.
	private static void hudWith(String... parts) {
		String[] drawn = {""};
		// The HUD is stored on every poll, so the failure message shows the last one drawn.
		assertTrue(until(() -> List.of(parts).stream().allMatch((drawn[0] = hud())::contains)), drawn[0]);
	}

	private class_1269 clientUseItem() {
		// Fires the use-item event with the client's own player and world, so the result is what
		// the registered handlers decide, without a trip to the server.
		return onServer(() -> UseItemCallback.EVENT.invoker().interact(client().field_1724, client().field_1687, class_1268.field_5808));
	}

	private void removeIngredients() {
		onServer(() -> {
			var inv = player().method_31548();
			for (int i = 0; i < inv.method_5439(); i++) {
				// Empties every slot that holds an escape ingredient, whatever its count.
				if (PsihSync.INGREDIENTS.contains(inv.method_5438(i).method_7909())) inv.method_5447(i, class_1799.field_8037);
			}
			return null;
		});
	}

	// A point inside the drawn text (a button's label), as "x y" for `client click`.
	private static String at(String screen, String text) {
		// Finds the label's x,y in the screen dump, where either may be negative or have decimals,
		// truncates each and adds 2; "text "Сложная" at 120.5,40" gives "122 42".
		Matcher m = Pattern.compile("text \"" + Pattern.quote(text) + "\" at (-?[\\d.]+),(-?[\\d.]+)").matcher(screen);
		assertTrue(m.find(), text + " is not on the screen:\n" + screen);
		return (int) Double.parseDouble(m.group(1)) + 2 + " " + ((int) Double.parseDouble(m.group(2)) + 2);
	}

	private static int count(String text, String part) {
		int n = 0;
		// Counts occurrences that do not overlap: each search resumes after the previous match, so
		// "aaa" contains "aa" once.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) n++;
		return n;
	}

	// The inventory screen as InventoryScreenMixin changes it: its init hides the image buttons, its background
	// and labels are InventoryLook's.
	private static final class Inventory extends class_490 {
		Inventory(class_1657 player) {
			super(player);
		}

		String drawAsTheMixinDoes() {
			for (class_364 child : method_25396()) {
				// Image buttons are hidden as the mixin's init hides them, so they do not appear
				// in the dump.
				if (child instanceof class_344 button) button.field_22764 = false;
			}
			// A fresh draw context the size of the screen; print returns what was drawn, as text
			// for the assertions.
			class_332 context = new class_332(field_22789, field_22790);
			InventoryLook.background(context, field_2797, field_2776, field_2800, field_2792, field_2779, 0, 0);
			InventoryLook.labels(context, field_2792);
			return context.print();
		}
	}
}
