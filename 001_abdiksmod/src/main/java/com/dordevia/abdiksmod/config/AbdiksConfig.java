/*
 * Holds every setting as a public field of one lazily created instance, which features read and
 * change directly; the instance is backed by abdiksmod.json in the Fabric config directory. get()
 * loads the file through Gson on first use. A missing file gives defaults, and an unreadable one
 * is renamed aside before defaults are used. save() clamps the player-size scales, writes JSON to
 * a temporary file, moves it over the real one and then notifies ChatRoomConnection. Gson builds
 * the object with the no-argument constructor, so keys missing from the file keep the initial
 * values declared here.
 */
package com.dordevia.abdiksmod.config;

import com.dordevia.abdiksmod.feature.AhWatchEntry;
import com.dordevia.abdiksmod.feature.BlockTint;
import com.dordevia.abdiksmod.feature.CommandShortcut;
import com.dordevia.abdiksmod.feature.CustomMeshProject;
import com.dordevia.abdiksmod.feature.DangerZone;
import com.dordevia.abdiksmod.feature.KeyCommandBind;
import com.dordevia.abdiksmod.feature.Waypoint;
import com.dordevia.abdiksmod.feature.ai.AiCommand;
import com.dordevia.abdiksmod.feature.chat.ChatColors;
import com.dordevia.abdiksmod.feature.chat.ChatRoomConnection;
import com.dordevia.abdiksmod.feature.partyreq.PartyReqPreset;
import com.dordevia.abdiksmod.feature.presence.PresenceColors;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public class AbdiksConfig {

    /**
     * Pretty printing writes the saved file indented, with one field per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads, so the file location stays fixed for the session.
     */
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("abdiksmod.json");

    /**
     * Created by the first get() call and reused afterwards; save() writes this same object.
     */
    private static AbdiksConfig instance;

    public boolean autoUpdaterEnabled = true;

    public boolean bossBarEnabled = true;

    public boolean bossBarShowPercent = true;

    public boolean bossBarShowRawHealth = true;

    public boolean hideVanillaBossBar = false;

    public int bossBarX = -1;
    public int bossBarY = -1;

    /**
     * Wrapping List.of in an ArrayList makes the default list mutable, since List.of returns an
     * immutable list. The default entries are all lowercase names.
     */
    public List<String> bossBarWhitelist = new ArrayList<>(List.of(
            "bonzo", "scarf", "professor", "thorn", "livid", "sadan", "necron",
            "maxor", "storm", "goldor", "wither king",
            "revenant horror", "atoned horror", "tarantula broodfather",
            "sven packmaster", "voidgloom seraph", "inferno demonlord",
            "riftstalker bloodfiend",
            "kuudra", "bal", "arachne", "dragon",
            "jerry", "grinch", "reindeer", "yeti", "nutcracker", "kringle",
            "hoppity", "chocolate rabbit",
            "scorpius", "derpy", "diana", "minos", "siamese lynxes",
            "fishing festival", "spooky"));

    public boolean bossBarShowUnlistedEvents = false;

    public boolean playerStatsHealthEnabled = false;
    public boolean playerStatsManaEnabled = false;
    public boolean playerStatsOverflowManaEnabled = false;
    public boolean playerStatsDefenseEnabled = false;
    public boolean playerStatsVitalityEnabled = false;
    public boolean playerStatsEhpEnabled = false;
    public boolean playerStatsSpeedEnabled = false;

    public boolean playerStatsShowIcons = true;

    /**
     * Colours here are 24-bit hex values with no alpha byte, for example 0xFF5555.
     */
    public int playerStatsHealthColor = 0xFF5555;
    public int playerStatsManaColor = 0x55FFFF;
    public int playerStatsOverflowManaColor = 0x00AAAA;
    public int playerStatsDefenseColor = 0x55FF55;
    public int playerStatsVitalityColor = 0xAA0000;
    public int playerStatsEhpColor = 0x00AA00;
    public int playerStatsSpeedColor = 0xFFFFFF;

    public boolean playerStatsHideHypixelNumbers = false;

    public boolean hideVanillaHealthBar = false;
    public boolean hideVanillaHungerBar = false;
    public boolean hideVanillaArmorBar = false;
    public boolean hideVanillaVehicleHealthBar = false;

    public boolean bossPhaseAlertEnabled = true;

    public boolean 中文模块已启用 = false;
    public boolean 中文时钟已启用 = false;
    public String 中文时钟模式 = "FULL";

    public boolean shapeSpinEnabled = false;
    public String shapeSpinShape = "cube";
    public float shapeSpinSpeedDegreesPerSecond = 180.0f;
    public float shapeSpinSizeScale = 1.0f;
    public int shapeSpinColor = 0xFFFFFF;
    public boolean shapeSpinRainbow = false;

    public boolean aiEnabled = false;
    public String aiPlatform = "gemini";
    public String aiTriggerToken = "ai";
    public boolean aiSelfOnly = true;
    public boolean aiReadRelay = true;
    public boolean aiSendBack = true;
    public boolean aiUnsafeActions = false;
    public List<AiCommand> aiCommands = new ArrayList<>();
    public String aiPlainKeyword = "";
    public int aiHistoryMessages = 10;

    /**
     * Keyed by HUD element id, with [x, y] values. HudLayout reads, writes and rescales these
     * arrays in place.
     */
    public Map<String, int[]> hudPositions = new HashMap<>();
    /**
     * HudLayout scales these sizes with one uniform factor and keeps each axis at 1 or more.
     */
    public Map<String, int[]> hudSizes = new HashMap<>();

    /**
     * Screen size that the stored HUD positions belong to. A value of 0 in either field means none
     * is recorded yet, and HudLayout fills it in on its first reflow.
     */
    public int hudLayoutRefWidth = 0;
    public int hudLayoutRefHeight = 0;

    public boolean noMouseResetEnabled = false;
    public int noMouseResetWindowMs = 500;

    public boolean slayerEggEnabled = false;
    public boolean slayerEggThroughWalls = true;
    public boolean slayerEggShowOthers = true;
    public int slayerEggColorRgb = 0x55DD88;
    public boolean slayerEggGuessEnabled = true;
    public int slayerEggGuessHeight = 9;
    public double slayerEggGuessRadius = 2.5;

    public Map<String, int[]> moduleTreePositions = new HashMap<>();
    public Map<String, Boolean> moduleTreeExpanded = new HashMap<>();
    /**
     * Maps module labels to key names and is maintained through ModuleKeybinds, which saves after
     * each change.
     */
    public Map<String, String> moduleKeybinds = new HashMap<>();

    public boolean fullbrightEnabled = false;

    public boolean capeEnabled = false;
    public String capeName = "cape1";

    public boolean chatSelfColorEnabled = true;
    /**
     * Computed from the default preset when the object is built; a value present in the file
     * replaces it.
     */
    public int chatSelfColorRgb = ChatColors.rgbForIndex(ChatColors.DEFAULT_INDEX);
    /** ChatColors preset picked by the settings menu; chatSelfColorRgb follows it. */
    public int chatSelfColorIndex = ChatColors.DEFAULT_INDEX;
    public boolean chatStackEnabled = true;
    public boolean dingOnDm = true;

    public float dingVolume = 1.0f;

    public boolean dangerZoneEnabled = true;
    public boolean dangerZoneSoundEnabled = true;

    public float dangerZoneVolume = 1.0f;
    public boolean dangerZoneShowOutline = true;
    public boolean dangerZoneShowAll = false;

    public List<DangerZone> dangerZones = new ArrayList<>();

    public boolean waypointEnabled = true;
    public boolean waypointThroughWalls = false;
    public boolean waypointBeamEnabled = true;

    public boolean tempWaypointEnabled = true;
    public int tempWaypointDurationSeconds = 30;

    public boolean waypointShowName = false;
    public List<Waypoint> waypoints = new ArrayList<>();

    public boolean keyCommandBindEnabled = true;
    public List<KeyCommandBind> keyCommandBinds = new ArrayList<>();

    public boolean commandShortcutEnabled = true;
    public List<CommandShortcut> commandShortcuts = new ArrayList<>();

    public List<BlockTint> modifiedBlocks = new ArrayList<>();
    public String chatEulaAcceptedVersion = "";
    public String chatEulaUpdateNoticeShown = "";

    public boolean signMathEnabled = true;

    public boolean chatDmFilterEnabled = false;
    public String chatDmFilterMode = "BLACKLIST";
    public List<String> chatDmWhitelist = new ArrayList<>();
    public List<String> chatDmBlacklist = new ArrayList<>();

    public boolean partyIgnoreGuardEnabled = false;

    public boolean partyIgnoreGuardAutoLeaveEnabled = true;
    public List<String> ignoredPlayers = new ArrayList<>();

    public List<PartyReqPreset> partyReqPresets = new ArrayList<>();

    public boolean postProcessGlowEnabled = false;

    public boolean customSkyboxEnabled = false;
    public boolean customSunEnabled = true;
    public boolean customMoonEnabled = true;
    public int customSkyboxColor = 0x1A1A2E;
    public int customSunColor = 0xFFFFFF;
    public float customSunIntensity = 1.0f;
    public int customMoonColor = 0xFFFFFF;
    public float customMoonIntensity = 1.0f;

    public String postProcessGlowType = "purple";
    /** One of PostProcessGlowFeature.INTENSITIES. */
    public String postProcessGlowIntensity = "medium";
    public boolean postProcessGlowOtherPlayers = false;
    public boolean postProcessGlowMobs = false;

    public int postProcessGlowLiveColor = 0xB833FF;

    public boolean postProcessGlowScreenEnabled = true;

    public boolean playerOutlineEnabled = false;
    public int playerOutlineColor = 0xB833FF;
    public boolean playerOutlineOthers = false;

    public boolean deathCounterEnabled = true;
    public boolean connectionStallEnabled = true;

    public boolean presenceEnabled = true;

    public int presenceColorIndex = PresenceColors.DEFAULT_INDEX;
    public boolean playerSizeEnabled = false;

    /**
     * Clamped to the PLAYER_SIZE_SCALE_MIN..MAX range on load and again on every save.
     */
    public float playerSizeScaleX = 1.0f;
    public float playerSizeScaleY = 1.0f;
    public float playerSizeScaleZ = 1.0f;

    public boolean playerModelHudEnabled = false;

    public boolean itemAnimationsEnabled = false;
    public float itemAnimSize = 1.0f;
    public float itemAnimX = 0.0f;
    public float itemAnimY = 0.0f;
    public float itemAnimZ = 0.0f;
    public float itemAnimYaw = 0.0f;
    public float itemAnimPitch = 0.0f;
    public float itemAnimRoll = 0.0f;
    public boolean itemAnimIgnoreEffects = false;

    public int itemAnimSwingSpeed = 6;

    public boolean itemAnimDisableReSwing = true;

    public boolean itemAnimNoEquipReset = false;
    public boolean itemAnimNoSwing = false;

    public boolean itemAnimSwordBlockEnabled = false;

    public boolean inventoryHudEnabled = true;

    public List<CustomMeshProject> customMeshProjects = new ArrayList<>();

    public String guiKeybind = "RBRACKET";

    public boolean twitchChatEnabled = false;
    public String twitchChannel = "";

    public String twitchUsername = "";
    /** Twitch login (user access token, "oauth:" prefix optional) and the Client-Id it was issued to. */
    public String twitchOAuthToken = "";
    public String twitchClientId = "";
    public boolean twitchModerationEnabled = false;
    public boolean twitchAlertUrlEnabled = false;

    public boolean autoSprintEnabled = false;

    public boolean rarityCircleEnabled = true;

    public boolean zoomEnabled = false;
    public double zoomLevel = 4.0;
    public boolean zoomSmooth = true;

    public boolean ahTrackerEnabled = true;
    public String ahDisplayMode = "LIST";
    public List<AhWatchEntry> ahWatchlist = new ArrayList<>();

    public boolean priceTooltipsEnabled = true;
    public boolean priceTooltipLowestBin = true;
    public boolean priceTooltipAvgBin = true;
    public boolean priceTooltipBazaar = true;

    public boolean dropTrackerEnabled = false;
    public List<String> dropTrackerWatchlist = new ArrayList<>();

    /**
     * Bounds used by clampPlayerSize for the three player-size scales.
     */
    public static final float PLAYER_SIZE_SCALE_MIN = 0.3f;
    public static final float PLAYER_SIZE_SCALE_MAX = 3.0f;
    public static final float SHAPE_SPIN_SIZE_MIN = 0.2f;
    public static final float SHAPE_SPIN_SIZE_MAX = 3.0f;

    /**
     * The first call reads the file. Later calls return the same object even if the file changes
     * on disk.
     */
    public static AbdiksConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    /**
     * NaN or infinite input becomes 1.0. Otherwise 5.0 clamps to 3.0 and 0.1 clamps to 0.3.
     */
    private static float clampPlayerSize(float v) {
        if (!Float.isFinite(v)) return 1.0f;
        return Math.min(PLAYER_SIZE_SCALE_MAX, Math.max(PLAYER_SIZE_SCALE_MIN, v));
    }

    private static AbdiksConfig load() {
        // A missing file goes straight to defaults without creating anything; only save() writes
        // the file.
        if (Files.exists(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH)) {
                AbdiksConfig cfg = GSON.fromJson(reader, AbdiksConfig.class);
                // Gson returns null for an empty document, which falls through to fresh defaults
                // without any backup.
                if (cfg != null) {
                    // Only the player scales are range-checked on load; every other field is taken
                    // as read.
                    cfg.playerSizeScaleX = clampPlayerSize(cfg.playerSizeScaleX);
                    cfg.playerSizeScaleY = clampPlayerSize(cfg.playerSizeScaleY);
                    cfg.playerSizeScaleZ = clampPlayerSize(cfg.playerSizeScaleZ);
                    return cfg;
                }
            } catch (IOException | RuntimeException e) {

                // Catching RuntimeException covers Gson's parse errors, so a malformed file ends
                // up here instead of failing the first get().
                System.out.println("[AbdiksMod] AbdiksConfig: existing config file is unreadable/corrupt ("
                        + e + ") - backing it up and starting from defaults instead of losing it silently.");
                // Moving the bad file out of the way keeps the next save() from overwriting it.
                backupCorruptConfig();
            }
        }
        return new AbdiksConfig();
    }

    private static void backupCorruptConfig() {
        try {
            // The backup name is the config file name followed by ".corrupted-", the current epoch
            // milliseconds and ".json".
            Path backup = PATH.resolveSibling(PATH.getFileName() + ".corrupted-" + System.currentTimeMillis() + ".json");
            Files.move(PATH, backup, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("[AbdiksMod] AbdiksConfig: corrupt config backed up to " + backup);
        } catch (IOException backupFailure) {
            // If the move fails, the original file stays where it is and the next save() replaces
            // it.
            System.out.println("[AbdiksMod] AbdiksConfig: couldn't back up the corrupt config file either ("
                    + backupFailure + ") - continuing with defaults anyway.");
        }
    }

    /**
     * Clamping first keeps the written file and the in-memory values within the same range.
     */
    public void save() {
        playerSizeScaleX = clampPlayerSize(playerSizeScaleX);
        playerSizeScaleY = clampPlayerSize(playerSizeScaleY);
        playerSizeScaleZ = clampPlayerSize(playerSizeScaleZ);
        try {
            // Creates the config folder if it is absent, so the write below has a parent
            // directory.
            Files.createDirectories(PATH.getParent());

            // Serialising to a sibling .tmp file first means a failure mid-write leaves the
            // previous abdiksmod.json intact.
            Path tmp = PATH.resolveSibling(PATH.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp)) {
                GSON.toJson(this, writer);
            }
            try {

                // An atomic move swaps the file in one step, so a reader sees either the old
                // content or the new content.
                Files.move(tmp, PATH,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                // On filesystems without atomic moves, this falls back to a plain replacing move.
                Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Write errors are printed, not thrown, so callers carry on with the in-memory values.
            e.printStackTrace();
        }

        // Runs after the try/catch, so chat filter listeners are told of changes even when the
        // write failed.
        ChatRoomConnection.onFilterSettingsChanged();
    }
}
