/*
 * Drives the settings screens through their own widgets: a test opens a screen, fills EditBoxes by
 * their order among the screen's children, presses Buttons found by the start of their label, then
 * checks AbdiksConfig and the abdiksmod.json the screens save. Each test resets the window and
 * closes any open screen, but the config singleton carries over, so every test clears the lists it
 * checks. Covered are opening each editor from the menu, the unsaved-changes prompt, validation
 * that keeps an editor open on bad input, and mouse-driven HUD layout and colour picking.
 */
package com.dordevia.abdiksmod.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.AhWatchEntry;
import com.dordevia.abdiksmod.feature.BlockTint;
import com.dordevia.abdiksmod.feature.BlockTintFeature;
import com.dordevia.abdiksmod.feature.DangerZone;
import com.dordevia.abdiksmod.feature.ai.AiCommand;
import com.dordevia.abdiksmod.feature.ai.AiSecretStore;
import com.dordevia.abdiksmod.feature.chat.RelayStandIns;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The settings editors driven through their own widgets on the stand-in. */
class SettingsScreensTest {
    private final Minecraft mc = Minecraft.getInstance();
    private final AbdiksConfig cfg = AbdiksConfig.get();

    @BeforeEach
    void reset() {
        mc.getWindow().setSize(854, 480); // GUI-scaled 427x240
        // Closing any screen left open by an earlier test means open always starts from no screen.
        mc.gui.setScreen(null);
    }

    private Screen open(Screen screen) {
        mc.gui.setScreen(screen);
        return screen;
    }

    private Button button(String label) {
        // Only visible buttons count, and the first one in child order whose label starts with the
        // text wins, so a short label such as "Edit" takes the first matching row.
        for (GuiEventListener w : mc.gui.screen().children()) {
            if (w instanceof Button b && b.visible && b.getMessage().getString().startsWith(label)) return b;
        }
        throw new AssertionError("no button " + label + " on " + mc.gui.screen().getTitle().getString());
    }

    private void press(String label) {
        button(label).onPress();
    }

    private EditBox box(int index) {
        List<EditBox> boxes = new ArrayList<>();
        // The index counts EditBoxes only, in child order, whether or not they are visible.
        for (GuiEventListener w : mc.gui.screen().children()) if (w instanceof EditBox e) boxes.add(e);
        return boxes.get(index);
    }

    private static JsonObject savedJson() throws Exception {
        // The file on disk is read back, so these checks show a screen actually saved and did not
        // merely set fields.
        return JsonParser.parseString(Files.readString(
                FabricLoader.getInstance().getConfigDir().resolve("abdiksmod.json"))).getAsJsonObject();
    }

