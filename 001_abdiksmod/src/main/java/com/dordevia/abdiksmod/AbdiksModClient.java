package com.dordevia.abdiksmod;

import com.dordevia.abdiksmod.accessor.AbmChat;
import com.dordevia.abdiksmod.accessor.DungeonState;
import com.dordevia.abdiksmod.accessor.HudLayout;
import com.dordevia.abdiksmod.accessor.KeyState;
import com.dordevia.abdiksmod.accessor.ScreenSize;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.AhTrackerFeature;
import com.dordevia.abdiksmod.feature.AutoUpdaterFeature;
import com.dordevia.abdiksmod.feature.BlockEntityOverrideManager;
import com.dordevia.abdiksmod.feature.BossBarFeature;
import com.dordevia.abdiksmod.feature.ConnectionStallFeature;
import com.dordevia.abdiksmod.feature.CustomCapeFeature;
import com.dordevia.abdiksmod.feature.CustomMeshFeature;
import com.dordevia.abdiksmod.feature.DangerZoneFeature;
import com.dordevia.abdiksmod.feature.DeathTrackerFeature;
import com.dordevia.abdiksmod.feature.DingSoundFeature;
import com.dordevia.abdiksmod.feature.DropTrackerFeature;
import com.dordevia.abdiksmod.feature.KeyCommandBindFeature;
import com.dordevia.abdiksmod.feature.ModuleBindFeature;
import com.dordevia.abdiksmod.feature.PlayerStatsFeature;
import com.dordevia.abdiksmod.feature.PostProcessGlowFeature;
import com.dordevia.abdiksmod.feature.TpsLagFeature;
import com.dordevia.abdiksmod.feature.ZoomFeature;
import com.dordevia.abdiksmod.feature.ai.AiFeature;
import com.dordevia.abdiksmod.feature.chat.ChatEula;
import com.dordevia.abdiksmod.feature.invite.InviteFeature;
import com.dordevia.abdiksmod.feature.market.MarketClient;
import com.dordevia.abdiksmod.feature.playersize.PlayerSizeFeature;
import com.dordevia.abdiksmod.feature.presence.PresenceFeature;
import com.dordevia.abdiksmod.feature.simonsays.SimonSaysFeature;
import com.dordevia.abdiksmod.feature.twitch.TwitchAlertManager;
import com.dordevia.abdiksmod.feature.twitch.TwitchChatManager;
import com.dordevia.abdiksmod.feature.twitch.TwitchCommandParser;
import com.dordevia.abdiksmod.feature.twitch.TwitchModerationClient;
import com.dordevia.abdiksmod.feature.twitch.TwitchViewerCountPoller;
import com.dordevia.abdiksmod.gui.AbmScreen;
import com.dordevia.abdiksmod.gui.AuctionWatchHudElement;
import com.dordevia.abdiksmod.gui.ChineseClockHudElement;
import com.dordevia.abdiksmod.gui.ChineseModuleHudElement;
import com.dordevia.abdiksmod.gui.DeathCounterHudElement;
import com.dordevia.abdiksmod.gui.HudElement;
import com.dordevia.abdiksmod.gui.InventoryHudElement;
import com.dordevia.abdiksmod.gui.PlayerModelHudElement;
import com.dordevia.abdiksmod.gui.PlayerStatsHudElement;
import com.dordevia.abdiksmod.gui.TwitchAlertHudElement;
import com.dordevia.abdiksmod.gui.TwitchChatHudElement;
import com.dordevia.abdiksmod.gui.TwitchViewerCountHudElement;
import com.dordevia.abdiksmod.gui.overlay.ModuleTreeOverlay;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

public class AbdiksModClient implements ClientModInitializer {

    /**
     * Lets the HUD hook marker print only once per game session.
     */
    private static boolean hudHookLogged = false;
    // Edge tracking for the module-layout keybind - toggles the overlay once
    // per press.
    private static boolean layoutKeyWasDown = false;
    // Set by requestOpenConfigGui(); consumed at the next end of tick and
    // opened from there.
    private static boolean pendingOpenGui = false;
    // Set by requestOpenHudEditor(); consumed once no screen is open.
    private static boolean pendingOpenHudEditor = false;
    private static boolean customMeshLoadedOnce = false;

