/*
 * Gson data entry; a new entry is enabled, has an empty block id, brightness 1.0 and a null model
 * override.
 */
package com.dordevia.abdiksmod.feature;

/**
 * One Block Editor entry, stored in the config by Gson: the block it applies to, a brightness
 * scale for its quads, and an optional block whose model, culling and light it borrows.
 */
public class BlockTint {
    public boolean enabled = true;
    /** Identifier string such as "minecraft:stone". */
    public String blockId = "";
    public float brightness = 1.0f;
    /** Blank or null means no override. */
    public String modelOverrideBlockId;
}
