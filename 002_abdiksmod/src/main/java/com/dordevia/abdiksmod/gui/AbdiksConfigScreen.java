/*
 * Builds a two-pane settings menu over the shared AbdiksConfig instance. The constructor fills a
 * list of categories, each a tree of Setting rows whose lambdas read and write config fields
 * directly; init then lays out a sidebar of category buttons and the rows of the selected
 * category. Every change of category or of the expanded group goes through rebuildAllWidgets,
 * which clears all widgets and reruns init, so the layout is always recomputed from
 * selectedCategory and expanded. bindableToggles walks the same tree to expose its on/off rows,
 * hudElements feeds the HUD layout editor, and Done saves the config and returns to the parent
 * screen.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.CustomCapeFeature;
import com.dordevia.abdiksmod.feature.PartyIgnoreGuardFeature;
import com.dordevia.abdiksmod.feature.PostProcessGlowFeature;
import com.dordevia.abdiksmod.feature.chat.ChatColors;
import com.dordevia.abdiksmod.feature.presence.PresenceColors;
import com.dordevia.abdiksmod.feature.twitch.TwitchChatManager;
import com.dordevia.abdiksmod.gui.overlay.ModuleTreeOverlay;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The mod's main menu. Left side: a column of category buttons. Right side:
 * the settings for the selected category as toggle buttons, where groups can
 * be expanded to show their sub-options.
 */
public class AbdiksConfigScreen extends Screen {

    /**
     * Screen reopened by the Done button, so the menu returns to whichever screen opened it.
     */
    private final Screen parent;

    /** A single setting: either a toggle, an action-only button, a cycling value,
     *  or a group parent with collapsible children. */
    private static final class Setting {
        /**
         * Shown on the button and also used as the key in expanded, so two groups with the same
         * label would open and close together.
         */
        final String label;
        /**
         * For action-only rows this is a dummy that always returns false, so callers check
         * actionOnly before treating a row as a toggle.
         */
        final BooleanSupplier getter;
        final Consumer<Boolean> setter;
        /**
         * Run on click only in the actionOnly branch of addSettingRow; toggles and groups pass
         * null here.
         */
        final Runnable action;
        /** If non-null, this setting is a click-to-cycle row: the button label is suffixed. */
        final Supplier<String> valueLabel;
        /**
         * Picks the plain-button branch in addSettingRow and keeps the row out of bindableToggles.
         */
        final boolean actionOnly;
        final List<Setting> children;

        private Setting(String label, BooleanSupplier getter, Consumer<Boolean> setter,
                        Runnable action, Supplier<String> valueLabel, boolean actionOnly,
                        List<Setting> children) {
            this.label = label;
            this.getter = getter;
            this.setter = setter;
            this.action = action;
            this.valueLabel = valueLabel;
            this.actionOnly = actionOnly;
            // A null list becomes an empty one, so code can test children.isEmpty() instead of
            // checking for null; an empty list means no expand button is drawn.
            this.children = children == null ? List.of() : children;
        }

        /**
         * Plain on/off row with no action and no children.
         */
        static Setting simple(String label, BooleanSupplier getter, Consumer<Boolean> setter) {
            return new Setting(label, getter, setter, null, null, false, null);
        }

        /**
         * Button that only runs its action; the getter and setter are no-op placeholders that
         * addSettingRow never reads for such rows.
         */
        static Setting action(String label, Runnable action) {
            return new Setting(label, () -> false, v -> {}, action, null, true, null);
        }

        /** A button that doesn't toggle anything but cycles a value when clicked. */
        static Setting cycler(String label, Supplier<String> valueLabel, Runnable cycle) {
            // Marked actionOnly so the click runs cycle, while valueLabel lets addSettingRow
            // append the current value and re-read it after each click.
            return new Setting(label, () -> false, v -> {}, cycle, valueLabel, true, null);
        }

        /**
         * Toggle row that also owns children, which are drawn indented below it only while its
         * label is in expanded.
         */
        static Setting group(String label, BooleanSupplier getter, Consumer<Boolean> setter,
                             List<Setting> children) {
            return new Setting(label, getter, setter, null, null, false, children);
        }
    }

    /**
     * Sidebar entry: its name is the button text and its settings are the top-level rows drawn on
     * the right.
     */
    private record Category(String name, List<Setting> settings) {}

