/*
 * Adds price lines to item tooltips at the return of getTooltipLines. The stack is turned into a
 * key by PriceKeys and looked up in PriceTable. Config toggles pick which lines appear. The lines
 * are appended after a blank separator. Every failure inside the lookup leaves the vanilla tooltip
 * as it was.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.market.PriceKeys;
import com.dordevia.abdiksmod.feature.market.PriceTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Item tooltips — Lowest BIN / avg BIN / Bazaar lines, appended from the cached
 * price table to the list returned by {@code getTooltipLines}.
 */
@Mixin(ItemStack.class)
public abstract class PriceTooltipMixin {

    /**
     * cancellable = true is needed so the tooltip list can be swapped via setReturnValue.
     */
    @Inject(method = "getTooltipLines", at = @At("RETURN"), cancellable = true)
    private void abdiksmod$priceLines(
            Item.TooltipContext tooltipContext,
            Player player,
            TooltipFlag tooltipType,
            CallbackInfoReturnable<List<Component>> cir) {

        AbdiksConfig cfg = AbdiksConfig.get();
        // A disabled feature or an empty table returns before any key lookup is done.
        if (!cfg.priceTooltipsEnabled || PriceTable.isEmpty()) return;

        try {
            // The double cast is needed because the mixin class is not an ItemStack at compile
            // time. At runtime this is the ItemStack.
            ItemStack self = (ItemStack) (Object) this;
            String key = PriceKeys.keyFor(self);
            // Items with no price key get no lines at all, not even "not found".
            if (key == null) return;
            PriceTable.Price price = PriceTable.get(key);
            int count = self.getCount();

            boolean anyLine = cfg.priceTooltipLowestBin
                    || cfg.priceTooltipAvgBin
                    || cfg.priceTooltipBazaar;
            // With all three line toggles off, nothing is added, including the "not found" note.
            if (!anyLine) return;

            List<Component> extra = new ArrayList<>();
            // A key absent from the table yields a single "Price: not found" line.
            if (price == null) {
                extra.add(note("Price", "not found"));
            } else {
                // onBazaar is used only to decide whether the "not on the AH" note would be
                // redundant.
                boolean onBazaar = price.bazaarBuy() > 0 || price.bazaarSell() > 0;
                if (price.lowestBin() > 0) {
                    if (cfg.priceTooltipLowestBin) {
                        extra.add(line("Lowest BIN", price.lowestBin(), count));
                    }
                    // Average BIN is shown only when the lowest BIN is also positive.
                    if (cfg.priceTooltipAvgBin && price.avgBin() > 0) {
                        extra.add(line("Average BIN", price.avgBin(), count));
                    }
                } else if (!onBazaar && (cfg.priceTooltipLowestBin || cfg.priceTooltipAvgBin)) {
                    // "Not on the AH" only when the item has no bazaar price either — a
                    // bazaar-tradeable item already shows its prices below.
                    extra.add(note("Lowest BIN", "not on the AH"));
                }
                if (cfg.priceTooltipBazaar && price.bazaarBuy() > 0) {
                    extra.add(line("Bazaar Buy", price.bazaarBuy(), count));
                }
                if (cfg.priceTooltipBazaar && price.bazaarSell() > 0) {
                    extra.add(line("Bazaar Sell", price.bazaarSell(), count));
                }
            }
            // For example, with only the Bazaar toggle on and an item that has only auction
            // prices, extra stays empty and the tooltip is unchanged.
            if (extra.isEmpty()) return;

            // The returned list is copied, so the original list is never modified.
            List<Component> lines = new ArrayList<>(cir.getReturnValue());
            lines.add(Component.empty());
            lines.addAll(extra);
            cir.setReturnValue(lines);
        } catch (Throwable t) {
            // Never break item tooltips over a pricing lookup.
        }
    }

    /**
     * Builds a gray label followed by the reason in dark gray.
     */
    private static Component note(String label, String why) {
        return Component.literal(label + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(why).withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * For each = 1500 and count = 64, the text is shortCoins(1500) followed by " (x64: " +
     * shortCoins(96000) + ")".
     */
    private static Component line(String label, double each, int count) {
        String text = PriceTable.shortCoins(each);
        // A single item or an empty stack shows only the per-item price.
        if (count > 1) {
            text += " (x" + count + ": " + PriceTable.shortCoins(each * count) + ")";
        }
        return Component.literal(label + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(text).withStyle(ChatFormatting.GOLD));
    }
}
