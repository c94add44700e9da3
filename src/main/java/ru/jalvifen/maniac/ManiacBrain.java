package ru.jalvifen.maniac;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_11;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1352;
import net.minecraft.class_1632;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2767;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_3959;
import net.minecraft.class_4050;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * The maniac's AI goal.
 *
 * Each tick it:
 *  - keeps a per-doctor awareness value (0..1) fed by sight, light, motion
 *    and noise, and reacts when it crosses the suspect / chase thresholds
 *  - patrols the waypoint grid, investigates noises and director hints,
 *    stalks leads, lurks at posts, checks and smashes hiding places
 *  - chases, attacks and vanishes after a successful hit
 *  - can be stunned by an axe or shoved by a bare hand
 *  - plays tricks: mimicking voices and disguising as a doctor
 *  - carries captives to ward 67 and gloats over them
 */
public final class ManiacBrain extends class_1352 {

	public enum State {
		DORMANT, PATROL, INVESTIGATE, SEARCH, CHASE, ATTACK, RECOVER, STUNNED, CURED,
		IDLE, RETREAT, STALK, LURK, CHECK, SUSPECT, VANISHED, SET_TRAP, KNEEL, DISGUISE, CARRY,
		WRECK, GLOAT
	}

	private final class_1632 mob;
	private final ManiacConfig cfg;

	private State state = State.IDLE;
	private long now;
	private long stateUntil;
	private long wakeAt;

	private class_3222 target;
	private class_243 lastSeenPos;
	private long lastSeenTick = -10_000;
	private class_243 investigatePos;
	private class_2338 patrolGoal;
	/** Spot a set_trap is heading to, and how many path attempts in a row failed. */
	private class_2338 trapCell;
	private float trapYaw;
	private int trapMisses;
	/** Last tick a noise was heard. */
	private long heardAt = -100;
	private long kneelAt;
	private Traps.Trap pendingTrap;
	private int patrolAttempts;
	/** Cached grid path being followed, its destination, and the current index. */
	private List<class_2338> route;
	private class_243 routeGoal;
	private int routeIndex;
	private long routeBuilt;
	private long lastInfoTick;
	private long lastRepath;
	private int unreachableTicks;
	private long attackReadyAt;
	private long stunImmuneUntil;
	private long teleportReadyAt;
	private int stuckTicks;
	private class_243 progressPos = class_243.field_1353;
	private long idleSince = -1;
	private boolean cureReported;

	/* "menace" -- how dangerous the maniac currently feels (0..100). It grows
	 * while chasing / fighting and decays while it wanders alone. If it climbs
	 * too high the maniac retreats instead of charging on. */
	private float menace;
	private static final float RETREAT_MENACE = 85f;

	/* stalking / ambush */
	private class_3222 stalkTarget;
	private class_243 lurkAt;

	/* lead memory -- every time the maniac sees or hears something, the
	 * position is noted. Fresh leads feed stalking, traps and patrol heat. */
	private record Lead(class_243 pos, long tick) {}

	private final List<Lead> leads = new ArrayList<>();

	/** Gap until the next director hint. */
	private long hintGap = -1;

	/* tick at which the patrol stops to listen */
	private long listenAt = -1;

	/* hiding place check: the block being opened, where the maniac stands for
	 * it, the chance to find someone, and when it was opened. */
	private class_2338 checkBlock;
	private class_243 checkStand;
	private double checkChance;
	private long checkOpenAt = -1;

	/* smashing a hiding place: where to stand, when the warning started, when
	 * the blows started, progress, and who was thrown out. */
	private class_2338 wreckBlock;
	private class_243 wreckStand;
	private long wreckWarnAt = -1;
	private long wreckBlowAt = -1;
	private int wreckBlows;
	private boolean wreckRattled;
	private long nextScrapeAt;
	private int wrecksDone;
	private long wreckReadyAt;
	private class_3222 wreckOut;
	private long wreckFreeAt;

	private static final int WRECK_WARN = 180;
	private static final int BLOW_GAP = 26;
	private static final int WINDUP = 10;
	private static final int AXE_STUCK = 40;
	private static final float WRECK_MIN_SCORE = 0.8f;
	private static final int WRECK_REACH = 100;

	/* stealth model: per-player awareness of them, in [0..1].
	 * Gains from seeing them (depending on distance, cone, light, motion)
	 * and decays when they are unseen. */
	private final Map<UUID, Float> awareness = new HashMap<>();
	private final Map<UUID, class_243> glimpse = new HashMap<>(); // last place he caught sight of each player
	private class_3222 suspectTarget;
	private long graceUntil;   // after a player escapes, the maniac cools off for a while
	private long chaseStart;   // for the chase-length limit
	private long lastHitTick = -10_000; // last landed hit
	private long carryBreathAt;
	private UUID gloatOver; // the captive he gloats over
	private class_243 gloatSeat;   // where he sits down
	/* the seat entity he rides while gloating */
	private class_8113.class_8122 seat;
	private long gloatSatAt = -1;
	private long gloatLaughAt = -1;
	private static final String SEAT_TAG = "psih_maniac_seat";
	private static final int GLOAT_SAY = 30;   // ticks after sitting before the phrase
	private static final int GLOAT_LEAVE = 140; // ticks after the laugh before he leaves
	private static final int GLOAT_REACH = 240; // give-up for walking over

	/* chase tracking */
	private class_243 targetVel = class_243.field_1353;
	private class_243 prevTargetPos;
	private double gapThen;
	private long gapCheckAt;
	private boolean closing;

	/* sweep after a lost chase: places to visit in order */
	private static final long COLD_TICKS = 900; // a sweep stops counting 45 s after the loss
	private final List<class_243> sweep = new ArrayList<>();
	private class_243 lostAt;          // where the chase was lost
	private long lostTick = -10_000;
	/** True while creeping behind a player without them noticing. */
	private boolean shadowing;
	private long shadowReadyAt;
	private long shadowLostTick;
	/* after giving up: he stands and stares at the player for a moment */
	private class_3222 releaseFrom;
	private long releaseStareUntil;
	/** Patrol walking pace for the current leg. */
	private float pace = 1f;
	/** Disguise trick: the doctor being imitated and the prey. The axe is
	 * taken out of his hand while disguised and given back afterwards. */
	private class_3222 disguiseAs;
	private class_3222 prey;
	private class_1799 heldAxe;
	private long mimicReadyAt = -1;
	private long disguiseReadyAt = -1;
	private long nextLineAt;
	private long strikeAt = -1;
	/* the standoff before the charge */
	private long standoffAt = -1;
	private long rushFrom = -1;
	private long rushUntil = -1;
	private static final double STANDOFF_RANGE = 4.5;
	private static final double STANDOFF_BREAK = 9.0;
	private static final double RUSH_SPEED = 1.35;
	private static final int STANDOFF_WATCH = 60; // 60..80 ticks after the talk before the charge
	private static final int RUSH_TICKS = 200;
	private int disguiseLines;
	/* failed path attempts in a row while disguised */
	private int disguiseMisses;
	/* distance walked since the last footstep sound */
	private double disguiseStride;
	private class_243 disguiseLastPos;
	/** The behaviour model generating every move and look for the disguise. */
	private HumanMotion.Mover mover;
	private int moverWas;        // last move kind, to react to transitions
	private float wayYaw;        // yaw of the last move direction
	private boolean disguiseLit; // true when it is dark enough for a held light
	/* talking: greeting, answering, calling from behind */
	private boolean greeted;
	private boolean calledBehind;
	private long seenAt = -1;
	/** Start of the prey's utterance already answered (or given up on). */
	private long answered = -1;
	private long lineEndsAt;
	private int replyDelayMs;
	/* pace calibration against the imitated doctor's speed */
	private double paceWalked;
	private int paceTicks;
	private final Set<VoiceMemory.Phrase> saidLately = new LinkedHashSet<>();
	/** Walking pace while disguised, tuned by learnPace. */
	private static double walkPace = 0.78;
	private final Map<UUID, Long> unreachableUntil = new HashMap<>();
	private final Map<UUID, Long> nextHeartbeat = new HashMap<>();
	private final Map<UUID, Long> shoveReadyAt = new HashMap<>();
	/** Waypoints recently visited by the maniac. */
	private final Map<class_2338, Long> visited = new HashMap<>();
	/** Waypoints that recently failed to path — avoid for a while. */
	private final Map<class_2338, Long> badWaypoint = new HashMap<>();

	/** What the current stalk/lurk is guarding. */
	private enum Post { NONE, WARD, GENERATOR }

	private Post post = Post.NONE;
	/* objectives: next look into ward 67, blackout start, generator post and
	 * exit pass timing */
	private long wardCheckAt = -1;
	private long blackoutAt = -1;
	private long generatorPostAt;
	private class_2338 exitGoal;
	private long exitPassAt;
	/* hiding places he has reason to suspect */
	private static final class Memo {
		float weight;   // how sure he is
		long rolledAt = -10_000; // last tick a pass-by roll was made
	}

	private final Map<class_2338, Memo> hideMemory = new HashMap<>();
	private final Map<class_2338, Long> checkedAt = new HashMap<>();
	private final List<class_2338> hideQueue = new ArrayList<>();
	private int hideChecks;
	private boolean investigateHeard;
	private class_2338 heardHide;   // a hiding place that just made a noise
	private long heardHideTick = -10_000;
	private class_243 spentSound;      // a sound already investigated
	private long spentSoundUntil;
	/* per player, the hiding spot entry already noted */
	private final Map<UUID, Long> notedSlipIn = new HashMap<>();
	/* recent height samples of the target, to guess stairs after a loss */
	private final ArrayDeque<double[]> trail = new ArrayDeque<>();
	/** Patrol score bonus for waypoints in the dark. */
	private static final double DARK_WING_BIAS = 800.0;

	public ManiacBrain(class_1632 mob, ManiacConfig cfg) {
		this.mob = mob;
		this.cfg = cfg;
		method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
		this.now = server().method_3780();
		// The first emergency teleport is allowed after half the cooldown.
		this.teleportReadyAt = now + cfg.teleportCooldownTicks / 2;
	}

	public class_1632 mob() {
		return mob;
	}

	public State state() {
		return state;
	}

	public class_3222 target() {
		return target;
	}

	/** Copy the state of the old brain into this one. If the old body was
	 * mid-disguise, give the axe back and make it visible again, since no
	 * setState runs on the old brain to undo that. */
	void inherit(ManiacBrain old) {
		// Only DORMANT and VANISHED carry over. Every active state restarts as PATROL, because
		// targets and paths are not copied.
		this.state = (old.state != State.DORMANT && old.state != State.VANISHED)
				? State.PATROL : old.state;
		this.stateUntil = old.stateUntil;
		this.wakeAt = old.wakeAt;
		this.stunImmuneUntil = old.stunImmuneUntil;
		this.teleportReadyAt = old.teleportReadyAt;
		this.lastInfoTick = old.lastInfoTick;
		this.cureReported = old.cureReported;
		this.visited.putAll(old.visited);
		this.mimicReadyAt = old.mimicReadyAt;
		this.disguiseReadyAt = old.disguiseReadyAt;
		this.hideMemory.putAll(old.hideMemory);
		this.checkedAt.putAll(old.checkedAt);
		this.notedSlipIn.putAll(old.notedSlipIn);
		this.wardCheckAt = old.wardCheckAt;
		this.blackoutAt = old.blackoutAt;
		this.generatorPostAt = old.generatorPostAt;
		this.exitPassAt = old.exitPassAt;
		this.wrecksDone = old.wrecksDone;
		this.wreckReadyAt = old.wreckReadyAt;
		if (old.state == State.DISGUISE) {
			Mimicry.stop();
			if (old.heldAxe != null) {
				mob.method_5673(class_1304.field_6173, old.heldAxe);
			}
			reappear();
		}
	}

	/** Start dormant for the given number of ticks. */
	void startDormant(int ticks) {
		this.now = server().method_3780();
		this.wakeAt = now + ticks;
		this.cureReported = false;
		setState(State.DORMANT, wakeAt);
	}

	private MinecraftServer server() {
		return ((class_3218) mob.method_73183()).method_8503();
	}

	private class_3218 level() {
		return (class_3218) mob.method_73183();
	}

	/* ---- Goal lifecycle ---- */

	@Override
	public boolean method_6264() {
		return true;
	}

	@Override
	public boolean method_6266() {
		return true;
	}

	@Override
	public boolean method_38846() {
		return true;
	}

	@Override
	public void method_6268() {
		// now is read once per tick and every timer compares against it; outside entry points
		// refresh it themselves.
		now = server().method_3780();

		/* No active round — stand still and wait. */
		if (!ManiacManager.gameActive(server())) {
			if (state != State.CURED) {
				if (state == State.VANISHED) reappear();
				setState(State.IDLE, 0);
			}
			mob.method_5942().method_6340();
			mob.method_19540(false);
			if (idleSince < 0) {
				idleSince = now;
			}
			/* After 15 s with no round, remove the maniac entirely. */
			if (now - idleSince > 300) {
				JalvifenManiac.LOGGER.info("No active round for 15 s, removing maniac");
				mob.method_31472();
			}
			return;
		}
		idleSince = -1;
		// A round starting moves IDLE to PATROL.
		if (state == State.IDLE) {
			setState(State.PATROL, 0);
		}

		/* The cure effect ends the hunt. */
		if (mob.method_6059(class_1294.field_5926)) {
			// Called every tick while the effect lasts; cure() does its work once.
			cure();
			return;
		}
		if (state == State.CURED) {
			return;
		}

		List<class_3222> doctors = doctors();
		heartbeat(doctors);

		updateMenace(doctors);

		// Awareness runs on even ticks. markVisited and tricks run on tick 0 of each second and
		// watchObjectives on tick 10, so the heavier passes fall on different ticks.
		if (now % 2 == 0) {
			updateAwareness(doctors);
		}

		if (now % 20 == 0) {
			markVisited();
		}

		/* Tricks: mimicking voices and disguising as a doctor. */
		if (now % 20 == 0) {
			tricks(doctors);
		}

		/* Ward 67 captives, blackout clock, and players seen slipping into hiding places. */
		if (now % 20 == 10) {
			watchObjectives();
		}

		/* Safety -- if outside the hospital, teleport back in. */
		recoverIfOutside();

		switch (state) {
			case DORMANT -> tickDormant(doctors);
			case PATROL -> tickPatrol(doctors);
			case INVESTIGATE -> tickInvestigate(doctors);
			case SEARCH -> tickSearch(doctors);
			case CHASE -> tickChase(doctors);
			case ATTACK -> tickAttack();
			case RECOVER -> tickRecover(doctors);
			case STUNNED -> tickStunned();
			case RETREAT -> tickRetreat(doctors);
			case STALK -> tickStalk(doctors);
			case LURK -> tickLurk(doctors);
			case CHECK -> tickCheck(doctors);
			case SUSPECT -> tickSuspect(doctors);
			case VANISHED -> tickVanished();
			case SET_TRAP -> tickSetTrap(doctors);
			case KNEEL -> tickKneel(doctors);
			case DISGUISE -> tickDisguise(doctors);
			case CARRY -> tickCarry(doctors);
			case WRECK -> tickWreck(doctors);
			case GLOAT -> tickGloat(doctors);
			default -> {
			}
		}
		// Runs after the state tick, so it sees any state change made this tick.
		checkStuck();
	}

	private void tickDormant(List<class_3222> doctors) {
		mob.method_5942().method_6340();
		/* Countdown every second for players without the client mod, roar at zero. */
		long left = wakeAt - now;
		// Counts down on whole seconds only, never at 0.
		if (left % 20 == 0 && left > 0) {
			int seconds = (int) (left / 20);
			for (class_3222 p : doctors) {
				if (p.method_5752().contains("psih_client")) continue;
				p.method_7353(class_2561.method_43470(
						"Маньяк проснётся через " + seconds + " с — прячьтесь и ищите ключи")
						.method_27692(class_124.field_1065), true);
			}
		}
		if (left <= 0) {
			ManiacSounds.resetVoice();
			ManiacSounds.voice(level(), mob.method_73189(), "maniac.roar", class_3417.field_19151, 3f, 1f, true);
			for (class_3222 p : doctors) {
				ManiacSounds.to(p, p.method_73189(), "maniac.roar", class_3417.field_14733, 0.35f, 0.85f);
				if (!p.method_5752().contains("psih_client"))
					p.method_7353(class_2561.method_43470("Маньяк проснулся и вышел на охоту!")
							.method_27695(class_124.field_1061, class_124.field_1067), true);
			}
			/* lastInfoTick so the director hint does not fire at once */
			lastInfoTick = now;
			setState(State.PATROL, 0);
		}
	}

	private void tickPatrol(List<class_3222> doctors) {
		if (react(doctors)) return;
		// Checked after react(), so sight and sound win over retreat.
		if (menace >= RETREAT_MENACE) {
			startRetreat(doctors);
			return;
		}
		/* Objectives: ward 67 look-ins and the generator ambush. */
		if (menace < cfg.objectiveMenaceMax && startPost(doctors)) return;
		/* Stalking a fresh lead when nothing happened for a while. */
		if (menace < 35f && now - lastInfoTick > cfg.stalkAfterTicks && startStalk(doctors)) return;
		// Wreck and trap only while menace is under 40.
		if (menace < 40f && startWreck(null)) return;
		if (menace < 40f && startTrap(doctors, false)) return;
		/* The director sends him towards a random doctor now and then; the
		 * gap drifts so it is not predictable. */
		if (hintGap < 0) hintGap = hintEvery();
		// Needs hintGap ticks with no new information and menace under 50. lastInfoTick and
		// hintGap reset even when no waypoint fits.
		if (menace < 50f && now - lastInfoTick > hintGap && !doctors.isEmpty()) {
			class_243 hint = directorHint(doctors);
			lastInfoTick = now;
			hintGap = hintEvery();
			if (hint != null) {
				debug("director hint -> " + fmt(hint));
				investigate(hint);
				return;
			}
		}
		// Remembered places are rolled every 10 ticks.
		if (now % 10 == 0 && checkRemembered()) return;
		// At the exit leg he always stops to search. Elsewhere: half the normal check chance, then
		// a one-in-three pause of 40..79 ticks.
		if (patrolGoal != null && mob.method_73189().method_1022(class_243.method_24955(patrolGoal)) < 2.0) {
			boolean atExit = patrolGoal.equals(exitGoal);
			patrolGoal = null;
			exitGoal = null;
			if (atExit) {
				debug("at the main exit, looks around");
				setState(State.SEARCH, now + 50 + mob.method_59922().method_43048(50));
				return;
			}
			if (tryCheckNearby(cfg.searchCheckChance * 0.5)) return;
			if (mob.method_59922().method_43048(3) == 0) {
				setState(State.SEARCH, now + 40 + mob.method_59922().method_43048(40));
				return;
			}
		}
		/* Stops on the way now and then to listen. */
		if (listenAt > 0 && now >= listenAt) {
			listenAt = -1;
			debug("stops to listen");
			if (mob.method_59922().method_43048(3) == 0) {
				ManiacSounds.voice(level(), mob.method_73189(), "maniac.sniff", class_3417.field_14735, 0.8f, 0.9f, false);
			}
			setState(State.SEARCH, now + 50 + mob.method_59922().method_43048(50));
			return;
		}
		// A new leg prefers the exit pass. 30 percent of legs get a listening stop 60..159 ticks
		// in; pace is 0.9..1.05.
		if (patrolGoal == null) {
			exitGoal = exitPassGoal();
			patrolGoal = exitGoal != null ? exitGoal : pickWaypoint();
			patrolAttempts = 0;
			/* decides here whether to stop and listen on this leg */
			listenAt = mob.method_59922().method_43057() < 0.3f ? now + 60 + mob.method_59922().method_43048(100) : -1;
			pace = 0.9f + mob.method_59922().method_43057() * 0.15f;
			route = null;
			if (patrolGoal == null) return;
			lastRepath = -100; /* repath next tick, do not wait on the cooldown */
		}
		if (mob.method_5942().method_6357() || now - lastRepath > 60) {
			lastRepath = now;
			// More than 12 such retries ban the waypoint for 2400 ticks.
			if (mob.method_5942().method_6357() && ++patrolAttempts > 12) {
				/* Unreachable waypoint — avoid it for 2 minutes and pick another one. */
				badWaypoint.put(patrolGoal, now + 2400);
				patrolGoal = null;
				return;
			}
			if (!travel(class_243.method_24955(patrolGoal), cfg.patrolSpeed * pace)) {
				/* No path to it right now — drop it and pick another one. */
				badWaypoint.put(patrolGoal, now + 2400);
				patrolGoal = null;
			}
		}
	}

	private void tickInvestigate(List<class_3222> doctors) {
		if (react(doctors)) return;
		if (investigatePos == null) {
			setState(State.PATROL, 0);
			return;
		}
		boolean arrived = mob.method_73189().method_1022(investigatePos) < 2.0;
		/* a noise already checked is ignored for a few seconds */
		if (arrived && investigateHeard) {
			spentSound = investigatePos;
			spentSoundUntil = now + 80;
		}
		// Walks until arrival or stateUntil, repathing every 40 ticks.
		if (!arrived && now <= stateUntil) {
			if (now - lastRepath > 40 || mob.method_5942().method_6357()) {
				lastRepath = now;
				if (!travel(investigatePos, cfg.investigateSpeed)) {
					/* unreachable spot — look around in place instead */
					if (investigateHeard) {
						spentSound = investigatePos;
						spentSoundUntil = now + 80;
					}
					setState(State.SEARCH, now + 60);
				}
			}
			return;
		}
		if (arrived && checkHeardSpot()) return;
		if (menace >= RETREAT_MENACE) {
			startRetreat(doctors);
			return;
		}
		/* After a lost chase the queued hiding places come first. */
		boolean hunting = sweeping();
		if (arrived && hunting && checkQueued()) return;
		/* a hunt or a heard noise makes a nearby check more likely */
		boolean hunch = hunting || investigateHeard;
		// 1.6 times the chance, at most 0.9, during a hunt or after a noise.
		if (arrived && tryCheckNearby(hunch ? Math.min(0.9, cfg.searchCheckChance * 1.6) : cfg.searchCheckChance)) return;
		// A short 25..44-tick search while sweep points remain, so the sweep moves on quickly;
		// 60..89 otherwise.
		setState(State.SEARCH, now + (hunting && !sweep.isEmpty()
				? 25 + mob.method_59922().method_43048(20)
				: 60 + mob.method_59922().method_43048(30)));
	}

