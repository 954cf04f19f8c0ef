// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class Zombie extends LivingEntity {
    private boolean baby;

    @Override
    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    @Override
    protected Component getTypeName() {
        return Component.literal("Zombie");
    }
}