    @Test
    void everyEditRowOfTheSettingsMenuOpensItsScreen() {
        // Each row holds the tab button, the label of the feature row whose "+" is pressed first
        // (null where the edit button needs none), the edit button, and the screen class it must
        // open.
        Object[][] rows = {
                {"HUD", "Boss Bar", "Edit Boss Whitelist", BossWhitelistScreen.class},
                {"HUD", "AH Tracker", "Edit AH Watchlist", AhWatchlistScreen.class},
                {"HUD", null, "Player Stats", PlayerStatsScreen.class},
                {"HUD", null, "Edit HUD Layout", HudLayoutScreen.class},
                {"Render", "Item Animations", "Edit Animations", ItemAnimationsScreen.class},
                {"Render", null, "Block Editor", BlockEditorScreen.class},
                {"Render", "Shape Spin", "Edit Shape Spin", ShapeSpinScreen.class},
                {"Render", null, "Custom Mesh Projects", CustomMeshProjectsScreen.class},
                {"Chat", null, "DM Filter", ChatDmFilterScreen.class},
                {"Chat", "AI Chat Responder", "Edit AI Settings", AiScreen.class},
                {"Dungeon", "Danger Zones", "Edit Danger Zones", DangerZoneScreen.class},
                {"Dungeon", "Drop Tracker", "Edit Watchlist", DropTrackerScreen.class},
                {"Twitch", "Twitch Chat", "Account Settings", TwitchAccountScreen.class},
                {"Utils", "Ignore Party Guard", "Manage Ignore List", IgnorePartyGuardScreen.class},
                {"Utils", "Player Size", "Edit Player Size", PlayerSizeScreen.class},
        };
        for (Object[] row : rows) {
            // A new menu for every row, so tab and row state never carry over from the row before.
            open(new AbdiksConfigScreen(null));
            press((String) row[0]);
            if (row[1] != null) {
                List<GuiEventListener> widgets = mc.gui.screen().children();
                // Starting from the feature's labelled button, the first "+" after it in child
                // order is pressed, so the edit button can be found visible by the press below.
                widgets.stream().skip(widgets.indexOf(button(row[1] + ":")))
                        .filter(w -> w instanceof Button b && b.getMessage().getString().equals("+"))
                        .map(Button.class::cast).findFirst().orElseThrow().onPress();
            }
            press((String) row[2]);
            // The label is passed as the message, so a failure names the row that opened the wrong
            // screen.
            assertInstanceOf((Class<?>) row[3], mc.gui.screen(), (String) row[2]);
        }
    }

    @Test
    void bossWhitelistStoresLowercaseAndRefusesDuplicates() throws Exception {
        cfg.bossBarWhitelist.clear();
        open(new BossWhitelistScreen(null));
        box(0).setValue("Big Boss");
        press("Add");
        // Same name in other case: it is stored lowercase once, and the second add is refused as a
        // duplicate.
        box(0).setValue("BIG BOSS");
        press("Add");
        assertEquals(List.of("big boss"), cfg.bossBarWhitelist);
        assertEquals("[\"big boss\"]", savedJson().get("bossBarWhitelist").toString());
    }

    @Test
    void unsavedEditPromptDiscardKeepsOldListAndSaveWritesNew() throws Exception {
        cfg.dropTrackerWatchlist.clear();
        cfg.dropTrackerWatchlist.add("Atrocity");
        Screen editor = open(new DropTrackerScreen(null));
        press("Edit");
        box(0).setValue("Necron's Handle");
        press("Done");
        // Done with an edit pending does not leave; it opens AbmUnsavedChangesScreen first.
        assertInstanceOf(AbmUnsavedChangesScreen.class, mc.gui.screen());
        press("Discard");
        // With a null parent, Discard goes back to the same editor and the list keeps its old
        // entry.
        assertSame(editor, mc.gui.screen());
        assertEquals(List.of("Atrocity"), cfg.dropTrackerWatchlist);

        press("Edit");
        box(0).setValue("Necron's Handle");
        press("Done");
        press("Save");
        assertEquals(List.of("Necron's Handle"), cfg.dropTrackerWatchlist);
        assertEquals("[\"Necron's Handle\"]", savedJson().get("dropTrackerWatchlist").toString());
        // Nothing is pending after the save, so this Done leaves at once, to the null parent.
        press("Done");
        assertEquals(null, mc.gui.screen());
    }

    @Test
    void unsavedPromptSaveAndDiscardLeaveForTheNextScreen() {
        cfg.dangerZones.clear();
        cfg.dangerZones.add(new DangerZone("Lava", 0, 0, 0, 1, 1, 1));
        Screen parent = new AbdiksConfigScreen(null);
        open(new DangerZoneScreen(parent));
        press("Edit");
        box(0).setValue("Pit");
        press("Done");
        press("Save");
        // With a parent, Save and Discard both go on to that parent instead of back to the editor.
        assertSame(parent, mc.gui.screen());
        assertEquals("Pit", cfg.dangerZones.get(0).name);

        open(new DangerZoneScreen(parent));
        press("Edit");
        box(0).setValue("Hole");
        press("Done");
        press("Discard");
        assertSame(parent, mc.gui.screen());
        assertEquals("Pit", cfg.dangerZones.get(0).name);

        // A save that fails (a coordinate is no number) stays on the editor, where it says why.
        Screen editor = open(new DangerZoneScreen(parent));
        press("Edit");
        box(1).setValue("west");
        press("Done");
        press("Save");
        assertSame(editor, mc.gui.screen());
        assertEquals("west", box(1).getValue());
        // The stored minX keeps its old 0.0 while the box keeps the text that failed.
        assertEquals(0.0, cfg.dangerZones.get(0).minX);
    }

