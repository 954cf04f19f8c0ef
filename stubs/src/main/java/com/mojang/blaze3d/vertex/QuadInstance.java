// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.vertex;

/** The quad about to be written; only its colour, as a scale on the quad's own colour. */
public class QuadInstance {
    private float colorScale = 1f;

    public void scaleColor(float factor) {
        colorScale *= factor;
    }

    public float colorScale() {
        return colorScale;
    }
}
