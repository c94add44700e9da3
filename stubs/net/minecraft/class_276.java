// Stand-in for Minecraft's Framebuffer (class_276): a colour and a depth texture of one size.
package net.minecraft;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public abstract class class_276 {
	public int field_1482;
	public int field_1481;
	protected final String name;
	public final boolean field_1478;
	protected GpuTexture colorAttachment;
	protected GpuTextureView colorAttachmentView;
	protected GpuTexture depthAttachment;
	protected GpuTextureView depthAttachmentView;

	protected class_276(String name, boolean useDepth) {
		this.name = name;
		this.field_1478 = useDepth;
	}

	// resize: the attachments are made again at the new size.
	public void method_1234(int width, int height) {
		// There is no bounds check on the size here; Minecraft's framebuffer throws when width or
		// height is not positive or is larger than the device's largest texture size.
		method_1238();
		GpuDevice device = RenderSystem.getDevice();
		field_1482 = width;
		field_1481 = height;
		colorAttachment = device.createTexture(() -> name + " / Color", 15, TextureFormat.RGBA8, width, height, 1, 1);
		colorAttachmentView = device.createTextureView(colorAttachment);
		if (field_1478) {
			depthAttachment = device.createTexture(() -> name + " / Depth", 15, TextureFormat.DEPTH32, width, height, 1, 1);
			depthAttachmentView = device.createTextureView(depthAttachment);
		}
	}

	// delete
	public void method_1238() {
		if (colorAttachment != null) {
			colorAttachmentView.close();
			colorAttachment.close();
			colorAttachment = null;
		}
		if (depthAttachment != null) {
			depthAttachmentView.close();
			depthAttachment.close();
			depthAttachment = null;
		}
	}

	public GpuTexture method_30277() {
		return colorAttachment;
	}

	public GpuTextureView method_71639() {
		return colorAttachmentView;
	}

	public GpuTextureView method_71640() {
		return depthAttachmentView;
	}
}