	private void tickSearch(List<class_3222> doctors) {
		if (react(doctors)) return;
		mob.method_5942().method_6340();
		if (now % 20 == 0) lookAround();
		if (now >= stateUntil) {
			patrolGoal = null;
			/* a hunt keeps going: queued hiding places, then the next sweep point */
			if (sweeping()) {
				if (checkQueued()) return;
				if (!sweep.isEmpty()) {
					investigate(sweep.remove(0));
					return;
				}
			}
			clearSweep();
			setState(State.PATROL, 0);
		}
	}

	private void tickChase(List<class_3222> doctors) {
		if (target == null || !ManiacManager.isPrey(target) || target.method_51469() != mob.method_73183()) {
			target = null;
			if (lastSeenPos != null) investigate(lastSeenPos);
			else setState(State.PATROL, 0);
			return;
		}

		/* saw the target slip into a hiding place: go and open it, sure to find them */
		Hiding.Spot hid = Hiding.spot(target);
		if (hid != null && hid.seen()) {
			noteSlipIn(target, hid);
			debug("saw " + target.method_5820() + " slip into " + hid.block());
			target = null;
			class_2338 place = canonical(hid.block());
			startCheck(place, standFor(place), 1.0);
			return;
		}

		boolean visible = canSee(target);
		if (visible) {
			class_243 pos = target.method_73189();
			// Velocity is smoothed in blocks per tick: 70 percent of the old value, 30 percent of
			// this tick's step.
			if (prevTargetPos != null)
				targetVel = targetVel.method_1021(0.7).method_1019(pos.method_1020(prevTargetPos).method_1021(0.3));
			prevTargetPos = pos;
			lastSeenPos = pos;
			lastSeenTick = now;
			lastInfoTick = now;
			awareness.put(target.method_5667(), 1f);
			mob.method_5988().method_6226(target, 30f, 30f);
			/* height samples on the ground, to tell later whether they took the stairs */
			if (now % 5 == 0 && target.method_24828()) {
				// Samples every 5 ticks while the target is on the ground and keeps only the last
				// 30 ticks, so at most 7 heights.
				trail.addLast(new double[]{now, pos.field_1351});
				while (now - trail.peekFirst()[0] > 30) trail.removeFirst();
			}
			if (now % 10 == 0 && FireDoors.cutOff(level(), mob, target, targetVel, now))
				debug("dropped a shutter in front of " + target.method_5820());
		}
		else prevTargetPos = null;

		long sinceSeen = now - lastSeenTick;
		double dist = mob.method_5739(target);
		// Within intuitionTicks of losing sight he still heads for the true position; after that
		// only for the last seen spot.
		class_243 goal = sinceSeen <= cfg.intuitionTicks ? target.method_73189() : lastSeenPos;
		/* aim where they are going, not where they are */
		if (visible && dist > 5.0) goal = lead(goal, dist);

		/* lost sight for too long, or reached the last seen spot with nothing there */
		boolean gaveUp = sinceSeen > cfg.lostSightTicks
				|| (sinceSeen > cfg.intuitionTicks && mob.method_73189().method_1022(lastSeenPos) < 1.5);
		// Clamps awareness down to suspectAt + 0.1 but never raises it.
		if (gaveUp) {
			debug("lost " + target.method_5820());
			/* keeps some suspicion of the lost player */
			awareness.put(target.method_5667(), Math.min(awareness(target), cfg.suspectAt + 0.1f));
			lose(lastSeenPos, targetVel, climb());
			return;
		}
		/* two gap samples five seconds apart tell whether he is closing in */
		if (now - gapCheckAt >= 100) {
			// Closing means the gap shrank by more than 1.5 blocks over the last 100 ticks (5 s).
			closing = dist < gapThen - 1.5;
			gapThen = dist;
			gapCheckAt = now;
		}
		/* chase-length limit, unless he hit recently, is close, or is closing in */
		boolean worn = now - chaseStart > cfg.chaseMaxTicks && now - lastHitTick > 200 && dist > 6.0 && !closing;
		// Worn out means: past chaseMaxTicks, no landed hit for 200 ticks, more than 6 blocks away
		// and not closing. High menace only gives up after 10 ticks without sight.
		if (worn || menace >= RETREAT_MENACE && sinceSeen > 10) {
			giveUp(doctors, worn ? "worn out" : "menace");
			return;
		}

		/* switch to a visible doctor who is clearly closer */
		if (now % 20 == 0) {
			class_3222 closer = bestVisible(doctors);
			// The other doctor must be more than 5 blocks closer, which stops flipping between two
			// players at similar range.
			if (closer != null && closer != target
					&& closer.method_5739(mob) + 5f < target.method_5739(mob)) {
				debug("switch target -> " + closer.method_5820());
				target = closer;
				targetVel = class_243.field_1353;
				prevTargetPos = null;
			}
		}
		// Recomputed because the target may have just changed.
		dist = mob.method_5739(target);

		// Repaths every 5 ticks under 6 blocks, otherwise every 10.
		long repathEvery = dist < 6 ? 5 : 10L;
		if (now - lastRepath >= repathEvery || mob.method_5942().method_6357()) {
			lastRepath = now;
			// Goes direct when the target is visible under 16 blocks, or under 10 blocks with less
			// than 2.5 blocks of height difference; the grid route is used otherwise.
			boolean direct = visible && dist < 16
					|| dist < 10 && Math.abs(goal.field_1351 - mob.method_23318()) < 2.5;
			boolean reaches = direct ? approach(goal, cfg.chaseSpeed, dist) : travel(goal, cfg.chaseSpeed);
			class_11 path = mob.method_5942().method_6345();
			// Only counted while he stands on the ground more than 2.5 blocks away. Each failed
			// repath adds its interval, so 80 is about 4 s, or 8 to 16 tries.
			if (!reaches && dist > 2.5 && mob.method_24828()) {
				unreachableTicks += (int) repathEvery;
				if (unreachableTicks >= 80) { // ~4 s with no way to them — give up
					unreachableUntil.put(target.method_5667(), now + 300); // ignored for 15 s
					target.method_7353(class_2561.method_43470("Маньяк не может до тебя добраться… пока")
							.method_27692(class_124.field_1080), true);
					debug("unreachable " + target.method_5820() + " path="
							+ (path == null ? "null" : (String.valueOf(path.method_45().method_22879()) + " reach=" + path.method_21655())));
					stalkTarget = target; // waits nearby, watching where they were
					lurkAt = target.method_33571();
					target = null;
					unreachableTicks = 0;
					patrolGoal = null;
					setState(State.LURK, now + 60 + mob.method_59922().method_43048(40));
					return;
				}
			}
			else {
				unreachableTicks = 0;
			}
		}

		/* In reach -- start the attack with a wind-up and a sound cue. */
		if (visible && now >= attackReadyAt && inReach(target, 0.0)) {
			// The attack needs sight, an expired cooldown and plain reach.
			setState(State.ATTACK, now + cfg.attackWindupTicks);
			mob.method_19540(true);
			ManiacSounds.at(level(), mob.method_73189(),
					null, class_3417.field_14735, 1.5f, 0.6f);
			ManiacSounds.at(level(), mob.method_73189(), "maniac.scrape", class_3417.field_29541, 1f, 1.25f);
			level().method_65096(class_2398.field_11231, mob.method_23317(), mob.method_23320() + 0.5, mob.method_23321(),
					2, 0.2, 0.1, 0.2, 0);
		}
	}

	/** Wind-up ended -- strike the target. */
	private void tickAttack() {
		if (target == null || !ManiacManager.isPrey(target)) {
			setState(State.SEARCH, now + 40);
			return;
		}
		mob.method_5988().method_6226(target, 30f, 30f);
		if (now - lastRepath >= 5) {
			lastRepath = now;
			// Keeps closing in at speed 0.5 during the wind-up, repathing every 5 ticks.
			moveTo(target.method_73189(), 0.5); // keep creeping in
		}
		if (now < stateUntil) return;
		mob.method_6104(class_1268.field_5808);
		// The strike reach is 0.6 blocks wider than the start reach and also needs line of sight;
		// failing either is a whiff.
		if (inReach(target, 0.6) && mob.method_6057(target)) {
			class_3222 victim = target;
			class_243 struck = victim.method_73189();
			// A blow counts as hurting if damage was dealt, the victim died or is tied, so a
			// capture ends the fight like a hit.
			boolean hurt = victim.method_64397(level(), mob.method_48923().method_48812(mob), cfg.attackDamage)
					|| victim.method_29504()
					|| Capture.isTied(victim);
			/* the blow turned into a grab — now carrying */
			if (state == State.CARRY) {
				// The damage call itself can move the brain into CARRY; the hit effects and the
				// vanish are then skipped.
				caught(struck);
				return;
			}
			if (hurt) {
				double dx = mob.method_23317() - victim.method_23317();
				double dz = mob.method_23321() - victim.method_23321();
				victim.method_6005(0.5, dx, dz);
				victim.field_6037 = true;
				victim.method_6092(new class_1293(class_1294.field_5904, 50, 1, false, false, true));
			}
			ManiacSounds.at(level(), mob.method_73189(), "maniac.swing", class_3417.field_14706, 1.2f, 0.8f);
			if (hurt) ManiacSounds.at(level(), victim.method_73189(), "maniac.hit", null, 1f, 1f);
			debug("hit " + victim.method_5820() + " hurt=" + hurt + " hp=" + victim.method_6032());
			attackReadyAt = now + cfg.attackCooldownTicks;
			if (hurt) {
				menace = Math.min(100f, menace + 20f);
				lastHitTick = now;
			}
			mob.method_5942().method_6340();
			/* after a landed hit he mutters and vanishes */
			if (hurt) {
				ManiacSounds.voice(level(), mob.method_73189(), "maniac.mutter", class_3417.field_19151, 1f, 0.9f, true);
				vanish(doctors());
				return;
			}
			setState(State.RECOVER, now + cfg.afterHitPauseTicks);
		}
		else {
			/* the target stepped out of reach mid wind-up -- a whiff */
			ManiacSounds.at(level(), mob.method_73189(), "maniac.swing", class_3417.field_14914, 1f, 0.75f);
			// A whiff costs only half the cooldown and goes straight back to CHASE.
			attackReadyAt = now + cfg.attackCooldownTicks / 2;
			setState(State.CHASE, 0);
		}
	}

	private void tickRecover(List<class_3222> doctors) {
		mob.method_5942().method_6340();
		if (target != null && ManiacManager.isPrey(target)) mob.method_5988().method_6226(target, 10f, 10f);
		if (now < stateUntil) return;
		mob.method_19540(false);
		// Chases again only if the target is still prey and visible. Otherwise react() gets a
		// chance before he investigates the last seen spot, or his own position.
		if (target != null && ManiacManager.isPrey(target) && canSee(target)) {
			unreachableTicks = 0;
			lastRepath = -100;
			setState(State.CHASE, 0);
		}
		else if (!react(doctors)) {
			investigate(lastSeenPos != null ? lastSeenPos : mob.method_73189());
		}
	}

	private void tickStunned() {
		mob.method_5942().method_6340();
		mob.method_18799(mob.method_18798().method_18805(0, 1.0, 0));
		if (now % 5 == 0) {
			level().method_65096(class_2398.field_11205, mob.method_23317(), mob.method_23320() + 0.4, mob.method_23321(),
					4, 0.3, 0.1, 0.3, 0.05);
		}
		if (now >= stateUntil) {
			// Immunity is counted from the end of the stun, so it lasts a full stunImmunityTicks
			// after he gets up.
			stunImmuneUntil = now + cfg.stunImmunityTicks;
			mob.method_6016(class_1294.field_5909);
			setState(State.RECOVER, now + 20);
		}
	}

	/* ---- Disappear: teleport out, then reappear somewhere else ---- */

	private void vanish(List<class_3222> doctors) {
		level().method_65096(class_2398.field_11237, mob.method_23317(), mob.method_23318() + 1.0, mob.method_23321(),
				40, 0.35, 0.8, 0.35, 0.02);
		level().method_65096(class_2398.field_11233, mob.method_23317(), mob.method_23318() + 1.0, mob.method_23321(),
				20, 0.3, 0.7, 0.3, 0.05);
		ManiacSounds.at(level(), mob.method_73189(),
				null, class_3417.field_14941, 1.4f, 0.55f);

		/* go to the waypoint farthest from the doctors */
		class_2338 far = farthestWaypoint(doctors);
		// Falls back to cfg.spawn when there is no grid or no usable waypoint.
		class_243 to = far != null ? class_243.method_24955(far)
				: new class_243(cfg.spawn[0], cfg.spawn[1], cfg.spawn[2]);
		debug("vanish -> " + fmt(to));

		mob.method_5942().method_6340();
		mob.method_19540(false);
		mob.method_5859(to.field_1352, to.field_1351, to.field_1350);
		mob.method_5648(true);
		mob.method_5803(true);
		progressPos = to;
		stuckTicks = 0;
		target = null;
		patrolGoal = null;
		checkBlock = null;
		clearSweep();
		shadowing = false;
		// All perception memory is wiped, so he reappears with zero awareness, no leads and menace
		// 0.
		awareness.clear();
		glimpse.clear();
		leads.clear();
		menace = 0f;
		setState(State.VANISHED, now + cfg.vanishTicks);
	}

	/** Wait hidden, then reappear and patrol with a grace period. */
	private void tickVanished() {
		mob.method_5942().method_6340();
		if (now < stateUntil) return;
		reappear();
		lastInfoTick = now;
		graceUntil = now + cfg.graceTicks;
		setState(State.PATROL, 0);
	}

	private void reappear() {
		mob.method_5648(false);
		mob.method_5803(false);
	}

	/* ---- Menace ---- */

	/** Keep menace in 0..100: rises with nearby danger, decays when quiet. */
	private void updateMenace(List<class_3222> doctors) {
		if (state == State.DORMANT || state == State.VANISHED
				|| state == State.DISGUISE || state == State.CARRY) return;
		double nearest = Double.MAX_VALUE;
		for (class_3222 p : doctors) {
			if (Hiding.isHidden(p)) continue;
			nearest = Math.min(nearest, p.method_5739(mob));
		}
		float delta;
		// Per tick: +0.22 while chasing, attacking or recovering (0 to 85 in about 390 ticks, ~19
		// s) and -0.3 while retreating. Otherwise +0.06 with an unhidden doctor under 10 blocks,
		// +0.015 under 18, else -0.04 (100 to 0 in 2500 ticks).
		if (state == State.CHASE || state == State.ATTACK || state == State.RECOVER)
			delta = 0.22f;
		else if (state == State.RETREAT)
			delta = -0.3f;
		else if (nearest < 10) delta = 0.06f;
		else if (nearest < 18) delta = 0.015f;
		else delta = -0.04f;
		menace = Math.max(0f, Math.min(100f, menace + delta));
	}

	/** A usable waypoint, as far as possible from players and not too far from him. */
	private class_2338 farthestWaypoint(List<class_3222> doctors) {
		NavGrid grid = ManiacManager.grid();
		class_2338 best = null;
		double bestScore = -1;
		if (grid == null) return null;
		for (class_2338 w : grid.waypoints) {
			Long bad = badWaypoint.get(w);
			if (bad != null && now < bad) continue;
			class_243 c = class_243.method_24955(w);
			double minPlayer = Double.MAX_VALUE;
			for (class_3222 p : doctors) minPlayer = Math.min(minPlayer, p.method_73189().method_1022(c));
			// Player distance counts only up to 60 blocks, plus up to 6 at random, minus 0.15 per
			// block from him. A waypoint 60+ blocks from everyone and 20 from him scores 57..63.
			double score = Math.min(minPlayer, 60) + mob.method_59922().method_43058() * 6;
			score -= c.method_1022(mob.method_73189()) * 0.15;
			if (score > bestScore) {
				bestScore = score;
				best = w;
			}
		}
		return best;
	}

	/** Retreat to the farthest waypoint. */
	private void startRetreat(List<class_3222> doctors) {
		class_2338 best = farthestWaypoint(doctors);
		debug("retreat menace=" + (int) menace + " -> " + best);
		patrolGoal = best;
		target = null;
		lastRepath = -100;
		setState(State.RETREAT, now + cfg.retreatTicks);
	}

	private void tickRetreat(List<class_3222> doctors) {
		/* After giving up he stands and stares at the player for a moment;
		 * if they come right up to him, the chase starts again. */
		if (now < releaseStareUntil) {
			mob.method_5942().method_6340();
			if (releaseFrom != null && ManiacManager.isPrey(releaseFrom)) {
				mob.method_5988().method_6230(releaseFrom.method_23317(), releaseFrom.method_23320(), releaseFrom.method_23321(), 10f, 10f);
				// During the stare only a visible player within 2.2 blocks restarts the chase.
				if (releaseFrom.method_5739(mob) < 2.2 && canSee(releaseFrom)) {
					releaseStareUntil = 0;
					startChase(releaseFrom);
				}
			}
			return;
		}
		/* A fully aware doctor close by still triggers a chase. */
		if (now % 4 == 0) {
			class_3222 seen = mostAware(doctors);
			if (seen != null && awareness(seen) >= 1f && seen.method_5739(mob) < 10 && canSee(seen)) {
				startChase(seen);
				return;
			}
		}
		// Ends at stateUntil, or early once menace is below 30 and at least half of retreatTicks
		// has passed.
		if (now >= stateUntil || menace < 30f && now >= stateUntil - cfg.retreatTicks / 2) {
			lastInfoTick = now;
			patrolGoal = null;
			setState(State.PATROL, 0);
			return;
		}
		// At the goal, or with none, he waits out the timer and looks around every 40 ticks.
		if (patrolGoal == null || mob.method_73189().method_1022(class_243.method_24955(patrolGoal)) < 2.0) {
			mob.method_5942().method_6340();
			if (now % 40 == 0) lookAround();
			return;
		}
		if (now - lastRepath > 60 || mob.method_5942().method_6357()) {
			lastRepath = now;
			if (!travel(class_243.method_24955(patrolGoal), cfg.patrolSpeed * 0.85)) patrolGoal = null;
		}
	}

	/** Start setting a trap at a doorway out of the doctors' sight. */
	private boolean startTrap(List<class_3222> doctors, boolean forced) {
		if (doctors.isEmpty()) return false;
		// forced skips only the pacing rule; every placement filter below still applies.
		if (!forced && !Traps.wantsAnother(cfg, now, wakeAt)) return false;
		List<class_2338> cells = Traps.doorways(level());
		/* a fresh lead marks where doctors tend to walk */
		Lead lead = freshLead(2400);
		class_2338 best = null;
		double bestScore = Double.MAX_VALUE;
		for (class_2338 c : cells) {
			class_243 v = class_243.method_24955(c);
			double dm = v.method_1022(mob.method_73189());
			// Doorways 4..36 blocks from him and within 6 blocks of his height.
			if (dm < 4 || dm > 36) continue;
			if (Math.abs(v.field_1351 - mob.method_23318()) > 6) continue;
			if (Traps.nearAnother(c, 8)) continue;
			if (ManiacManager.isBlockedForManiac(c.method_10263(), c.method_10264(), c.method_10260())) continue;
			double nearest = Double.MAX_VALUE;
			boolean exposed = false;
			for (class_3222 p : doctors) {
				double d = p.method_73189().method_1022(v);
				nearest = Math.min(nearest, d);
				/* never set it where a doctor could see him doing it */
				if (!Hiding.isHidden(p) && (d < 10 || seenBy(p, v.method_1031(0, 0.3, 0)))) exposed = true;
			}
			// Rejected if any unhidden doctor is within 10 blocks or has line of sight to a point
			// 0.3 above it.
			if (exposed) continue;
			/* prefer ~8 blocks from a fresh lead, else ~18 blocks from the nearest doctor */
			double score = lead != null
					? Math.abs(v.method_1022(lead.pos()) - 8)
					: Math.abs(nearest - 18);
			// Lowest wins. A doorway 20 blocks from him with the nearest doctor 18 away and no
			// lead scores 0 + 3 + up to 5.
			score += dm * 0.15 + mob.method_59922().method_43058() * 5;
			if (score < bestScore) { bestScore = score; best = c; }
		}
		if (best == null) return false;
		trapCell = best;
		trapMisses = 0;
		// One of four right-angle facings plus up to ±15 degrees of jitter.
		trapYaw = mob.method_59922().method_43048(4) * 90f + (mob.method_59922().method_43057() - 0.5f) * 30f;
		lastRepath = -100;
		debug("going to set a trap at " + best);
		setState(State.SET_TRAP, now + 500);
		return true;
	}

	/** Debug: investigate a given spot. */
	void debugInvestigate(class_243 pos) {
		this.now = server().method_3780();
		investigate(pos);
	}

	/** Debug: set a trap — null picks a doorway as usual, else at the given cell. */
	boolean debugTrap(class_2338 cell) {
		this.now = server().method_3780();
		if (cell == null) return startTrap(doctors(), true);
		trapCell = cell;
		trapMisses = 0;
		// No jitter here, only the four right-angle facings.
		trapYaw = mob.method_59922().method_43048(4) * 90f;
		lastRepath = -100;
		setState(State.SET_TRAP, now + 500);
		return true;
	}

