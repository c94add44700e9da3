// Stand-in for Minecraft's AbstractNbtNumber (class_2514): the numeric NBT values.
package net.minecraft;

public interface class_2514 extends class_2520 {
	Number method_10702();

	default int method_10701() { return method_10702().intValue(); }

	default byte method_10698() { return method_10702().byteValue(); }

	default float method_10700() { return method_10702().floatValue(); }
}
