// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("minecraft:lore");
    /** The map number of a filled map. */
    public static final DataComponentType<Integer> MAP_ID = new DataComponentType<>("minecraft:map_id");
}