	private void tickSetTrap(List<class_3222> doctors) {
		if (react(doctors)) return;
		if (trapCell == null || now > stateUntil) { setState(State.PATROL, 0); return; }
		class_243 c = class_243.method_24955(trapCell);
		double dx = c.field_1352 - mob.method_23317(), dz = c.field_1350 - mob.method_23321();
		// Arrival is within 1.4 blocks flat and 1.2 in height.
		if (dx * dx + dz * dz < 1.4 * 1.4 && Math.abs(c.field_1351 - mob.method_23318()) < 1.2) {
			mob.method_5942().method_6340();
			kneelAt = now;
			setState(State.KNEEL, now + 80);
			return;
		}
		if (mob.method_5942().method_6357() || now - lastRepath > 40) {
			lastRepath = now;
			double dist = Math.sqrt(dx * dx + dz * dz);
			boolean going = dist < 6.0
					? approach(c, cfg.patrolSpeed, dist) : travel(c, cfg.patrolSpeed);
			trapMisses = going ? 0 : trapMisses + 1;
			// A failed try backdates lastRepath by 30, so the next try comes after about 10 ticks
			// instead of 40. Three failures in a row abandon the trap.
			if (!going) lastRepath = now - 30;
			if (trapMisses >= 3) {
				trapMisses = 0;
				debug("cannot reach trap spot " + trapCell);
				trapCell = null;
				setState(State.PATROL, 0);
			}
		}
	}

	/** Kneeling at the cell: opens the trap in steps, arms it, then walks away. */
	private void tickKneel(List<class_3222> doctors) {
		// Any reaction leaves KNEEL, and setState then aborts the unfinished trap.
		if (react(doctors)) return;
		mob.method_5942().method_6340();
		class_243 c = class_243.method_24955(trapCell);
		// Radians to degrees, minus 90 to turn the atan2 angle into the yaw convention; the two
		// other yaw fields get the same value.
		float yaw = (float) (class_3532.method_15349(c.field_1350 - mob.method_23321(), c.field_1352 - mob.method_23317()) * 57.2957763671875) - 90f;
		mob.method_36456(yaw);
		mob.field_6283 = yaw;
		mob.field_6241 = yaw;
		mob.method_5988().method_6230(c.field_1352, c.field_1351, c.field_1350, 30f, 60f);
		// Ticks since kneeling: 6 place, 16/25/34 open in steps, 42 arm, 56 stand up. stateUntil
		// (80) is a backstop.
		long k = now - kneelAt;
		if (k == 6) {
			pendingTrap = Traps.begin(level(), trapCell, trapYaw);
			if (pendingTrap == null) { setState(State.PATROL, 0); return; }
		}
		else if (pendingTrap != null && (k == 16 || k == 25 || k == 34)) {
			/* the jaws are forced open a little at a time */
			Traps.force(level(), pendingTrap, k == 16 ? -62f : k == 25 ? -36f : -12f);
		}
		else if (pendingTrap != null && k == 42) {
			Traps.arm(level(), pendingTrap);
			pendingTrap = null;
		}
		else if (k >= 56 || now > stateUntil) {
			trapCell = null;
			patrolGoal = null;
			setState(State.PATROL, 0);
		}
	}

	/** Sampled every second: ward 67 captives, the blackout clock, and
	 * players seen slipping into hiding places. */
	private void watchObjectives() {
		// Runs once a second, on tick 10. The first ward look comes 0.7..1.2 times
		// wardCheckEveryTicks after someone is tied, and the clock resets when nobody is.
		if (Capture.tiedCount() == 0) wardCheckAt = -1;
		else if (wardCheckAt < 0 && cfg.wardCheckEveryTicks > 0) {
			wardCheckAt = now + (long) (cfg.wardCheckEveryTicks * (0.7 + 0.5 * mob.method_59922().method_43058()));
			debug("someone hangs in ward 67, first look in " + (wardCheckAt - now) / 20 + " s");
		}
		if (!Power.isOff()) blackoutAt = -1;
		else if (blackoutAt < 0) {
			// The generator post becomes due at once when the lights go out.
			blackoutAt = now;
			generatorPostAt = now;
			debug("lights out: they will have to come to the power panel at "
					+ fmt(PowerPanel.pos()));
		}
		// Seen slip-ins are noted even when he is not chasing.
		for (class_3222 p : Hiding.hiddenPlayers(server())) {
			Hiding.Spot spot = Hiding.spot(p);
			if (spot != null && spot.seen()) noteSlipIn(p, spot);
		}
	}

	/** Goes to watch the power panel during a blackout, or ward 67 while someone is held there. */
	private boolean startPost(List<class_3222> doctors) {
		// Only during the first generatorAmbushTicks of a blackout.
		if (blackoutAt >= 0 && cfg.generatorAmbushTicks > 0 && now - blackoutAt < cfg.generatorAmbushTicks
				&& now >= generatorPostAt) {
			// Pushed 200 ticks ahead before the attempt, so a failed goToPost retries after 10 s
			// rather than every tick.
			generatorPostAt = now + 200;
			if (goToPost(Post.GENERATOR, PowerPanel.pos(), doctors)) {
				generatorPostAt = now + cfg.generatorPostEveryTicks;
				return true;
			}
		}
		if (wardCheckAt >= 0 && now >= wardCheckAt) {
			wardCheckAt = now + 200;
			if (goToPost(Post.WARD, Capture.CELL, doctors)) {
				// After a post, the next ward look is 0.75..1.25 times wardCheckEveryTicks away.
				wardCheckAt = now + (long) (cfg.wardCheckEveryTicks * (0.75 + 0.5 * mob.method_59922().method_43058()));
				return true;
			}
		}
		return false;
	}

	/** Picks a hidden cell about 11 steps from the watched point and stalks there. */
	private boolean goToPost(Post kind, class_243 at, List<class_3222> doctors) {
		NavGrid grid = ManiacManager.grid();
		if (grid == null) return false;
		class_2338 centre = null;
		// Searches for a grid cell near the point with radius 3, then 6, then 9.
		for (int r = 3; centre == null && r <= 9; r += 3)
			centre = grid.nearestCell(class_2338.method_49638(at), r);
		if (centre == null) return false;
		class_243 watch = at.method_1031(0, 1.2, 0);
		class_2338 best = null;
		double bestScore = Double.MAX_VALUE;
		for (Long2IntMap.Entry e : grid.around(centre, 15).long2IntEntrySet()) {
			int steps = e.getIntValue();
			// Cells 7..15 grid steps away and within 3 blocks of the point's height, ideally 11
			// steps.
			if (steps < 7) continue;
			class_2338 c = class_2338.method_10092(e.getLongKey());
			class_243 v = class_243.method_24955(c);
			if (Math.abs(v.field_1351 - at.field_1351) > 3) continue;
			// A cell 14 steps out scores 3 plus up to 4 at random, plus 3 more if its eye point
			// has no clear view of the watch point.
			double score = Math.abs(steps - 11) + mob.method_59922().method_43058() * 4;
			// Cells that already lose are skipped before the line-of-sight checks.
			if (score >= bestScore) continue;
			class_243 eye = v.method_1031(0, 1.6, 0);
			boolean seen = false;
			for (class_3222 p : doctors) {
				if (!Hiding.isHidden(p) && p.method_73189().method_1022(v) < 32 && seenBy(p, eye)) seen = true;
			}
			if (seen) continue;
			/* prefers a spot with a clear view of the watched point */
			if (!clear(eye, watch)) score += 3;
			if (score < bestScore) { bestScore = score; best = c; }
		}
		if (best == null) return false;
		debug("post " + kind + " at " + best.method_23854() + ", watching " + fmt(at));
		stalkTarget = null;
		// lurkAt ends 1.5 above the point, the same offset startStalk uses; tickLurk takes it off
		// again.
		lurkAt = watch.method_1031(0, 0.3, 0);
		patrolGoal = best;
		lastRepath = -100;
		setState(State.STALK, now + 600);
		post = kind;
		return true;
	}

	/** A waypoint near the main exit, more likely the more exit steps are done. */
	private class_2338 exitPassGoal() {
		int done = Integer.bitCount(ExitScene.applied() & ExitScene.ALL);
		if (done == 0 || cfg.exitPassChancePerStep <= 0) return null;
		// Not while he is within 12 blocks of the gate, nor before exitPassAt.
		if (now < exitPassAt || mob.method_73189().method_1022(ExitScene.GATE) < 12)
			return null;
		// The chance grows by exitPassChancePerStep per finished step, capped at 0.75. Three steps
		// at 0.1 give 0.3.
		if (mob.method_59922().method_43058() >= Math.min(0.75, done * cfg.exitPassChancePerStep))
			return null;
		NavGrid grid = ManiacManager.grid();
		if (grid == null) return null;
		List<class_2338> hall = new ArrayList<>();
		// Hall waypoints: within 10 blocks of the gate and 3 of its height, and not banned.
		for (class_2338 w : grid.waypoints) {
			Long bad = badWaypoint.get(w);
			if (bad != null && now < bad) continue;
			class_243 c = class_243.method_24955(w);
			if (c.method_1022(ExitScene.GATE) < 10
					&& Math.abs(c.field_1351 - ExitScene.GATE.field_1351) < 3) hall.add(w);
		}
		if (hall.isEmpty()) return null;
		// The gap starts only when a leg is actually chosen.
		exitPassAt = now + cfg.exitPassGapTicks;
		class_2338 w = hall.get(mob.method_59922().method_43048(hall.size()));
		debug("patrol leg past the main exit (" + done + "/6 done) -> " + w.method_23854());
		return w;
	}

	/** Sneak to a hidden waypoint 8..20 blocks from the freshest lead and lurk there. */
	private boolean startStalk(List<class_3222> doctors) {
		NavGrid grid = ManiacManager.grid();
		Lead lead = freshLead(1200);
		if (grid == null || lead == null) return false;
		// The lead is used up and lastInfoTick reset even if no hidden waypoint is found, so a
		// failed attempt is not retried at once.
		lastInfoTick = now;
		leads.remove(lead);
		class_2338 best = null;
		double bestScore = Double.MAX_VALUE;
		for (class_2338 w : grid.waypoints) {
			class_243 c = class_243.method_24955(w);
			double d = c.method_1022(lead.pos());
			// Waypoints 8..20 blocks from the lead and within 4 of its height, ideally 13.
			if (d < 8 || d > 20 || Math.abs(c.field_1351 - lead.pos().field_1351) > 4) continue;
			boolean seen = false;
			for (class_3222 p : doctors) {
				if (!Hiding.isHidden(p) && seenBy(p, c.method_1031(0, 1.6, 0))) seen = true;
			}
			if (seen) continue;
			double score = Math.abs(d - 13) + mob.method_59922().method_43058() * 5;
			if (score < bestScore) { bestScore = score; best = w; }
		}
		if (best == null) return false;
		debug("stalk lead " + fmt(lead.pos()) + " via " + best);
		stalkTarget = null;
		lurkAt = lead.pos().method_1031(0, 1.5, 0);
		patrolGoal = best;
		lastRepath = -100;
		setState(State.STALK, now + 600);
		return true;
	}

	private void tickStalk(List<class_3222> doctors) {
		// Shadowing bypasses react(); tickShadow decides on its own when to chase.
		if (shadowing) { tickShadow(); return; }
		if (react(doctors)) return;
		if (lurkAt == null || now > stateUntil || patrolGoal == null) {
			setState(State.PATROL, 0);
			return;
		}
		if (mob.method_73189().method_1022(class_243.method_24955(patrolGoal)) < 2) {
			mob.method_5942().method_6340();
			// Lurk time depends on the post kind, plus up to 59 ticks at random.
			int lurk = post == Post.WARD ? cfg.wardLurkTicks
					: post == Post.GENERATOR ? cfg.generatorLurkTicks : cfg.lurkTicks;
			if (post != Post.NONE) debug("at his post (" + post + "), lurks " + lurk / 20 + " s");
			setState(State.LURK, now + lurk + mob.method_59922().method_43048(60));
			return;
		}
		if (now - lastRepath > 40 || mob.method_5942().method_6357()) {
			lastRepath = now;
			if (!travel(class_243.method_24955(patrolGoal), cfg.patrolSpeed * 0.9)) {
				setState(State.PATROL, 0);
			}
		}
	}

	/** Whether he may start shadowing this player instead of chasing at once. */
	private boolean shadowable(class_3222 p) {
		double d = p.method_5739(mob);
		// Only at 7..18 blocks, menace under 50, outside grace and the shadow cooldown. The player
		// must be neither hidden nor looking at him, and he must be in a calm state.
		return now >= shadowReadyAt && now >= graceUntil && menace < 50f && d > 7 && d < 18
				&& !Hiding.isHidden(p) && !doctorSees(p)
				&& (state == State.PATROL || state == State.INVESTIGATE
				|| state == State.SEARCH || state == State.LURK || state == State.SUSPECT);
	}

	private void startShadow(class_3222 p) {
		debug("shadows " + p.method_5820());
		stalkTarget = p;
		shadowing = true;
		shadowLostTick = now;
		targetVel = class_243.field_1353;
		prevTargetPos = null;
		// The next shadow is allowed 2400..3599 ticks (2..3 min) later.
		shadowReadyAt = now + 2400 + mob.method_59922().method_43048(1200);
		lastInfoTick = now;
		lastRepath = -100;
		clearSweep();
		post = Post.NONE;
		setState(State.STALK, now + 200 + mob.method_59922().method_43048(200));
	}

	private void tickShadow() {
		class_3222 p = stalkTarget;
		if (p == null || !ManiacManager.isPrey(p) || p.method_51469() != mob.method_73183()) {
			shadowing = false;
			setState(State.PATROL, 0);
			return;
		}
		/* they hid — go and check the place */
		if (Hiding.isHidden(p)) {
			shadowing = false;
			Hiding.Spot spot = Hiding.spot(p);
			if (spot != null) {
				if (spot.seen()) noteSlipIn(p, spot);
				class_2338 place = canonical(spot.block());
				startCheck(place, standFor(place),
						spot.seen() ? 1.0 : cfg.checkChanceHeard);
			}
			else setState(State.PATROL, 0);
			return;
		}
		/* somebody else spotted him close by — chase them instead */
		for (class_3222 other : doctors()) {
			if (other == p) continue;
			// Another fully aware doctor within 6 blocks draws the chase away from the shadowed
			// one.
			if (awareness(other) >= 1f && other.method_5739(mob) < 6 && canSee(other)) {
				shadowing = false;
				startChase(other);
				return;
			}
		}
		double d = p.method_5739(mob);
		boolean sees = canSee(p);
		if (sees) {
			shadowLostTick = now;
			glimpse.put(p.method_5667(), p.method_73189());
			if (prevTargetPos != null) targetVel = targetVel.method_1021(0.7).method_1019(p.method_73189().method_1020(prevTargetPos).method_1021(0.3));
			prevTargetPos = p.method_73189();
		}
		else prevTargetPos = null;

		// Ends in a chase when the player looks at him within 16 blocks, when he gets within 4.5,
		// or when time runs out.
		boolean noticed = doctorSees(p) && d < 16;
		if (noticed || d < 4.5 || now > stateUntil) {
			debug("shadow ends: " + (noticed ? "noticed" : d < 4.5 ? "close" : "bored"));
			shadowing = false;
			startChase(p);
			return;
		}
		// 60 ticks without sight counts as lost. The sweep starts from the last glimpse, with no
		// stair guess.
		if (now - shadowLostTick > 60) {
			debug("shadow lost " + p.method_5820());
			shadowing = false;
			class_243 g = glimpse.get(p.method_5667());
			lose(g != null ? g : p.method_73189(), targetVel, 0);
			return;
		}
		mob.method_5988().method_6230(p.method_23317(), p.method_23320(), p.method_23321(), 10f, 10f);
		// Holds back under 7 blocks. Beyond 11 he uses investigateSpeed to catch up, otherwise 0.8
		// of patrol speed.
		if (d < 7) {
			mob.method_5942().method_6340();
		}
		else if (now - lastRepath > 10 || mob.method_5942().method_6357()) {
			lastRepath = now;
			travel(p.method_73189(), d > 11 ? cfg.investigateSpeed : cfg.patrolSpeed * 0.8);
		}
	}

	/** Whether the player is looking at him within 24 blocks with a clear line of sight. */
	private boolean doctorSees(class_3222 p) {
		class_243 to = mob.method_33571().method_1020(p.method_33571());
		double len = to.method_1033();
		// Never beyond 24 blocks; the tiny-length guard avoids dividing by zero below.
		if (len > 24 || len < 0.001) return false;
		// 0.8 means within about 37 degrees of the player's view direction.
		if (p.method_5828(1f).method_1026(to.method_1021(1 / len)) < 0.8) return false; // must be facing the maniac
		return seenBy(p, mob.method_33571());
	}

	/** Hold still, watching the lurk point; afterwards look in on the post or the spot. */
	private void tickLurk(List<class_3222> doctors) {
		if (react(doctors)) return;
		mob.method_5942().method_6340();
		if (lurkAt != null) mob.method_5988().method_6230(lurkAt.field_1352, lurkAt.field_1351, lurkAt.field_1350, 10f, 10f);
		if (now < stateUntil) return;
		// Read before stalkTarget is cleared below.
		Long locked = stalkTarget != null ? unreachableUntil.get(stalkTarget.method_5667()) : null;
		class_243 at = lurkAt;
		Post was = post;
		stalkTarget = null;
		lurkAt = null;
		post = Post.NONE;
		if (was == Post.WARD) {
			/* goes into ward 67 to look at the prisoner */
			NavGrid grid = ManiacManager.grid();
			class_2338 cell = grid != null
					? grid.nearestCell(class_2338.method_49638(Capture.CELL), 2) : null;
			debug("goes in to look at the prisoner");
			if (cell != null) investigate(class_243.method_24955(cell));
			else setState(State.PATROL, 0);
			return;
		}
		if (was == Post.GENERATOR) {
			debug("leaves his post by the power panel");
			patrolGoal = null;
			setState(State.PATROL, 0);
			return;
		}
		// If the awaited player is still marked unreachable, he goes back to patrol instead of
		// investigating.
		if (locked != null && now < locked) {
			patrolGoal = null;
			setState(State.PATROL, 0);
			return;
		}
		/* investigate somewhere around the watched spot, not the exact point */
		class_243 near = at != null
				? vagueNear(at.method_1023(0, 1.5, 0), 4) : null;
		// A random grid cell within 4 blocks of the ground point, not the exact lead.
		if (near != null) investigate(near);
		else setState(State.PATROL, 0);
	}

	/** Line of sight from a player's eye to a world point. */
	private boolean seenBy(class_3222 p, class_243 point) {
		class_243 eye = p.method_33571();
		return level().method_17742(new class_3959(eye, point, class_3959.class_3960.field_23142,
				class_3959.class_242.field_1348, p)).method_17783() == class_239.class_240.field_1333;
	}

	/** A hiding place made a noise near the investigated sound: check it right away. */
	private boolean checkHeardSpot() {
		class_2338 place = heardHide;
		// Only for an investigation started by a noise, within 400 ticks of the creak, and only
		// when the place is within 6 blocks of the spot.
		if (!investigateHeard || place == null || investigatePos == null
				|| now - heardHideTick > 400) return false;
		if (class_243.method_24953(place).method_1022(investigatePos) > 6) return false;
		heardHide = null; // once per noise
		debug("heard " + place + " creak");
		startCheck(place, standFor(place), catchChance(place, cfg.checkChanceHeard));
		return true;
	}

	/** With the given chance, check one of the nearest hiding places not checked recently. */
	private boolean tryCheckNearby(double chance) {
		if (mob.method_59922().method_43058() >= chance) return false;
		// Places within 7 grid steps that were not opened in the last recheckTicks.
		List<class_2338> ranked = rankHidingPlaces(mob.method_73189(), class_243.field_1353, 7, now - cfg.recheckTicks);
		if (ranked.isEmpty()) return false;
		/* one of the three best, not always the first */
		class_2338 place = ranked.get(mob.method_59922().method_43048(Math.min(3, ranked.size())));
		startCheck(place, standFor(place), catchChance(place, cfg.nearbyCatchChance));
		return true;
	}

	/** Check the next hiding place queued after a lost chase. The first one is
	 * always checked, later ones with sweepHideCheckChance. */
	private boolean checkQueued() {
		while (!hideQueue.isEmpty()) {
			class_2338 place = hideQueue.remove(0);
			// Skips places already opened since the loss and places more than 18 blocks away.
			if (checkedAt.getOrDefault(place, Long.MIN_VALUE) >= lostTick) continue;
			if (class_243.method_24953(place).method_1022(mob.method_73189()) > 18) continue;
			// The first check of a sweep always happens; later ones only with
			// sweepHideCheckChance.
			if (hideChecks > 0 && mob.method_59922().method_43058() >= cfg.sweepHideCheckChance) {
				debug("leaves " + place + " unopened");
				continue;
			}
			hideChecks++;
			startCheck(place, standFor(place), catchChance(place, cfg.checkChanceHeard * 0.8));
			return true;
		}
		return false;
	}

	/** Passing by a remembered hiding place, he may open it — one roll per
	 * place every 30 s, weighted by how sure he is. */
	private boolean checkRemembered() {
		if (hideMemory.isEmpty() || cfg.memoryCheckChance <= 0) return false;
		class_243 here = mob.method_73189();
		Long2IntOpenHashMap dist = null; // fetched on the first candidate
		for (Map.Entry<class_2338, Memo> e : hideMemory.entrySet()) {
			class_2338 place = e.getKey();
			Memo m = e.getValue();
			class_243 c = class_243.method_24953(place);
			if (Wrecks.isWrecked(place)) continue;
			// Only places within 7 blocks and 2.5 of his height.
			if (Math.abs(c.field_1351 - here.field_1351) > 2.5) continue;
			if (c.method_1022(here) > 7) continue;
			// One roll per place per 600 ticks (30 s), whether or not it opened. Places checked
			// within recheckTicks are skipped.
			if (now - m.rolledAt < 600) continue;
			if (now - checkedAt.getOrDefault(place, -100_000L) < cfg.recheckTicks) continue;
			/* must be reachable within 12 grid steps */
			NavGrid grid = ManiacManager.grid();
			class_2338 cell = grid != null ? grid.nearestCell(place, 2) : null;
			class_2338 from = grid != null ? grid.nearestCell(mob.method_24515(), 2) : null;
			if (cell == null || from == null) continue;
			if (dist == null) dist = grid.around(from, 12);
			if (!dist.containsKey(cell.method_10063())) continue;
			m.rolledAt = now;
			// Weight is capped at 2, but the multiplier at 1.5. With memoryCheckChance 0.2 and
			// weight 1 the chance is 0.2.
			double chance = cfg.memoryCheckChance * Math.min(1.5f, m.weight);
			boolean open = mob.method_59922().method_43058() < chance;
			debug("passes remembered " + place + String.format(Locale.ROOT, " (sure %.2f, chance %.2f)", m.weight, chance)
					+ (open ? ": opens it" : ": walks on"));
			if (!open) continue;
			startCheck(place, class_243.method_24955(cell), catchChance(place, cfg.nearbyCatchChance));
			return true;
		}
		return false;
	}