    /**
     * Filled once by the constructor; list order is the top-to-bottom order of the sidebar
     * buttons.
     */
    private final List<Category> categories = new ArrayList<>();
    /**
     * Index into categories, written only by the sidebar buttons; it lives on the instance, so it
     * survives every widget rebuild.
     */
    private int selectedCategory = 0;
    /**
     * Labels of expanded groups; the accordion click clears the set before adding, so it holds at
     * most one label. It isn't cleared on a category switch, so an open group is still open when
     * its category is shown again.
     */
    private final Set<String> expanded = new HashSet<>();

    /**
     * Sidebar buttons are 12 pixels narrower than this (6 on each side) and the settings column
     * starts 10 pixels to its right, at x 100.
     */
    private static final int SIDEBAR_WIDTH = 90;
    /**
     * Also used as the width of the square expand button next to a group toggle.
     */
    private static final int ROW_HEIGHT = 22;
    /**
     * Y of the first row in both columns; the category caption is drawn 12 pixels above it.
     */
    private static final int TOP_PAD = 36;
    /**
     * Children shift right by 18 and shrink to width 142, so 100 + 18 + 142 = 260 matches the
     * right edge of a top-level row, 100 + 160.
     */
    private static final int CHILD_INDENT = 18;

    /**
     * Categories are built here rather than in init, so their lambdas and the scanned cape list
     * are fixed once per screen instance and kept across rebuilds.
     */
    public AbdiksConfigScreen(Screen parent) {
        super(Component.literal("Abdik's Mod"));
        this.parent = parent;
        buildCategories();
    }

    // ============ Value cycling palettes ============

    /** The colors the sky/sun/moon color cyclers step through, in order. */
    private static final int[] SKYBOX_COLORS = {
        0x1A1A2E, 0x000000, 0xFFFFFF, 0xFF5555,
        0x55FF55, 0x5555FF, 0xFFAA00, 0xFF55FF, 0x55FFFF
    };

    /** Intensity multiplier steps for the sun/moon. */
    private static final float[] INTENSITY_STEPS = { 0.5f, 1.0f, 1.5f, 2.0f, 3.0f };

    /**
     * Linear search for the current value; if it isn't in the palette, idx stays 0 and the result
     * is palette[1], not palette[0]. From the ninth entry (idx 8) the step is (8 + 1) % 9 = 0,
     * wrapping to the first.
     */
    private static int cycleColor(int current, int[] palette) {
        int idx = 0;
        for (int i = 0; i < palette.length; i++) {
            if (palette[i] == current) { idx = i; break; }
        }
        return palette[(idx + 1) % palette.length];
    }

    /**
     * Floats are matched within 0.001 rather than with ==, because a stored value may not equal
     * the array literal bit for bit. An unlisted value such as 1.2 leaves idx at 0 and yields 1.0;
     * 3.0 has idx 4 and wraps to 0.5.
     */
    private static float cycleIntensity(float current) {
        int idx = 0;
        for (int i = 0; i < INTENSITY_STEPS.length; i++) {
            if (Math.abs(INTENSITY_STEPS[i] - current) < 0.001f) { idx = i; break; }
        }
        return INTENSITY_STEPS[(idx + 1) % INTENSITY_STEPS.length];
    }

