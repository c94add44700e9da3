// Stand-in for Minecraft's PlayerEntity (class_1657): profile, inventory, abilities, game mode, attack cooldown.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.function.BiConsumer;

public abstract class class_1657 extends class_11890 {
	private final GameProfile gameProfile;
	private final class_1661 inventory = new class_1661(this);
	protected final class_1656 abilities = new class_1656();
	private int ticksSinceAttack;

	public class_1657(class_1937 world, GameProfile profile) {
		super(class_1299.field_6097, world);
		this.gameProfile = profile;
		method_5826(profile.id());
	}

	// createPlayerAttributes: a player hits for 1 at attack speed 4 and walks at speed 0.1.
	@Override
	protected void defaultAttributes(BiConsumer<class_6880<class_1320>, Double> put) {
		super.defaultAttributes(put);
		put.accept(class_5134.field_23721, 1.0);
		put.accept(class_5134.field_23723, 4.0);
		put.accept(class_5134.field_23719, 0.1);
		put.accept(class_5134.field_47758, 4.5);
		put.accept(class_5134.field_47759, 3.0);
	}

	public GameProfile method_7334() {
		return gameProfile;
	}

	public class_1661 method_31548() {
		return inventory;
	}

	public class_1656 method_31549() {
		return abilities;
	}

	// getGameMode: null while this side has no record of it.
	public abstract class_1934 method_68876();

	@Override
	public boolean method_7325() {
		return method_68876() == class_1934.field_9219;
	}

	public boolean method_68878() {
		return method_68876() == class_1934.field_9220;
	}

	@Override
	public class_2561 method_5477() {
		return class_2561.method_43470(gameProfile.name());
	}

	@Override
	public String method_5820() {
		return gameProfile.name();
	}

	// Creative and spectator players are hurt only by what bypasses invulnerability.
	@Override
	public boolean method_5679(class_1282 source) {
		// Game rules that turn off drowning, fall, fire or freeze damage are not checked here,
		// unlike Minecraft's player.
		return super.method_5679(source) || abilities.field_7480 && !source.method_48789(class_8103.field_42242);
	}

	// sendMessage: a player with no client connection has nowhere to show it.
	public void method_7353(class_2561 message, boolean overlay) {
	}

	// The hands and armour are inventory slots: the selected hotbar slot, 40 the off hand, 36-39 feet to head.
	@Override
	public class_1799 method_6118(class_1304 slot) {
		if (inventory == null) return super.method_6118(slot);
		if (slot == class_1304.field_6173) return inventory.method_7391();
		int index = inventorySlot(slot);
		return index < 0 ? super.method_6118(slot) : inventory.method_5438(index);
	}

	@Override
	public void method_5673(class_1304 slot, class_1799 stack) {
		if (slot == class_1304.field_6173) {
			inventory.method_5447(inventory.method_67532(), stack);
			return;
		}
		int index = inventorySlot(slot);
		if (index < 0) super.method_5673(slot, stack);
		else inventory.method_5447(index, stack);
	}

	private static int inventorySlot(class_1304 slot) {
		return switch (slot) {
			case field_6171 -> class_1661.OFF_HAND_SLOT;
			case field_6166 -> 36;
			case field_6172 -> 37;
			case field_6174 -> 38;
			case field_6169 -> 39;
			default -> -1;
		};
	}

	// getAttackCooldownProgress: 0 right after an attack, 1 once the attack-speed cooldown has passed.
	public float method_7261(float baseTime) {
		return class_3532.method_15363((ticksSinceAttack + baseTime) / method_7279(), 0.0F, 1.0F);
	}

	// getAttackCooldownProgressPerTick: ticks for a full swing.
	public float method_7279() {
		return (float) (20.0 / method_45325(class_5134.field_23723));
	}

	public void method_7350() {
		ticksSinceAttack = 0;
	}

	// getBlockInteractionRange: how far the player reaches blocks.
	public double method_55754() {
		return method_45325(class_5134.field_47758);
	}

	// getEntityInteractionRange: how far the player reaches entities.
	public double method_55755() {
		return method_45325(class_5134.field_47759);
	}

	// isUsingSpyglass
	public boolean method_31550() {
		return method_6115() && method_6030().method_7976() == class_1839.field_27079;
	}

	@Override
	public void method_5773() {
		super.method_5773();
		ticksSinceAttack++;
	}

	// dropItem: the stack leaves the player as an item entity in front of the eyes.
	public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
		if (stack.method_7960()) return null;
		// The item is placed with no throw velocity, pickup delay or thrower, all of which
		// Minecraft's dropped item gets.
		class_1542 item = new class_1542(method_73183(), method_23317(), method_23320() - 0.3, method_23321(), stack);
		method_73183().method_8649(item);
		return item;
	}
}