    @Test
    void aNameLookupAddsItsEntryThoughAnotherRowWasOpenedForEditingMeanwhile() throws Exception {
        // Name lookups go through the relay, so it is started here too. The lookup of Bob runs in
        // the background while Edit opens another row; runTasks runs the tasks queued for this
        // thread, where the result is added.
        RelayStandIns.start();
        cfg.chatDmWhitelist.clear();
        cfg.chatDmWhitelist.add(RelayStandIns.ALICE.toString());
        open(new ChatNameListEditScreen(new ChatDmFilterScreen(null), "Whitelist", cfg.chatDmWhitelist));
        box(0).setValue("Bob");
        press("Add");
        press("Edit");
        RelayStandIns.await(() -> {
            mc.runTasks();
            return cfg.chatDmWhitelist.size() == 2;
        }, "the lookup of Bob");
        // Entries are stored as the ids' strings, Bob's after Alice's.
        assertEquals(List.of(RelayStandIns.ALICE.toString(), RelayStandIns.BOB.toString()), cfg.chatDmWhitelist);
    }

    @Test
    void ahWatchlistAddsEntryWithFlagAndTogglesIt() throws Exception {
        cfg.ahWatchlist.clear();
        open(new AhWatchlistScreen(null));
        box(0).setValue("Hyperion");
        box(1).setValue("not a price");
        press("Add");
        // A price that is no number refuses the add; "1,000,000" with separators is then read as
        // 1000000.
        assertTrue(cfg.ahWatchlist.isEmpty());
        box(1).setValue("1,000,000");
        press("At or under");
        press("Add");
        // "[x]" switches the added entry off, and the saved file already shows it disabled.
        press("[x]");
        AhWatchEntry e = cfg.ahWatchlist.get(0);
        assertEquals("Hyperion", e.query);
        assertEquals(1_000_000L, e.maxPrice);
        assertTrue(e.includeEqual);
        assertFalse(e.enabled);
        JsonObject saved = savedJson().getAsJsonArray("ahWatchlist").get(0).getAsJsonObject();
        assertFalse(saved.get("enabled").getAsBoolean());
    }

    @Test
    void ignoreListRefusesWhatIsNoPlayerName() throws Exception {
        cfg.ignoredPlayers.clear();
        open(new IgnorePartyGuardScreen(null));
        box(0).setValue("not a name!");
        // A text with a space and "!" is refused, while "Steve_1" is stored and saved.
        press("Add");
        box(0).setValue("Steve_1");
        press("Add");
        assertEquals(List.of("Steve_1"), cfg.ignoredPlayers);
        assertEquals("[\"Steve_1\"]", savedJson().get("ignoredPlayers").toString());
    }

    @Test
    void itemAnimationsClampsAndKeepsScreenOnBadNumber() throws Exception {
        cfg.itemAnimSize = 1f;
        cfg.itemAnimNoSwing = false;
        Screen screen = open(new ItemAnimationsScreen(null));
        box(0).setValue("9");       // Size, above the 5.0 maximum
        box(4).setValue("sideways"); // Yaw
        press("No Swing");
        // The first Done fails on the yaw text and keeps the screen; once it is corrected, Done
        // applies every field, including the size of 9 clamped to the 5.0 maximum and the No Swing
        // toggle.
        press("Done");
        assertSame(screen, mc.gui.screen());
        box(4).setValue("45");
        press("Done");
        assertEquals(null, mc.gui.screen());
        assertEquals(5f, cfg.itemAnimSize);
        assertEquals(45f, cfg.itemAnimYaw);
        assertTrue(cfg.itemAnimNoSwing);
        assertEquals(45f, savedJson().get("itemAnimYaw").getAsFloat());
    }

