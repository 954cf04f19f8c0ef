// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.systems;

public class GpuDevice {
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
