/*
 * Turns an item stack into its price-table key by reading the id string from the stack's custom
 * data component, giving null whenever no usable key exists.
 */
package com.dordevia.abdiksmod.feature.market;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Maps an item stack to its {@link PriceTable} key: the SkyBlock item id (e.g.
 * {@code ENCHANTED_DIAMOND}) that Hypixel stores in the stack's custom data. Local only; nothing
 * about the item leaves the client.
 */
public final class PriceKeys {
    private PriceKeys() {}

    /** The item's SkyBlock id, or null for an item without one (vanilla items, menus). */
    public static String keyFor(ItemStack stack) {
        // Null and empty stacks have no key.
        if (stack == null || stack.isEmpty()) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        // A missing id falls back to the empty default and whitespace is trimmed, so an absent or
        // blank id both end up null below.
        String id = data.copyTag().getStringOr("id", "").trim();
        // Table keys are at most 80 characters, so a longer id can never have a price.
        return id.isEmpty() || id.length() > 80 ? null : id;
    }
}