	/**
	 * Hiding places around a point, ranked by grid walking distance, boosted
	 * when they lie along `dir` and when remembered, with a small random term.
	 * Skips wrecked places and places checked at or after `skipCheckedSince`.
	 */
	private List<class_2338> rankHidingPlaces(class_243 from, class_243 dir, int maxSteps, long skipCheckedSince) {
		List<class_2338> out = new ArrayList<>();
		NavGrid grid = ManiacManager.grid();
		class_2338 start = grid != null ? grid.nearestCell(class_2338.method_49638(from), 2) : null;
		if (start == null) return out;
		// Only places whose nearest grid cell is within maxSteps walking steps of the start count.
		Long2IntOpenHashMap dist = grid.around(start, maxSteps); // reachable cells with walking distance
		List<Double> scores = new ArrayList<>();
		class_2338 base = class_2338.method_49638(from);
		for (class_2338 b : class_2338.method_10097(base.method_10069(-maxSteps, -2, -maxSteps), base.method_10069(maxSteps, 2, maxSteps))) {
			if (!Hiding.isHidingPlace(level(), b)) continue;
			class_2338 place = canonical(b);
			if (Wrecks.isWrecked(place) || out.contains(place)) continue;
			if (checkedAt.getOrDefault(place, Long.MIN_VALUE) >= skipCheckedSince) continue;
			class_2338 cell = grid.nearestCell(place, 2);
			if (cell == null || !dist.containsKey(cell.method_10063())) continue; // not walkable from here
			class_243 off = new class_243(place.method_10263() + 0.5 - from.field_1352, 0, place.method_10260() + 0.5 - from.field_1350);
			// Alignment applies only when the place is more than 0.5 blocks off horizontally. A
			// zero dir gives 0.
			double align = off.method_1027() > 0.25 ? dir.method_1026(off.method_1029()) : 0;
			Memo m = hideMemory.get(place);
			// Lower is better: grid steps, minus up to 2 for lying along dir, minus 3 per unit of
			// memory weight, plus up to 1.5 at random. At 5 steps, straight ahead, weight 1: 5 - 2
			// - 3 = 0.
			double score = dist.get(cell.method_10063()) - align * 2 - (m != null ? m.weight * 3 : 0)
					+ mob.method_59922().method_43058() * 1.5;
			// Insertion keeps out sorted by score; equal scores keep the order they were found in.
			int i = 0;
			while (i < scores.size() && scores.get(i) <= score) i++;
			out.add(i, place);
			scores.add(i, score);
		}
		return out;
	}

	/** The grid cell nearest a hiding place, where he stands to open it. */
	private class_243 standFor(class_2338 place) {
		NavGrid grid = ManiacManager.grid();
		class_2338 cell = grid != null ? grid.nearestCell(place, 2) : null;
		return cell != null ? class_243.method_24955(cell) : class_243.method_24955(place);
	}

	/** Chance to catch somebody there — certain when he saw them slip in. */
	private double catchChance(class_2338 place, double unseen) {
		for (class_3222 p : Hiding.hiddenPlayers(server())) {
			Hiding.Spot spot = Hiding.spot(p);
			if (spot != null && spot.seen() && canonical(spot.block()).equals(place)) return 1.0;
		}
		return unseen;
	}

	/** Any block of a hiding place -> its anchor block. */
	private class_2338 canonical(class_2338 pos) {
		return Hiding.anchor(level(), pos);
	}

	/** Adds to how sure he is about a hiding place, capped at 2. */
	private void remember(class_2338 place, float add, String why) {
		Memo m = hideMemory.computeIfAbsent(place.method_10062(), k -> new Memo());
		// A seen slip-in adds 1, a nearby loss 0.35; the weight stays at or below 2.
		m.weight = Math.min(2f, m.weight + add);
		debug("remembers " + place + " (" + why + ")"
				+ String.format(Locale.ROOT, ", sure %.2f", m.weight));
	}

	/** Remembers a seen slip-in once per hiding entry. */
	private void noteSlipIn(class_3222 p, Hiding.Spot spot) {
		Long noted = notedSlipIn.get(p.method_5667());
		// Keyed by spot.since(), so one hiding entry adds weight only once however often it is
		// seen.
		if (noted != null && noted == spot.since()) return;
		notedSlipIn.put(p.method_5667(), spot.since());
		remember(canonical(spot.block()), 1.0f,
				"saw " + p.method_5820() + " slip in");
	}

	/** Walk to a hiding place, open it, look inside. */
	private void startCheck(class_2338 block, class_243 stand, double chance) {
		debug("check hiding place " + block + " chance=" + chance);
		checkBlock = block;
		checkStand = stand;
		checkChance = chance;
		checkOpenAt = -1;
		lastRepath = -100;
		setState(State.CHECK, now + 240); // a place he cannot reach is dropped
	}

	private void tickCheck(List<class_3222> doctors) {
		/* once the door is open he does not react until the check ends */
		if (checkOpenAt < 0 && react(doctors)) return;
		if (checkBlock == null) {
			setState(State.PATROL, 0);
			return;
		}
		mob.method_5988().method_19615(class_243.method_24953(checkBlock));
		if (checkOpenAt < 0) {
			// Opens once within 2.4 blocks of the place or 1.2 of the stand cell. Until then he
			// walks there, and past stateUntil he gives up into SEARCH.
			if (mob.method_73189().method_1022(class_243.method_24953(checkBlock)) >= 2.4
					&& mob.method_73189().method_1022(checkStand) >= 1.2) {
				if (now > stateUntil) setState(State.SEARCH, now + 40);
				else if (now - lastRepath > 20 || mob.method_5942().method_6357()) {
					lastRepath = now;
					moveTo(checkStand, cfg.investigateSpeed);
				}
				return;
			}
			mob.method_5942().method_6340();
			checkOpenAt = now;
			// Stamped at opening; recheckTicks and the sweep queue both test against this.
			checkedAt.put(checkBlock, now);
			Hiding.searchOpen(level(), checkBlock, 40);
			ManiacSounds.at(level(), class_243.method_24953(checkBlock),
					"hide.open", class_3417.field_14567, 1f, 0.95f);
			return;
		}
		/* The door is open, he looks inside. */
		if (now - checkOpenAt < 35) return;
		// Looks inside 35 ticks after opening. Each player in this place gets a separate roll
		// against checkChance, and the first one found ends the check.
		for (class_3222 p : Hiding.hiddenPlayers(server())) {
			Hiding.Spot spot = Hiding.spot(p);
			if (spot == null || !canonical(spot.block()).equals(canonical(checkBlock))) continue;
			if (mob.method_59922().method_43058() >= checkChance) continue;
			debug("found " + p.method_5820() + " hiding");
			remember(canonical(checkBlock), 1.0f, "found " + p.method_5820());
			/* scare, pull out, hit */
			Scares.jump(p, mob);
			Hiding.exit(p, false);
			class_243 struck = p.method_73189();
			p.method_64397(level(), mob.method_48923().method_48812(mob), cfg.attackDamage);
			checkBlock = null;
			// As in tickAttack, the blow can turn into a carry, which skips the rest.
			if (state == State.CARRY) {
				caught(struck);
				return;
			}
			p.method_7353(
					class_2561.method_43470("Маньяк нашёл тебя!").method_27695(class_124.field_1061, class_124.field_1067), true);
			ManiacSounds.voice(level(), mob.method_73189(), "maniac.roar", class_3417.field_19151, 1.4f, 1.2f, true);
			attackReadyAt = now + cfg.attackCooldownTicks;
			vanish(doctors);
			return;
		}
		debug("checked " + checkBlock + ", found nobody");
		class_2338 emptied = canonical(checkBlock);
		HidingStats.checkedEmpty(emptied);
		/* an empty check weakens the memory of the place; forgotten below 0.15 */
		Memo m = hideMemory.get(emptied);
		// Each empty check multiplies the weight by 0.6. A weight of 1 is forgotten after four
		// empty checks: 0.6, 0.36, 0.22, 0.13.
		if (m != null && (m.weight *= 0.6f) < 0.15f)
			hideMemory.remove(emptied);
		checkBlock = null;
		if (menace < 40f && startWreck(emptied)) return;
		setState(State.SEARCH, now + 40 + mob.method_59922().method_43048(30));
	}

	/**
	 * Picks a hiding place to smash: the best favoured one (HidingStats) by
	 * score over walking distance, or without one a random reachable locker.
	 *
	 * @param only the hiding place just checked empty, or null for a roaming pick
	 */
	private boolean startWreck(class_2338 only) {
		// Limited to wrecksPerRound, not before wreckFirstTicks after waking, and not during the
		// cooldown.
		if (wrecksDone >= cfg.wrecksPerRound
				|| now - wakeAt < cfg.wreckFirstTicks || now < wreckReadyAt) return false;
		// Roaming picks are only tried on ticks divisible by 40.
		if (only == null && now % 40 != 0) return false;
		NavGrid grid = ManiacManager.grid();
		class_2338 from = grid != null
				? grid.nearestCell(mob.method_24515(), 2) : null;
		if (from == null) return false;
		Long2IntOpenHashMap dist = grid.around(from, WRECK_REACH);
		class_2338 best = null;
		double bestValue = 0;
		for (class_2338 place : only != null ? Set.of(only) : HidingStats.known()) {
			float score = HidingStats.score(place);
			if (score < WRECK_MIN_SCORE || !Wrecks.canWreck(level(), place)) continue;
			class_2338 cell = grid.nearestCell(place, 2);
			if (cell == null || !dist.containsKey(cell.method_10063())) continue;
			// Favour over distance: a score of 1.2 at 30 steps gives 0.6. Because bestValue starts
			// at 0, a place is only taken with a positive value.
			double value = score / (1 + dist.get(cell.method_10063()) / 30.0);
			if (value > bestValue) { bestValue = value; best = place; }
		}
		/* no favourite — a random reachable locker, nearer ones a little more likely */
		if (best == null && only == null) {
			for (Lockers.Locker l : Lockers.ALL) {
				class_2338 place = canonical(l.pos());
				class_2338 cell = grid.nearestCell(place, 2);
				if (cell == null || !dist.containsKey(cell.method_10063())
						|| !Wrecks.canWreck(level(), place)) continue;
				// A fallback locker gets a random 0..1 over the same distance term.
				double value = mob.method_59922().method_43058()
						/ (1 + dist.get(cell.method_10063()) / 30.0);
				if (value > bestValue) { bestValue = value; best = place; }
			}
		}
		if (best == null) return false;
		debug(String.format(Locale.ROOT, "goes to smash %s (favoured %.1f)", best, HidingStats.score(best)));
		beginWreck(best);
		return true;
	}

	/** Debug: smash the nearest wreckable hiding place within 8 blocks of a point. */
	boolean forceWreck(class_243 near) {
		now = server().method_3780();
		class_2338 best = null;
		// Scans ±6 blocks across and ±2 up and down; only places under 8 blocks from the point.
		double bestD = 8;
		for (class_2338 b : class_2338.method_10097(class_2338.method_49638(near).method_10069(-6, -2, -6),
				class_2338.method_49638(near).method_10069(6, 2, 6))) {
			if (!Hiding.isHidingPlace(level(), b)) continue;
			class_2338 place = canonical(b);
			double d = class_243.method_24953(place).method_1022(near);
			if (d < bestD && Wrecks.canWreck(level(), place)) {
				bestD = d;
				best = place;
			}
		}
		if (best == null) return false;
		debug("told to smash " + best);
		beginWreck(best);
		return true;
	}

	private void beginWreck(class_2338 place) {
		wreckBlock = place.method_10062();
		wreckStand = standFor(place);
		wreckWarnAt = -1;
		wreckBlowAt = -1;
		wreckBlows = 0;
		wreckRattled = false;
		// The first scrape is due as soon as the warning starts.
		nextScrapeAt = now;
		lastRepath = -100;
		setState(State.WRECK, now + 700);
	}

	/** Walks up scraping, rattles the door, warns for WRECK_WARN ticks, then
	 * strikes three blows and roars. */
	private void tickWreck(List<class_3222> doctors) {
		/* someone was thrown out of the hiding place: stare, then chase */
		if (wreckOut != null) {
			// Handled before react() so the stare after throwing someone out is not interrupted.
			// The player is chased only if still prey and out in the open.
			mob.method_5942().method_6340();
			mob.method_5988().method_6226(wreckOut, 30f, 30f);
			if (now < wreckFreeAt) return;
			class_3222 out = wreckOut;
			wreckOut = null;
			if (ManiacManager.isPrey(out) && !Hiding.isHidden(out)) {
				awareness.put(out.method_5667(), 1f);
				startChase(out);
			} else setState(State.SEARCH, now + 60);
			return;
		}
		if (react(doctors, wreckBlowAt < 0)) return; // deaf to noises once the blows start
		// canWreck is rechecked only before the first blow.
		if (wreckBlock == null || (wreckBlows == 0 && !Wrecks.canWreck(level(), wreckBlock))) {
			wreckBlock = null;
			setState(State.PATROL, 0);
			return;
		}
		class_243 hit = Wrecks.target(level(), wreckBlock);
		if (wreckBlowAt < 0) {
			double d = mob.method_73189().method_1022(hit);
			// The warning starts 12 blocks out, or on arrival if he got there another way.
			if (wreckWarnAt < 0 && d < 12.0) wreckWarnAt = now;
			if (wreckWarnAt >= 0 && now >= nextScrapeAt) {
				// Scrapes come every 26..35 ticks during the warning, with a mutter one time in
				// three.
				nextScrapeAt = now + BLOW_GAP + mob.method_59922().method_43048(10);
				ManiacSounds.at(level(), mob.method_73189(), "maniac.scrape",
						class_3417.field_16865, 1.4f, 0.85f + mob.method_59922().method_43057() * 0.2f);
				if (mob.method_59922().method_43048(3) == 0) ManiacSounds.voice(level(), mob.method_73189(),
						"maniac.mutter", class_3417.field_14735, 1f, 0.9f, false);
			}
			// Walks until within 2 blocks of the target point or 1 of the stand cell. stateUntil
			// only limits this walk.
			if (d > 2 && mob.method_73189().method_1022(wreckStand) > 1.0) {
				if (now > stateUntil) {
					debug("could not get to " + wreckBlock + " to smash it");
					setState(State.PATROL, 0);
					return;
				}
				if (now - lastRepath > 20 || mob.method_5942().method_6357()) {
					lastRepath = now;
					moveTo(wreckStand, cfg.patrolSpeed);
				}
				return;
			}
			mob.method_5942().method_6340();
			mob.method_5988().method_20248(hit.field_1352, hit.field_1351, hit.field_1350);
			if (wreckWarnAt < 0) wreckWarnAt = now;
			/* halfway through the warning the door rattles */
			if (!wreckRattled && now - wreckWarnAt >= 100) {
				wreckRattled = true;
				Lockers.Locker l = Lockers.at(wreckBlock);
				if (l != null) Lockers.rattle(level(), l);
				ManiacSounds.at(level(), hit, null, class_3417.field_14731, 0.9f, 0.7f);
			}
			// Blows start WRECK_WARN (180) ticks after the warning began, with the rattle at 100.
			if (now - wreckWarnAt >= WRECK_WARN) wreckBlowAt = now;
			return;
		}
		/* Three blows, BLOW_GAP ticks apart: raise the axe, then strike WINDUP ticks later. */
		mob.method_5942().method_6340();
		mob.method_5988().method_20248(hit.field_1352, hit.field_1351, hit.field_1350);
		long t = now - wreckBlowAt;
		// Blow k (0..2) is raised at t = 26k and struck WINDUP later, so strikes land at 10, 36
		// and 62 ticks. Phases are exact tick matches, so this needs the method called every tick.
		int k = (int) (t / BLOW_GAP);
		if (k < Wrecks.BLOWS) {
			long phase = t % BLOW_GAP;
			if (phase == 0) {
				mob.method_19540(true);
				ManiacSounds.at(level(), mob.method_73189(),
						"maniac.swing", class_3417.field_14706, 1.2f, 0.8f);
			}
			else if (phase == WINDUP) {
				mob.method_6104(class_1268.field_5808);
				mob.method_19540(false);
				wreckBlows = k + 1;
				if (wreckBlows == 1) debug("smashing " + wreckBlock);
				// wreckBlows is 1-based. A returned player ends the wreck and starts the 40-tick
				// stare.
				class_3222 out = Wrecks.blow(level(), wreckBlock, wreckBlows, mob);
				if (out != null) {
					debug("threw " + out.method_5820() + " out of " + wreckBlock);
					wreckDone();
					wreckOut = out;
					wreckFreeAt = now + 40;
				}
			}
			return;
		}
		// The roar comes at t = 78, and the state ends 30 ticks later at 108.
		if (t == BLOW_GAP * Wrecks.BLOWS) {
			ManiacSounds.voice(level(), mob.method_73189(), "maniac.roar",
					class_3417.field_19151, 1.4f, 0.9f, true);
			if (mob.method_59922().method_43056())
				level().method_65096(class_2398.field_11205,
						hit.field_1352, hit.field_1351 - 0.5, hit.field_1350, 6, 0.3, 0.1, 0.3, 0.2);
		}
		if (t >= BLOW_GAP * Wrecks.BLOWS + 30) {
			wreckDone();
			setState(State.SEARCH, now + 40 + mob.method_59922().method_43048(30));
		}
	}

	private void wreckDone() {
		if (wreckBlock != null) {
			hideMemory.remove(wreckBlock);
			debug("smashed " + wreckBlock);
		}
		wreckBlock = null;
		wrecksDone++;
		// Every finished wreck starts the gap. An interrupted one gets at least 1200 ticks through
		// setState.
		wreckReadyAt = now + cfg.wreckGapTicks;
	}

	/** Looks at a random waypoint he can actually see; without one, in a random direction. */
	private void lookAround() {
		NavGrid grid = ManiacManager.grid();
		if (grid != null) {
			class_243 eye = mob.method_33571();
			List<class_2338> options = new ArrayList<>();
			for (class_2338 w : grid.waypoints) {
				// Waypoints 3..16 blocks from his eye and within 3 of his height. Up to four
				// random ones are tried for a clear view.
				double d = eye.method_1022(class_243.method_24953(w));
				if (d > 3 && d < 16 && Math.abs(w.method_10264() - mob.method_23318()) < 3)
					options.add(w);
			}
			for (int i = 0; i < 4 && !options.isEmpty(); i++) {
				class_243 at = class_243.method_24955(options.remove(
						mob.method_59922().method_43048(options.size()))).method_1031(0, 1.5, 0);
				if (clear(eye, at)) {
					mob.method_5988().method_6230(at.field_1352, at.field_1351, at.field_1350, 10f, 10f);
					return;
				}
			}
		}
		// Fallback: a random direction 5 blocks out at eye height.
		double a = mob.method_59922().method_43058() * Math.PI * 2;
		mob.method_5988().method_20248(mob.method_23317() + Math.cos(a) * 5, mob.method_23320(), mob.method_23321() + Math.sin(a) * 5);
	}

