// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/** Submits a living entity: its model, then each of its layers. */
public class LivingEntityRenderer extends EntityRenderer {
    protected EntityModel model;
    protected List<RenderLayer> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityModel model) {
        this.model = model;
    }
}