    /** Each feature shows up exactly once, in the category it most plausibly belongs to. */
    private void buildCategories() {
        // Every setting lambda below captures this one object, so clicks change its fields at
        // once. Some setters call save() right away, while the rest are persisted only when Done
        // saves.
        AbdiksConfig cfg = AbdiksConfig.get();

        // ---- HUD ----
        categories.add(new Category("HUD", List.of(
                // Boss bar display options, vanilla-bar replacement and phase
                // alerts all live under one group.
                Setting.group("Boss Bar", () -> cfg.bossBarEnabled, v -> cfg.bossBarEnabled = v,
                        List.of(
                                Setting.simple("Show Percent", () -> cfg.bossBarShowPercent,
                                        v -> cfg.bossBarShowPercent = v),
                                Setting.simple("Show Raw HP", () -> cfg.bossBarShowRawHealth,
                                        v -> cfg.bossBarShowRawHealth = v),
                                Setting.simple("Hide Vanilla Bar", () -> cfg.hideVanillaBossBar,
                                        v -> cfg.hideVanillaBossBar = v),
                                Setting.simple("Phase Alert", () -> cfg.bossPhaseAlertEnabled,
                                        v -> cfg.bossPhaseAlertEnabled = v),
                                Setting.simple("Show Unlisted", () -> cfg.bossBarShowUnlistedEvents,
                                        v -> cfg.bossBarShowUnlistedEvents = v),
                                Setting.action("Edit Boss Whitelist",
                                        () -> minecraft.setScreen(new BossWhitelistScreen(this)))
                        )),
                Setting.simple("Player Model HUD",
                        () -> cfg.playerModelHudEnabled,
                        v -> cfg.playerModelHudEnabled = v),
                Setting.simple("Inventory HUD",
                        () -> cfg.inventoryHudEnabled,
                        v -> { cfg.inventoryHudEnabled = v; cfg.save(); }),
                Setting.simple("Connection Stall Indicator", () -> cfg.connectionStallEnabled,
                        v -> cfg.connectionStallEnabled = v),
                Setting.group("AH Tracker", () -> cfg.ahTrackerEnabled, v -> cfg.ahTrackerEnabled = v,
                        List.of(
                                Setting.cycler("Display Mode",
                                        () -> "COMPACT".equals(cfg.ahDisplayMode) ? "Compact" : "List",
                                        () -> { cfg.ahDisplayMode = "COMPACT".equals(cfg.ahDisplayMode) ? "LIST" : "COMPACT"; cfg.save(); }),
                                Setting.action("Edit AH Watchlist",
                                        () -> minecraft.setScreen(new AhWatchlistScreen(this)))
                        )),
                Setting.action("Player Stats", () -> minecraft.setScreen(new PlayerStatsScreen(this)))
        )));

        // ---- Render ----
        List<String> capes = findAvailableCapes();
        // The cape cycler captures capes, so a cape file added while this screen is open doesn't
        // appear until a new screen is built.
        categories.add(new Category("Render", List.of(
                new Setting("Fullbright", () -> cfg.fullbrightEnabled, v -> {
                    // Same effect as a simple toggle, plus the chunk refresh below.
                    cfg.fullbrightEnabled = v;
                    // Mark all already-compiled chunks dirty so the lighting
                    // change shows up right away.
                    Minecraft mc = Minecraft.getInstance();
                    // The refresh is skipped when no level renderer exists yet, so toggling from
                    // the title screen only flips the flag.
                    if (mc.levelRenderer != null) mc.levelRenderer.allChanged();
                }, null, null, false, null),
                Setting.group("Custom Cape", () -> cfg.capeEnabled, v -> cfg.capeEnabled = v,
                        List.of(
                                Setting.cycler("Cape",
                                        () -> (cfg.capeName != null && !cfg.capeName.isBlank()) ? cfg.capeName : "none",
                                        () -> {
                                            // Keeps the modulo below from dividing by zero,
                                            // although findAvailableCapes always returns at least
                                            // one name.
                                            if (capes.isEmpty()) return;
                                            // indexOf gives -1 for a blank or no-longer-present
                                            // name, so (-1 + 1) % size picks the first cape; with
                                            // [cape1, cape2] and cape2 selected, (1 + 1) % 2 = 0
                                            // goes back to cape1.
                                            int idx = capes.indexOf(cfg.capeName);
                                            cfg.capeName = capes.get((idx + 1) % capes.size());
                                            // Runs after the name is written, so the reload sees
                                            // the new cape; the save follows.
                                            CustomCapeFeature.reload();
                                            // Persists the change at once instead of waiting for
                                            // Done.
                                            AbdiksConfig.get().save();
                                        })
                        )),
                Setting.group("Item Animations", () -> cfg.itemAnimationsEnabled, v -> cfg.itemAnimationsEnabled = v,
                        List.of(
                                Setting.action("Edit Animations",
                                        () -> minecraft.setScreen(new ItemAnimationsScreen(this)))
                        )),
                Setting.group("Post-Process Glow", () -> cfg.postProcessGlowEnabled, v -> { cfg.postProcessGlowEnabled = v; cfg.save(); },
                        List.of(
                                Setting.cycler("Shader", () -> cfg.postProcessGlowType, PostProcessGlowFeature::cycleType),
                                Setting.cycler("Intensity", () -> cfg.postProcessGlowIntensity, PostProcessGlowFeature::cycleIntensity),
                                Setting.simple("Other Players", () -> cfg.postProcessGlowOtherPlayers, v -> { cfg.postProcessGlowOtherPlayers = v; cfg.save(); }),
                                Setting.simple("Mobs", () -> cfg.postProcessGlowMobs, v -> { cfg.postProcessGlowMobs = v; cfg.save(); }),
                                Setting.simple("Screen Shader (FP)", () -> cfg.postProcessGlowScreenEnabled, v -> { cfg.postProcessGlowScreenEnabled = v; cfg.save(); })
                        )),
                Setting.group("Custom Skybox", () -> cfg.customSkyboxEnabled, v -> { cfg.customSkyboxEnabled = v; cfg.save(); },
                        List.of(
                                Setting.cycler("Sky/Fog Color", () -> String.format("#%06X", cfg.customSkyboxColor), () -> { cfg.customSkyboxColor = cycleColor(cfg.customSkyboxColor, SKYBOX_COLORS); cfg.save(); }),
                                Setting.simple("Sun", () -> cfg.customSunEnabled, v -> { cfg.customSunEnabled = v; cfg.save(); }),
                                Setting.cycler("Sun Color", () -> String.format("#%06X", cfg.customSunColor), () -> { cfg.customSunColor = cycleColor(cfg.customSunColor, SKYBOX_COLORS); cfg.save(); }),
                                Setting.cycler("Sun Intensity", () -> String.format("%.1fx", cfg.customSunIntensity), () -> { cfg.customSunIntensity = cycleIntensity(cfg.customSunIntensity); cfg.save(); }),
                                Setting.simple("Moon", () -> cfg.customMoonEnabled, v -> { cfg.customMoonEnabled = v; cfg.save(); }),
                                Setting.cycler("Moon Color", () -> String.format("#%06X", cfg.customMoonColor), () -> { cfg.customMoonColor = cycleColor(cfg.customMoonColor, SKYBOX_COLORS); cfg.save(); }),
                                Setting.cycler("Moon Intensity", () -> String.format("%.1fx", cfg.customMoonIntensity), () -> { cfg.customMoonIntensity = cycleIntensity(cfg.customMoonIntensity); cfg.save(); })
                        )),
                Setting.action("Block Editor", () -> minecraft.setScreen(new BlockEditorScreen(this))),
                Setting.group("Shape Spin", () -> cfg.shapeSpinEnabled, v -> cfg.shapeSpinEnabled = v,
                        List.of(
                                Setting.action("Edit Shape Spin",
                                        () -> minecraft.setScreen(new ShapeSpinScreen(this)))
                        )),
                Setting.action("Custom Mesh Projects",
                        () -> minecraft.setScreen(new CustomMeshProjectsScreen(this)))
        )));

        // ---- Chat ----
        categories.add(new Category("Chat", List.of(
                Setting.group("Colour My Messages",
                        () -> cfg.chatSelfColorEnabled, v -> cfg.chatSelfColorEnabled = v,
                        // The group toggle is the ON/OFF switch; this cycles
                        // which colour is used once it's on.
                        List.of(Setting.cycler("Colour",
                                () -> ChatColors.byIndex(cfg.chatSelfColorIndex).label(),
                                () -> { cfg.chatSelfColorIndex =
                                        ChatColors.nextIndex(cfg.chatSelfColorIndex);
                                        // Recomputed from the index just set, so the stored colour
                                        // value stays in step with the index.
                                        cfg.chatSelfColorRgb = ChatColors.rgbForIndex(cfg.chatSelfColorIndex);
                                        // Both colour fields are written before saving, so they
                                        // are persisted together.
                                        cfg.save(); }))),
                Setting.simple("Ding on DM", () -> cfg.dingOnDm, v -> cfg.dingOnDm = v),
                Setting.simple("Stack Duplicate Messages", () -> cfg.chatStackEnabled, v -> cfg.chatStackEnabled = v),
                Setting.action("DM Filter",
                        () -> minecraft.setScreen(new ChatDmFilterScreen(this))),
                Setting.group("AI Chat Responder", () -> cfg.aiEnabled, v -> cfg.aiEnabled = v,
                        List.of(
                                Setting.action("Edit AI Settings", () -> minecraft.setScreen(new AiScreen(this)))
                        ))
        )));


        // ---- Dungeon ----
        categories.add(new Category("Dungeon", List.of(
                Setting.simple("Death Counter", () -> cfg.deathCounterEnabled, v -> cfg.deathCounterEnabled = v),
                Setting.group("Danger Zones", () -> cfg.dangerZoneEnabled, v -> cfg.dangerZoneEnabled = v,
                        List.of(
                                Setting.simple("Sound Alert", () -> cfg.dangerZoneSoundEnabled, v -> cfg.dangerZoneSoundEnabled = v),
                                Setting.simple("Show Outline", () -> cfg.dangerZoneShowOutline, v -> cfg.dangerZoneShowOutline = v),
                                Setting.simple("Always Show All", () -> cfg.dangerZoneShowAll, v -> cfg.dangerZoneShowAll = v),
                                Setting.action("Edit Danger Zones", () -> minecraft.setScreen(new DangerZoneScreen(this)))
                        )),
                Setting.group("Drop Tracker", () -> cfg.dropTrackerEnabled, v -> cfg.dropTrackerEnabled = v,
                        List.of(
                                Setting.action("Edit Watchlist", () -> minecraft.setScreen(new DropTrackerScreen(this)))
                        ))
        )));

        // ---- Twitch ----
        categories.add(new Category("Twitch", List.of(
                Setting.group("Twitch Chat", () -> cfg.twitchChatEnabled, v -> {
                    // The flag is written first, then the connection is started or stopped; each
                    // switch to ON calls connectUsingConfig again.
                    cfg.twitchChatEnabled = v;
                    // Turning the group on starts a connection and turning it off stops it, so the
                    // toggle has an effect beyond the stored flag.
                    if (v) TwitchChatManager.connectUsingConfig();
                    else TwitchChatManager.stop();
                }, List.of(
                        Setting.simple("Moderation Commands", () -> cfg.twitchModerationEnabled, v -> cfg.twitchModerationEnabled = v),
                        Setting.simple("Alert URL Saved", () -> cfg.twitchAlertUrlEnabled, v -> cfg.twitchAlertUrlEnabled = v),
                        Setting.action("Account Settings", () -> minecraft.setScreen(new TwitchAccountScreen(this)))
                ))
        )));

        // ---- Utils ----
        categories.add(new Category("Utils", List.of(
                Setting.simple("Auto Updater", () -> cfg.autoUpdaterEnabled, v -> cfg.autoUpdaterEnabled = v),
                Setting.simple("Auto Sprint", () -> cfg.autoSprintEnabled, v -> cfg.autoSprintEnabled = v),
                Setting.simple("Item Rarity Circle", () -> cfg.rarityCircleEnabled, v -> { cfg.rarityCircleEnabled = v; cfg.save(); }),
                // Toggling goes through PartyIgnoreGuardFeature.setEnabled
                // rather than writing the config field directly.
                Setting.group("Ignore Party Guard",
                        () -> cfg.partyIgnoreGuardEnabled,
                        v -> PartyIgnoreGuardFeature.setEnabled(v),
                        List.of(
                                Setting.simple("Auto Leave/Kick", () -> cfg.partyIgnoreGuardAutoLeaveEnabled, v -> { cfg.partyIgnoreGuardAutoLeaveEnabled = v; cfg.save(); }),
                                Setting.action("Manage Ignore List",
                                        () -> minecraft.setScreen(new IgnorePartyGuardScreen(this)))
                        )),
                Setting.group("Mod-User Marker", () -> cfg.presenceEnabled, v -> cfg.presenceEnabled = v,
                        List.of(
                                Setting.cycler("Marker Colour",
                                        () -> PresenceColors.byIndex(cfg.presenceColorIndex).label(),
                                        () -> { cfg.presenceColorIndex =
                                                PresenceColors.nextIndex(cfg.presenceColorIndex);
                                                // Only the index is stored here; the label shown is
                                                // looked up again from it through byIndex.
                                                cfg.save(); })
                        )),
                Setting.group("Player Size", () -> cfg.playerSizeEnabled, v -> cfg.playerSizeEnabled = v,
                        List.of(
                                Setting.action("Edit Player Size",
                                        () -> minecraft.setScreen(new PlayerSizeScreen(this)))
                        )),
                Setting.simple("中文模块", () -> cfg.中文模块已启用,
                        v -> cfg.中文模块已启用 = v),
                Setting.group("中文时钟", () -> cfg.中文时钟已启用,
                        v -> cfg.中文时钟已启用 = v,
                        List.of(
                                Setting.cycler("Display Mode",
                                        () -> "FULL".equals(cfg.中文时钟模式) ? "Full Chinese" : "Half",
                                        () -> { cfg.中文时钟模式 = "FULL".equals(cfg.中文时钟模式) ? "HALF" : "FULL"; cfg.save(); })
                        ))
        )));
    }

