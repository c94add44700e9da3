// Stand-in for Minecraft's CameraRenderState (class_12075): where the camera was for a frame; the mod only passes it on.
package net.minecraft;

public class class_12075 {
}
