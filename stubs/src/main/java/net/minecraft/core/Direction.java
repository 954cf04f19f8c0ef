// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