    @Test
    void shapeSpinTakesOnlyBundledShapesAndClampsSize() throws Exception {
        cfg.shapeSpinShape = "cube";
        cfg.shapeSpinRainbow = false;
        Screen screen = open(new ShapeSpinScreen(null));
        box(0).setValue("pyramid");
        box(2).setValue("9");
        press("Rainbow");
        // "pyramid" is refused, so the screen stays; with "cube" the save goes through and the
        // size of 9 clamps to SHAPE_SPIN_SIZE_MAX.
        press("Done");
        assertSame(screen, mc.gui.screen());
        box(0).setValue("cube");
        press("Done");
        assertEquals(AbdiksConfig.SHAPE_SPIN_SIZE_MAX, cfg.shapeSpinSizeScale);
        assertTrue(cfg.shapeSpinRainbow);
        assertEquals("cube", savedJson().get("shapeSpinShape").getAsString());
    }

    @Test
    void blockEditorAddsKnownBlocksOnly() throws Exception {
        // Blocks must be registered before names can resolve; an unknown name adds nothing, and
        // "Stone" resolves to minecraft:stone.
        Blocks.bootstrap();
        cfg.modifiedBlocks.clear();
        open(new BlockEditorScreen(null));
        box(0).setValue("no_such_block");
        press("Add");
        box(0).setValue("Stone");
        box(1).setValue("1.5");
        box(2).setValue("glass");
        press("Add");
        BlockTint t = cfg.modifiedBlocks.get(0);
        assertEquals(1, cfg.modifiedBlocks.size());
        assertEquals("minecraft:stone", t.blockId);
        assertEquals(1.5f, t.brightness);
        // The added tint is the very object BlockTintFeature returns for stone, so the feature
        // takes effect without a reload.
        assertSame(t, BlockTintFeature.get(Blocks.STONE));
        assertEquals("minecraft:glass", savedJson().getAsJsonArray("modifiedBlocks").get(0).getAsJsonObject()
                .get("modelOverrideBlockId").getAsString());
    }

    @Test
    void aiScreenSavesKeyInStoreAndEditsCommands() throws Exception {
        cfg.aiPlatform = "gemini";
        cfg.aiSelfOnly = true;
        cfg.aiCommands.clear();
        Screen screen = open(new AiScreen(null));
        box(0).setValue("sk-typed");
        box(1).setValue("hey");
        press("Only Me");
        // "AI Commands" opens a sub-screen whose Done returns to AiScreen; the second Done saves,
        // and "Only Me" has flipped aiSelfOnly from true to false.
        press("AI Commands");
        box(0).setValue("warp home");
        box(1).setValue("/warp %args%");
        press("Needs args");
        press("Add");
        press("Done");
        assertSame(screen, mc.gui.screen());
        press("Done");
        assertEquals("sk-typed", AiSecretStore.loadApiKey());
        assertEquals("hey", cfg.aiTriggerToken);
        assertFalse(cfg.aiSelfOnly);
        AiCommand c = cfg.aiCommands.get(0);
        assertEquals("/warp %args%", c.command);
        assertTrue(c.requireArgs);
        // The typed key is kept only by AiSecretStore; the saved JSON never contains it.
        assertFalse(savedJson().toString().contains("sk-typed"));
        assertEquals("hey", savedJson().get("aiTriggerToken").getAsString());
    }

