// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.platform;

/** An image held as plain ARGB ints (no native memory in the stand-in). */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        // Always zero-filled here, whatever useCalloc says; the client leaves the memory
        // uninitialised when it is false.
        this.pixels = new int[width * height];
    }

    public void setPixel(int x, int y, int argb) {
        checkBounds(x, y);
        pixels[y * width + x] = argb;
    }

    public void fillRect(int x, int y, int width, int height, int argb) {
        for (int py = y; py < y + height; py++) {
            for (int px = x; px < x + width; px++) {
                setPixel(px, py, argb);
            }
        }
    }

    private void checkBounds(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