    @Override
    public void onInitializeClient() {
        AbdiksConfig.get();
        // Auto updater setup.
        AutoUpdaterFeature.init();

        // Register the ding sound.
        DingSoundFeature.register();

        // If Twitch chat is enabled with a channel, auto-connect on startup and
        // connect alerts once the channel's user id is resolved.
        if (AbdiksConfig.get().twitchChatEnabled && !AbdiksConfig.get().twitchChannel.isBlank()) {
            TwitchChatManager.connectUsingConfig();
            // Alerts connect only after the id lookup completes. A null id leaves chat connected
            // and alerts disconnected.
            TwitchModerationClient.resolveUserIdAsync(AbdiksConfig.get().twitchChannel, userId -> {
                if (userId != null) {
                    TwitchAlertManager.connect(userId);
                }
            });
        }
    }

    // Runs at the start of each client tick.
    public static void onStartTick(Minecraft client) {
        // Retry loading the cape until it is active.
        if (!CustomCapeFeature.isActive()) {
            // Runs every tick until the cape reports active, so a failed load keeps retrying.
            CustomCapeFeature.reload();
        }

        // ── Custom 3D meshes: load once on the first tick ───────────
        if (!customMeshLoadedOnce) {
            // The flag is set before reloadAll(), so a load that throws is not retried every tick.
            customMeshLoadedOnce = true;
            CustomMeshFeature.reloadAll();
        }
    }

    // Runs at the end of each client tick.
    public static void onEndTick(Minecraft client) {
        DangerZoneFeature.tick();
        PostProcessGlowFeature.tick();

        // Twitch chat: drain inbound lines and alerts, and poll the viewer
        // count.
        TwitchChatManager.pump();
        TwitchAlertManager.pump();
        TwitchViewerCountPoller.pollIfDue(AbdiksConfig.get().twitchChannel);
        ConnectionStallFeature.onTick();
        TpsLagFeature.onTick();
        PresenceFeature.onTick();
        BossBarFeature.onTick();
        PlayerStatsFeature.onTick();
        // Zoom is told whether any screen is open. Module binds below are told only about the chat
        // screen.
        ZoomFeature.onTick(client.gui.screen() != null);
        ModuleBindFeature.onTick(client.gui.screen() instanceof ChatScreen);
        PlayerSizeFeature.onTick();
        AiFeature.onTick();
        InviteFeature.onTick();
        BlockEntityOverrideManager.processQueuedScans();
        AhTrackerFeature.tickIfDue();
        MarketClient.onTick();
        DropTrackerFeature.onTick();
        DungeonState.onTick();
        DeathTrackerFeature.onTick();
        KeyCommandBindFeature.onTick();
        ChatEula.tickUpdateNotice();

        // Module-layout keybind: each press toggles the overlay. Skipped while
        // the chat screen or an AbmScreen is open.
        boolean down = KeyState.isDown(AbdiksConfig.get().guiKeybind);
        // Rising edge only. Holding the key down toggles the overlay once, not every tick.
        if (down && !layoutKeyWasDown) {
            if (!(client.gui.screen() instanceof ChatScreen)
                    && !(client.gui.screen() instanceof AbmScreen)) {
                ModuleTreeOverlay.toggle();
            }
        }
        // Updated even when the toggle was blocked. A press made while chat was open does not fire
        // later, after chat closes.
        layoutKeyWasDown = down;
        ModuleTreeOverlay.tickReopenAfterScreen();

        // Open the overlay or HUD editor requested via the request methods below.
        if (pendingOpenGui) {
            // Consumed on the first end of tick whatever screen is open. The request is never
            // retried.
            pendingOpenGui = false;
            ModuleTreeOverlay.open();
        }
        // Unlike the config GUI request, this one stays pending across ticks until no screen is
        // open.
        if (pendingOpenHudEditor && Minecraft.getInstance().gui.screen() == null) {
            pendingOpenHudEditor = false;
            ModuleTreeOverlay.openHudEditor();
        }
    }

    // Renders one player-stat HUD element at its resolved position. Skipped
    // when off.
    private static void renderPlayerStat(GuiGraphicsExtractor context,
            PlayerStatsHudElement.Stat stat,
            boolean enabled, int defaultX, int defaultY) {
        if (!enabled)
            return;
        // A fresh element is built every frame, and its position is resolved each time.
        PlayerStatsHudElement el = new PlayerStatsHudElement(
                stat);
        int[] pos = HudLayout.resolve(el, defaultX, defaultY);
        HudElement.renderScaled(context, el, pos[0], pos[1]);
    }