    /** The elements the HUD layout editor places ("Edit HUD Layout", /abm hud). */
    public static List<HudElement> hudElements() {
        // Builds fresh element instances on every call and returns an unmodifiable list; the
        // editor receives them in this order.
        return List.of(
                new BossBarHudElement(),
                new DeathCounterHudElement(),
                new TwitchChatHudElement(),
                new TwitchAlertHudElement(),
                new TwitchViewerCountHudElement(),
                new PlayerModelHudElement(),
                new InventoryHudElement(),
                new AuctionWatchHudElement(),
                new ChineseModuleHudElement(),
                new ChineseClockHudElement(),
                // One element per tracked stat.
                new PlayerStatsHudElement(PlayerStatsHudElement.Stat.HEALTH),
                new PlayerStatsHudElement(PlayerStatsHudElement.Stat.MANA),
                new PlayerStatsHudElement(PlayerStatsHudElement.Stat.OVERFLOW_MANA),
                new PlayerStatsHudElement(PlayerStatsHudElement.Stat.DEFENSE),
                new PlayerStatsHudElement(PlayerStatsHudElement.Stat.VITALITY),
                new PlayerStatsHudElement(PlayerStatsHudElement.Stat.EHP),
                new PlayerStatsHudElement(PlayerStatsHudElement.Stat.SPEED));
    }