    @Test
    void twitchAccountKeepsSavedTokenUntilOneIsTyped() throws Exception {
        cfg.twitchChatEnabled = false;
        cfg.twitchOAuthToken = "oauth:old";
        open(new TwitchAccountScreen(null));
        box(0).setValue("#SomeChannel");
        box(1).setValue("me");
        // Box 0 is the channel, kept as typed with "#", box 1 the username; an empty token box
        // keeps the saved token.
        press("Done");
        assertEquals("#SomeChannel", cfg.twitchChannel);
        assertEquals("oauth:old", cfg.twitchOAuthToken);
        open(new TwitchAccountScreen(null));
        box(2).setValue("newtoken");
        press("Done");
        // A typed token replaces the old one and is saved exactly as typed, without an "oauth:"
        // prefix.
        assertEquals("newtoken", savedJson().get("twitchOAuthToken").getAsString());
        assertEquals("me", savedJson().get("twitchUsername").getAsString());
    }

    @Test
    void hudLayoutKeepsElementOnScreenAndSavesLayout() throws Exception {
        // A 100x20 element with a minimum width of 40, placed at (50, 50) with no saved size.
        HudElement el = new HudElement() {
            @Override public String id() { return "test_layout_box"; }
            @Override public int width() { return 100; }
            @Override public int height() { return 20; }
            @Override public int minWidth() { return 40; }
            @Override public void render(GuiGraphicsExtractor ctx, int x, int y) {}
            @Override public void renderPreview(GuiGraphicsExtractor ctx, int x, int y) {}
        };
        cfg.hudSizes.remove(el.id());
        cfg.hudPositions.put(el.id(), new int[] {50, 50});
        // The reference width is zeroed so the final check shows that Done records the current
        // scaled width, 427.
        cfg.hudLayoutRefWidth = 0;
        Screen screen = open(new HudLayoutScreen(List.of(el)));
        MouseButtonInfo left = new MouseButtonInfo(0, 0);
        // Grab at (60, 55) and drag far past the bottom-right corner: the box stops at the edges.
        screen.mouseClicked(new MouseButtonEvent(60, 55, left), false);
        screen.mouseDragged(new MouseButtonEvent(900, 900, left), 840, 845);
        screen.mouseReleased(new MouseButtonEvent(900, 900, left));
        // Clamped to the 427x240 GUI size: x = 427 - 100 = 327 and y = 240 - 20 = 220.
        assertArrayEquals(new int[] {327, 220}, cfg.hudPositions.get(el.id()));
        // The corner handle resizes, never below the minimum width.
        screen.mouseClicked(new MouseButtonEvent(426, 239, left), false);
        screen.mouseDragged(new MouseButtonEvent(330, 239, left), -96, 0);
        screen.mouseReleased(new MouseButtonEvent(330, 239, left));
        assertArrayEquals(new int[] {40, 20}, cfg.hudSizes.get(el.id()));
        press("Done");
        assertEquals(427, cfg.hudLayoutRefWidth);
        assertEquals(327, savedJson().getAsJsonObject("hudPositions").getAsJsonArray(el.id()).get(0).getAsInt());
    }

    @Test
    void colourPickerKeepsItsHueThroughBlack() {
        int[] picked = new int[1];
        // The picker starts at 0x00FFFF; the callback stores each picked value so the test can
        // read it.
        Screen picker = open(new AbmColorPickerScreen(null, "Colour", 0x00FFFF, v -> picked[0] = v));
        MouseButtonInfo left = new MouseButtonInfo(0, 0);
        // The field spans 121..304 x 53..162: press on its bottom row (black), drag back to the top right.
        picker.mouseClicked(new MouseButtonEvent(304, 162, left), false);
        assertEquals(0x000000, picked[0]);
        picker.mouseDragged(new MouseButtonEvent(304, 53, left), 0, -109);
        // Black alone carries no hue, so returning to full colour shows the picker kept the cyan
        // hue while its value was zero; -109 is 53 - 162.
        assertEquals(0x00FFFF, picked[0]);
    }
}
