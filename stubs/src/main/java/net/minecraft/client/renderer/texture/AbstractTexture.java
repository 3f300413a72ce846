// Stand-in for Minecraft's AbstractTexture (see README).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
