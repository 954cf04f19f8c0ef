// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    QUADS
}
