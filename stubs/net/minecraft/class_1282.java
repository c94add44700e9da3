// Stand-in for Minecraft's DamageSource (class_1282): the kind of damage, what dealt it and who is to blame.
package net.minecraft;

public class class_1282 {
	private final class_5321<class_8110> key;
	private final class_8110 type;
	private final class_1297 source;
	private final class_1297 attacker;

	public class_1282(class_5321<class_8110> key, class_8110 type, class_1297 source, class_1297 attacker) {
		this.key = key;
		this.type = type;
		this.source = source;
		this.attacker = attacker;
	}

	public class_1282(class_5321<class_8110> key, class_8110 type, class_1297 attacker) {
		this(key, type, attacker, attacker);
	}

	public class_1282(class_5321<class_8110> key, class_8110 type) {
		this(key, type, null, null);
	}

	// getAttacker: the entity to blame
	public class_1297 method_5529() {
		return attacker;
	}

	// getSource: the entity that struck (an arrow, or the attacker itself)
	public class_1297 method_5526() {
		return source;
	}

	public String method_5525() {
		return type.msgId();
	}

	public boolean method_48789(class_6862<class_8110> tag) {
		return class_8103.contains(tag, key);
	}

	@Override
	public String toString() {
		return "DamageSource (" + type.msgId() + ")";
	}
}
