// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** An entity with equipment. */
public class LivingEntity extends Entity {
    /** Movement speed (the attribute's value; 0.1 walking). */
    private float speed = 0.1f;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public HumanoidArm getMainArm() {
        // Always RIGHT here; Minecraft follows the entity's own setting, such as a left-handed
        // player's.
        return HumanoidArm.RIGHT;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** Nothing in the stand-in world blocks sight. */
    public boolean hasLineOfSight(Entity other) {
        return true;
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }
}
