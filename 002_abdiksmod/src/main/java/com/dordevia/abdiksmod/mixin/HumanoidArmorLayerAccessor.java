/*
 * Exposes HumanoidArmorLayer's getArmorModel, so other code can get the humanoid model the armour
 * layer would use for a given render state and equipment slot.
 */
package com.dordevia.abdiksmod.mixin;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(HumanoidArmorLayer.class)
public interface HumanoidArmorLayerAccessor {
    @Invoker("getArmorModel")
    HumanoidModel abdiksmod$getArmorModel(HumanoidRenderState state,
                                          EquipmentSlot slot);
}
