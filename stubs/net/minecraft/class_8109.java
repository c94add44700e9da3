// Stand-in for Minecraft's DamageSources (class_8109): makes the damage sources a world hands out.
package net.minecraft;

public class class_8109 {
	static final class_5321<class_2378<class_8110>> DAMAGE_TYPE = class_5321.method_29180(class_2960.method_60656("damage_type"));
	public static final class_5321<class_8110> GENERIC = key("generic");
	public static final class_5321<class_8110> GENERIC_KILL = key("generic_kill");
	public static final class_5321<class_8110> OUT_OF_WORLD = key("out_of_world");
	public static final class_5321<class_8110> MOB_ATTACK = key("mob_attack");
	public static final class_5321<class_8110> PLAYER_ATTACK = key("player_attack");
	public static final class_5321<class_8110> LIGHTNING_BOLT = key("lightning_bolt");

	/**
	 * These damage types are built here with fixed names and exhaustion, whereas Minecraft's
	 * DamageSources takes them from the world's damage type registry.
	 */
	private final class_1282 generic = new class_1282(GENERIC, new class_8110("generic", 0.0F));
	private final class_1282 genericKill = new class_1282(GENERIC_KILL, new class_8110("genericKill", 0.0F));
	private final class_1282 lightning = new class_1282(LIGHTNING_BOLT, new class_8110("lightningBolt", 0.1F));

	private static class_5321<class_8110> key(String id) {
		return class_5321.method_29179(DAMAGE_TYPE, class_2960.method_60655("minecraft", id));
	}

	public class_1282 method_48830() {
		return generic;
	}

	public class_1282 genericKill() {
		return genericKill;
	}

	public class_1282 lightningBolt() {
		return lightning;
	}

	// mobAttack
	public class_1282 method_48812(class_1309 attacker) {
		return new class_1282(MOB_ATTACK, new class_8110("mob", 0.1F), attacker);
	}

	// playerAttack
	public class_1282 method_48802(class_1657 attacker) {
		return new class_1282(PLAYER_ATTACK, new class_8110("player", 0.1F), attacker);
	}
}