    // Draws the mod's HUD elements.
    public static void renderHud(GuiGraphicsExtractor context, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();

        // Without a player nothing is drawn, and the layout reflow and one-time log marker are
        // also skipped.
        if (client.player == null)
            return;

        // Reflow the HUD layout when the screen size changes.
        HudLayout.reflowIfScreenChanged();

        // ------------------------------------------------------------------
        // zZzZz - a centered, live stall timer shown while the connection or
        // the server tick rate is stalled. Gated on the connection-stall
        // module.
        // ------------------------------------------------------------------
        if (AbdiksConfig.get().connectionStallEnabled) {
            boolean networkStalled = ConnectionStallFeature.isStalled();
            boolean tpsStalled = TpsLagFeature.isStalled();
            if (networkStalled || tpsStalled) {
                // Combined counter: show the longest stall so the row looks
                // right whether it's a network stall *or* TPS lag *or* both.
                double stallSeconds = Math.max(
                        networkStalled ? ConnectionStallFeature.getStallSecondsPrecise() : 0.0,
                        tpsStalled ? TpsLagFeature.getStallSecondsPrecise() : 0.0);
                int screenWidth = ScreenSize.width();
                int screenHeight = ScreenSize.height();
                // Drawn at the centre of the screen. It bypasses HudLayout, so it cannot be moved
                // like the other elements.
                context.centeredText(client.font,
                        Component.literal(String.format("zZzZz %.3f", stallSeconds)),
                        screenWidth / 2, screenHeight / 2, 0xFFFFFFFF);
            }
        }

        // Twitch chat, alert and viewer-count HUD elements. Coordinates are
        // *defaults* - HudLayout.resolve() may place them elsewhere.
        if (AbdiksConfig.get().twitchChatEnabled) {
            TwitchChatHudElement chatHud = new TwitchChatHudElement();
            int[] chatPos = HudLayout.resolve(chatHud, 8, 100);
            HudElement.renderScaled(context, chatHud, chatPos[0], chatPos[1]);

            TwitchAlertHudElement alertHud = new TwitchAlertHudElement();
            int[] alertPos = HudLayout.resolve(alertHud, 8, 220);
            HudElement.renderScaled(context, alertHud, alertPos[0], alertPos[1]);

            TwitchViewerCountHudElement viewerHud = new TwitchViewerCountHudElement();
            int[] viewerPos = HudLayout.resolve(viewerHud, 8, 300);
            HudElement.renderScaled(context, viewerHud, viewerPos[0], viewerPos[1]);
        }

        // Player model preview HUD element.
        if (AbdiksConfig.get().playerModelHudEnabled) {
            PlayerModelHudElement modelHud = new PlayerModelHudElement();
            int[] modelPos = HudLayout.resolve(modelHud, 8, 400);
            HudElement.renderScaled(context, modelHud, modelPos[0], modelPos[1]);
        }

        // Inventory HUD element.
        if (AbdiksConfig.get().inventoryHudEnabled) {
            InventoryHudElement invHud = new InventoryHudElement();
            int[] invPos = HudLayout.resolve(invHud, 8, 140);
            HudElement.renderScaled(context, invHud, invPos[0], invPos[1]);
        }

        // Death Counter HUD - only paints when the module is on AND the player is
        // currently in a dungeon.
        if (AbdiksConfig.get().deathCounterEnabled && DeathTrackerFeature.isInDungeon()) {
            DeathCounterHudElement deathHud = new DeathCounterHudElement();
            int[] deathPos = HudLayout.resolve(deathHud, 8, 40);
            HudElement.renderScaled(context, deathHud, deathPos[0], deathPos[1]);
        }

        // AH Tracker HUD - refreshed by AhTrackerFeature.tickIfDue() in
        // onEndTick.
        if (AbdiksConfig.get().ahTrackerEnabled) {
            AuctionWatchHudElement ahHud = new AuctionWatchHudElement();
            int[] ahPos = HudLayout.resolve(ahHud, 8, 500);
            HudElement.renderScaled(context, ahHud, ahPos[0], ahPos[1]);
        }

        // Player stats HUD - one independent toggle per stat, stacked down the
        // left column.
        renderPlayerStat(context, PlayerStatsHudElement.Stat.HEALTH,
                AbdiksConfig.get().playerStatsHealthEnabled, 8, 28);
        renderPlayerStat(context, PlayerStatsHudElement.Stat.MANA,
                AbdiksConfig.get().playerStatsManaEnabled, 8, 40);
        renderPlayerStat(context, PlayerStatsHudElement.Stat.OVERFLOW_MANA,
                AbdiksConfig.get().playerStatsOverflowManaEnabled, 8, 52);
        renderPlayerStat(context, PlayerStatsHudElement.Stat.DEFENSE,
                AbdiksConfig.get().playerStatsDefenseEnabled, 8, 64);
        renderPlayerStat(context, PlayerStatsHudElement.Stat.VITALITY,
                AbdiksConfig.get().playerStatsVitalityEnabled, 8, 76);
        renderPlayerStat(context, PlayerStatsHudElement.Stat.EHP,
                AbdiksConfig.get().playerStatsEhpEnabled, 8, 88);
        renderPlayerStat(context, PlayerStatsHudElement.Stat.SPEED,
                AbdiksConfig.get().playerStatsSpeedEnabled, 8, 100);

        // One-time marker that prints the first time the HUD render hook
        // fires.
        if (!hudHookLogged) {
            System.out.println("[AbdiksMod] HUD render hook firing");
            hudHookLogged = true;
        }

        int screenWidth = ScreenSize.width();

        // ------------------------------------------------------------------
        // Boss health bar across the top of the screen.
        // ------------------------------------------------------------------
        BossBarFeature.render(context, screenWidth, 16);

        // 中文模块 - 自定义问候语 HUD元素
        if (AbdiksConfig.get().中文模块已启用) {
            ChineseModuleHudElement 问候 = new ChineseModuleHudElement();
            // The default x right-aligns the element 6 px from the screen edge. For example, width
            // 427 and element width 60 give x 361.
            int[] 位置 = HudLayout.resolve(问候, screenWidth - 问候.width() - 6, 6);
            HudElement.renderScaled(context, 问候, 位置[0], 位置[1]);
        }

        // 中文时钟 - 自定义时钟 HUD元素
        if (AbdiksConfig.get().中文时钟已启用) {
            ChineseClockHudElement 时钟 = new ChineseClockHudElement();
            // Same right alignment as the greeting, one row lower at y 18.
            int[] 位置 = HudLayout.resolve(时钟, screenWidth - 时钟.width() - 6, 18);
            HudElement.renderScaled(context, 时钟, 位置[0], 位置[1]);
        }

    }

