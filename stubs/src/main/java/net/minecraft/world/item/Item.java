// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;

/** An item kind: its default display name (a translation key) and the tags it belongs to. */
public class Item {
    private final String name;
    private final Set<TagKey<Item>> tags;

    @SafeVarargs
    public Item(String name, TagKey<Item>... tags) {
        this.name = name;
        this.tags = Set.of(tags);
    }

    public Component getName() {
        return Component.translatable(name);
    }

    boolean isIn(TagKey<Item> tag) {
        return tags.contains(tag);
    }

    /** What a tooltip is built for. */
    public interface TooltipContext {
    }
}
