/*
 * Checks price tooltips fed by MarketClient's relay connection to the market server launched
 * through MarketStandIn. Setup turns on every tooltip kind, accepts the EULA, ticks MarketClient
 * to connect, and waits until the pushed table has HYPERION. Teardown clears the EULA and ticks
 * before shutting the server down. The handler of PriceTooltipMixin is an instance method of the
 * mixin, so the test rewrites its bytecode into a static method on a new class that takes the
 * ItemStack first. It then calls that method by reflection with a CallbackInfoReturnable holding a
 * one-line tooltip.
 */
package com.dordevia.abdiksmod.feature.market;

import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.ChatEula;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.market.MarketStandIn;

/** Price tooltips fed by the market relay stand-in through the mod's own connection. */
class MarketClientTest {
    private static MarketStandIn market;
    /**
     * Built once in start and reused by every tooltip call.
     */
    private static Method priceLines;

    @BeforeAll
    static void start() throws Exception {
        market = MarketStandIn.launch();
        // Set before the first onTick, so the client's connection goes to this server.
        System.setProperty("abdiksmod.marketrelay.url", market.relayUrl());
        priceLines = appliedTooltipHandler();
    }

    @AfterAll
    static void stop() throws Exception {
        AbdiksConfig.get().chatEulaAcceptedVersion = "";
        MarketClient.onTick();
        market.shutdown();
    }

    @BeforeEach
    void connect() throws Exception {
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.priceTooltipsEnabled = true;
        cfg.priceTooltipLowestBin = true;
        cfg.priceTooltipAvgBin = true;
        cfg.priceTooltipBazaar = true;
        cfg.chatEulaAcceptedVersion = ChatEula.VERSION;
        MarketClient.onTick();
        await(() -> PriceTable.get("HYPERION") != null, "the pushed price table");
    }

    @Test
    void pushedTableAndDeltaGiveTooltipLinesOnlyForItemsWithAnId() throws Exception {
        market.listAuction("HYPERION", 900_000_000L);
        // Deltas arrive over the connection, so the test polls until the new lowest BIN is
        // applied.
        await(() -> PriceTable.get("HYPERION").lowestBin() == 900_000_000.0, "the delta");

        // Lowest and average BIN come from the four Hyperion listings; Bazaar rows from the data file.
        assertEquals(List.of("", "Lowest BIN: 900M", "Average BIN: 987.5M"), tooltip(item("HYPERION", 1)));
        // A stack of 64, so each Bazaar line also shows the price of the whole stack in compact
        // form.
        assertEquals(List.of("", "Bazaar Buy: 1,651 (x64: 105.63k)", "Bazaar Sell: 1,502 (x64: 96.15k)"),
                tooltip(item("ENCHANTED_DIAMOND", 64)));
        // With no id in custom data, the handler adds nothing at all, not even the blank separator
        // line.
        assertEquals(List.of(), tooltip(item(null, 1)));
    }

    @Test
    void deltaOnAWrongBaseIsRefusedAndAFullTableAskedFor() throws Exception {
        int resyncs = market.resyncs();
        // The lost delta leaves the client one version behind the server.
        market.dropNextDelta();
        market.listAuction("JUJU_SHORTBOW", 29_000_000L);
        // This delta's base is the version whose delta was lost, so the client cannot apply it.
        market.listAuction("ASPECT_OF_THE_END", 110_000L);
        await(() -> PriceTable.get("ASPECT_OF_THE_END").lowestBin() == 110_000.0, "the resynced table");

        // Exactly one resync happened, and the full table still holds the listing from the lost
        // delta.
        assertEquals(resyncs + 1, market.resyncs());
        assertEquals(29_000_000.0, PriceTable.get("JUJU_SHORTBOW").lowestBin());
    }

    private static ItemStack item(String skyblockId, int count) {
        ItemStack stack = new ItemStack(new Item("Stone"), count);
        if (skyblockId != null) {
            // The handler finds an item's prices through the id string in its custom data.
            CompoundTag tag = new CompoundTag();
            tag.putString("id", skyblockId);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return stack;
    }

    /** The lines PriceTooltipMixin adds below vanilla's tooltip (empty when it adds none). */
    private static List<String> tooltip(ItemStack stack) throws Exception {
        // The callback starts with a single Stone line as the vanilla tooltip; the handler appends
        // to it, and skip(1) drops that line from the result.
        CallbackInfoReturnable<List<Component>> cir =
                new CallbackInfoReturnable<>("getTooltipLines", true, List.of(Component.literal("Stone")));
        // In the static form the stack fills the slot that this held; the context, player and flag
        // are passed as null.
        priceLines.invoke(null, stack, null, null, null, cir);
        return cir.getReturnValue().stream().skip(1).map(Component::getString).toList();
    }

    /**
     * PriceTooltipMixin's handler as the applied mixin runs it: Mixin merges it into ItemStack, so
     * {@code this} is the stack. Here it becomes a static method whose first argument is the stack.
     */
    private static Method appliedTooltipHandler() throws Exception {
        String mixin = "com/dordevia/abdiksmod/mixin/PriceTooltipMixin";
        String target = Type.getInternalName(ItemStack.class);
        ClassNode node = new ClassNode();
        try (InputStream in = MarketClientTest.class.getResourceAsStream("/" + mixin + ".class")) {
            // EXPAND_FRAMES gives every frame a full locals list, which lets the loop below
            // rewrite slot 0, and ClassWriter(0) writes those frames out as given.
            new ClassReader(in).accept(node, ClassReader.EXPAND_FRAMES);
        }
        for (MethodNode m : node.methods) {
            if (!m.name.equals("abdiksmod$priceLines")) continue;
            // A static method keeps the same local slots, so slot 0, which held this, now holds
            // the new first parameter.
            m.access = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
            // Puts ItemStack in front of the existing parameters, so "(LA;LB;)V" becomes
            // "(L<ItemStack>;LA;LB;)V"; substring(1) drops the old opening parenthesis.
            m.desc = "(L" + target + ";" + m.desc.substring(1);
            // Dropping the debug table of local variables removes the entry that still types slot
            // 0 as the mixin class.
            m.localVariables = null;
            for (AbstractInsnNode insn : m.instructions) {
                // Frames that type slot 0 as the mixin class must name ItemStack instead, or the
                // verifier rejects the new class.
                if (insn instanceof FrameNode f && f.local != null && !f.local.isEmpty() && mixin.equals(f.local.get(0))) {
                    f.local.set(0, target);
                }
            }
        }
        // Flag 0 computes neither frames nor maximums, so no class lookups happen while the class
        // is written.
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        byte[] bytes = writer.toByteArray();
        // A child of the test's loader, so the new class can see the game and Mixin types while
        // keeping the mixin's own name in its own loader.
        Class<?> applied = new ClassLoader(MarketClientTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(null, bytes, 0, bytes.length);
            }
        }.define();
        // Looked up by the rewritten signature: ItemStack followed by the handler's original
        // parameters.
        return applied.getMethod("abdiksmod$priceLines", ItemStack.class, Item.TooltipContext.class,
                net.minecraft.world.entity.player.Player.class, net.minecraft.world.item.TooltipFlag.class,
                CallbackInfoReturnable.class);
    }
}
