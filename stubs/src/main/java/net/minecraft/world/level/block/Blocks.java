// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The blocks a job uses, registered under their ids in {@link BuiltInRegistries#BLOCK}. */
public class Blocks {
    public static final Block AIR = register("air", new Block(false));
    public static final Block STONE = register("stone", new Block(true));
    public static final Block DIRT = register("dirt", new Block(true));
    public static final Block GLASS = register("glass", new Block(false));
    public static final Block OBSIDIAN = register("obsidian", new Block(true));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(true));
    public static final Block GLOWSTONE = register("glowstone", new Block(true));
    public static final Block WATER = register("water", new Block(false));
    public static final Block LAVA = register("lava", new Block(false));
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock());

    private static Block register(String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(path), block);
    }

    /** Loads the class, which fills the registry. */
    public static void bootstrap() {
    }
}