	/** Unobstructed line of sight between two points. */
	private boolean clear(class_243 from, class_243 to) {
		return level().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348, mob)).method_17783() == class_239.class_240.field_1333;
	}

	/** A sweep after a lost chase is still running. */
	private boolean sweeping() {
		return lostAt != null && now - lostTick < COLD_TICKS;
	}

	/** Where the target will be: ahead along its velocity, snapped to a grid
	 * cell the target can see; otherwise the given position. */
	private class_243 lead(class_243 pos, double dist) {
		class_243 v = new class_243(targetVel.field_1352, 0, targetVel.field_1350);
		if (v.method_1027() < 0.01) return pos; // standing still: go where they are
		// Looks ahead min(15, 1.5 × distance) ticks of velocity. At 8 blocks and 0.2 blocks per
		// tick that is 12 ticks, or 2.4 blocks ahead.
		class_243 ahead = pos.method_1019(v.method_1021(Math.min(15, dist * 1.5)));
		NavGrid grid = ManiacManager.grid();
		class_2338 cell = grid != null
				? grid.nearestCell(class_2338.method_49638(ahead), 1) : null;
		// The predicted cell must be within 1.5 blocks of the target's height and visible to the
		// target 1 block up. Otherwise the current position is used.
		if (cell != null && Math.abs(cell.method_10264() - pos.field_1351) <= 1.5) {
			class_243 c = class_243.method_24955(cell);
			return seenBy(target, c.method_1031(0, 1.0, 0)) ? c : pos;
		}
		return pos;
	}

	/** Lost the target: plan the sweep, queue the nearest hiding places in
	 * their direction of flight, then investigate. */
	private void lose(class_243 at, class_243 vel, int climb) {
		planSweep(at, vel, climb);
		hideQueue.clear();
		hideChecks = 0;
		if (cfg.sweepHideChecks > 0 && lostAt != null) {
			class_243 dir = new class_243(vel.field_1352, 0, vel.field_1350);
			// Horizontal speed under about 0.055 blocks per tick counts as no direction.
			dir = dir.method_1027() < 0.003 ? class_243.field_1353 : dir.method_1029();
			// Places within 10 steps not opened since the loss.
			List<class_2338> ranked = rankHidingPlaces(at, dir, 10, lostTick);
			for (int i = 0; i < ranked.size() && i < cfg.sweepHideChecks; i++)
				hideQueue.add(ranked.get(i));
			// Only the two best places get a memory bump.
			for (int i = 0; i < hideQueue.size() && i < 2; i++)
				remember(hideQueue.get(i), 0.35f, "lost someone close by");
			if (!hideQueue.isEmpty()) debug("hiding places by where they vanished: " + hideQueue);
		}
		// Starts with the first sweep point, or the loss spot if none were planned.
		investigate(sweep.isEmpty() ? at : sweep.remove(0));
	}

	/** Hunt over. */
	private void clearSweep() {
		sweep.clear();
		lostAt = null;
		hideQueue.clear();
	}

	/** +1 if the target went up, -1 if down, 0 otherwise, from the recorded trail. */
	private int climb() {
		// A trail whose newest sample is older than lostSightTicks + 20 is stale and gives no
		// answer.
		if (trail.size() < 2 || now - trail.peekLast()[0] > cfg.lostSightTicks + 20) return 0;
		double dy = trail.peekLast()[1] - trail.peekFirst()[1];
		// 0.9 blocks of rise or drop between the oldest and newest sample counts as stairs.
		return dy >= 0.9 ? 1 : dy <= -0.9 ? -1 : 0;
	}

	/** Plans the sweep after a loss: the best near cell in the direction of
	 * flight (or up/down the stairs they took), then up to two farther cells
	 * at least 6 blocks apart. */
	private void planSweep(class_243 from, class_243 vel, int climb) {
		sweep.clear();
		lostAt = from;
		lostTick = now;
		NavGrid grid = ManiacManager.grid();
		class_2338 start = grid != null ? grid.nearestCell(class_2338.method_49638(from), 2) : null;
		if (start == null) return;
		class_243 dir = new class_243(vel.field_1352, 0, vel.field_1350);
		if (dir.method_1027() < 0.003) // no velocity — use the direction he was chasing in
			dir = new class_243(from.field_1352 - mob.method_23317(), 0, from.field_1350 - mob.method_23321());
		// With no velocity it uses the direction from him to the loss point, or no direction at
		// all if he stands on it.
		dir = dir.method_1027() < 0.0001 ? class_243.field_1353 : dir.method_1029();
		class_243 guess = null;
		double best = -Double.MAX_VALUE;
		List<class_243> further = new ArrayList<>();
		List<Double> furtherScore = new ArrayList<>();
		// The near band is 4..9 grid steps, widened to 12 when the target climbed.
		int near = climb != 0 ? 12 : 9;
		for (Long2IntMap.Entry e : grid.around(start, 18).long2IntEntrySet()) {
			int steps = e.getIntValue();
			if (steps < 4) continue; // too close
			class_243 c = class_243.method_24955(class_2338.method_10092(e.getLongKey()));
			class_243 off = new class_243(c.field_1352 - from.field_1352, 0, c.field_1350 - from.field_1350);
			double len = off.method_1033();
			// rise is the height difference in the direction they climbed, half a block per unit,
			// clamped to ±1 and scaled by sweepStairBias. Cells on the wrong floor get a negative
			// rise.
			double rise = climb == 0 ? 0
					: class_3532.method_15350((c.field_1351 - from.field_1351) * climb / 2.0, -1, 1) * cfg.sweepStairBias;
			// Cells almost straight above or below the loss point are kept only when they lie the
			// way the target climbed.
			if (len < 1 && rise <= 0) continue;
			double align = len < 1.0 ? 0 : dir.method_1026(off.method_1021(1 / len));
			// Near cells compete for the first guess, with alignment weighted double. Far cells
			// start at near + 2, leaving a one-step gap. They must not point backwards (align
			// above -0.2) unless they rise.
			if (steps <= near) {
				double score = align * 2 + rise
						+ mob.method_59922().method_43058() * 0.4;
				if (score > best) { best = score; guess = c; }
			} else if (steps > near + 1 && (align > -0.2 || rise > 0)) {
				further.add(c);
				furtherScore.add(align + rise
						+ mob.method_59922().method_43058() * 0.8);
			}
		}
		if (guess == null) return;
		sweep.add(guess);
		// Far cells are added best first, skipping any within 6 blocks of a chosen point, up to 3
		// points in all.
		while (sweep.size() < 3 && !further.isEmpty()) {
			int top = 0;
			for (int i = 1; i < further.size(); i++)
				if (furtherScore.get(i) > furtherScore.get(top)) top = i;
			class_243 c = further.remove(top);
			furtherScore.remove(top);
			boolean apart = true;
			for (class_243 q : sweep) if (q.method_1022(c) < 6) apart = false;
			if (apart) sweep.add(c);
		}
		debug("sweep from " + fmt(from) + (climb != 0 ? climb > 0 ? " (went up)" : " (went down)" : "") + ": "
				+ sweep.size() + " places, first " + fmt(guess));
	}

	/* ---- Senses: sight and hearing ---- */

	/** Whether the maniac is active and can see this player right now. */
	boolean watching(class_3222 p) {
		if (state == State.DORMANT || state == State.VANISHED || state == State.IDLE || state == State.CURED
				|| state == State.STUNNED || state == State.DISGUISE) return false;
		return !Hiding.isHidden(p) && canSee(p);
	}

	private boolean react(List<class_3222> doctors) {
		return react(doctors, true);
	}

	/** Every 4th tick: chase (or shadow) a fully aware player in sight,
	 * suspect a half-aware one, or investigate a heard noise. */
	private boolean react(List<class_3222> doctors, boolean listen) {
		// Only every 4th tick; on other ticks callers carry on with their state.
		if (now % 4 != 0) return false;
		class_3222 seen = mostAware(doctors);
		if (seen != null) {
			float a = awareness(seen);
			if (a >= 1f && canSee(seen)) {
				// Shadowing is only an option when he is not already chasing.
				if (state != State.CHASE && shadowable(seen) && mob.method_59922().method_43058() < cfg.shadowChance)
					startShadow(seen);
				else
					startChase(seen);
				return true;
			}
			// Needs a glimpse position, and is skipped while he already investigates within 4
			// blocks of that glimpse.
			if (a >= cfg.suspectAt && state != State.SUSPECT && glimpse.containsKey(seen.method_5667())
					&& (state != State.INVESTIGATE || investigatePos == null
					|| investigatePos.method_1022(glimpse.get(seen.method_5667())) > 4)) {
				startSuspect(seen);
				return true;
			}
		}
		boolean following = state == State.INVESTIGATE && investigatePos != null;
		// While following an investigation he listens only every 30 ticks. A sound within 3 blocks
		// of the current spot is not new.
		class_243 heard = listen && (!following || now - heardAt >= 30) ? hear(doctors) : null;
		if (heard != null && (!following || heard.method_1022(investigatePos) > 3)) {
			heardAt = now;
			debug("heard " + fmt(heard));
			ManiacSounds.voice(level(), mob.method_73189(), "maniac.sniff", class_3417.field_14735, 1f, 1.05f, false);
			investigate(heard);
			// investigate() clears investigateHeard, so it must be set after that call.
			investigateHeard = true;
			return true;
		}
		return false;
	}

	private void startChase(class_3222 player) {
		// A repeat call for the same chase target keeps velocity, gap and trail, and only
		// refreshes the last seen data.
		boolean fresh = state != State.CHASE || target != player;
		if (fresh) {
			targetVel = class_243.field_1353;
			prevTargetPos = null;
			gapThen = player.method_5739(mob);
			gapCheckAt = now;
			closing = false;
			trail.clear();
		}
		shadowing = false;
		clearSweep();
		target = player;
		lastSeenPos = player.method_73189();
		lastSeenTick = now;
		lastInfoTick = now;
		unreachableTicks = 0;
		lastRepath = -100;
		setState(State.CHASE, 0);
		if (fresh) {
			debug("spotted " + player.method_5820());
			chaseStart = now;
			ManiacSounds.voice(level(), mob.method_73189(), "maniac.roar", class_3417.field_14735, 1.2f, 1.3f, false);
			if (!ManiacSounds.modded(player)) {
				playTo(player, class_3417.field_38068, player.method_73189(), 1f, 1.4f);
			}
			player.method_7353(class_2561.method_43470("Маньяк заметил тебя! Беги!")
					.method_27695(class_124.field_1061, class_124.field_1067), true);
		}
	}

	private void investigate(class_243 pos) {
		investigatePos = pos;
		investigateHeard = false;
		lastRepath = -100;
		// 400 ticks (20 s) to get there before SEARCH.
		setState(State.INVESTIGATE, now + 400);
	}

	/** The nearest player he can see. */
	private class_3222 bestVisible(List<class_3222> doctors) {
		class_3222 best = null;
		double bestDist = Double.MAX_VALUE;
		for (class_3222 p : doctors) {
			if (!canSee(p)) continue;
			double d = p.method_5739(mob);
			if (d < bestDist) {
				bestDist = d;
				best = p;
			}
		}
		return best;
	}

	private boolean canSee(class_3222 p) {
		return exposure(p) > 0f;
	}

	/** How visible a player is to him: view cone, visible body, distance,
	 * light and motion multiplied; 0 = not seen. */
	private float exposure(class_3222 p) {
		if (Hiding.isHidden(p) || p.method_7325()) return 0f;
		double d = p.method_5739(mob);
		Long blockedUntil = unreachableUntil.get(p.method_5667());
		// A player marked unreachable is invisible to him unless within 4 blocks, so the chase he
		// just gave up does not restart at once.
		if (blockedUntil != null && now < blockedUntil && d > 4) return 0f;
		if (p.method_6059(class_1294.field_5905) && d > 2) return 0f;
		boolean torch = Flashlight.isOn(p);
		// Sneaking shrinks the range only without a lit torch; a torch adds 8 blocks on top of
		// whichever range applies.
		double range = (p.method_5715() && !torch ? cfg.sightRangeSneaking : cfg.sightRange) + (torch ? 8 : 0);
		if (d > range) return 0f;
		float cone = 1f;
		/* outside the close sense range only what is in front of him counts */
		if (d > cfg.senseRange) {
			// Outside senseRange the flat angle decides. A player behind him (dot below 0) is
			// never seen, and beyond about 70 degrees off his facing (dot 0.34) only 0.3 counts.
			// Inside senseRange there is no cone.
			class_243 look = mob.method_5828(1f);
			class_243 to = p.method_33571().method_1020(mob.method_33571());
			class_243 lookFlat = new class_243(look.field_1352, 0, look.field_1350);
			class_243 toFlat = new class_243(to.field_1352, 0, to.field_1350);
			if (lookFlat.method_1027() > 0.0001 && toFlat.method_1027() > 0.0001) {
				double dot = lookFlat.method_1029().method_1026(toFlat.method_1029());
				if (dot < 0) return 0f;
				if (dot < 0.34) cone = 0.3f;
			}
		}
		float body = visibleBody(p);
		if (body <= 0f) return 0f;
		// Distance falloff: full value within 4 blocks, then linear down to 0.2 at the edge of
		// range. With range 20 and d 12 it is 1 - 0.8 * 8 / 16 = 0.6.
		float falloff = d <= 4 ? 1f : (float) (1 - 0.8 * (d - 4) / Math.max(1, range - 4));
		int light = level().method_22339(class_2338.method_49638(p.method_33571()));
		// A lit torch counts as full light. Otherwise it runs from 0.25 in pitch dark up to 1 at
		// cfg.fullLight or brighter, so darkness cuts sight to a quarter but never to zero. The
		// Math.max keeps a zero fullLight from dividing by zero.
		float lit = torch ? 1f : 0.25f + 0.75f * Math.min(1f, (float) light / Math.max(1, cfg.fullLight));
		double speed = PlayerNoise.speed(p);
		// Running (over 0.2) makes a player 1.4 times easier to see and walking counts as 1.
		// Standing still halves it, and sneaking takes a further 30 percent off.
		float motion = speed > 0.2 ? 1.4f : speed > 0.04 ? 1f : 0.5f;
		if (p.method_5715()) motion *= 0.7f;
		// The product can exceed 1, for a runner right in front of him in full light. canSee
		// treats any value above 0 as seen.
		return cone * body * falloff * lit * motion;
	}

	/** Fraction of five body points (head, chest sides, chest, feet) in his line of sight. */
	private float visibleBody(class_3222 p) {
		class_243 eye = mob.method_33571();
		class_243 base = p.method_73189();
		class_243 flat = new class_243(base.field_1352 - mob.method_23317(), 0, base.field_1350 - mob.method_23321());
		// side is 0.3 blocks at right angles to the line between them, so two chest points sit
		// left and right.
		class_243 side = flat.method_1027() < 0.0001 ? class_243.field_1353
				: new class_243(-flat.field_1350, 0, flat.field_1352).method_1029().method_1021(0.3);
		// The chest point is 68 percent of the way from feet to eyes. The result is a multiple of
		// 0.2.
		double chest = base.field_1351 + (p.method_23320() - base.field_1351) * 0.68;
		class_243[] points = {
				new class_243(base.field_1352, p.method_23320(), base.field_1350),
				new class_243(base.field_1352, chest, base.field_1350).method_1019(side),
				new class_243(base.field_1352, chest, base.field_1350).method_1020(side),
				new class_243(base.field_1352, chest, base.field_1350),
				new class_243(base.field_1352, base.field_1351 + 0.35, base.field_1350)
		};
		int seen = 0;
		for (class_243 point : points) {
			if (level().method_17742(new class_3959(eye, point, class_3959.class_3960.field_17558,
					class_3959.class_242.field_1348, mob)).method_17783() == class_239.class_240.field_1333) seen++;
		}
		return (float) seen / points.length;
	}

	/** Raises awareness of seen players (and of flashlight beams), lowers it
	 * for the rest; runs every other tick. */
	private void updateAwareness(List<class_3222> doctors) {
		// Awareness still decays while he cannot perceive, because exposure is then taken as 0.
		boolean perceptive = state != State.DORMANT && state != State.VANISHED && state != State.STUNNED
				&& state != State.CURED && state != State.IDLE && state != State.DISGUISE;
		// This runs every other tick, so both rates are doubled to stay per tick. The gain is
		// halved during the grace period after an escape.
		float gain = cfg.detectRate * 2f * (now < graceUntil ? 0.5f : 1f);
		for (class_3222 p : doctors) {
			UUID id = p.method_5667();
			float a = awareness.getOrDefault(id, 0f);
			float e = perceptive ? exposure(p) : 0f;
			if (e > 0f) {
				glimpse.put(id, p.method_73189());
				noteLead(p.method_73189());
				// Within 2.2 blocks any glimpse fills awareness at once.
				a = p.method_5739(mob) < 2.2 ? 1f : a + e * gain;
			} else if (perceptive && now % 10 == 0 && Flashlight.isOn(p) && seesBeam(p)) {
				/* a beam alone never gets him past 0.9 */
				glimpse.put(id, p.method_73189());
				noteLead(p.method_73189());
				// Beam sightings only count on ticks divisible by 10 and add 0.12 each. They cap
				// at 0.9, so a beam alone can cause suspicion but never the full 1 that react
				// needs for a chase.
				a = Math.min(0.9f, Math.max(a, 0f) + 0.12f);
			} else {
				a -= cfg.forgetRate * 2f;
			}
			awareness.put(id, Math.max(0f, Math.min(1f, a)));
		}
		// Players who are no longer doctors lose their entry, so the map only holds current ones.
		awareness.keySet().removeIf(id -> doctors.stream().noneMatch(p -> p.method_5667().equals(id)));
	}

	/** Whether he sees the lit spot of a player's flashlight in front of him. */
	private boolean seesBeam(class_3222 p) {
		if (Hiding.isHidden(p) || p.method_51469() != mob.method_73183()) return false;
		class_243 spot = Flashlight.beamEnd(p);
		class_243 eye = mob.method_33571();
		class_243 to = spot.method_1020(eye);
		double len = to.method_1033();
		// The beam end must be 1..20 blocks from his eye.
		if (len > 20 || len < 1) return false;
		class_243 look = mob.method_5828(1f);
		class_243 lookFlat = new class_243(look.field_1352, 0, look.field_1350);
		class_243 toFlat = new class_243(to.field_1352, 0, to.field_1350);
		if (lookFlat.method_1027() > 0.0001 && toFlat.method_1027() > 0.0001
				&& lookFlat.method_1029().method_1026(toFlat.method_1029()) < 0.3) return false;
		// The ray stops 0.3 blocks short of the lit spot, so the lit surface does not block its
		// own view.
		return clear(eye, spot.method_1020(to.method_1021(0.3 / len)));
	}

	public float awareness(class_3222 p) {
		// Reads 0 while disguised, so nothing that asks for awareness reacts during the disguise.
		if (state == State.DISGUISE) return 0f;
		return awareness.getOrDefault(p.method_5667(), 0f);
	}

	/** Whether he is currently suspecting this player. */
	public boolean suspects(class_3222 p) {
		// Also true while he investigates within 2 blocks of the player's glimpse, with awareness
		// at least half of suspectAt.
		return state == State.SUSPECT && suspectTarget == p
				|| state == State.INVESTIGATE && investigatePos != null
				&& glimpse.containsKey(p.method_5667())
				&& investigatePos.method_1022(glimpse.get(p.method_5667())) < 2
				&& awareness(p) >= cfg.suspectAt * 0.5f;
	}

	private class_3222 mostAware(List<class_3222> doctors) {
		class_3222 best = null;
		// Awareness must exceed 0.001 to count; with nobody above it, null.
		float bestA = 0.001f;
		for (class_3222 p : doctors) {
			float a = awareness(p);
			if (a > bestA) {
				bestA = a;
				best = p;
			}
		}
		return best;
	}

	private void startSuspect(class_3222 p) {
		debug("suspects " + p.method_5820() + " a=" + String.format(Locale.ROOT, "%.2f", awareness(p)));
		suspectTarget = p;
		mob.method_5942().method_6340();
		lastInfoTick = now;
		ManiacSounds.voice(level(), mob.method_73189(), "maniac.sniff", class_3417.field_14735, 0.7f, 0.9f, false);
		// Stares for 30..49 ticks.
		setState(State.SUSPECT, now + 30 + mob.method_59922().method_43048(20));
	}

	/** Stares at the glimpsed spot, then goes to investigate it. */
	private void tickSuspect(List<class_3222> doctors) {
		if (react(doctors)) return;
		mob.method_5942().method_6340();
		class_243 spot = suspectTarget != null ? glimpse.get(suspectTarget.method_5667()) : null;
		if (spot == null) {
			setState(State.PATROL, 0);
			return;
		}
		mob.method_5988().method_6230(spot.field_1352, spot.field_1351 + 1.5, spot.field_1350, 10f, 10f);
		if (now >= stateUntil) {
			suspectTarget = null;
			investigate(spot);
		}
	}

	/** Ends the chase: awareness drops, he retreats after a short stare. */
	private void giveUp(List<class_3222> doctors, String why) {
		debug("gives up the chase (" + why + ")");
		graceUntil = now + cfg.graceTicks;
		// Every player's awareness is capped at 0.2, not only the target's.
		for (UUID id : awareness.keySet()) awareness.put(id, Math.min(awareness.get(id), 0.2f));
		releaseFrom = target;
		target = null;
		clearSweep();
		startRetreat(doctors);
		// Set after startRetreat so the stare runs inside the retreat.
		releaseStareUntil = now + 30 + mob.method_59922().method_43048(25);
		ManiacSounds.voice(level(), mob.method_73189(), "maniac.mutter", class_3417.field_19151, 1f, 0.8f, false);
	}

	/** The nearest audible player (with some position error) or world noise; null if nothing. */
	private class_243 hear(List<class_3222> doctors) {
		class_243 best = null;
		double bestScore = Double.MAX_VALUE;
		for (class_3222 p : doctors) {
			double radius = Math.max(PlayerNoise.bodyRadius(p), PlayerNoise.voiceRadius(p));
			// The louder of body and voice; 0.5 blocks or less is silence.
			if (radius <= 0.5) continue;
			Long blockedUntil = unreachableUntil.get(p.method_5667());
			if (blockedUntil != null && now < blockedUntil) continue;
			class_243 pos = p.method_73189();
			double d = effectiveDistance(pos);
			/* beyond half the radius only heard with a clear line between them */
			if (d > radius || d > radius * 0.5 && !seenBy(p, mob.method_33571()) || d >= bestScore) continue;
			bestScore = d;
			// The heard spot is off by up to min(4, d / 4) blocks in a random direction: up to 2
			// at 8 blocks.
			double off = Math.min(4, d * 0.25) * mob.method_59922().method_43058();
			double a = mob.method_59922().method_43058() * Math.PI * 2;
			best = pos.method_1031(Math.cos(a) * off, 0, Math.sin(a) * off);
		}
		for (ManiacManager.Noise n : ManiacManager.noises()) {
			double d = effectiveDistance(n.pos());
			// A world noise within 1 block of a spent sound is ignored until spentSoundUntil.
			// bestScore carries over, so a noise must be nearer than the heard player to win.
			if (d > n.radius() || spentSound != null && now < spentSoundUntil && n.pos().method_1022(spentSound) < 1) continue;
			class_2338 at = class_2338.method_49638(n.pos());
			// A noise from a hiding place is kept as heardHide even if a nearer sound wins.
			if (Hiding.isHidingPlace(level(), at)) {
				heardHide = canonical(at);
				heardHideTick = now;
			}
			if (d < bestScore) {
				bestScore = d;
				best = n.pos();
			}
		}
		if (best != null) {
			lastInfoTick = now;
			noteLead(best);
		}
		return best;
	}

	/** Distance with height counted double, so sounds through floors are weaker. */
	private double effectiveDistance(class_243 pos) {
		double dy = Math.abs(pos.field_1351 - mob.method_23318());
		double flat = Math.hypot(pos.field_1352 - mob.method_23317(), pos.field_1350 - mob.method_23321());
		// 4 blocks across and 3 up gives sqrt(16 + 36) ≈ 7.2.
		return Math.sqrt(flat * flat + dy * dy * 4);
	}

	private List<class_3222> doctors() {
		List<class_3222> list = new ArrayList<>();
		for (class_3222 p : level().method_18456()) {
			if (ManiacManager.isPrey(p)) list.add(p);
		}
		return list;
	}

	/** Attack reach, optionally widened by `extra`. */
	private boolean inReach(class_3222 p, double extra) {
		if (extra <= 0) return mob.method_42150(p);
		// His box grown by 0.83 + extra horizontally, not vertically.
		class_238 box = mob.method_5829().method_1009(0.83 + extra, 0, 0.83 + extra);
		return box.method_994(p.method_5829());
	}

	/** Heartbeat sound for players without the client mod, faster and louder the closer he is. */
	private void heartbeat(List<class_3222> doctors) {
		if (state == State.DORMANT || state == State.VANISHED || state == State.DISGUISE) return;
		for (class_3222 p : doctors) {
			if (ManiacSounds.modded(p)) continue;
			double d = p.method_5739(mob);
			if (d > 14) continue;
			long next = nextHeartbeat.getOrDefault(p.method_5667(), 0L);
			if (now < next) continue;
			// At 7 blocks closeness is 0.5: volume 0.675, a beat every 21 ticks. At contact:
			// volume 1, every 10 ticks.
			float closeness = (float) (1 - d / 14);
			playTo(p, class_3417.field_38068, p.method_73189(), 0.35f + closeness * 0.65f, 1f);
			nextHeartbeat.put(p.method_5667(), now + (long) (32 - closeness * 22));
		}
	}

	/** Plays a sound to one player only. */
	private void playTo(class_3222 p, class_3414 sound, class_243 at, float volume, float pitch) {
		// Sent to this one player's connection only.
		p.field_13987.method_14364(new class_2767(class_7923.field_41172.method_47983(sound), class_3419.field_15251,
				at.field_1352, at.field_1351, at.field_1350, volume, pitch, mob.method_59922().method_43055()));
	}

	/* ---- Being hit ---- */

	/** A doctor hit the maniac, with an axe or a bare hand. */
	void onDoctorHit(class_3222 doctor, boolean axe) {
		now = server().method_3780();
		debug("hit by " + doctor.method_5820() + " axe=" + axe);
		// Order matters: a carried doctor's hit does nothing, and any hit breaks a disguise.
		// Inactive and stunned states ignore it, a bare hand cannot stop a carry, and stun
		// immunity blocks the rest.
		if (Carry.isCarried(doctor)) return;
		/* hitting the disguised maniac unmasks him */
		if (state == State.DISGUISE) {
			breakDisguise(doctor);
			return;
		}
		if (state == State.DORMANT || state == State.VANISHED || state == State.CURED || state == State.IDLE)
			return;
		/* no stun-lock while already stunned */
		if (state == State.STUNNED) return;
		if (state == State.CARRY && !axe) {
			/* a bare hand does not free the captive */
			doctor.method_7353(class_2561.method_43470("Голыми руками его не остановить — нужен топор")
					.method_27692(class_124.field_1080), true);
			return;
		}
		/* immune for a while after a stun */
		if (now < stunImmuneUntil) {
			level().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
					class_3417.field_14914, class_3419.field_15251, 1f, 0.5f);
			doctor.method_7353(class_2561.method_43470("Маньяк в ярости и не замечает ударов!")
					.method_27692(class_124.field_1080), true);
			return;
		}
		double dx = doctor.method_23317() - mob.method_23317();
		double dz = doctor.method_23321() - mob.method_23321();
		if (axe) {
			/* an axe hit while carrying frees the captive */
			if (state == State.CARRY) dropCarried(doctor);
			mob.method_6005(0.8, dx, dz);
			stun(cfg.axeStunTicks);
			ManiacSounds.voice(level(), mob.method_73189(), "maniac.stunned", class_3417.field_14822, 1.5f, 1f, true);
			doctor.method_7353(class_2561.method_43470("Маньяк оглушён на " + cfg.axeStunTicks / 20 + " с — бегите!")
					.method_27692(class_124.field_1060), true);
		}
		else {
			/* a bare-hand shove, with a per-doctor cooldown */
			long ready = shoveReadyAt.getOrDefault(doctor.method_5667(), 0L);
			// The cooldown is per doctor, so two doctors can shove in turn.
			if (now < ready) return;
			shoveReadyAt.put(doctor.method_5667(), now + cfg.shoveCooldownTicks);
			mob.method_6005(0.6, dx, dz);
			stun(cfg.shoveStunTicks);
			doctor.method_7353(class_2561.method_43470("Толчок! Маньяк замешкался")
					.method_27692(class_124.field_1054), true);
		}
		/* the attacker becomes the target after the stun */
		target = doctor;
		// State stays STUNNED. RECOVER afterwards chases this doctor if he is visible.
		lastSeenPos = doctor.method_73189();
		lastSeenTick = now;
	}

	/** Debug: force a chase of the given player. */
	boolean debugChase(class_3222 p) {
		if (state == State.CARRY || state == State.GLOAT || state == State.DISGUISE
				|| !ManiacManager.isPrey(p)) return false;
		now = server().method_3780();
		startChase(p);
		return true;
	}

	/** Stun for a given time and enter STUNNED. */
	void stun(int ticks) {
		mob.method_5942().method_6340();
		mob.method_19540(false);
		mob.method_6092(new class_1293(class_1294.field_5909, ticks, 6, false, false));
		setState(State.STUNNED, now + ticks);
		debug("stunned " + ticks);
	}

	/** Cured for good: stops, shows the effect, runs the cure function once. */
	private void cure() {
		// Calls after the first report do nothing. startDormant resets cureReported.
		if (state == State.CURED && cureReported) return;
		setState(State.CURED, 0);
		reappear();
		mob.method_5942().method_6340();
		mob.method_19540(false);
		target = null;
		level().method_65096(class_2398.field_11211, mob.method_23317(), mob.method_23318() + 1.0, mob.method_23321(),
				30, 0.5, 0.8, 0.5, 0.1);
		level().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(),
				class_3417.field_14905, class_3419.field_15251, 1.5f, 1.0f);
		if (!cureReported) {
			cureReported = true;
			JalvifenManiac.LOGGER.info("Maniac cured at {}", mob.method_24515());
			JalvifenManiac.runFunction(server(), mob, "example:ai/on_cured");
		}
	}

	/* ---- movement / reachability ---- */

	private boolean moveTo(class_243 pos, double speed) {
		return mob.method_5942().method_6337(pos.field_1352, pos.field_1351, pos.field_1350, speed);
	}

	/**
	 * Close-range approach: a direct nav path first; if it does not end near
	 * the goal, a path to the grid cell nearest the goal, then a forced grid
	 * route. Returns whether the goal seems reachable.
	 */
	private boolean approach(class_243 goal, double speed, double dist) {
		// Clears the cached route so the next travel() builds a fresh one.
		route = null;
		moveTo(goal, speed);
		// Counts as reachable when the direct path ends within 2 blocks, or when there is no path
		// but he is already within 3 blocks.
		if (pathEndsNear(goal, 2.0) || mob.method_5942().method_6345() == null && dist <= 3) return true;
		NavGrid grid = ManiacManager.grid();
		if (grid == null) return false;
		class_2338 cell = grid.nearestCell(class_2338.method_49638(goal), 2);
		if (cell == null) return false;
		class_243 c = class_243.method_24955(cell);
		moveTo(c, speed);
		if (pathEndsNear(c, 1.5)) return true;
		return forceRoute(c, speed);
	}

	/** Drop the cached route. */
	void forgetRoute() {
		route = null;
	}

	/** Whether the current nav path reaches the target or ends within `within` of `goal`. */
	private boolean pathEndsNear(class_243 goal, double within) {
		class_11 p = mob.method_5942().method_6345();
		return p != null && (p.method_21655()
				|| class_243.method_24955(p.method_45().method_22879()).method_1022(goal) < within);
	}

	/** Build a grid route to `goal` and walk its first leg. */
	private boolean forceRoute(class_243 goal, double speed) {
		NavGrid grid = ManiacManager.grid();
		class_2338 from = grid.nearestCell(mob.method_24515(), 2);
		class_2338 to = grid.nearestCell(class_2338.method_49638(goal), 3);
		List<class_2338> r = from != null && to != null ? grid.route(from, to) : null;
		// A route of fewer than two cells is treated as no route.
		if (r == null || r.size() < 2) return false;
		route = r;
		routeGoal = goal;
		routeBuilt = now;
		routeIndex = 0;
		// Walks toward the ninth cell, or the last one on shorter routes. Later travel() calls
		// keep following this route while the goal stays within 3 blocks of routeGoal.
		moveTo(class_243.method_24955(r.get(Math.min(r.size() - 1, 8))), speed);
		return true;
	}

	/**
	 * Walk to a point: plain navigation for near goals on the same level,
	 * otherwise a grid route (rebuilt every 5 s) followed a few cells ahead
	 * at a time. Returns false when no way to the goal is found.
	 */
	private boolean travel(class_243 goal, double speed) {
		/* in the air: keep going, decide once on the ground */
		if (!mob.method_24828() && !mob.method_52535() && !mob.method_5765()) return true;
		double d = mob.method_73189().method_1022(goal);
		NavGrid grid = ManiacManager.grid();
		// A goal that moved less than 3 blocks keeps the current route.
		boolean freshGoal = route == null
				|| routeGoal == null || routeGoal.method_1022(goal) > 3;
		// For a new goal under 14 blocks away and within 2.5 in height, plain navigation is tried
		// first. The grid route is only used if that path does not end within 2.5 blocks. Without
		// a grid this is the only way, and the result is whether any path exists.
		if (grid == null || freshGoal && d < 14 && Math.abs(goal.field_1351 - mob.method_23318()) < 2.5) {
			moveTo(goal, speed);
			class_11 p = mob.method_5942().method_6345();
			if (grid == null || pathEndsNear(goal, 2.5)) { route = null; return p != null; }
		}
		// The route is rebuilt for a new goal, or once it is 100 ticks (5 s) old.
		if (freshGoal || now - routeBuilt > 100) {
			class_2338 from = grid.nearestCell(mob.method_24515(), 2);
			class_2338 to = grid.nearestCell(class_2338.method_49638(goal), 3);
			route = from != null && to != null ? grid.route(from, to) : null;
			routeGoal = goal;
			routeBuilt = now;
			routeIndex = 0;
			// No grid route: fall back to plain navigation and report reachable only if its path
			// ends within 2.5 blocks.
			if (route == null) {
				moveTo(goal, speed);
				class_11 p2 = mob.method_5942().method_6345();
				return p2 != null && (p2.method_21655()
						|| class_243.method_24955(p2.method_45().method_22879()).method_1022(goal) < 2.5);
			}
		}
		/* advance the route index to the farthest cell within 2 blocks */
		class_243 here = mob.method_73189();
		// Scans at most 40 cells past routeIndex and moves the index to the farthest cell within 2
		// blocks (squared distance under 4). The index only moves forward.
		int limit = Math.min(route.size(), routeIndex + 40);
		for (int i = routeIndex; i < limit; i++)
			if (here.method_1025(class_243.method_24955(route.get(i))) < 4)
				routeIndex = i;
		// Heads 16 cells ahead. When that is the last cell he walks at the goal itself rather than
		// its grid cell.
		int ahead = Math.min(route.size() - 1, routeIndex + 16);
		if (ahead == route.size() - 1) moveTo(goal, speed);
		else moveTo(class_243.method_24955(route.get(ahead)), speed);
		return true;
	}

	/* ---- Patrol ---- */

	private class_2338 pickWaypoint() {
		NavGrid grid = ManiacManager.grid();
		if (grid == null || grid.waypoints.isEmpty()) return null;
		class_2338 best = null;
		double bestScore = -Double.MAX_VALUE;
		class_243 here = mob.method_73189();
		for (class_2338 w : grid.waypoints) {
			Long bad = badWaypoint.get(w);
			if (bad != null && now < bad) continue;                  // recently unreachable — avoid for a while
			double d = here.method_1022(class_243.method_24955(w));
			if (d < 6 || d > 34) continue;
			long age = Math.min(6000, now - visited.getOrDefault(w, -6000L)); // never-visited = max score (6000)
			double score = age + mob.method_59922().method_43058() * 600;
			score -= d * 15;                                         // prefer nearer
			score += heat(w);                                        // drawn to recent leads
			if (Power.darkAt(w.method_10263() + 0.5, w.method_10260() + 0.5)) score += DARK_WING_BIAS;
			if (score > bestScore) {
				bestScore = score;
				best = w;
			}
		}
		return best != null ? best : grid.waypoints.get(mob.method_59922().method_43048(grid.waypoints.size()));
	}

	private void markVisited() {
		NavGrid grid = ManiacManager.grid();
		if (grid == null) return;
		class_243 here = mob.method_73189();
		for (class_2338 w : grid.waypoints) {
			if (here.method_1025(class_243.method_24955(w)) < 16) visited.put(w, now);
		}
	}

	/**
	 * Director hint: a long-unvisited waypoint 8..r blocks from a random doctor.
	 */
	private class_243 directorHint(List<class_3222> doctors) {
		NavGrid grid = ManiacManager.grid();
		if (grid == null) return null;
		class_3222 p = doctors.get(mob.method_59922().method_43048(doctors.size()));
		int r = Math.max(cfg.directorHintRadius, 22);
		class_2338 best = null;
		double bestScore = -Double.MAX_VALUE;
		for (class_2338 w : grid.waypoints) {
			double d = class_243.method_24955(w).method_1022(p.method_73189());
			if (d < 8 || d > r) continue;
			if (Math.abs(w.method_10264() - p.method_23318()) > 4) continue;
			long age = Math.min(6000, now - visited.getOrDefault(w, -6000L));
			double score = age + mob.method_59922().method_43058() * 3000;
			if (score > bestScore) { bestScore = score; best = w; }
		}
		return best != null ? class_243.method_24955(best) : null;
	}

	/** Gap until the next director hint: at least a minute, plus up to a minute more. */
	private long hintEvery() {
		return Math.max(cfg.directorHintTicks, 1200) + mob.method_59922().method_43048(1200);
	}

	/** A grid cell a few blocks around the given point. */
	private class_243 vagueNear(class_243 pos, int r) {
		NavGrid grid = ManiacManager.grid();
		class_2338 base = class_2338.method_49638(pos);
		for (int i = 0; i < 8; i++) {
			class_2338 guess = base.method_10069(mob.method_59922().method_43048(2 * r + 1) - r, 0, mob.method_59922().method_43048(2 * r + 1) - r);
			class_2338 cell = grid != null ? grid.nearestCell(guess, 3) : guess;
			if (cell != null) return class_243.method_24955(cell);
		}
		return null;
	}

	/* ---- lead memory ---- */

	/** Note a lead; a fresh point right next to the last one replaces it. Keeps the last 10. */
	private void noteLead(class_243 pos) {
		if (!leads.isEmpty()) {
			Lead last = leads.get(leads.size() - 1);
			if (last.pos().method_1022(pos) < 4 && now - last.tick() < 200)
				leads.remove(leads.size() - 1);
		}
		leads.add(new Lead(pos, now));
		if (leads.size() > 10) leads.remove(0);
	}

	/** The newest lead younger than maxAge, or null. */
	private Lead freshLead(long maxAge) {
		for (int i = leads.size() - 1; i >= 0; i--)
			if (now - leads.get(i).tick() < maxAge) return leads.get(i);
		return null;
	}

	/** Patrol bonus for leads within 14 blocks of a waypoint, fading over 5 minutes. */
	private double heat(class_2338 w) {
		class_243 c = class_243.method_24955(w);
		double h = 0;
		for (Lead l : leads)
			if (l.pos().method_1022(c) < 14) h += 900 * Math.max(0, 1 - (now - l.tick()) / 6000.0);
		return Math.min(h, 1800);
	}

	/* ---- Unstuck ---- */

	/** No progress while moving: recompute the path, then give up the goal, then teleport. */
	private void checkStuck() {
		// Every 20 ticks, so stuckTicks grows in steps of 20 and the exact 80 and 200 checks are
		// hit.
		if (now % 20 != 0) return;
		boolean moving = state == State.PATROL || state == State.INVESTIGATE || state == State.CHASE
				|| state == State.SET_TRAP || state == State.RETREAT || state == State.STALK
				|| state == State.CHECK || state == State.DISGUISE || state == State.CARRY
				|| state == State.WRECK;
		// Counts only in moving states while the navigation check holds; otherwise the progress
		// point resets.
		if (!moving || !mob.method_5942().method_23966()) {
			stuckTicks = 0;
			progressPos = mob.method_73189();
			return;
		}
		if (mob.method_73189().method_1022(progressPos) > 1.0) {
			stuckTicks = 0;
			progressPos = mob.method_73189();
			return;
		}
		stuckTicks += 20;
		// 80 ticks (4 s) forces a repath, 200 (10 s) drops the goal, and stuckTeleportTicks
		// teleports, limited by the cooldown.
		if (stuckTicks == 80) {
			mob.method_5942().method_6356();
			mob.method_5993().method_6233();
		}
		else if (stuckTicks == 200 && state == State.CARRY) {
			debug("stuck with a doctor on his shoulder");
			carryFallback();
		}
		else if (stuckTicks == 200) {
			debug("stuck, choosing another route");
			mob.method_5942().method_6340();
			// The stuck goal is banned for 2 minutes and a chase target ignored for 10 s.
			if (patrolGoal != null) badWaypoint.put(patrolGoal, now + 2400);
			patrolGoal = null;
			if (state == State.CHASE && target != null) {
				unreachableUntil.put(target.method_5667(), now + 200);
			}
			target = null;
			setState(State.PATROL, 0);
		}
		else if (stuckTicks >= cfg.stuckTeleportTicks && now >= teleportReadyAt) {
			emergencyTeleport("stuck for " + stuckTicks / 20 + " s");
		}
	}

	private void recoverIfOutside() {
		// Every 40 ticks.
		if (now % 40 != 0) return;
		class_238 bounds = cfg.bounds();
		if (!bounds.method_1006(mob.method_73189()) || mob.method_5771()) {
			emergencyTeleport("left the hospital");
		}
	}

	/**
	 * Recovery: teleport to a random waypoint within 40 blocks and at least
	 * 14 blocks from every doctor, or to the spawn point.
	 */
	private void emergencyTeleport(String reason) {
		// A carry never teleports: the captive is delivered and he vanishes instead.
		if (state == State.CARRY) {
			JalvifenManiac.LOGGER.info("Maniac recovery while carrying ({})", reason);
			carryFallback();
			return;
		}
		NavGrid grid = ManiacManager.grid();
		List<class_3222> doctors = doctors();
		class_2338 dest = null;
		if (grid != null) {
			List<class_2338> options = new ArrayList<>(grid.waypoints);
			// Seeded from the mob's random, so the first matching waypoint is a random one.
			Collections.shuffle(options, new Random(mob.method_59922().method_43055()));
			for (class_2338 w : options) {
				class_243 c = class_243.method_24955(w);
				// Within 40 blocks of him and at least 14 from every doctor, else the spawn point.
				boolean ok = c.method_1022(mob.method_73189()) < 40;
				for (class_3222 p : doctors)
					if (p.method_73189().method_1022(c) < 14) ok = false;
				if (ok) { dest = w; break; }
			}
		}
		class_243 to = dest != null ? class_243.method_24955(dest)
				: new class_243(cfg.spawn[0], cfg.spawn[1], cfg.spawn[2]);
		JalvifenManiac.LOGGER.info("Maniac recovery teleport ({}): {} -> {}", reason, fmt(mob.method_73189()), fmt(to));
		mob.method_5942().method_6340();
		mob.method_5859(to.field_1352, to.field_1351, to.field_1350);
		teleportReadyAt = now + cfg.teleportCooldownTicks;
		stuckTicks = 0;
		progressPos = to;
		patrolGoal = null;
		target = null;
		shadowing = false;
		clearSweep();
		setState(State.PATROL, 0);
	}

	private void setState(State next, long until) {
		// Cleanup for the state being left runs before state changes. leaveDisguise gets next so a
		// disguise ending in VANISHED stays invisible.
		if (state == State.DISGUISE && next != State.DISGUISE) leaveDisguise(next);
		if (state == State.GLOAT && next != State.GLOAT) standUp();
		/* leaving CARRY releases the captive */
		if (state == State.CARRY && next != State.CARRY && Carry.active()) {
			class_3222 held = Carry.carried(server());
			if (held != null) Carry.release(held, "he turned to " + next);
		}
		// Mimicry stops on entering any of these states.
		if (next == State.CHASE || next == State.ATTACK || next == State.STUNNED
				|| next == State.VANISHED || next == State.CURED || next == State.IDLE
				|| next == State.DORMANT)
			Mimicry.stop();
		/* a trap not finished is aborted */
		if (pendingTrap != null && next != State.KNEEL) {
			Traps.abort(pendingTrap);
			pendingTrap = null;
		}
		/* an interrupted smash puts smashing on a one-minute cooldown */
		if (state == State.WRECK && next != State.WRECK) {
			wreckOut = null;
			if (wreckBlock != null) {
				wreckBlock = null;
				wreckReadyAt = Math.max(wreckReadyAt, now + 1200);
			}
		}
		// The cached route is dropped only on a real change, so re-entering the same state keeps
		// it.
		if (state != next) {
			debug(state + " -> " + next);
			route = null;
		}
		state = next;
		stateUntil = until;
		// KNEEL sets its pose; any other state resets the pose only if the KNEEL one is still set.
		if (next == State.KNEEL) mob.method_18380(class_4050.field_18081);
		else if (mob.method_18376() == class_4050.field_18081)
			mob.method_18380(class_4050.field_18076);
		if (next != State.STALK) shadowing = false;
		if (next != State.STALK && next != State.LURK) post = Post.NONE;
		// method_19540 is on only in CHASE (set here) and ATTACK (set by tickChase); every other
		// state clears it.
		if (next != State.CHASE && next != State.ATTACK) mob.method_19540(false);
		if (next == State.CHASE) mob.method_19540(true);
	}

	/* ---- Carrying a captive to ward 67 ---- */

	/** A doctor was grabbed: carry them to ward 67. */
	void startCarry(class_3222 p) {
		now = server().method_3780();
		mob.method_5942().method_6340();
		target = null;
		patrolGoal = null;
		checkBlock = null;
		clearSweep();
		shadowing = false;
		lastRepath = -100;
		carryBreathAt = now + 50;
		debug("carrying " + p.method_5820());
		setState(State.CARRY, now + Carry.MAX_TICKS); // safety timeout
		laugh();
	}

	/** Sounds and cooldowns for a hit that turned into a grab. */
	private void caught(class_243 at) {
		ManiacSounds.at(level(), mob.method_73189(), "maniac.swing", class_3417.field_14706, 1.2f, 0.8f);
		ManiacSounds.at(level(), at, "maniac.hit", null, 1f, 1f);
		attackReadyAt = now + cfg.attackCooldownTicks;
		lastHitTick = now;
	}

	private void tickCarry(List<class_3222> doctors) {
		if (!Carry.active()) { setState(State.PATROL, 0); return; }
		class_243 cell = Capture.CELL;
		/* arrived: close horizontally and on the same floor */
		class_243 here = mob.method_73189();
		double off = Math.hypot(cell.field_1352 - here.field_1352, cell.field_1350 - here.field_1350);
		// Arrives within 1.3 blocks flat, or 2.2 when the navigation check holds, and within 1.5
		// in height.
		if ((off < 1.3 || off < 2.2 && mob.method_5942().method_6357())
				&& Math.abs(cell.field_1351 - here.field_1351) < 1.5) {
			putDown(doctors);
			return;
		}
		if (now >= stateUntil) {
			debug("carry took too long");
			carryFallback();
			return;
		}
		// Repaths every 10 ticks; any travel failure abandons the carry.
		if (now - lastRepath >= 10) {
			lastRepath = now;
			if (!travel(cell, cfg.carrySpeed)) {
				debug("no way to ward 67 from " + fmt(here));
				carryFallback();
				return;
			}
		}
		if (now >= carryBreathAt) {
			ManiacSounds.voice(level(), mob.method_33571(), "maniac.breath",
					class_3417.field_14735, 1.1f, 0.8f, false);
			carryBreathAt = now + 60 + mob.method_59922().method_43048(40);
		}
	}

	/** In ward 67: deliver the captive, then gloat or retreat. */
	private void putDown(List<class_3222> doctors) {
		mob.method_5942().method_6340();
		class_3222 captive = Carry.carried(server());
		Carry.deliver(server());
		graceUntil = now + cfg.graceTicks;
		// Gloats only if a captive was held and a seat found; grace starts either way.
		if (captive == null || !startGloat(captive))
			startRetreat(doctors);
	}

	private static final List<String> SEATS =
			List.of("chair", "sofa", "stool", "bench", "seat");

	/** Sits down near the captive: on the nearest seat block within 7 blocks,
	 * or on a grid cell about 2 blocks from them on his side. */
	private boolean startGloat(class_3222 captive) {
		NavGrid grid = ManiacManager.grid();
		if (grid == null) return false;
		class_243 c = captive.method_73189();
		class_2338 best = null;
		double bestD = Double.MAX_VALUE;
		for (class_2338 b : class_2338.method_10097(
				class_2338.method_49638(c).method_10069(-7, -1, -7),
				class_2338.method_49638(c).method_10069(7, 1, 7))) {
			// Any block whose registry path contains one of SEATS.
			String id = class_7923.field_41175.method_10221(level().method_8320(b).method_26204()).method_12832();
			if (SEATS.stream().noneMatch(id::contains)) continue;
			double d = class_243.method_24955(b).method_1022(c);
			// The nearest such block at least 1.6 blocks from the captive, with a grid cell within
			// 2.
			if (d < 1.6 || d >= bestD) continue;
			if (grid.nearestCell(b, 2) == null) continue;
			if (!level().method_8320(b.method_10084())
					.method_26220(level(), b.method_10084()).method_1110()) continue;
			bestD = d;
			best = b.method_10062();
		}
		if (best != null) {
			gloatSeat = class_243.method_24955(best).method_1031(0, 0.5, 0);
		} else {
			// No seat: a grid cell 2.2 blocks from the captive on his side, or toward +X when he
			// stands right on them.
			class_243 away = mob.method_73189().method_1020(c).method_18805(1, 0, 1);
			away = away.method_1027() < 1e-4 ? new class_243(1, 0, 0) : away.method_1029();
			class_2338 cell = grid.nearestCell(
					class_2338.method_49638(c.method_1019(away.method_1021(2.2))), 2);
			if (cell == null) return false;
			gloatSeat = class_243.method_24955(cell);
		}
		gloatOver = captive.method_5667();
		gloatLaughAt = -1;
		gloatSatAt = -1;
		lastRepath = -100;
		debug("sits down by " + captive.method_5820()
				+ " at " + fmt(gloatSeat));
		setState(State.GLOAT, now + GLOAT_REACH);
		return true;
	}

	private void tickGloat(List<class_3222> doctors) {
		class_3222 captive = gloatOver != null
				? server().method_3760().method_14602(gloatOver) : null;
		/* a fully aware doctor close by interrupts */
		if (now % 4 == 0) {
			class_3222 seen = mostAware(doctors);
			if (seen != null && awareness(seen) >= 1f
					&& seen.method_5739(mob) < 9 && canSee(seen)) {
				startChase(seen);
				return;
			}
		}
		if (captive != null)
			mob.method_5988().method_6230(captive.method_23317(), captive.method_23320(),
					captive.method_23321(), 10f, 10f);
		// While walking over he gives up after GLOAT_REACH ticks, or once the captive is gone or
		// untied.
		if (gloatSatAt < 0) {
			/* walking over to the seat */
			if (captive == null || !Capture.isTied(captive) || now >= stateUntil) {
				startRetreat(doctors);
				return;
			}
			double off = Math.hypot(gloatSeat.field_1352 - mob.method_23317(), gloatSeat.field_1350 - mob.method_23321());
			// Sits within 0.9 blocks, or 2.0 when the navigation check holds.
			if (off < 0.9 || off < 2.0 && mob.method_5942().method_6357()) {
				sitDown();
				return;
			}
			if (now - lastRepath >= 20 && !travel(gloatSeat, cfg.patrolSpeed * 0.8)) startRetreat(doctors);
			if (now - lastRepath >= 20) lastRepath = now;
			return;
		}
		if (captive == null || !Capture.isTied(captive)) {
			startRetreat(doctors);
			return;
		}
		/* seated: a borrowed phrase, then a laugh, then he leaves */
		long t = now - gloatSatAt;
		if (t == GLOAT_SAY) {
			VoiceMemory.Phrase phrase = anyonesPhrase();
			boolean said = phrase != null && Mimicry.speak(mob, phrase, true);
			// The laugh follows the phrase length in ticks (ms / 50) plus 10, or 10 ticks when
			// nothing was said.
			gloatLaughAt = now + (said ? phrase.lengthMs() / 50 + 10 : 10);
		}
		if (now == gloatLaughAt) laugh();
		// Leaves GLOAT_LEAVE (140) ticks after the laugh, with at least half the grace period.
		if (gloatLaughAt >= 0 && now >= gloatLaughAt + GLOAT_LEAVE) {
			graceUntil = Math.max(graceUntil, now + cfg.graceTicks / 2);
			startRetreat(doctors);
		}
	}

	/** A recorded phrase of any player, or null if there is none. */
	private VoiceMemory.Phrase anyonesPhrase() {
		List<UUID> owners = new ArrayList<>(VoiceMemory.owners());
		Collections.shuffle(owners, new Random(mob.method_59922().method_43055()));
		for (UUID owner : owners) {
			VoiceMemory.Phrase p = VoiceMemory.pick(owner, Set.of());
			if (p != null) return p;
		}
		return null;
	}

	/** Spawns a tagged seat entity at the seat position and rides it; stays standing if that fails. */
	private void sitDown() {
		mob.method_5942().method_6340();
		class_8113.class_8122 s = class_1299.field_42456.method_5883(level(), class_3730.field_16462);
		// Stamped before the null check, so the seated timeline runs even when no seat entity
		// could be made.
		gloatSatAt = now;
		if (s == null) return;
		s.method_5780(SEAT_TAG);
		s.method_5814(gloatSeat.field_1352, gloatSeat.field_1351, gloatSeat.field_1350);
		level().method_8649(s);
		// A seat he could not ride is removed at once.
		if (mob.method_5873(s, true, false)) seat = s;
		else s.method_31472();
		debug(seat != null ? "sat down" : "could not sit, stays standing");
	}

	private void standUp() {
		class_8113.class_8122 s = seat;
		seat = null;
		gloatOver = null;
		if (s == null) return;
		if (mob.method_5854() == s) {
			mob.method_5848();
		}
		s.method_31472();
	}

	/** Removes leftover seat entities without a rider when they load. */
	static void onLoad(class_1297 e) {
		// Seats left over with no rider are removed.
		if (e.method_5752().contains(SEAT_TAG) && e.method_5685().isEmpty())
			e.method_31472();
	}

	void laugh() {
		debug("laughs");
		ManiacSounds.everyone(level(), mob.method_33571(),
				"maniac.laugh", class_3417.field_19153, 1f,
				0.95f + mob.method_59922().method_43057() * 0.1f);
		ManiacSounds.occupy(3500);
	}

	/** The carry failed: deliver the captive anyway and vanish. */
	private void carryFallback() {
		Carry.deliver(server());
		vanish(doctors());
	}

	void carryEnded() {
		if (state == State.CARRY) setState(State.PATROL, 0);
	}

	/** The captive was knocked loose (by an axe) or wriggled free (by == null). */
	void dropCarried(class_3222 by) {
		now = server().method_3780();
		class_3222 p = Carry.carried(server());
		if (p == null) return;
		debug("dropped " + p.method_5820()
				+ (by != null ? " under " + by.method_5820() + "'s axe"
				: ", wriggled loose"));
		Carry.dropped(p, by);
		if (by == null) {
			/* wriggled loose: a longer stun, then after the one who escaped */
			stun(cfg.shoveStunTicks * 3);
			ManiacSounds.voice(level(), mob.method_73189(), "maniac.stunned",
					class_3417.field_14822, 1.2f, 1.1f, true);
			// A wriggle stuns him three times the shove stun; then he targets the one who escaped.
			target = p;
			lastSeenPos = p.method_73189();
			lastSeenTick = now;
		}
	}

	/* ---- Tricks: voice mimicry and disguise ---- */

	/** Rolls for a disguise and for mimicry, only while he is calm. */
	private void tricks(List<class_3222> doctors) {
		// Timers count from waking: first mimicry 1200 ticks (1 min) after, first disguise 3600 (3
		// min).
		long from = Math.max(now, wakeAt);
		if (mimicReadyAt < 0) mimicReadyAt = from + 1200;
		if (disguiseReadyAt < 0) disguiseReadyAt = from + 3600;
		if (!Mimicry.available() || now < graceUntil) return;
		// Only from calm states with menace under 60. Once ready, each second rolls 15 percent for
		// a disguise and 30 percent for mimicry.
		boolean calm = menace < 60f
				&& (state == State.PATROL || state == State.SEARCH
				|| state == State.INVESTIGATE || state == State.LURK
				|| (state == State.STALK && !shadowing)
				|| (state == State.CHECK && checkOpenAt < 0));
		if (!calm) return;
		if (now >= disguiseReadyAt
				&& mob.method_59922().method_43057() < 0.15f) {
			String r = tryDisguise(doctors, null);
			debug("disguise: " + r);
			// A successful disguise skips the mimicry roll this second.
			if (state == State.DISGUISE) return;
		}
		if (now >= mimicReadyAt
				&& mob.method_59922().method_43057() < 0.3f) {
			String r = tryMimic(doctors, null, false);
			if (r.startsWith("says")) debug("mimic: " + r);
		}
	}

	/** Plays a recorded phrase of some player to a listener 6..20 blocks away
	 * along the sound route, preferring voices whose owner is far from the
	 * listener. `forcedOwner` picks the voice. Returns what happened. */
	private String tryMimic(List<class_3222> doctors, UUID forcedOwner, boolean forced) {
		if (!Mimicry.available()) return "voice chat is not running";
		if (!ManiacSounds.mouthFree() || Mimicry.speaking()) return "busy speaking";

		class_243 mouth = mob.method_33571();
		class_3222 listener = null;
		int bestWay = Integer.MAX_VALUE;
		for (class_3222 p : doctors) {
			// The listener must be within 20 blocks in a straight line and 6..20 along the sound
			// route.
			if (p.method_33571().method_1022(mouth) > 20) continue;
			Acoustics.Route r = Acoustics.route(level(), mouth,
					p.method_33571(), 22, 8000);
			if (r == null || r.cost() < 6 || r.cost() > 20) continue;
			// Up to 5 is added at random so the nearest listener is not always chosen.
			int way = r.cost() + mob.method_59922().method_43048(6);
			if (way < bestWay) { bestWay = way; listener = p; }
		}
		if (listener == null && !forced) return "nobody 6-20 blocks away along the way sound goes";

		UUID owner = forcedOwner;
		if (owner == null) {
			/* 0 = the listener's own voice; 1 = owner near the listener and in
			 * sight; 2 = near but out of sight; 3 = far away or offline */
			List<UUID> best = new ArrayList<>();
			// Unforced, a score of 0 (the listener's own voice) is never used; forced, it can be.
			int bestScore = forced ? -1 : 0;
			for (UUID id : VoiceMemory.owners()) {
				class_3222 o = server().method_3760().method_14602(id);
				// Unforced, voices of doctors within 12 blocks of him are skipped.
				if (!forced && o != null && o.method_51469() == mob.method_73183() && o.method_5739(mob) < 12)
					continue;
				int score;
				if (listener != null && id.equals(listener.method_5667()))
					score = 0;
				else if (o == null || !o.method_5805() || listener == null
						|| o.method_51469() != listener.method_51469()
						|| o.method_5739(listener) > 20) score = 3;
				else if (!seenBy(listener, o.method_33571())) score = 2;
				else score = 1;
				if (score <= 0 && !forced) continue;
				// Keeps every owner tied at the highest score, and one of them is picked at
				// random.
				if (score > bestScore) { bestScore = score; best.clear(); }
				if (score == bestScore) best.add(id);
			}
			if (best.isEmpty()) return "no voice to borrow";
			owner = best.get(mob.method_59922().method_43048(best.size()));
		}
		VoiceMemory.Phrase phrase = VoiceMemory.pick(owner, saidLately);
		if (phrase == null) return "no phrases of that player";
		if (!Mimicry.speak(mob, phrase, false)) return "voice chat is not running";
		remember(phrase);
		mimicReadyAt = now + 1200 + mob.method_59922().method_43048(1200); // 1..2 minutes
		return "says " + phrase.name() + "'s phrase (" + phrase.lengthMs() + " ms)"
				+ (listener != null ? " to " + listener.method_5820() : "");
	}

	/** Remembers the last four phrases said, to avoid repeats. */
	private void remember(VoiceMemory.Phrase phrase) {
		saidLately.add(phrase);
		// LinkedHashSet keeps insertion order, so the oldest phrase goes first. Re-adding a phrase
		// already present does not refresh its place.
		while (saidLately.size() > 4)
			saidLately.remove(saidLately.iterator().next());
	}

	/** Disguises as a doctor (the most recorded one who is away from the prey)
	 * and goes for a doctor who is alone 12..45 blocks away. Every doctor
	 * needs the current client mod. `forcedAs` picks the face. Returns what
	 * happened. */
	private String tryDisguise(List<class_3222> doctors, class_3222 forcedAs) {
		if (state == State.DISGUISE) return "already disguised";
		if (!Mimicry.available()) return "voice chat is not running";
		// Every doctor on the level must have the mod and accept the disguise packet, not only the
		// prey.
		for (class_3222 p : level().method_18456())
			if (ManiacManager.isDoctor(p) && (!ManiacSounds.modded(p)
					|| !ServerPlayNetworking.canSend(p, PsihNet.Disguise.TYPE)))
				return p.method_5820() + " has no mod, or an old one";
		class_243 eye = mob.method_33571();
		class_3222 target = null;
		class_3222 face = null;
		if (forcedAs != null) {
			if (!ManiacManager.isDoctor(forcedAs))
				return forcedAs.method_5820() + " is not an in-game doctor";
			// Forced: the prey is the nearest unhidden doctor other than the face within 60
			// blocks.
			double best = 60;
			for (class_3222 p : doctors) {
				if (p == forcedAs || Hiding.isHidden(p)) continue;
				double d = p.method_5739(mob);
				if (d < best) { best = d; target = p; }
			}
			if (target == null) return "no other doctor within 60 blocks";
			face = forcedAs;
		} else {
			/* nobody may see him when he puts it on */
			for (class_3222 p : doctors)
				if (p.method_5739(mob) < 32 && !Hiding.isHidden(p)
						&& seenBy(p, eye))
					return p.method_5820() + " could see him";
			double best = Double.MAX_VALUE;
			for (class_3222 p : doctors) {
				double d = p.method_5739(mob);
				// The prey is the nearest unhidden doctor 12..45 blocks away with no other doctor
				// within 14 of them.
				if (Hiding.isHidden(p) || d < 12 || d > 45 || d >= best) continue;
				boolean alone = true;
				for (class_3222 o : level().method_18456())
					if (o != p && ManiacManager.isDoctor(o)
							&& o.method_5739(p) < 14) alone = false;
				if (!alone) continue;
				best = d;
				target = p;
			}
			if (target == null) return "nobody alone 12-45 blocks away";
			/* the face: the doctor with the most recorded phrases who is more
			 * than 20 blocks from the prey and out of their sight (ties rolled) */
			int most = 0;
			for (class_3222 o : level().method_18456()) {
				if (o == target || !ManiacManager.isDoctor(o) || Capture.held(o)
						|| Hiding.isHidden(o)) continue;
				int n = VoiceMemory.count(o.method_5667());
				// The face needs recorded phrases, must be more than 20 blocks from the prey and
				// out of their sight. On a tie a coin flip decides.
				if (n == 0 || o.method_5739(target) <= 20
						|| seenBy(target, o.method_33571())) continue;
				if (n > most || n == most && mob.method_59922().method_43056()) {
					most = n;
					face = o;
				}
			}
			if (face == null)
				return "no doctor to impersonate (none overheard, or all near "
						+ target.method_5820() + ")";
		}

		prey = target;
		disguiseAs = face;
		this.target = null;
		mob.method_5942().method_6340();
		mob.method_19540(false);
		mob.method_5648(true);
		mob.method_5803(true);
		// A copy of the held item is kept for leaveDisguise, and the hand is emptied.
		heldAxe = mob.method_6047().method_7972();
		mob.method_5673(class_1304.field_6173, class_1799.field_8037);
		disguiseLines = 0;
		disguiseMisses = 0;
		strikeAt = -1;
		rushUntil = rushFrom = standoffAt = -1;
		// The first remark comes 60..139 ticks in.
		nextLineAt = now + 60 + mob.method_59922().method_43048(80);
		disguiseStride = 0;
		disguiseLastPos = mob.method_73189();
		/* the motion habits belong to the imitated doctor */
		HumanMotion.Habits habits = HumanMotion.habits(face.method_5667());
		mover = new HumanMotion.Mover(habits, mob.method_59922());
		moverWas = HumanMotion.Mover.NONE;
		wayYaw = mob.method_5791();
		disguiseLit = false;
		greeted = false;
		calledBehind = false;
		seenAt = -1;
		lineEndsAt = 0;
		replyDelayMs = 0;
		long[] said = VoiceMemory.lastUtterance(target.method_5667());
		// The prey's last utterance before the disguise counts as answered, so he only answers
		// what they say afterwards.
		answered = said != null ? said[0] : -1;
		debug("moves like " + face.method_5820() + ": " + HumanMotion.describe(habits));
		paceWalked = 0;
		paceTicks = 0;
		lastRepath = -100;
		// Next disguise in 6000..9599 ticks (5..8 min), and no mimicry for at least a minute.
		disguiseReadyAt = now + 6000 + mob.method_59922().method_43048(3600);
		mimicReadyAt = Math.max(mimicReadyAt, now + 1200);
		// Lasts 800..1199 ticks unless the standoff extends it.
		setState(State.DISGUISE, now + 800 + mob.method_59922().method_43048(400));
		String result = "disguised as " + face.method_5820() + ", going for "
				+ target.method_5820() + " (" + (int) target.method_5739(mob) + " blocks, "
				+ VoiceMemory.count(face.method_5667()) + " phrases)";
		JalvifenManiac.LOGGER.info("[maniac] {}", result);
		return result;
	}

	/** Walks up to the prey in disguise, talks, stands off, then rushes and
	 * strikes. Drops the disguise when the prey or the face is gone or hid,
	 * the real doctor is in the prey's sight, or it takes too long. */
	private void tickDisguise(List<class_3222> doctors) {
		class_3222 p = prey;
		class_3222 face = disguiseAs;
		String why = null;
		// Drop reasons are tested in order and the first one wins.
		if (now >= stateUntil) why = "took too long";
		else if (p == null || p.method_31481() || !ManiacManager.isPrey(p)
				|| p.method_51469() != mob.method_73183()) why = "the prey is gone";
		else if (Hiding.isHidden(p)) why = "the prey hid";
		else if (face == null || face.method_31481() || !ManiacManager.isDoctor(face)
				|| Capture.held(face) || Hiding.isHidden(face)) why = "the face is gone";
		else if (face.method_5739(p) < 10 && seenBy(p, face.method_33571())) why = "the real one is in sight";
		if (why != null) {
			dropDisguise(doctors, why);
			return;
		}

		class_243 pos = mob.method_73189();
		double dx = disguiseLastPos != null ? pos.field_1352 - disguiseLastPos.field_1352 : 0;
		double dz = disguiseLastPos != null ? pos.field_1350 - disguiseLastPos.field_1350 : 0;
		double moved = Math.hypot(dx, dz);
		disguiseLastPos = pos;
		// No footsteps while crouching.
		if (!mover.crouching) disguiseFootsteps(moved);
		learnPace(face, moved);

		double d = mob.method_5739(p);
		boolean watched = d < 16 && seenBy(p, mob.method_33571());
		disguiseLit = darkForThem();
		// Talk stops once the standoff starts, because startStandoff says its own line.
		if (standoffAt < 0) disguiseTalk(p, d, watched);
		// Priority: pending strike, then rush, then standoff, then the approach walk.
		if (strikeAt >= 0) {
			mob.method_5942().method_6340();
			lookLikeThem(p, d, watched, dx, dz, true);
			if (now >= strikeAt) strikeFromDisguise(p);
			return;
		}
		if (rushUntil >= 0) {
			rush(doctors, p, d, watched, dx, dz);
			return;
		}
		if (standoffAt >= 0) {
			standoff(p, d, watched, dx, dz);
			return;
		}
		// The standoff needs 4.5 blocks and line of sight.
		if (d <= STANDOFF_RANGE && mob.method_6057(p)) {
			startStandoff(p);
			return;
		}
		if (barricadeAhead()) {
			dropDisguise(doctors, "a wedged door in the way");
			return;
		}

		lookLikeThem(p, d, watched, dx, dz, false);
		int kind = mover.kind();
		if (kind != moverWas) {
			if (moverWas == HumanMotion.Mover.STOP || moverWas == HumanMotion.Mover.BOB || moverWas == HumanMotion.Mover.SIDESTEP) lastRepath = -100;
			if (kind == HumanMotion.Mover.SIDESTEP) sidestep(mover.sidestep);
			if (kind != HumanMotion.Mover.NONE) debug("as " + disguiseAs.method_5820()
					+ ": " + HumanMotion.Mover.NAMES[kind]);
			moverWas = kind;
		}
		if (mover.standing) {
			mob.method_5942().method_6340();
			return;
		}
		if (kind == HumanMotion.Mover.SIDESTEP) return; // the sidestep path runs on its own
		// Repaths every 5 ticks under 8 blocks, else every 15. Six failures in a row drop the
		// disguise.
		if (now - lastRepath >= (d < 8 ? 5 : 15)) {
			lastRepath = now;
			boolean ok = d < 10.0
					? approach(p.method_73189(), walkPace, d) : travel(p.method_73189(), walkPace);
			disguiseMisses = ok ? 0 : disguiseMisses + 1;
			if (disguiseMisses >= 6) dropDisguise(doctors, "cannot reach the prey");
		}
	}

	/** Close to the prey: stops, says a line, and plans the rush 3..4 s after the talk ends. */
	private void startStandoff(class_3222 p) {
		standoffAt = now;
		mob.method_5942().method_6340();
		long talkEnds = now;
		// If a line is already playing, the talk ends when it does.
		if (Mimicry.speaking()) {
			talkEnds = Math.max(now, lineEndsAt);
		} else {
			VoiceMemory.Phrase phrase = VoiceMemory.pick(
					disguiseAs.method_5667(), saidLately,
					Mimicry.heardBy(p.method_5667()), 3500);
			// With no fresh phrase under 3.5 s, any phrase of the face will do.
			if (phrase == null) phrase = VoiceMemory.pick(disguiseAs.method_5667(), Set.of());
			if (phrase != null && Mimicry.speak(mob, phrase, true)) {
				remember(phrase);
				disguiseLines++;
				lineEndsAt = now + phrase.lengthMs() / 50;
				talkEnds = lineEndsAt;
			}
		}
		// The rush comes 60..80 ticks after the talk ends. A 2 s line said now gives 40 + 60..80 =
		// 100..120 ticks.
		rushFrom = talkEnds + STANDOFF_WATCH + mob.method_59922().method_43048(21);
		// stateUntil is extended so the whole rush plus 20 ticks fits.
		stateUntil = Math.max(stateUntil, rushFrom + RUSH_TICKS + 20);
		debug("stands before " + p.method_5820()
				+ ", runs at them in " + (rushFrom - now) / 20.0 + " s");
	}

	/** Stands in front of the prey until the rush time or until they walk off. */
	private void standoff(class_3222 p, double d, boolean watched, double dx, double dz) {
		// Walking more than 9 blocks away starts the rush early.
		if (now >= rushFrom || d > STANDOFF_BREAK) {
			rushUntil = now + RUSH_TICKS;
			lastRepath = -100;
			debug("runs at " + p.method_5820());
			return;
		}
		lookLikeThem(p, d, watched, dx, dz, false);
		int kind = mover.kind();
		if (kind != moverWas) {
			if (kind == HumanMotion.Mover.SIDESTEP) sidestep(mover.sidestep);
			moverWas = kind;
		}
		// Stands still unless sidestepping.
		if (kind != HumanMotion.Mover.SIDESTEP) mob.method_5942().method_6340();
	}

	/** The rush: run at the prey and strike when in reach. */
	private void rush(List<class_3222> doctors, class_3222 p, double d, boolean watched, double dx, double dz) {
		if (now >= rushUntil) {
			dropDisguise(doctors, "the run came to nothing");
			return;
		}
		lookLikeThem(p, d, watched, dx, dz, true);
		// The strike is scheduled one tick later at reach + 0.3; strikeFromDisguise then checks
		// reach + 0.6.
		if (now >= attackReadyAt && inReach(p, 0.3) && mob.method_6057(p)) {
			strikeAt = now + 1;
			mob.method_5942().method_6340();
			return;
		}
		if (now - lastRepath >= 3) {
			lastRepath = now;
			// Runs at 1.35 × chaseSpeed. Ten failed repaths in a row drop the disguise.
			double speed = cfg.chaseSpeed * RUSH_SPEED;
			boolean ok = d < 6 ? approach(p.method_73189(), speed, d) : travel(p.method_73189(), speed);
			disguiseMisses = ok ? 0 : disguiseMisses + 1;
			if (disguiseMisses >= 10) dropDisguise(doctors, "cannot reach the prey");
		}
	}

	/** Head direction through the motion model: at the prey when striking,
	 * close or watched, otherwise along the way he walks. */
	private void lookLikeThem(class_3222 p, double d, boolean watched, double dx, double dz, boolean blow) {
		class_243 eye = mob.method_33571();
		class_243 at = p.method_33571();
		float wantPitch = Float.NaN;
		// Faces the prey when striking, within 10 blocks or watched. Otherwise he faces his
		// walking direction, updated only when he moved more than 0.02 blocks this tick.
		if (blow || d < 10 || watched) {
			double hx = at.field_1352 - eye.field_1352;
			double hz = at.field_1350 - eye.field_1350;
			wayYaw = (float) (class_3532.method_15349(hz, hx) * 57.2957763671875) - 90f;
			wantPitch = (float) -(class_3532.method_15349(at.field_1351 - eye.field_1351, Math.sqrt(hx * hx + hz * hz)) * 57.2957763671875);
		} else if (dx * dx + dz * dz > 0.0004) {
			wayYaw = (float) (class_3532.method_15349(dz, dx) * 57.2957763671875) - 90f;
		}
		if (blow) mover.calm();
		mover.tick(wayYaw, wantPitch, mob.method_5942().method_23966(), d, watched);
		mob.method_5847(mover.headYaw);
		mob.method_36457(mover.headPitch);
	}

	/** Steps 1.5 blocks to the given side relative to the head direction. */
	private void sidestep(int side) {
		float r = mover.headYaw * 0.017453292f;
		// headYaw in radians; (cos, sin) lies at right angles to the facing, so side +1 and -1
		// pick the two sides.
		class_243 to = mob.method_73189().method_1031(
				class_3532.method_15362(r) * side * 1.5, 0, class_3532.method_15374(r) * side * 1.5);
		if (!mob.method_5942().method_6337(to.field_1352, to.field_1351, to.field_1350, walkPace)) mover.calm();
	}

	/** Dark enough that a doctor would carry a light; once lit, stays lit up to light level 9. */
	private boolean darkForThem() {
		int light = level().method_22339(class_2338.method_49638(mob.method_33571()));
		// Hysteresis: the light goes on below level 5 and only goes off above 9, so it does not
		// flicker around one level.
		return Power.darkAt(mob.method_73189()) || light < 5 || disguiseLit && light <= 9;
	}

	/** A quiet footstep sound every 1.67 blocks walked on the ground. */
	private void disguiseFootsteps(double moved) {
		if (!mob.method_24828()) return;
		disguiseStride += moved;
		// One step per 1.67 blocks; leftover distance is dropped, not carried over.
		if (disguiseStride < 1.67) return;
		disguiseStride = 0;
		class_2338 below = mob.method_23312();
		class_2680 block = level().method_8320(below);
		if (block.method_26215()) return;
		class_2498 type = block.method_26231();
		// 15 percent of the block's normal step volume.
		level().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(), type.method_10594(),
				class_3419.field_15248, type.method_10597() * 0.15f, type.method_10599());
	}

	/** Every 40 ticks of walking, adjusts walkPace so his speed matches the imitated doctor's. */
	private void learnPace(class_3222 face, double moved) {
		// Any pause, strike or time in the air restarts the 40-tick window.
		if (strikeAt >= 0 || !mob.method_5942().method_23966() || !mob.method_24828() || moved < 0.02) {
			paceWalked = 0;
			paceTicks = 0;
			return;
		}
		paceWalked += moved;
		if (++paceTicks < 40) return;
		double measured = paceWalked / paceTicks;
		// The target speed is 0.2158 scaled by the face's attribute relative to 0.1.
		double want = 0.2158 * face.method_45326(class_5134.field_23719) / 0.1;
		// The square root halves the correction, and the clamp limits it to -15..+18 percent per
		// window. Measured 0.18 against a wanted 0.2158 gives k ≈ 1.095.
		double k = class_3532.method_15350(Math.sqrt(want / Math.max(0.01, measured)), 0.85, 1.18);
		// walkPace is static, so the tuned value carries over to later disguises and other brains.
		// It stays between 0.3 and chaseSpeed.
		walkPace = class_3532.method_15350(walkPace * k, 0.3, cfg.chaseSpeed);
		paceWalked = 0;
		paceTicks = 0;
		// Repaths at once so the new pace applies now.
		lastRepath = -100;
	}

	/** Speaks as the imitated doctor: answers the prey, greets, calls from
	 * behind, or makes a remark — at most four lines. */
	private void disguiseTalk(class_3222 p, double d, boolean watched) {
		if (watched && seenAt < 0) seenAt = now;
		// At most four lines per disguise, only within 16 blocks, and never over another sound or
		// line.
		if (disguiseLines >= 4 || d >= 16 || !ManiacSounds.mouthFree()
				|| Mimicry.speaking()) return;
		// Utterance times are wall-clock milliseconds, so they are compared with
		// System.currentTimeMillis rather than ticks.
		long ms = System.currentTimeMillis();
		String why = null;
		int maxMs = 5000;
		long[] u = VoiceMemory.lastUtterance(p.method_5667());
		// Answers only a new utterance (its start differs from answered) that has ended and lasted
		// at least 400 ms.
		if (u != null && u[0] != answered && u[2] > 0 && u[2] - u[0] >= 400) {
			/* the prey said something: answer 0.6..1.2 s after they stop, give up after 2.5 s */
			if (replyDelayMs == 0)
				replyDelayMs = 600 + mob.method_59922().method_43048(600);
			// Counted from the end of the utterance: the answer comes 0.6..1.2 s later and is
			// dropped after 2.5 s.
			long since = ms - u[2];
			if (since > 2500) {
				answered = u[0];
				replyDelayMs = 0;
			} else if (since >= replyDelayMs) {
				why = "answer";
			}
		}
		// Greets once, 8 ticks after the prey first had sight of him, and only from 6 blocks or
		// more.
		if (why == null && !greeted && seenAt >= 0 && now - seenAt >= 8 && d >= 6) why = "hello";
		// Calls from behind once, at 2.5..6 blocks, with phrases no longer than 1.8 s.
		if (why == null && !calledBehind && d >= 2.5 && d <= 6 && behind(p)) {
			why = "behind";
			maxMs = 1800;
		}
		// Remarks only for the first two lines, at 2.5..14 blocks.
		if (why == null && disguiseLines < 2 && now >= nextLineAt && d > 2.5 && d < 14) {
			why = "remark";
		}
		if (why == null) return;
		long last = Mimicry.heardAt(p.method_5667());
		// For an answer, at least 60 ticks must have passed since the prey last heard a mimicked
		// line; 160 for anything else.
		if (last >= 0 && now - last < (why.equals("answer") ? 60 : 160)) return;
		/* no sound route to the prey — try again in a second */
		if (Acoustics.route(level(), mob.method_33571(),
				p.method_33571(), 20, 6000) == null) {
			nextLineAt = Math.max(nextLineAt, now + 20);
			return;
		}
		// The trigger is marked used before the phrase is picked, so a missing phrase does not
		// retry the same trigger.
		switch (why) {
			case "answer" -> {
				answered = u[0];
				replyDelayMs = 0;
			}
			case "hello" -> greeted = true;
			case "behind" -> calledBehind = true;
			default -> nextLineAt = now + 200 + mob.method_59922().method_43048(200);
		}
		VoiceMemory.Phrase phrase = VoiceMemory.pick(disguiseAs.method_5667(), saidLately,
				Mimicry.heardBy(p.method_5667()), maxMs);
		if (phrase == null) return;
		if (Mimicry.speak(mob, phrase, true)) {
			remember(phrase);
			disguiseLines++;
			// ms / 50 turns the phrase length into ticks at 20 ticks per second.
			lineEndsAt = now + phrase.lengthMs() / 50;
			nextLineAt = Math.max(nextLineAt, lineEndsAt + 60 + mob.method_59922().method_43048(80));
			debug("says (" + why + ") " + phrase.name() + "'s phrase, " + phrase.lengthMs() + " ms");
		}
	}

	/** Whether he is behind the player's back. */
	private boolean behind(class_3222 p) {
		class_243 to = mob.method_33571().method_1020(p.method_33571()).method_1029();
		// A dot below -0.17 means he is more than about 100 degrees from where the player looks.
		return p.method_5720().method_1026(to) < -0.17;
	}

	/** Whether one of the next four path nodes is barricaded. */
	private boolean barricadeAhead() {
		class_11 path = mob.method_5942().method_6345();
		if (path == null || path.method_46()) return false;
		int from = path.method_39();
		// Checks the next four path nodes from the current index.
		for (int i = from; i < Math.min(path.method_38(), from + 4); i++)
			if (Barricades.isBarricaded(path.method_31031(i))) return true;
		return false;
	}

	/** The strike from the disguise; on a hit he laughs and vanishes, on a miss retries shortly. */
	private void strikeFromDisguise(class_3222 p) {
		// Cleared first so a miss does not strike again next tick; the 10-tick cooldown sets the
		// retry.
		strikeAt = -1;
		mob.method_6104(class_1268.field_5808);
		if (inReach(p, 0.6) && mob.method_6057(p)) {
			class_243 struck = p.method_73189();
			// Same rule as tickAttack: damage, death or being tied all count as hurt.
			boolean hurt = p.method_64397(level(), mob.method_48923().method_48812(mob), cfg.attackDamage)
					|| p.method_29504() || Capture.isTied(p);
			if (state == State.CARRY) {
				caught(struck);
				return;
			}
			if (hurt) {
				p.method_6005(0.5, mob.method_23317() - p.method_23317(), mob.method_23321() - p.method_23321());
				p.field_6037 = true;
				p.method_6092(new class_1293(class_1294.field_5904, 50, 1, false, false, true));
				menace = Math.min(100f, menace + 20f);
				lastHitTick = now;
			}
			ManiacSounds.at(level(), mob.method_73189(),
					"maniac.swing", class_3417.field_14706, 1.2f, 0.8f);
			if (hurt) {
				ManiacSounds.at(level(), p.method_73189(), "maniac.hit", null, 1f, 1f);
				laugh();
			}
			attackReadyAt = now + cfg.attackCooldownTicks;
			debug("hit " + p.method_5820() + " from disguise, hurt=" + hurt
					+ " hp=" + p.method_6032());
			// Once in reach he vanishes whether or not the blow hurt.
			Mimicry.stop();
			vanish(doctors());
		} else {
			attackReadyAt = now + 10; // missed — short wait, try again
		}
	}

	/** Ends the disguise: vanishes if any doctor within 40 blocks can see him, else patrols. */
	private void dropDisguise(List<class_3222> doctors, String why) {
		debug("disguise dropped: " + why);
		Mimicry.stop();
		class_243 eye = mob.method_33571();
		// Vanishes when any unhidden doctor within 40 blocks has sight of his eyes. Otherwise he
		// stays and patrols.
		for (class_3222 o : doctors)
			if (o.method_5739(mob) < 40 && !Hiding.isHidden(o)
					&& seenBy(o, eye)) {
				vanish(doctors);
				return;
			}
		patrolGoal = null;
		setState(State.PATROL, 0);
	}

	/** A doctor hit him while disguised: reveal and vanish. */
	void breakDisguise(class_3222 by) {
		if (state != State.DISGUISE) return;
		now = server().method_3780();
		debug("disguise broken by " + by.method_5820());
		by.method_7353(
				class_2561.method_43470("Это был маньяк!")
						.method_27695(class_124.field_1061, class_124.field_1067), true);
		Mimicry.stop();
		vanish(doctors());
	}

	/** Clears the disguise, gives the axe back and becomes visible again
	 * unless he is vanishing. */
	private void leaveDisguise(State next) {
		disguiseAs = null;
		prey = null;
		strikeAt = -1;
		rushUntil = rushFrom = standoffAt = -1;
		mover = null;
		disguiseLit = false;
		Mimicry.stop();
		if (heldAxe != null) mob.method_5673(class_1304.field_6173, heldAxe);
		heldAxe = null;
		// Stays invisible when the next state is VANISHED; vanish() owns visibility then.
		if (next != State.VANISHED) reappear();
	}

	/** The doctor he is disguised as, or null. */
	public class_3222 disguisedAs() {
		return state == State.DISGUISE ? disguiseAs : null;
	}

	/** Whether the disguise shows a lit light. */
	public boolean disguiseLit() {
		return state == State.DISGUISE && disguiseLit;
	}

	/** Whether the disguise is crouching right now. */
	boolean disguiseCrouching() {
		return state == State.DISGUISE && mover != null && mover.crouching;
	}

	/** Hand state of the disguise: 1 = lit, 0 = empty. */
	byte disguiseHand() {
		return disguiseLit() ? (byte) 1 : (byte) 0;
	}

	/* ---- Debug ---- */

	/** Debug: disguise as the given doctor now. Returns the result. */
	String debugDisguise(class_3222 as) {
		now = server().method_3780();
		if (state == State.DORMANT || state == State.CURED || state == State.IDLE) return "not now: " + state;
		if (state == State.DISGUISE) dropDisguise(doctors(), "debug: new disguise");
		// VANISHED and STUNNED are ended first and he is made visible.
		if (state == State.VANISHED || state == State.STUNNED) {
			reappear();
			setState(State.PATROL, 0);
		}
		return tryDisguise(doctors(), as);
	}

	/** Debug: mimic a phrase of the given owner now. Returns the result. */
	String debugMimic(UUID owner) {
		now = server().method_3780();
		if (state == State.DORMANT || state == State.CURED || state == State.IDLE) return "not now: " + state;
		return tryMimic(doctors(), owner, true);
	}

	/** Debug: drop the current disguise. */
	void debugDropDisguise() {
		now = server().method_3780();
		if (state == State.DISGUISE) dropDisguise(doctors(), "debug");
	}

	/* ---- Helpers ---- */

	private void debug(String message) {
		if (cfg.debug) JalvifenManiac.LOGGER.info("[maniac] {}", message);
	}

	private static String fmt(class_243 v) {
		return String.format(Locale.ROOT, "%.1f %.1f %.1f", v.field_1352, v.field_1351, v.field_1350);
	}

	/** Snapshot of the internal status for the debug panel. */
	public String describe() {
		String t = target != null ? target.method_5820() : "-";
		StringBuilder aw = new StringBuilder();
		for (class_3222 p : doctors())
			aw.append(p.method_5820()).append('=')
					.append(String.format(Locale.ROOT, "%.2f", awareness(p))).append(' ');
		String tricks = (state == State.DISGUISE && disguiseAs != null && prey != null)
				? String.format(Locale.ROOT, " disguise=%s->%s lines=%d left=%ds pace=%.2f",
				disguiseAs.method_5820(), prey.method_5820(),
				disguiseLines, Math.max(0, stateUntil - now) / 20, walkPace)
				: String.format(Locale.ROOT, " mimicIn=%ds disguiseIn=%ds",
				Math.max(0, mimicReadyAt - now) / 20,
				Math.max(0, disguiseReadyAt - now) / 20);
		String goals = String.format(Locale.ROOT,
				" post=%s wardIn=%s generator=%s exit=%d/6 remembered=%d queued=%d",
				post,
				wardCheckAt < 0 ? "-" : Math.max(0, wardCheckAt - now) / 20 + "s",
				blackoutAt < 0 ? "-" : Math.max(0, cfg.generatorAmbushTicks - (now - blackoutAt)) / 20 + "s",
				Integer.bitCount(ExitScene.applied() & ExitScene.ALL),
				hideMemory.size(), hideQueue.size());
		return String.format(Locale.ROOT, "state=%s menace=%d target=%s aware=[%s] pos=%s stuck=%d immuneFor=%d grid=%s%s%s",
				state, (int) menace, t, aw.toString().trim(), fmt(mob.method_73189()), stuckTicks / 20,
				Math.max(0, stunImmuneUntil - now) / 20,
				ManiacManager.grid() != null ? ManiacManager.grid().waypoints.size() + "wp" : "none",
				tricks, goals);
	}
}
