// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.entity.decoration;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class ArmorStand extends LivingEntity {
    @Override
    protected Component getTypeName() {
        return Component.literal("Armor Stand");
    }
}
