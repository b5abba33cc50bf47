// Stand-in for Minecraft's AbstractTexture: a texture the TextureManager can hold (no GPU upload).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