    /**
     * Every on/off row of the menu, group rows and their sub-toggles included: what a module key
     * bind can flip.
     */
    public List<ModuleTreeOverlay.BindableToggle> bindableToggles() {
        // Walks categories in sidebar order and each row tree depth-first, so a group's toggle
        // comes before its sub-toggles.
        List<ModuleTreeOverlay.BindableToggle> out = new ArrayList<>();
        for (Category c : categories) addToggles(c.settings(), out);
        return out;
    }

    /**
     * Recurses without a depth limit and visits children even when the parent row is skipped.
     */
    private static void addToggles(List<Setting> settings, List<ModuleTreeOverlay.BindableToggle> out) {
        for (Setting s : settings) {
            // Action and cycler rows are left out because their getter and setter are placeholders
            // that flip nothing.
            if (!s.actionOnly) out.add(new ModuleTreeOverlay.BindableToggle(s.label, s.getter, s.setter));
            // Children of a group are added right after it, so the output order follows the menu
            // order.
            addToggles(s.children, out);
        }
    }

    /**
     * Scans the bundled textures/capes resource directory for available capes,
     * so any cape PNG placed there shows up in the cycler.
     *
     * Falls back to a single default name so the cycler button never has
     * nothing to cycle through if this discovery fails.
     */
    private List<String> findAvailableCapes() {
        // Scans the capes directory on the class path and returns the file names without their
        // extension, sorted.
        List<String> found = new ArrayList<>();
        try {
            // ClassLoader resource names take no leading slash; null means the directory isn't on
            // the class path, which ends in the fallback.
            URL url = getClass().getClassLoader().getResource("assets/abdiksmod/textures/capes");
            if (url != null) {
                Path dir;
                // A jar URL can't become a Path directly, so a zip file system is opened for the
                // jar.
                if (url.getProtocol().equals("jar")) {
                    URI jarUri = url.toURI();
                    FileSystem fs;
                    try {
                        // Reuses a file system already open for this jar; newFileSystem would
                        // throw if one already existed.
                        fs = FileSystems.getFileSystem(jarUri);
                    } catch (FileSystemNotFoundException notOpenYet) {
                        // Reached only when none is open; it isn't closed here, so later calls
                        // find it through getFileSystem.
                        fs = FileSystems.newFileSystem(jarUri, Map.of());
                    }
                    // Paths inside the zip file system are absolute from the archive root, hence
                    // the leading slash.
                    dir = fs.getPath("/assets/abdiksmod/textures/capes");
                } else {
                    // Resources on the plain file system convert straight from the URI.
                    dir = Paths.get(url.toURI());
                }
                // try-with-resources closes the directory stream, which Files.list leaves open
                // otherwise.
                try (Stream<Path> stream = Files.list(dir)) {
                    // The match is case-sensitive, so a file ending in .PNG is skipped.
                    stream.filter(p -> p.toString().endsWith(".png"))
                          .forEach(p -> {
                              // Name only, without the directory, e.g. red.png from the full path.
                              String name = p.getFileName().toString();
                              // Strip the .png extension to get the base name.
                              found.add(name.substring(0, name.length() - ".png".length()));
                          });
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, keeping whatever names were found before it.
            System.out.println("[AbdiksMod] cape discovery failed: " + e);
        }
        if (found.isEmpty()) {
            // Guarantees a non-empty list, so callers may use modulo by size.
            found.add("cape1"); // never leave the cycler with nothing to show
        }
        // Natural String order, so cape10 sorts before cape2; this fixes the cycling order.
        Collections.sort(found);
        return found;
    }

    /**
     * Runs on first open, on resize and from every rebuildAllWidgets, so all positions are
     * recomputed from the current width and height.
     */
    @Override
    protected void init() {
        super.init();
        // Settings rows are added before the sidebar and corner buttons.
        rebuildModuleButtons();

        // Category selector column on the left
        for (int i = 0; i < categories.size(); i++) {
            // Per-iteration copy, because the lambda needs an effectively final value rather than
            // the loop variable.
            int idx = i;
            // Sidebar buttons step by 24 pixels: the third category (i = 2) sits at y 36 + 2 * 24
            // = 84.
            addRenderableWidget(Button.builder(
                    Component.literal(categories.get(i).name()),
                    btn -> { selectedCategory = idx; rebuildAllWidgets(); }
            ).bounds(6, TOP_PAD + i * (ROW_HEIGHT + 2), SIDEBAR_WIDTH - 12, ROW_HEIGHT).build());
        }

        // "Edit HUD Layout" lives in the bottom-right corner.
        addRenderableWidget(Button.builder(Component.literal("Edit HUD Layout"),
                btn -> minecraft.setScreen(new HudLayoutScreen(hudElements())))
                .bounds(width - 150, height - 30, 144, 20).build());

        // Done button centered at bottom
        addRenderableWidget(Button.builder(Component.literal("Done"), btn -> {
            // Saves before leaving, which persists the settings whose setters don't save on their
            // own.
            AbdiksConfig.get().save();
            // Returns to the screen that opened the menu.
            minecraft.setScreen(parent);
        }).bounds(width / 2 - 50, height - 30, 100, 20).build());
    }

    /** Adds a button (and an "expand" button for groups) for every setting in the
     *  currently-selected category. */
    private void rebuildModuleButtons() {
        // Assumes selectedCategory is in range, which holds because only sidebar button indices
        // are written to it.
        Category cat = categories.get(selectedCategory);
        // y is threaded through each call so rows stack below one another, expanded children
        // included.
        int y = TOP_PAD;
        for (Setting s : cat.settings()) {
            // Top-level rows start 10 pixels right of the sidebar and are 160 wide.
            y = addSettingRow(s, SIDEBAR_WIDTH + 10, 160, y);
        }
    }

    /**
     * Adds the row for s, recurses into its children when the group is expanded, and returns the y
     * for the next row.
     */
    private int addSettingRow(Setting s, int x, int width, int y) {
        // Decides both whether an expand button is drawn and whether the recursion below runs.
        boolean hasChildren = !s.children.isEmpty();

        // Action and cycler rows take this branch; they never get an expand button, even though
        // hasChildren still drives the recursion below.
        if (s.actionOnly) {
            // Action-only rows can show a live value (for cycler rows) by
            // appending it to the label; it is re-read after each click so the
            // displayed value follows without a screen rebuild.
            String text = s.valueLabel != null ? s.label + ": " + s.valueLabel.get() : s.label;
            // The label text is computed once here; only cycler rows change it later.
            addRenderableWidget(Button.builder(Component.literal(text), btn -> {
                // The action runs first, so the label re-read below shows the value it just set.
                s.action.run();
                if (s.valueLabel != null) {
                    // Updates this button in place instead of rebuilding all widgets, so the
                    // layout doesn't move.
                    btn.setMessage(Component.literal(s.label + ": " + s.valueLabel.get()));
                }
            }).bounds(x, y, width, ROW_HEIGHT).build());
        } else {
            // Toggle button takes most of the width; if it has children, a small
            // expand/collapse button sits next to it.
            int toggleW = hasChildren ? width - ROW_HEIGHT - 4 : width;
            // Read once for the starting label; the click handler reads the getter again.
            boolean enabled = s.getter.getAsBoolean();
            addRenderableWidget(Button.builder(
                    Component.literal(s.label + ": " + (enabled ? "ON" : "OFF")),
                    btn -> {
                        // Reads the live value rather than the captured one, so a change made
                        // elsewhere after the button was built, such as through a key bind, isn't
                        // undone.
                        boolean newVal = !s.getter.getAsBoolean();
                        // The setter runs before the relabel; for rows whose setter saves, the
                        // click is persisted right away.
                        s.setter.accept(newVal);
                        // Relabels from the value just set instead of rebuilding the screen.
                        btn.setMessage(Component.literal(s.label + ": " + (newVal ? "ON" : "OFF")));
                    }
            ).bounds(x, y, toggleW, ROW_HEIGHT).build());

            // For a 160-wide group the toggle is 160 - 22 - 4 = 134 wide, and this button sits at
            // x + 138, ending at x + 160.
            if (hasChildren) {
                // Read at build time; a click changes the set and rebuilds, so the sign is never
                // stale.
                boolean open = expanded.contains(s.label);
                addRenderableWidget(Button.builder(
                        Component.literal(open ? "-" : "+"),
                        btn -> {
                            // Accordion: expanding/collapsing one group collapses
                            // any other already-expanded group, so only one group
                            // is ever open at a time.
                            boolean wasOpen = expanded.contains(s.label);
                            // Clearing first closes any other open group, including one in another
                            // category.
                            expanded.clear();
                            // A second click on an open group leaves the set empty, closing it.
                            if (!wasOpen) expanded.add(s.label);
                            // A full rebuild is needed because opening or closing a group moves
                            // every row below it.
                            rebuildAllWidgets();
                        }
                ).bounds(x + toggleW + 4, y, ROW_HEIGHT, ROW_HEIGHT).build());
            }
        }
        // Rows step by 26 pixels (22 high plus 4 gap), while sidebar buttons step by 24.
        y += ROW_HEIGHT + 4;

        // Only children of an expanded group are laid out; collapsed children get no widgets at
        // all.
        if (hasChildren && expanded.contains(s.label)) {
            for (Setting child : s.children) {
                // Children use a fixed width of 142 at any depth, and their rows share the same
                // running y.
                y = addSettingRow(child, x + CHILD_INDENT, 142, y);
            }
        }
        // The returned y lies below every row added here, children included, ready for the next
        // sibling.
        return y;
    }

    /**
     * Drops every widget before init adds them again; without this each rebuild would stack
     * duplicate buttons.
     */
    private void rebuildAllWidgets() {
        clearWidgets();
        init();
    }

    /**
     * Draws the backdrops, title and category caption first, then lets the base screen draw the
     * widgets over them.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Dim the world behind, same as vanilla menus
        context.fill(0, 0, width, height, 0xC0101010);

        // Sidebar backdrop so the category column reads as its own panel
        context.fill(0, 0, SIDEBAR_WIDTH, height, 0x60000000);

        // Title centred near the top, above the rows that start at TOP_PAD.
        context.centeredText(font, this.title, width / 2, 12, 0xFFFFFFFF);

        // Small label above the selected category's settings
        Category cat = categories.get(selectedCategory);
        // Caption for the shown category, drawn at y 36 - 12 = 24, aligned with the settings
        // column.
        context.text(font, Component.literal(cat.name() + " modules"),
                SIDEBAR_WIDTH + 10, TOP_PAD - 12, 0xFFFFAA55);

        // Called last so the widgets are drawn on top of the fills above.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the menu is open.
        return false;
    }
}
