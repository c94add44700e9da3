// Stand-in for Minecraft's DamageType (class_8110): the name a kind of damage is reported under.
package net.minecraft;

/**
 * Only the message id and exhaustion are kept, while Minecraft's DamageType also holds scaling,
 * effects and a death message type.
 */
public record class_8110(String msgId, float exhaustion) {
}