    // Asks the tick loop to open the overlay on the next end of tick.
    public static void requestOpenConfigGui() {
        pendingOpenGui = true;
    }

    /**
     * Asks the tick loop to open the HUD editor once no screen is open.
     */
    public static void requestOpenHudEditor() {
        pendingOpenHudEditor = true;
    }

    // Resets per-server state when the level changes.
    public static void onLevelChange() {
        DeathTrackerFeature.onServerChange();
        DropTrackerFeature.onServerChange();
        AutoUpdaterFeature.onWorldJoined();
        DungeonState.onServerChange();
        SimonSaysFeature.reset();
    }

    // Returns true if the message was handled and should be canceled
    public static boolean handleTwitchCommand(String command) {
        // Only "twitch" itself or "twitch " plus text is claimed, so a command like "twitchfoo"
        // falls through to normal handling and returns false.
        if (!command.equals("twitch") && !command.startsWith("twitch ")) {
            return false;
        }
        // Strips the 7-character "twitch " prefix, so "twitch hello" gives "hello". Both "twitch"
        // and "twitch " give an empty message.
        String twitchMessage = command.length() > "twitch ".length()
                ? command.substring("twitch ".length())
                : "";
        // A blank message still returns true. The usage line is shown and the command never
        // reaches the server.
        if (twitchMessage.isBlank()) {
            feedback("Usage: /twitch <message>");
            return true;
        }
        // The parser's replies are posted through execute(), so they reach chat on the client
        // thread no matter which thread invokes the callback.
        boolean handledAsModeration = TwitchCommandParser.tryHandle(
                twitchMessage,
                text -> Minecraft.getInstance()
                        .execute(() -> feedback(text)));
        if (handledAsModeration) {
            return true;
        }
        // Only reached when the parser did not claim the message. The text then goes out as
        // ordinary Twitch chat, and a failed send is reported instead of dropped.
        boolean sent = TwitchChatManager.sendMessage(twitchMessage);
        feedback(sent ? "Sent: " + twitchMessage
                : "Not connected/logged in - message not sent.");
        return true;
    }

    // Shows feedback in chat under the Twitch tag.
    private static void feedback(String text) {
        AbmChat.info("Twitch", text);
    }
}
