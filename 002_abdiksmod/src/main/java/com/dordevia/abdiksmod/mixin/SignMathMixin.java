package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.SignMath;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Math solver for sign editors.
 *
 * <p>While editing, the first evaluable line's result is previewed above the sign via
 * {@link GuiGraphicsExtractor#centeredText} at the tail of {@code extractRenderState}.
 * When the screen closes, each line that {@link SignMath#rewrite} can solve is replaced
 * with its answer.</p>
 */
@Mixin(AbstractSignEditScreen.class)
public abstract class SignMathMixin {

    @Shadow @Final private String[] messages;

    /**
     * At HEAD of removed, so the lines are rewritten before the rest of the close handling reads
     * them.
     */
    @Inject(method = "removed", at = @At("HEAD"))
    private void abdiksmod$signMath(CallbackInfo ci) {
        // Guarded entirely: a failure here must never break the sign-edit close path.
        try {
            for (int i = 0; i < messages.length; i++) {
                String rewritten = SignMath.rewrite(messages[i]);
                // A null result means the line can't be solved, so it stays as typed.
                if (rewritten != null) {
                    messages[i] = rewritten;
                }
            }
        } catch (Throwable t) {
            System.out.println("[AbdiksMod] Sign Math skipped: " + t);
        }
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void abdiksmod$signMathPreview(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!AbdiksConfig.get().signMathEnabled) return;
        String preview = null;
        // Only the first line that evaluates is previewed. Later lines are ignored.
        for (String line : messages) {
            preview = SignMath.evaluateToText(line);
            if (preview != null) break;
        }
        if (preview == null) return;

        Minecraft client = Minecraft.getInstance();
        int width = client.getWindow().getGuiScaledWidth();
        // Centred horizontally at y = 54 in scaled GUI units. The colour is ARGB with full alpha.
        graphics.centeredText(client.font, Component.literal("= " + preview), width / 2, 54, 0xFF55FF55);
    }
}
