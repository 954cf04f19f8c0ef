// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public ItemLore {
        lines = List.copyOf(lines);
    }
}
