// Stand-in for Minecraft's LimbAnimator (class_8080): how far and how fast a walking body swings its limbs.
package net.minecraft;

public class class_8080 {
	private float lastSpeed;
	private float speed;
	private float pos;
	private float scale = 1.0F;

	// updateLimbs: the swing speed eases toward speed; the swing advances by it.
	public void method_48568(float speed, float multiplier, float scale) {
		this.lastSpeed = this.speed;
		this.speed += (speed - this.speed) * multiplier;
		this.pos += this.speed;
		this.scale = scale;
	}

	// getSpeed between last tick and this one.
	public float method_48570(float tickProgress) {
		return class_3532.method_16439(tickProgress, lastSpeed, speed);
	}

	// getPos: how far the limbs have swung, at a point between last tick and this one.
	public float method_48572(float tickProgress) {
		return (pos - speed * (1.0F - tickProgress)) * scale;
	}
}
