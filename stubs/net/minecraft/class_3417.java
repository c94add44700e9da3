// Stand-in for Minecraft's SoundEvents (class_3417): only the sounds this mod names, each registered in Registries.SOUND_EVENT.
package net.minecraft;

// Ids marked '?' were inferred from where vanilla plays the field; 'unknown.*' ids stand where none could be found.
public final class class_3417 {
	public static final class_3414 field_14562 = register("entity.zombie.attack_wooden_door");
	public static final class_3414 field_14567 = register("block.iron_door.open");
	public static final class_6880.class_6883<class_3414> field_14581 = registerReference("item.armor.equip_leather");
	public static final class_3414 field_14625 = register("entity.player.attack.weak");
	public static final class_6880.class_6883<class_3414> field_14626 = registerReference("item.crossbow.loading_end");
	public static final class_3414 field_14664 = register("block.wooden_door.open");
	public static final class_3414 field_14665 = register("block.anvil.destroy");
	public static final class_3414 field_14670 = register("entity.zombie.attack_iron_door");
	public static final class_3414 field_14703 = register("block.beacon.activate");
	public static final class_3414 field_14706 = register("entity.player.attack.sweep");
	public static final class_6880.class_6883<class_3414> field_14725 = registerReference("block.note_block.chime");
	public static final class_3414 field_14731 = register("block.chest.locked");
	public static final class_3414 field_14733 = register("entity.ravager.roar");
	public static final class_3414 field_14735 = register("entity.vindicator.ambient");
	public static final class_3414 field_14742 = register("entity.zombie.break_wooden_door");
	public static final class_3414 field_14785 = register("unknown.field_14785"); // vanilla id not found
	public static final class_3414 field_14791 = register("block.stone_button.click_on");
	public static final class_6880.class_6883<class_3414> field_14793 = registerReference("block.note_block.bell");
	public static final class_3414 field_14794 = register("entity.player.big_fall");
	public static final class_3414 field_14808 = register("block.anvil.use"); // ?
	public static final class_3414 field_14819 = register("block.iron_door.close");
	public static final class_3414 field_14822 = register("entity.ravager.stunned");
	public static final class_3414 field_14833 = register("block.anvil.land");
	public static final class_3414 field_14905 = register("entity.blaze.burn");
	public static final class_3414 field_14914 = register("entity.player.attack.nodamage");
	public static final class_3414 field_14920 = register("ui.stonecutter.select_recipe"); // ?
	public static final class_3414 field_14921 = register("block.stone.step"); // stone's step sound
	public static final class_3414 field_14941 = register("unknown.field_14941"); // vanilla id not found
	public static final class_3414 field_14954 = register("block.stone_button.click_off");
	public static final class_3414 field_14962 = register("block.lever.click");
	public static final class_3414 field_15013 = register("item.firecharge.use");
	public static final class_6880.class_6883<class_3414> field_15075 = registerReference("entity.item.break");
	public static final class_3414 field_15082 = register("block.iron_trapdoor.open");
	public static final class_3414 field_15115 = register("entity.player.hurt");
	public static final class_3414 field_15131 = register("block.iron_trapdoor.close");
	public static final class_3414 field_15134 = register("block.piston.extend");
	public static final class_3414 field_15195 = register("ui.toast.challenge_complete");
	public static final class_3414 field_15197 = register("entity.item.pickup");
	public static final class_3414 field_15215 = register("block.wood.break"); // ?
	public static final class_3414 field_15226 = register("unknown.field_15226"); // vanilla id not found
	public static final class_3414 field_16865 = register("block.grindstone.use");
	public static final class_3414 field_17265 = register("block.bell.use");
	public static final class_3414 field_17481 = register("item.book.page_turn");
	public static final class_3414 field_17603 = register("block.barrel.close");
	public static final class_3414 field_17604 = register("block.barrel.open");
	public static final class_6880.class_6883<class_3414> field_18311 = registerReference("block.note_block.bit");
	public static final class_3414 field_19151 = register("entity.vindicator.celebrate");
	public static final class_3414 field_19153 = register("entity.witch.celebrate");
	public static final class_3414 field_19344 = register("block.beacon.deactivate");
	public static final class_3414 field_24062 = register("block.chain.break"); // ?
	public static final class_3414 field_24063 = register("block.chain.fall"); // ?
	public static final class_3414 field_24064 = register("block.chain.hit"); // ?
	public static final class_3414 field_24065 = register("block.chain.place"); // ?
	public static final class_3414 field_29541 = register("item.axe.scrape");
	public static final class_3414 field_38068 = register("entity.warden.heartbeat"); // ?
	public static final class_3414 field_40973 = register("unknown.field_40973"); // vanilla id not found

	private class_3417() {
	}

	private static class_3414 register(String id) {
		class_2960 identifier = class_2960.method_60656(id);
		return class_2378.method_10230(class_7923.field_41172, identifier, class_3414.method_47908(identifier));
	}

	private static class_6880.class_6883<class_3414> registerReference(String id) {
		class_2960 identifier = class_2960.method_60656(id);
		return class_2378.method_47985(class_7923.field_41172, identifier, class_3414.method_47908(identifier));
	}
}
