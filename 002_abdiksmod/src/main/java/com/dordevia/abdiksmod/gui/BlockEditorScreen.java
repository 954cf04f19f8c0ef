/*
 * Adapts the shared list editor to block tints. Three text columns map to the block id, the
 * brightness and an optional look-alike block. write checks and normalizes them into a new entry,
 * and same compares entries by block id. changed() tells the tint feature to drop its cached
 * lookup after an edit.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.BlockTint;
import com.dordevia.abdiksmod.feature.BlockTintFeature;

import java.util.Locale;

import net.minecraft.client.gui.screens.Screen;

/**
 * The Block Editor ({@code modifiedBlocks}): per block a brightness scale and, optionally, another
 * block whose look (model, culling, light) it takes - "minecraft:air" hides it, which for water
 * and lava hides the fluid. Every change rebuilds the block tint lookup and redraws the world.
 */
public class BlockEditorScreen extends AbmListScreen<BlockTint> {
    public BlockEditorScreen(Screen parent) {
        super("Block Editor", parent, AbdiksConfig.get().modifiedBlocks,
                new String[] {"Block id", "Brightness", "Looks like (optional)"}, new int[] {130, 60, 130});
    }

    /** "Stone" and "minecraft:stone" both give "minecraft:stone". */
    private static String normalizeId(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        // Empty text stays empty so an unset look field is still recognized. Text containing any
        // colon is kept as already namespaced. Example: "Stone" becomes "minecraft:stone" and
        // "Mod:Ore" becomes "mod:ore".
        return lower.isEmpty() || lower.contains(":") ? lower : "minecraft:" + lower;
    }

    @Override
    protected String[] values(BlockTint e) {
        return new String[] {e.blockId, String.valueOf(e.brightness), e.modelOverrideBlockId == null ? "" : e.modelOverrideBlockId};
    }

    @Override
    protected BlockTint write(String[] values, boolean[] flags) {
        String id = normalizeId(values[0]);
        String look = normalizeId(values[2]);
        // The error messages quote the text as typed, not the normalized id.
        if (BlockTintFeature.resolveBlock(id) == null) return fail("Unknown block \"" + values[0] + "\".");
        if (!look.isEmpty() && BlockTintFeature.resolveBlock(look) == null) return fail("Unknown block \"" + values[2] + "\".");
        float brightness;
        try {
            // An empty brightness means 1.0, which leaves the block unchanged.
            brightness = values[1].isEmpty() ? 1.0f : Float.parseFloat(values[1]);
        } catch (NumberFormatException e) {
            return fail("Brightness must be a number (1 = unchanged).");
        }
        // Written as a negated range test so that NaN, for which both comparisons are false, is
        // refused too; "NaN" parses without an exception.
        if (!(brightness >= 0f && brightness <= 4f)) return fail("Brightness must be between 0 and 4.");
        BlockTint e = new BlockTint();
        e.blockId = id;
        e.brightness = brightness;
        // An empty look is stored as null, which values() turns back into an empty column.
        e.modelOverrideBlockId = look.isEmpty() ? null : look;
        return e;
    }

    @Override
    protected String label(BlockTint e) {
        // Null and blank are treated alike. Example: stone, 0.5 and glass give "minecraft:stone
        // x0.5 as minecraft:glass".
        String look = e.modelOverrideBlockId == null || e.modelOverrideBlockId.isBlank() ? "" : " as " + e.modelOverrideBlockId;
        return e.blockId + " x" + e.brightness + look;
    }

    @Override
    protected boolean same(BlockTint a, BlockTint b) {
        return a.blockId.equals(b.blockId);
    }

    @Override
    protected Boolean enabled(BlockTint e) {
        return e.enabled;
    }

    @Override
    protected void setEnabled(BlockTint e, boolean enabled) {
        e.enabled = enabled;
    }

    @Override
    protected void changed() {
        BlockTintFeature.invalidateCache();
    }
}
