// Stand-in for the game and Fabric Loader starting the mod (host): loads the client entrypoint named in
// fabric.mod.json, then hands each line of standard input to the mod where the game's hook (mixin) would.
package standin.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import com.dordevia.abdiksmod.mixin.GameRendererGlowAccessor;

/**
 * {@code java -cp <mod>:<stubs>:<libraries> standin.launcher.Launcher}, one line at a time:
 * {@code /<command>}, {@code say <text>}, {@code chat <line>}, {@code actionbar <text>},
 * {@code packet}, {@code pong}, {@code alert <type> <json>}, {@code tick [n]}, {@code wait <seconds>},
 * {@code hud}, {@code frame}, {@code key <NAME>}, {@code scroll <amount>}, {@code screen}, {@code click <label>},
 * {@code drag <x> <y> <x2> <y2>}, {@code type <text>}, {@code close}, {@code join [name]}, {@code level},
 * {@code pos <x> <y> <z>}, {@code tab [text]}, {@code tablist}, {@code sidebar [text]}, {@code held <item>},
 * {@code inv <slot> <item> [xN] [#ID][|<lore>...]}, {@code tooltip}, {@code container <title>}, {@code entity <x> <y> <z> <name>},
 * {@code boss [<0-1> <name>]}, {@code block <x> <y> <z> <id> [powered]}, {@code mesh <x> <y> <z>}, {@code use <x> <y> <z>},
 * {@code hand [use]}, {@code avatar}, {@code sign <line>|<line>...}, {@code anvil <item>}, {@code lang <key> <text>}, {@code config <setting> <json>}, {@code window <width> <height>}, {@code quit}. After each line
 * it prints what the game recorded: chat, "-> server:" sends, titles, sounds and the open screen.
 * The mod's classes are reached by name, as Fabric reaches them; one that is not in the build is
 * reported and skipped.
 */
public final class Launcher {
    private static final String MOD = "com.dordevia.abdiksmod.";
    private static final DeltaTracker DELTA = new DeltaTracker() {};
    private static final Set<String> missing = new HashSet<>();
    /** Each mixin's handlers as {@link #apply} made them, in the order the mixin declares them. */
    private static final Map<String, List<Method>> applied = new HashMap<>();

    private static Minecraft mc;
    private static String entrypoint;
    /** The chat lines already printed (the mod may replace a line, as chat stacking does). */
    private static Set<Component> chatShown = Collections.newSetFromMap(new IdentityHashMap<>());
    private static String titleShown;
    private static Screen screenShown;
    /** The lang entries of the resource packs ({@code lang} lines). */
    private static final Map<String, String> packLang = new HashMap<>();
    /** The time the mod put in its last ping request. */
    private static long lastPing;

    public static void main(String[] args) throws Exception {
        // The thread that first touches Minecraft is the client thread.
        mc = Minecraft.getInstance();
        Servers.start();
        JsonObject meta;
        try (Reader r = new InputStreamReader(Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json"),
                StandardCharsets.UTF_8)) {
            meta = JsonParser.parseReader(r).getAsJsonObject();
        }
        // Only the first client entrypoint, read as a plain string, is used; Fabric Loader runs
        // every listed entrypoint and also accepts object entries that name an adapter.
        entrypoint = meta.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        System.out.println("mod " + meta.get("id").getAsString() + " " + meta.get("version").getAsString()
                + ", client entrypoint " + entrypoint);
        // Only static @Invoker methods are rewritten here, ahead of time; mixin handlers are
        // merged lazily on first use by hooks, while Mixin transforms each target class as it
        // loads.
        for (JsonElement config : meta.getAsJsonArray("mixins")) invokers(config.getAsString());
        // ResourcePackSourceMixin: the client's pack repository offers the mod's own pack.
        ((RepositorySource) Class.forName(MOD + "feature.AbdiksModResourcePackSource").getField("INSTANCE").get(null))
                .loadPacks(pack -> System.out.println("resource pack: " + pack.getId()));
        // The connection, with ClientCommandMixin at the HEAD of sendCommand and sendChat: every command and chat line
        // sent, the player's or the mod's own, passes through it first.
        mc.setConnection(new ClientPacketListener() {
            @Override
            public void sendCommand(String command) {
                CallbackInfo ci = new CallbackInfo("sendCommand", true);
                hooks("ClientCommandMixin.interceptSendCommand", this, command, ci);
                if (!ci.isCancelled()) super.sendCommand(command);
            }

            @Override
            public void sendChat(String message) {
                CallbackInfo ci = new CallbackInfo("sendChat", true);
                hooks("ClientCommandMixin.interceptSendChat", this, message, ci);
                if (!ci.isCancelled()) super.sendChat(message);
            }
        });
        ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (mc.isRunning() && (line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                handle(line);
            } catch (Exception e) {
                System.out.println("  failed: " + e);
            }
            // Queued tasks run once after each input line (and at each tick), not every frame as
            // in the game.
            mc.runTasks();
            cursor();
            report();
        }
        // GameRendererCleanupMixin: the game's renderer closes as the game shuts down.
        hooks("GameRendererCleanupMixin", mc.gameRenderer, new CallbackInfo("close", false));
        Servers.stop();
        System.exit(0);
    }

    private static void handle(String line) throws Exception {
        // A typed command: the chat box sends it (the mod may take it for itself).
        if (line.startsWith("/")) {
            mc.getConnection().sendCommand(line.substring(1));
            return;
        }
        int space = line.indexOf(' ');
        String arg = space < 0 ? "" : line.substring(space + 1).strip();
        String[] words = arg.split(" ");
        switch (space < 0 ? line : line.substring(0, space)) {
            // Typed chat: the chat box sends it (the mod may take it for itself).
            case "say" -> mc.getConnection().sendChat(arg);
            case "chat" -> incomingChat(arg);
            // ActionBarTextMixin: the server's action-bar text.
            case "actionbar" -> call("feature.PlayerStatsFeature", "onActionBarText", arg);
            // ClientPacketListener.handleSetTime with ServerHealthPacketMixin and ConnectionStallPacketMixin at its TAIL:
            // the server's time update arrives.
            case "packet" -> {
                CallbackInfo ci = new CallbackInfo("handleSetTime", false);
                hooks("ServerHealthPacketMixin", mc.getConnection(), new ClientboundSetTimePacket(), ci);
                hooks("ConnectionStallPacketMixin", mc.getConnection(), ci);
            }
            // ClientPacketListener.handlePongResponse with ServerHealthPacketMixin and ConnectionStallPacketMixin at its
            // TAIL: the server answers the mod's last ping.
            case "pong" -> {
                CallbackInfo ci = new CallbackInfo("handlePongResponse", false);
                hooks("ServerHealthPacketMixin", mc.getConnection(), new ClientboundPongResponsePacket(lastPing), ci);
                hooks("ConnectionStallPacketMixin", mc.getConnection(), ci);
            }
            // Twitch's EventSub: a notification, the event's fields as JSON (the streamer's id is filled in).
            case "alert" -> Servers.twitchEvent(words[0], JsonParser.parseString(arg.substring(words[0].length())).getAsJsonObject());
            case "tick" -> tick(arg.isEmpty() ? 1 : Integer.parseInt(arg));
            // Time for the stand-in servers' answers to arrive; what they queued runs after the line.
            case "wait" -> Thread.sleep((long) (Double.parseDouble(arg) * 1000));
            case "hud" -> hud();
            case "key" -> key(arg);
            case "scroll" -> scroll(Double.parseDouble(arg));
            case "close" -> key("ESCAPE");
            case "screen" -> printScreen();
            case "click" -> click(arg);
            case "drag" -> drag(Integer.parseInt(words[0]), Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
            case "type" -> type(arg);
            case "join" -> {
                mc.player = new LocalPlayer(mc.getConnection(), arg.isEmpty() ? mc.getUser().getName() : arg);
                // The player entity carries the signed-in account's UUID.
                mc.player.setUUID(mc.getUser().getProfileId());
                // The server lists the signed-in account in the tab list.
                mc.getConnection().tabList.add(new PlayerInfo(mc.getUser().getProfileId(), mc.getUser().getName()));
                level();
            }
            case "level" -> level();
            case "pos" -> player().setPos(Double.parseDouble(words[0]), Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "tab" -> tab(arg);
            // PlayerTabOverlay.getNameForDisplay with PresenceTabListMixin at its RETURN, row by row.
            case "tablist" -> mc.getConnection().tabList.forEach(info -> {
                Component name = info.getTabListDisplayName() != null ? info.getTabListDisplayName() : Component.literal(info.getProfile().name());
                CallbackInfoReturnable<Component> cir = new CallbackInfoReturnable<>("getNameForDisplay", true, name);
                hooks("PresenceTabListMixin", null, info, cir);
                System.out.println("  tab " + cir.getReturnValue().getString());
            });
            case "sidebar" -> sidebar(arg);
            case "held" -> player().setItemSlot(EquipmentSlot.MAINHAND, stack(arg));
            case "inv" -> player().getInventory().setItem(Integer.parseInt(words[0]), stack(arg.substring(words[0].length()).strip()));
            case "entity" -> {
                ArmorStand stand = new ArmorStand();
                stand.setPos(Double.parseDouble(words[0]), Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                stand.setCustomName(Component.literal(arg.split(" ", 4)[3]));
                world().entities.add(stand);
            }
            case "boss" -> boss(arg, words);
            case "block" -> block(words);
            case "mesh" -> mesh(pos(words));
            // RelicPlaceGuardMixin at the HEAD of MultiPlayerGameMode.useItemOn: the held item used on a block.
            case "use" -> {
                CallbackInfoReturnable<InteractionResult> cir = new CallbackInfoReturnable<>("useItemOn", true);
                hooks("RelicPlaceGuardMixin", null, player(), InteractionHand.MAIN_HAND, new BlockHitResult(pos(words)), cir);
                // Nothing is sent here: the game follows an uncancelled useItemOn with a packet to
                // the server, while this only prints the line.
                System.out.println(cir.isCancelled() ? "  (use blocked by the mod)" : "  use sent to the server");
            }
            case "tooltip" -> tooltip();
            case "sign" -> sign(arg.split("\\|", -1));
            case "anvil" -> anvil(arg);
            case "frame" -> frame();
            case "hand" -> hand(arg.equals("use"));
            case "avatar" -> avatar();
            case "container" -> container(arg);
            case "window" -> {
                mc.getWindow().setSize(Integer.parseInt(words[0]), Integer.parseInt(words[1]));
                Screen screen = mc.gui.screen();
                if (screen != null) screen.init(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            }
            // The player edits a setting in run/config/abdiksmod.json (a value in JSON form).
            case "config" -> {
                Object cfg = Class.forName(MOD + "config.AbdiksConfig").getMethod("get").invoke(null);
                Field setting = cfg.getClass().getField(words[0]);
                setting.set(cfg, new Gson().fromJson(arg.substring(words[0].length()).strip(), setting.getGenericType()));
                cfg.getClass().getMethod("save").invoke(cfg);
                System.out.println("  " + words[0] + " = " + setting.get(cfg));
                // The Block Editor's save: the tint lookup is rebuilt and the world re-meshed and relit.
                if (words[0].equals("modifiedBlocks")) call("feature.BlockTintFeature", "invalidateCache");
                // The Custom Mesh screen's reload: the projects' models are read again.
                if (words[0].equals("customMeshProjects")) call("feature.CustomMeshFeature", "reloadAll");
            }
            // A resource pack's lang entry: the game reloads the current language, vanilla's strings (none in the
            // stand-in) and every pack's.
            case "lang" -> {
                packLang.put(words[0], arg.substring(words[0].length()).strip());
                Language.inject(new Language(Map.copyOf(packLang)));
            }
            case "quit" -> mc.stop();
            default -> System.out.println("  unknown line");
        }
    }

    /** A chat line from the server through ChatComponent.addMessage and its mixins. */
    private static void incomingChat(String line) {
        var chat = mc.gui.hud.getChat();
        Component message = Component.literal(line);
        // ChatHighlightMixin: its ModifyVariable, then its HEAD injections, one of which may cancel.
        Object changed = hooks("ChatHighlightMixin", chat, message);
        if (changed != null) message = (Component) changed;
        CallbackInfo ci = new CallbackInfo("addMessage", true);
        hooks("ChatHighlightMixin", chat, message, null, null, null, ci);
        if (ci.isCancelled()) {
            System.out.println("  (line hidden by the mod)");
            return;
        }
        // ChatStackMixin: HEAD replaces the line, TAIL runs after it was added.
        Object stacked = call("feature.ChatStackFeature", "transform", chat, message);
        chat.addMessage(stacked != null ? (Component) stacked : message);
        call("feature.ChatStackFeature", "onAdded", chat);
    }

    /** ClientTickMixin around the game's own tick work, in which your player moves (aiStep). */
    private static void tick(int n) {
        for (int i = 0; i < n; i++) {
            mc.runTasks();
            // Fabric would deliver these through its client tick events; here the entrypoint's
            // public static onStartTick and onEndTick are called by reflection, and one that is
            // absent is noted once and skipped.
            call(entrypointName(), "onStartTick", mc);
            mc.gui.hud.tick();
            if (mc.player != null) aiStep(mc.player);
            call(entrypointName(), "onEndTick", mc);
        }
    }

    /** LocalPlayer.aiStep with AutoSprintMixin at HEAD; the game then stops a sprint without the forward key. */
    private static void aiStep(LocalPlayer p) {
        boolean sprinting = p.isSprinting();
        hooks("AutoSprintMixin", p, new CallbackInfo("aiStep", false));
        // Only a released forward key ends the sprint here; the game's aiStep also ends it for low
        // hunger and for running into a wall.
        if (!mc.options.keyUp.isDown()) p.setSprinting(false);
        if (p.isSprinting() != sprinting) System.out.println(p.isSprinting() ? "  you start sprinting" : "  you stop sprinting");
    }

    /** Hud.extractRenderState (the boss bars first), with HudRenderMixin at its TAIL, then the open screen. */
    private static void hud() {
        Window w = mc.getWindow();
        Canvas g = new Canvas();
        // Hud draws the boss bars first: BossHealthOverlay.extractRenderState, VanillaBossBarHideMixin at its HEAD.
        CallbackInfo boss = new CallbackInfo("extractRenderState", true);
        hooks("VanillaBossBarHideMixin", mc.gui.hud.getBossOverlay(), g, boss);
        if (!mc.gui.hud.getBossOverlay().events().isEmpty()) System.out.println(boss.isCancelled() ? "  vanilla boss bar hidden by the mod" : "  vanilla boss bar drawn");
        mc.gui.hud.extractRenderState(g, DELTA);
        // The entrypoint's public static renderHud is called in place of HudRenderMixin's handler,
        // with the same graphics and delta.
        call(entrypointName(), "renderHud", g, DELTA);
        Screen screen = mc.gui.screen();
        if (screen != null) screen.extractRenderState(g, (int) mc.mouseHandler.getScaledXPos(w), (int) mc.mouseHandler.getScaledYPos(w), 0f);
        g.print("hud");
    }

    /** A GUI frame that also keeps its fills, so each text is printed with its colour and the fills drawn under it. */
    private static final class Canvas extends GuiGraphicsExtractor {
        private record Fill(float x0, float y0, float x1, float y1, int color) {}

        private final List<Fill> fills = new ArrayList<>();
        /** For each text drawn, the colours of the fills under a point 4 px into it. */
        private final List<String> under = new ArrayList<>();

        Canvas() {
            super(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        }

        @Override
        public void fill(int x0, int y0, int x1, int y1, int color) {
            Vector2f a = pose().transformPosition(x0, y0, new Vector2f());
            Vector2f b = pose().transformPosition(x1, y1, new Vector2f());
            fills.add(new Fill(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y), color));
        }

        @Override
        public void text(Font font, Component text, int x, int y, int color) {
            Vector2f p = pose().transformPosition(x + 4, y + 4, new Vector2f());
            Set<String> colours = new LinkedHashSet<>();
            for (Fill f : fills) {
                if (p.x >= f.x0() && p.x < f.x1() && p.y >= f.y0() && p.y < f.y1()) colours.add(colour(f.color()));
            }
            under.add(String.join(", ", colours));
            super.text(font, text, x, y, color);
        }

        void print(String what) {
            for (int i = 0; i < drawn().size(); i++) {
                DrawnText t = drawn().get(i);
                System.out.println("  " + what + " " + t.x() + "," + t.y() + " " + colour(t.color()) + " " + t.text()
                        + (under.get(i).isEmpty() ? "" : "  (on " + under.get(i) + ")"));
            }
            if (drawn().isEmpty()) System.out.println("  " + what + ": nothing drawn");
        }
    }

    /** An ARGB colour as #RRGGBB, or #AARRGGBB when not opaque. */
    private static String colour(int argb) {
        return argb >>> 24 == 0xFF ? String.format("#%06X", argb & 0xFFFFFF) : String.format("#%08X", argb);
    }

    /**
     * A container screen with this title over the player's inventory (its slots show the inventory's items, laid out
     * as the game does). Its frame: the title, then AbstractContainerScreen.renderSlots with
     * ContainerSlotBackgroundMixin at HEAD before the items. Prints the first frame.
     */
    private static void container(String title) {
        Inventory inventory = player().getInventory();
        AbstractContainerMenu menu = new AbstractContainerMenu();
        for (int i = 0; i < 36; i++) {
            int index = i;
            // Three rows of nine, the hotbar (0-8) under them.
            menu.slots.add(new Slot(8 + i % 9 * 18, i < 9 ? 142 : 66 + i / 9 * 18) {
                @Override
                public ItemStack getItem() {
                    return inventory.getItem(index);
                }
            });
        }
        Screen screen = new AbstractContainerScreen<>(menu, Component.literal(title)) {
            @Override
            public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                super.extractRenderState(graphics, mouseX, mouseY, partialTick);
                graphics.text(mc.font, getTitle(), 8, 6, 0xFF404040);
                hooks("ContainerSlotBackgroundMixin", this, graphics, mouseX, mouseY, new CallbackInfo("renderSlots", false));
                for (Slot slot : menu.slots) {
                    graphics.item(slot.getItem(), slot.x, slot.y);
                    graphics.itemDecorations(mc.font, slot.getItem(), slot.x, slot.y);
                }
            }
        };
        mc.setScreen(screen);
        Window w = mc.getWindow();
        Canvas g = new Canvas();
        screen.extractRenderState(g, (int) mc.mouseHandler.getScaledXPos(w), (int) mc.mouseHandler.getScaledYPos(w), 0f);
        g.print("container");
    }

    /**
     * GameRenderer.render: the view (ZoomFovMixin on getFov, CustomFogMixin on setupFog, FullbrightLightmapMixin on
     * the lightmap), your skin (CustomCapeMixin), LevelRenderer.render (submitEntities with WorldTextSubmitMixin at
     * its TAIL, LevelRenderHookMixin at render's TAIL), then the post effect. Prints what the mod changed and the
     * draws.
     */
    private static void frame() {
        List<String> out = new ArrayList<>();
        // A fixed 70 stands in for the base field of view; the game starts from the player's FOV
        // option and its effects.
        CallbackInfoReturnable<Float> fov = new CallbackInfoReturnable<>("getFov", true, 70f);
        hooks("ZoomFovMixin", mc.gameRenderer, mc.gameRenderer.mainCamera(), 1f, true, fov);
        if (fov.getReturnValue() != 70f) out.add("fov " + fov.getReturnValue());
        FogData fog = new FogData();
        hooks("CustomFogMixin", null, mc.gameRenderer.mainCamera(), 12, DELTA, 0f, mc.level, new CallbackInfoReturnable<>("setupFog", false, fog));
        if (fog.color.x() != 0 || fog.color.y() != 0 || fog.color.z() != 0) out.add(String.format("fog colour %.2f %.2f %.2f", fog.color.x(), fog.color.y(), fog.color.z()));
        LightmapRenderState light = new LightmapRenderState();
        hooks("FullbrightLightmapMixin", null, light, 1f, new CallbackInfo("extract", false));
        if (light.blockFactor != 0 || light.skyFactor != 0) out.add("lightmap block x" + light.blockFactor + ", sky x" + light.skyFactor);
        CallbackInfoReturnable<PlayerSkin> skin = new CallbackInfoReturnable<>("getSkin", true, new PlayerSkin(null, null, null));
        if (mc.player != null) hooks("CustomCapeMixin", mc.player, skin);
        if (skin.getReturnValue().cape() != null) out.add("your cape " + skin.getReturnValue().cape().id());
        hooks("WorldTextSubmitMixin", mc.levelRenderer, new PoseStack(), new LevelRenderState(), new SubmitNodeCollector() {
            @Override public SubmitNodeCollector order(int order) { return this; }
            @Override public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow,
                    Font.DisplayMode mode, int light, int color, int background, int outline) { out.add("label " + text.getString()); }
            @Override public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {}
        }, new CallbackInfo("submitEntities", false));
        hooks("LevelRenderHookMixin", mc.levelRenderer, new CallbackInfo("render", false));
        hooks("LiveGlowMixin", mc.gameRenderer, DELTA, new CallbackInfo("renderLevel", false));
        CommandEncoder.takeDrawn().forEach(d -> out.add("drew " + d.label() + ", " + d.indexCount() + " indices"
                + (d.depthTested() ? "" : ", through walls")));
        Identifier effect = ((GameRendererGlowAccessor) mc.gameRenderer).abdiksmod$getPostEffectId();
        if (effect != null) out.add("post effect " + effect);
        out.forEach(line -> System.out.println("  " + line));
        if (out.isEmpty()) System.out.println("  frame: nothing changed or drawn");
    }

    /**
     * ItemInHandRenderer.submitArmWithItem for the main hand, then the off hand (use key held with "use"): its HEAD
     * hooks (ShapeSpinRenderMixin, CustomMeshFirstPersonMixin, ItemAnimationsMixin's sword block), any of which may
     * draw instead, then the first pushPose (ItemAnimationsMixin's redirect), swingArm and renderItem with
     * ItemAnimationsMixin at their HEAD. Then LivingEntityRenderer.submit of your avatar with
     * PlayerOutlineRenderMixin after its second translate. Prints the draws and the pose each was drawn at.
     */
    private static void hand(boolean use) {
        LocalPlayer p = player();
        List<String> out = new ArrayList<>();
        SubmitNodeCollector nodes = recorder(out);
        var hands = new ItemInHandRenderer() {
            @Override
            protected void applyItemArmAttackTransform(PoseStack pose, HumanoidArm arm, float attack) {
                out.add("attack pose, no swing");
            }

            @Override
            protected void swingArm(float attack, PoseStack pose, int invert, HumanoidArm arm) {
                CallbackInfo ci = new CallbackInfo("swingArm", true);
                hooks("ItemAnimationsMixin.handleNoSwing", this, attack, pose, invert, arm, ci);
                if (!ci.isCancelled()) out.add("swing");
            }

            @Override
            public void renderItem(LivingEntity mob, ItemStack stack, ItemDisplayContext type, PoseStack pose, SubmitNodeCollector c, int light) {
                hooks("ItemAnimationsMixin.applyPositionAndSize", this, mob, stack, type, pose, c, light, new CallbackInfo("renderItem", false));
                out.add("item " + stack.getHoverName().getString() + " (" + type + ") " + at(pose));
            }
        };
        mc.options.keyUse.setDown(use);
        try {
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = p.getItemInHand(hand);
                HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? p.getMainArm() : p.getMainArm().getOpposite();
                PoseStack pose = new PoseStack();
                CallbackInfo ci = new CallbackInfo("submitArmWithItem", true);
                Object[] args = {p, 1f, 0f, hand, 0f, stack, 0f, pose, nodes, 0, ci};
                for (String head : new String[] {"ShapeSpinRenderMixin", "CustomMeshFirstPersonMixin", "ItemAnimationsMixin.fakeSwordBlock"}) {
                    if (!ci.isCancelled()) hooks(head, hands, args);
                }
                if (!ci.isCancelled()) {
                    hooks("ItemAnimationsMixin.applyHandOffsets", hands, pose, p, 1f, 0f, hand, 0f, stack, 0f, pose, nodes, 0);
                    if (!stack.isEmpty()) {
                        hands.swingArm(0f, pose, arm == HumanoidArm.RIGHT ? 1 : -1, arm);
                        hands.renderItem(p, stack, arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, pose, nodes, 0);
                    }
                    pose.popPose();
                }
                System.out.println("  " + (hand == InteractionHand.MAIN_HAND ? "main" : "off") + " hand, " + stack.getHoverName().getString()
                        + (out.isEmpty() ? ": nothing drawn" : ":"));
                out.forEach(line -> System.out.println("    " + line));
                out.clear();
            }
        } finally {
            mc.options.keyUse.setDown(false);
        }
        AvatarRenderState avatar = new AvatarRenderState();
        avatar.id = p.getId();
        hooks("PlayerOutlineRenderMixin", new LivingEntityRenderer(new PlayerModel()), avatar, new PoseStack(), nodes, new CameraRenderState(),
                new CallbackInfo("submit", false));
        out.add(avatar.outlineColor == 0 ? "no outline" : String.format("outline #%06x", avatar.outlineColor & 0xFFFFFF));
        System.out.println("  your avatar: " + String.join(", ", out));
    }

    /**
     * Your own player in third person. AvatarRenderer.extractRenderState: PlayerSizeScaleMixin at HEAD, the name tag
     * on top of the bounding box (EntityRenderer.getNameTag with PresenceNameTagMixin at its RETURN),
     * PlayerSizeScaleMixin at TAIL. Then LivingEntityRenderer.submit: the model turned upright and scaled
     * (AvatarRenderer.scale with PlayerSizeScaleMixin at its TAIL), CustomMeshAttachmentMixin after the second
     * translate. Prints the model scale, the name tag and the draws.
     */
    private static void avatar() {
        LocalPlayer p = player();
        AvatarRenderer renderer = new AvatarRenderer();
        AvatarRenderState state = new AvatarRenderState();
        CallbackInfo extract = new CallbackInfo("extractRenderState", false);
        hooks("PlayerSizeScaleMixin.stashProfileUuid", renderer, p, state, 1f, extract);
        state.id = p.getId();
        state.nameTagAttachment = new Vec3(0, p.getBbHeight(), 0);
        CallbackInfoReturnable<Component> tag = new CallbackInfoReturnable<>("getNameTag", true, p.getDisplayName());
        hooks("PresenceNameTagMixin", renderer, p, tag);
        hooks("PlayerSizeScaleMixin.adjustNameTagHeight", renderer, p, state, 1f, extract);
        PoseStack pose = new PoseStack();
        pose.scale(-1f, -1f, 1f);
        // The game draws the player model at 15/16.
        pose.scale(0.9375f, 0.9375f, 0.9375f);
        hooks("PlayerSizeScaleMixin.scaleModel", renderer, state, pose, new CallbackInfo("scale", false));
        Vector3f scale = pose.last().pose().getScale(new Vector3f());
        pose.translate(0f, -1.501f, 0f);
        List<String> out = new ArrayList<>();
        hooks("CustomMeshAttachmentMixin", renderer, state, pose, recorder(out), new CameraRenderState(), new CallbackInfo("submit", false));
        Component name = tag.getReturnValue();
        System.out.println(String.format("  model scale %.2f %.2f %.2f", scale.x, scale.y, scale.z));
        StringBuilder colours = new StringBuilder(name.getStyle().getColor() != null ? " (colour " + name.getStyle().getColor() + ")" : "");
        for (Component part : name.getSiblings()) {
            if (part.getStyle().getColor() != null) colours.append(" (").append(part.getString().trim()).append(" in ").append(part.getStyle().getColor()).append(")");
        }
        System.out.println("  name tag " + name.getString() + colours + String.format(" at height %.2f", state.nameTagAttachment.y));
        out.forEach(line -> System.out.println("  " + line));
    }

    /** A SubmitNodeCollector that notes each submit: text, or custom geometry with its triangles, colour and pose. */
    private static SubmitNodeCollector recorder(List<String> out) {
        return new SubmitNodeCollector() {
            @Override public SubmitNodeCollector order(int order) { return this; }
            @Override public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow,
                    Font.DisplayMode mode, int light, int color, int background, int outline) { out.add("text " + text.getString()); }
            @Override public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
                int[] seen = new int[4];
                renderer.render(pose.last(), (VertexConsumer) Proxy.newProxyInstance(VertexConsumer.class.getClassLoader(),
                        new Class<?>[] {VertexConsumer.class}, (buffer, m, a) -> {
                            if (m.getName().equals("addVertex")) seen[0]++;
                            if (m.getName().equals("setColor") && a[0] instanceof Integer) for (int i = 0; i < 3; i++) seen[i + 1] = (int) a[i];
                            return buffer;
                        }));
                // Each triangle is a quad of four vertices.
                out.add(String.format("%s geometry, %d triangles, colour %d %d %d, %s", type, seen[0] / 4, seen[1], seen[2], seen[3], at(pose)));
            }
        };
    }

    /** Where the pose's top moves the origin to, its turn (X, Y, Z degrees) and its scale. */
    private static String at(PoseStack pose) {
        Matrix4f m = pose.last().pose();
        Vector3f t = m.getTranslation(new Vector3f());
        Vector3f turn = new Matrix4f(m).normalize3x3().getEulerAnglesXYZ(new Vector3f());
        return String.format("at %.2f %.2f %.2f, turned %.0f %.0f %.0f, scale %.2f", t.x, t.y, t.z,
                Math.toDegrees(turn.x) + 0, Math.toDegrees(turn.y) + 0, Math.toDegrees(turn.z) + 0, m.getScale(new Vector3f()).x);
    }

    /** The held item's tooltip (its name) with PriceTooltipMixin at getTooltipLines' RETURN. */
    private static void tooltip() {
        ItemStack held = player().getItemInHand(InteractionHand.MAIN_HAND);
        CallbackInfoReturnable<List<Component>> cir = new CallbackInfoReturnable<>("getTooltipLines", true, List.of(held.getHoverName()));
        hooks("PriceTooltipMixin", held, null, player(), null, cir);
        cir.getReturnValue().forEach(c -> System.out.println("  tooltip " + c.getString()));
    }

    /** A sign's edit screen with these lines typed; SignMathMixin at the TAIL of extractRenderState and the HEAD of removed. */
    private static void sign(String[] typed) {
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) lines[i] = i < typed.length ? typed[i] : "";
        mc.setScreen(new AbstractSignEditScreen(lines) {
            @Override
            public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                super.extractRenderState(graphics, mouseX, mouseY, partialTick);
                hooks("SignMathMixin", this, graphics, mouseX, mouseY, partialTick, new CallbackInfo("extractRenderState", false));
            }

            @Override
            public void removed() {
                hooks("SignMathMixin", this, new CallbackInfo("removed", false));
                super.removed();
                System.out.println("  sign saved: " + String.join(" | ", lines));
            }
        });
    }

    /**
     * The anvil with this item ({@code held}'s form) put in its input slot; AnvilScreenModHideMixin at the HEAD of
     * slotChanged and of onNameChanged (the rename box's responder).
     */
    private static void anvil(String item) {
        AnvilMenu menu = new AnvilMenu();
        menu.slots.add(new Slot(0, 0));
        AnvilScreen anvil = new AnvilScreen(menu, Component.literal("Repair & Name")) {
            @Override
            public void slotChanged(AbstractContainerMenu container, int slotIndex, ItemStack itemStack) {
                CallbackInfo ci = new CallbackInfo("slotChanged", true);
                hooks("AnvilScreenModHideMixin", this, container, slotIndex, itemStack, ci);
                if (!ci.isCancelled()) super.slotChanged(container, slotIndex, itemStack);
            }

            @Override
            protected void onNameChanged(String typed) {
                CallbackInfo ci = new CallbackInfo("onNameChanged", true);
                hooks("AnvilScreenModHideMixin", this, typed, ci);
                if (!ci.isCancelled()) super.onNameChanged(typed);
            }
        };
        mc.setScreen(anvil);
        menu.getSlot(0).set(stack(item));
        // The game's menu notifies its listening screen when a slot changes; here slotChanged is
        // called by hand after the item is set.
        anvil.slotChanged(menu, 0, menu.getSlot(0).getItem());
    }

    /**
     * Minecraft.setScreen grabs the mouse when the last screen closes and frees it when one opens (both put the
     * cursor in the window's middle), MouseHandlerNoResetMixin around both. Prints where the cursor is.
     */
    private static void cursor() {
        boolean open = mc.gui.screen() != null;
        if (open == (screenShown != null)) return;
        CallbackInfo ci = new CallbackInfo(open ? "releaseMouse" : "grabMouse", false);
        if (open) {
            hooks("MouseHandlerNoResetMixin.noteRelease", mc.mouseHandler, ci);
            mc.mouseHandler.releaseMouse();
            hooks("MouseHandlerNoResetMixin.restoreCursor", mc.mouseHandler, ci);
        } else {
            hooks("MouseHandlerNoResetMixin.rememberCursor", mc.mouseHandler, ci);
            mc.mouseHandler.grabMouse();
        }
        Window w = mc.getWindow();
        System.out.println("mouse " + (open ? "freed" : "grabbed") + ", cursor at "
                + (int) mc.mouseHandler.getScaledXPos(w) + "," + (int) mc.mouseHandler.getScaledYPos(w));
    }

    /** LevelChunk.setBlockState (the chunk loads if need be) with the block-update hooks at its RETURN. */
    private static void block(String[] words) {
        BlockPos pos = pos(words);
        Blocks.bootstrap();
        BlockState state = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(words[3]))
                .orElseThrow(() -> new IllegalArgumentException("unknown block " + words[3])).defaultBlockState();
        if (words.length > 4 && words[4].equals("powered")) state = state.setValue(ButtonBlock.POWERED, true);
        world().blocks.put(pos, state);
        LevelChunk chunk = world().getChunkSource().chunks.computeIfAbsent(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4), LevelChunk::new);
        CallbackInfoReturnable<BlockState> cir = new CallbackInfoReturnable<>("setBlockState", false, chunk.setBlockState(pos, state, 3));
        hooks("SimonSaysBlockUpdateMixin", chunk, pos, state, 3, cir);
        hooks("BlockUpdateBlockEntityOverrideMixin", chunk, pos, state, 3, cir);
        if (chunk.getBlockEntity(pos) != null) System.out.println("  block entity at " + String.join(" ", words[0], words[1], words[2]));
    }

    /**
     * SectionCompiler.compile at one block, as the game builds its section: the occlusion check (SectionOcclusionMixin
     * on isSolidRender); a fluid goes to FluidRenderer.tesselate (FluidHideOverrideMixin at HEAD) and its model is
     * looked up (FluidModelOverrideMixin at FluidStateModelSet.get's RETURN); a block's model is looked up
     * (BlockModelOverrideMixin at BlockStateModelSet.get's RETURN), each face checked against its neighbour
     * (FaceCullingOverrideMixin in ModelBlockRenderer.shouldRenderFace) and a quad written (BlockTintMixin at the
     * HEAD of putQuadWithTint).
     */
    private static void mesh(BlockPos pos) {
        Blocks.bootstrap();
        BlockState state = world().getBlockState(pos);
        // Solidity comes only from SectionOcclusionMixin: with no handler, or a non-true answer,
        // every block counts as not solid, whatever the game's own isSolidRender would say.
        boolean solid = isTrue(hooks("SectionOcclusionMixin", new SectionCompiler(), state));
        System.out.println("  " + name(state.getBlock()) + (solid ? ", solid (occludes)" : ", not solid (occludes nothing)"));
        // The fluid is found only for the water and lava blocks themselves; the game reads the
        // state's fluid state, so a waterlogged block also carries water.
        Fluid fluid = state.is(Blocks.WATER) ? Fluids.WATER : state.is(Blocks.LAVA) ? Fluids.LAVA : Fluids.EMPTY;
        if (fluid != Fluids.EMPTY) {
            FluidState fluidState = fluid.defaultFluidState();
            CallbackInfo ci = new CallbackInfo("tesselate", true);
            hooks("FluidHideOverrideMixin", new FluidRenderer(), null, pos, null, state, fluidState, ci);
            if (ci.isCancelled()) {
                System.out.println("  fluid hidden");
                return;
            }
            FluidStateModelSet models = new FluidStateModelSet() {
                @Override
                public FluidModel get(FluidState f) {
                    return new FluidModel() {
                        @Override public String toString() { return f.getType() == Fluids.LAVA ? "lava" : "water"; }
                    };
                }
            };
            CallbackInfoReturnable<FluidModel> cir = new CallbackInfoReturnable<>("get", true, models.get(fluidState));
            hooks("FluidModelOverrideMixin", models, fluidState, cir);
            System.out.println("  fluid drawn, " + cir.getReturnValue() + " model");
            return;
        }
        if (state.is(Blocks.AIR)) return;
        BlockStateModelSet models = new BlockStateModelSet() {
            @Override
            public BlockStateModel get(BlockState s) {
                return new BlockStateModel() {
                    @Override public String toString() { return name(s.getBlock()); }
                };
            }
        };
        CallbackInfoReturnable<BlockStateModel> model = new CallbackInfoReturnable<>("get", true, models.get(state));
        hooks("BlockModelOverrideMixin", models, state, model);
        QuadInstance quad = new QuadInstance();
        ModelBlockRenderer renderer = new ModelBlockRenderer(quad);
        int[][] steps = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
        List<String> drawn = new ArrayList<>();
        List<String> culled = new ArrayList<>();
        for (Direction d : Direction.values()) {
            int[] s = steps[d.ordinal()];
            // Each face is decided only by FaceCullingOverrideMixin: no handler, or a non-true
            // answer, puts it among the culled, where the game's own check would draw a face next
            // to air.
            BlockState neighbor = world().getBlockState(new BlockPos(pos.getX() + s[0], pos.getY() + s[1], pos.getZ() + s[2]));
            (isTrue(hooks("FaceCullingOverrideMixin", renderer, state, neighbor, d)) ? drawn : culled).add(d.name().toLowerCase());
        }
        System.out.println("  " + model.getReturnValue() + " model, faces drawn: " + (drawn.isEmpty() ? "none" : String.join(" ", drawn))
                + (culled.isEmpty() ? "" : ", culled: " + String.join(" ", culled)));
        if (drawn.isEmpty()) return;
        hooks("BlockTintMixin", renderer, null, 0f, 0f, 0f, null, state, pos, new BakedQuad(), new CallbackInfo("putQuadWithTint", false));
        System.out.println("  quad colour x" + quad.colorScale());
    }

    /** The block's registry id, without the default namespace. */
    private static String name(Block block) {
        for (Identifier id : BuiltInRegistries.BLOCK.keySet()) {
            if (BuiltInRegistries.BLOCK.getOptional(id).orElse(null) == block) return id.getPath();
        }
        return "?";
    }

    private static BlockPos pos(String[] words) {
        return new BlockPos(Integer.parseInt(words[0]), Integer.parseInt(words[1]), Integer.parseInt(words[2]));
    }

    /** KeyboardHandler.keyPress with OverlayKeyMixin at HEAD; the key stays down for one tick. */
    private static void key(String name) {
        Object named = name.equalsIgnoreCase("ESCAPE") ? (Object) GLFW.GLFW_KEY_ESCAPE : call("command.KeyNames", "code", name);
        if (!(named instanceof Integer code)) {
            System.out.println("  unknown key " + name);
            return;
        }
        if (code < 0) {
            // A negative code is a mouse button (-1 gives button 0): only its held state is set,
            // with no onButton event such as a real press would send.
            GLFW.pressMouseButton(-code - 1);
        } else {
            GLFW.press(code);
            CallbackInfo ci = new CallbackInfo("keyPress", true);
            hooks("OverlayKeyMixin", mc.keyboardHandler, 0L, GLFW.GLFW_PRESS, new KeyEvent(code, 0, 0), ci);
            boolean taken = ci.isCancelled();
            Screen screen = mc.gui.screen();
            if (!taken && screen != null) screen.keyPressed(new KeyEvent(code, 0, 0));
            // In the game T opens the chat box and W is the forward key.
            if (!taken && screen == null && code == GLFW.GLFW_KEY_T) mc.setScreen(new ChatScreen(""));
            if (!taken && screen == null && code == GLFW.GLFW_KEY_W) mc.options.keyUp.setDown(true);
        }
        tick(1);
        mc.options.keyUp.setDown(false);
        GLFW.release(code);
        if (code < 0) GLFW.releaseMouseButton(-code - 1);
    }

    /** A left press and release on the widget. */
    private static void click(String label) {
        AbstractWidget widget = widget(label);
        if (widget == null) {
            System.out.println("  no widget \"" + label + "\" on the screen");
            return;
        }
        int x = widget.getX() + widget.getWidth() / 2;
        int y = widget.getY() + widget.getHeight() / 2;
        drag(x, y, x, y);
    }

    /**
     * A left press at one GUI point, the mouse moved to the other and released there: MouseHandler.onButton with
     * OverlayMouseButtonMixin at HEAD for the press and the release.
     */
    private static void drag(int x, int y, int toX, int toY) {
        MouseButtonEvent down = mouse(x, y);
        if (!buttonTaken(down, GLFW.GLFW_PRESS) && mc.gui.screen() != null) mc.gui.screen().mouseClicked(down, false);
        MouseButtonEvent up = mouse(toX, toY);
        // The whole move is one mouseDragged call with the total distance; the game sends one per
        // cursor movement while the button is down.
        if ((x != toX || y != toY) && mc.gui.screen() != null) mc.gui.screen().mouseDragged(up, toX - x, toY - y);
        if (!buttonTaken(up, GLFW.GLFW_RELEASE) && mc.gui.screen() != null) mc.gui.screen().mouseReleased(up);
    }

    private static MouseButtonEvent mouse(int x, int y) {
        Window w = mc.getWindow();
        mc.mouseHandler.setPos(x * (double) w.getWidth() / w.getGuiScaledWidth(), y * (double) w.getHeight() / w.getGuiScaledHeight());
        return new MouseButtonEvent(x, y, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0));
    }

    /** Whether the mod took the button event (cancelled onButton). */
    private static boolean buttonTaken(MouseButtonEvent event, int action) {
        CallbackInfo ci = new CallbackInfo("onButton", true);
        hooks("OverlayMouseButtonMixin", mc.mouseHandler, 0L, event.buttonInfo(), action, ci);
        return ci.isCancelled();
    }

    /**
     * MouseHandler.onScroll with OverlayMouseScrollMixin and ZoomScrollMixin at HEAD, either of which may take the
     * scroll; else the open screen gets it. Prints the zoom of the next frame (GameRenderer.getFov with ZoomFovMixin).
     */
    private static void scroll(double amount) {
        CallbackInfo ci = new CallbackInfo("onScroll", true);
        for (String head : new String[] {"OverlayMouseScrollMixin", "ZoomScrollMixin"}) {
            if (!ci.isCancelled()) hooks(head, mc.mouseHandler, 0L, 0.0, amount, ci);
        }
        Window w = mc.getWindow();
        Screen screen = mc.gui.screen();
        // The raw amount goes to the screen; the game first scales it by the wheel sensitivity
        // option, and with discrete scrolling keeps only its sign.
        if (!ci.isCancelled() && screen != null) screen.mouseScrolled(mc.mouseHandler.getScaledXPos(w), mc.mouseHandler.getScaledYPos(w), 0, amount);
        if (ci.isCancelled()) System.out.println("  (scroll taken by the mod)");
        CallbackInfoReturnable<Float> fov = new CallbackInfoReturnable<>("getFov", true, 70f);
        hooks("ZoomFovMixin", mc.gameRenderer, mc.gameRenderer.mainCamera(), 1f, true, fov);
        if (fov.getReturnValue() != 70f) System.out.println(String.format("  zoom x%.2f, fov %.1f", 70f / fov.getReturnValue(), fov.getReturnValue()));
    }

    /** KeyboardHandler.charTyped per character, OverlayCharMixin at HEAD. */
    private static void type(String text) {
        text.codePoints().forEach(cp -> {
            CharacterEvent event = new CharacterEvent(cp, 0);
            CallbackInfo ci = new CallbackInfo("charTyped", true);
            hooks("OverlayCharMixin", mc.keyboardHandler, 0L, event, ci);
            if (!ci.isCancelled() && mc.gui.screen() != null) mc.gui.screen().charTyped(event);
        });
    }

    /** The visible widget whose label is {@code label} or starts with it (any case). */
    private static AbstractWidget widget(String label) {
        AbstractWidget prefix = null;
        if (mc.gui.screen() == null) return null;
        for (GuiEventListener child : mc.gui.screen().children()) {
            if (!(child instanceof AbstractWidget w) || !w.visible) continue;
            String text = w.getMessage().getString();
            if (text.equalsIgnoreCase(label)) return w;
            if (prefix == null && text.toLowerCase().startsWith(label.toLowerCase())) prefix = w;
        }
        return prefix;
    }

    private static void printScreen() {
        Screen screen = mc.gui.screen();
        System.out.println(screen == null ? "  no screen open" : "  " + describe(screen));
        if (screen == null) return;
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget w) || !w.visible) continue;
            String text = w instanceof EditBox box ? "[" + box.getValue() + "] " + w.getMessage().getString() : w.getMessage().getString();
            System.out.println("  " + w.getClass().getSimpleName() + " \"" + text + "\"" + (w.active ? "" : " (inactive)")
                    + " at " + w.getX() + "," + w.getY());
        }
    }

    /** ClientLevelChangeMixin: a new level, after which the mod resets its per-server state. */
    private static void level() {
        mc.level = new ClientLevel();
        // The entrypoint's public static onLevelChange is called in place of
        // ClientLevelChangeMixin's handler.
        call(entrypointName(), "onLevelChange");
    }

    private static ClientLevel world() {
        if (mc.level == null) throw new IllegalStateException("no level: \"join\" first");
        return mc.level;
    }

    private static LocalPlayer player() {
        if (mc.player == null) throw new IllegalStateException("no player: \"join\" first");
        return mc.player;
    }

    /** A tab-list entry showing the text; no text empties the tab list. */
    private static void tab(String text) {
        List<PlayerInfo> tab = mc.getConnection().tabList;
        if (text.isEmpty()) {
            tab.clear();
            return;
        }
        PlayerInfo info = new PlayerInfo(UUID.randomUUID(), "!tab" + tab.size());
        info.setTabListDisplayName(Component.literal(text));
        tab.add(info);
    }

    /** A line added under the sidebar lines so far, its text in a team prefix as servers send it; no text clears the sidebar. */
    private static void sidebar(String text) {
        Scoreboard board = world().getScoreboard();
        if (text.isEmpty()) {
            board.clear();
            return;
        }
        Objective sidebar = board.getDisplayObjective(DisplaySlot.SIDEBAR);
        if (sidebar == null) {
            sidebar = new Objective("sidebar");
            board.setDisplayObjective(DisplaySlot.SIDEBAR, sidebar);
        }
        String holder = "#" + board.getTrackedPlayers().size();
        PlayerTeam team = new PlayerTeam(holder);
        team.setPlayerPrefix(Component.literal(text));
        board.addPlayerToTeam(holder, team);
        board.setScore(ScoreHolder.forNameOnly(holder), sidebar, 15 - board.getTrackedPlayers().size());
    }

    /** A boss bar at this progress (0-1), replacing one of the same name; no text removes them all. */
    private static void boss(String arg, String[] words) {
        var bars = mc.gui.hud.getBossOverlay().events();
        if (arg.isEmpty()) {
            bars.clear();
            return;
        }
        String name = arg.substring(words[0].length()).strip();
        // A UUID made from the name lets a repeated name replace its bar; in the game, bars are
        // keyed by the UUID the server sends.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        bars.put(id, new LerpingBossEvent(id, Component.literal(name), Float.parseFloat(words[0])));
    }

    /** "Name", "Name x64", each optionally followed by "#SKYBLOCK_ID", then its lore lines, each after a "|". */
    private static ItemStack stack(String text) {
        String[] lore = text.split("\\|", -1);
        text = lore[0].strip();
        String id = text.contains(" #") ? text.substring(text.lastIndexOf(" #") + 2) : null;
        if (id != null) text = text.substring(0, text.lastIndexOf(" #"));
        int count = 1;
        int x = text.lastIndexOf(" x");
        if (x > 0 && text.substring(x + 2).matches("\\d+")) {
            count = Integer.parseInt(text.substring(x + 2));
            text = text.substring(0, x);
        }
        // An item named "... Sword" is a sword (the item tag).
        ItemStack stack = new ItemStack(text.endsWith("Sword") ? new Item(text, ItemTags.SWORDS) : new Item(text), count);
        if (id != null) {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", id);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        List<Component> lines = new ArrayList<>();
        for (int i = 1; i < lore.length; i++) lines.add(legacy(lore[i]));
        if (!lines.isEmpty()) stack.set(DataComponents.LORE, new ItemLore(lines));
        return stack;
    }

    /** Text with § codes, styled as the server sends it: each code styles the text after it (a colour drops the formats). */
    private static Component legacy(String text) {
        String[] runs = text.split(String.valueOf(ChatFormatting.PREFIX_CODE), -1);
        MutableComponent line = Component.literal(runs[0]);
        Style style = Style.EMPTY;
        for (int i = 1; i < runs.length; i++) {
            if (runs[i].isEmpty()) continue;
            for (ChatFormatting f : ChatFormatting.values()) {
                if (f.getChar() == runs[i].charAt(0)) style = f.isColor() ? Style.EMPTY.applyFormat(f) : style.applyFormat(f);
            }
            line.append(Component.literal(runs[i].substring(1)).setStyle(style));
        }
        return line;
    }

    /** What the game recorded since the last line. */
    private static void report() {
        Set<Component> lines = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Component c : mc.gui.hud.getChat().recent()) {
            lines.add(c);
            if (chatShown.contains(c)) continue;
            System.out.println("chat: " + c.getString() + (c.getStyle().getColor() != null ? "  (colour " + c.getStyle().getColor() + ")" : ""));
        }
        chatShown = lines;
        for (String s : mc.getConnection().takeSent()) {
            if (s.startsWith("packet ServerboundPingRequestPacket[time=")) lastPing = Long.parseLong(s.replaceAll("\\D", ""));
            System.out.println("-> server: " + s);
        }
        Component title = mc.gui.hud.title();
        Component subtitle = mc.gui.hud.subtitle();
        String shown = title == null ? null : title.getString() + (subtitle != null ? " / " + subtitle.getString() : "");
        if (shown != null && !shown.equals(titleShown)) System.out.println("title: " + shown);
        titleShown = shown;
        mc.getSoundManager().takePlayed().forEach(s -> System.out.println("sound: " + s));
        if (mc.level != null) mc.level.getChunkSource().getLightEngine().takeChecked()
                .forEach(p -> System.out.println("light: re-checked " + p.getX() + " " + p.getY() + " " + p.getZ()));
        Screen screen = mc.gui.screen();
        if (screen != screenShown) System.out.println("screen: " + (screen == null ? "none" : describe(screen)));
        screenShown = screen;
    }

    private static String describe(Screen screen) {
        Class<?> type = screen.getClass();
        while (type.isAnonymousClass()) type = type.getSuperclass();
        return screen.getTitle().getString() + " (" + type.getSimpleName() + ")";
    }

    private static String entrypointName() {
        return entrypoint.substring(MOD.length());
    }

    private static boolean isTrue(Object result) {
        return Boolean.TRUE.equals(result);
    }

    /** Calls the mod's public static method by class (under the mod's package), name and arguments. */
    private static Object call(String cls, String method, Object... args) {
        Class<?> type = modClass(cls);
        if (type == null) return null;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method) && Modifier.isStatic(m.getModifiers()) && fits(m.getParameterTypes(), args)) {
                return invoke(m, null, args);
            }
        }
        note(cls + "." + method);
        return null;
    }

    /**
     * Runs a mixin's handlers taking these arguments, in the mixin's order, as the applied mixin would, with
     * {@code self}, the hooked game object, as {@code this}; the last result.
     */
    private static Object hooks(String mixin, Object self, Object... args) {
        Object[] all = new Object[args.length + 1];
        all[0] = self;
        System.arraycopy(args, 0, all, 1, args.length);
        Object result = null;
        // "Mixin.handler" runs only the handler whose name ends so (handlers of one injection point alike).
        String[] only = mixin.split("\\.");
        // Mixin runs each handler at its own injection point; here every handler of the mixin
        // whose parameters fit the arguments runs on each call. Two handlers meant for different
        // points but sharing a parameter list therefore both fire, unless a "Mixin.handler" name
        // narrows the call.
        for (Method m : applied.computeIfAbsent(only[0], Launcher::apply)) {
            if ((only.length == 1 || m.getName().endsWith(only[1])) && fits(m.getParameterTypes(), all)) result = invoke(m, null, all);
        }
        return result;
    }

    /**
     * The mixin as Mixin merges it into its target: its instance methods (handlers and the helpers they call)
     * become static methods taking the target first; its @Shadow methods and fields are the target's; its own
     * fields are kept once, as statics. Sponge-mixin's ASM does the rewrite (reached by name, like the mod); the
     * result is defined as a nestmate of the target, so it reaches the target's private members as the applied
     * mixin does.
     */
    @SuppressWarnings("unchecked")
    private static List<Method> apply(String mixin) {
        String name = (MOD + "mixin." + mixin).replace('.', '/');
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(name + ".class")) {
            if (in == null) {
                note("mixin." + mixin);
                return List.of();
            }
            Object node = Class.forName("org.objectweb.asm.tree.ClassNode").getConstructor().newInstance();
            // 8: ClassReader.EXPAND_FRAMES, so each frame lists all its locals.
            asm(Class.forName("org.objectweb.asm.ClassReader").getConstructor(InputStream.class).newInstance(in), "accept", node, 8);
            String target = (String) asm(((List<?>) value(node, "Lorg/spongepowered/asm/mixin/Mixin;")).get(0), "getInternalName");
            String host = target;
            String merged = target + "$" + mixin;
            String first = "(L" + target + ";";
            List<Object> methods = (List<Object>) field(node, "methods");
            List<String> handlers = new ArrayList<>();
            Set<String> shadows = new HashSet<>();
            Set<String> own = new HashSet<>();
            Set<Object> shadowFields = new HashSet<>();
            for (Iterator<Object> it = methods.iterator(); it.hasNext(); ) {
                Object m = it.next();
                String key = field(m, "name") + "" + field(m, "desc");
                int access = (int) field(m, "access");
                if ((access & 0x400) != 0 || annotations(m).contains("/mixin/Shadow;")) {
                    shadows.add(key);
                    it.remove();
                } else if (key.startsWith("<init>")) {
                    // Dropping the constructor drops the mixin's field initialisers, so its fields
                    // start at zero or null; Mixin copies those initialisers into the target's
                    // constructors.
                    it.remove();
                } else if ((access & 0x8) == 0) {
                    own.add(key);
                    String a = annotations(m);
                    if (a.contains("/injection/") || a.contains("/injector/")) handlers.add((String) field(m, "name"));
                }
            }
            // Once made static, each mixin field holds one value shared by every target object; in
            // the applied mixin, each target instance has its own.
            for (Object f : (List<?>) field(node, "fields")) {
                if (annotations(f).contains("/mixin/Shadow;")) shadowFields.add(field(f, "name"));
                else set(f, "access", ((int) field(f, "access") | 0x8) & ~0x10); // static, not final
            }
            Class<?> insnNode = Class.forName("org.objectweb.asm.tree.InsnNode");
            for (Object m : methods) {
                String desc = (String) field(m, "desc");
                if (own.contains(field(m, "name") + desc)) {
                    set(m, "access", 0x9); // public static
                    set(m, "desc", first + desc.substring(1));
                }
                set(m, "localVariables", null);
                set(m, "signature", null);
                Object insns = field(m, "instructions");
                for (Object insn : (Object[]) asm(insns, "toArray")) {
                    String kind = insn.getClass().getSimpleName();
                    if (kind.equals("FrameNode")) {
                        for (String list : new String[] {"local", "stack"}) {
                            if (field(insn, list) instanceof List<?> types) ((List<Object>) types).replaceAll(t -> name.equals(t) ? host : t);
                        }
                    } else if (kind.equals("TypeInsnNode") && name.equals(field(insn, "desc"))) {
                        set(insn, "desc", target);
                    } else if (kind.equals("MethodInsnNode") && name.equals(field(insn, "owner"))) {
                        String key = field(insn, "name") + "" + field(insn, "desc");
                        set(insn, "owner", shadows.contains(key) ? target : merged);
                        if (shadows.contains(key) && (int) asm(insn, "getOpcode") == 183) asm(insn, "setOpcode", 182);
                        if (own.contains(key)) {
                            asm(insn, "setOpcode", 184);
                            set(insn, "desc", first + ((String) field(insn, "desc")).substring(1));
                        }
                    } else if (kind.equals("FieldInsnNode") && name.equals(field(insn, "owner"))) {
                        int op = (int) asm(insn, "getOpcode");
                        boolean shadow = shadowFields.contains(field(insn, "name"));
                        set(insn, "owner", shadow ? target : merged);
                        if (shadow || op < 180) continue;
                        // The object under the value goes: GETFIELD -> POP GETSTATIC, PUTFIELD -> SWAP POP PUTSTATIC
                        // (DUP2_X1 POP2 POP for a long or double).
                        int[] drop = op == 180 ? new int[] {87} : "JD".contains((String) field(insn, "desc")) ? new int[] {93, 88, 87} : new int[] {95, 87};
                        for (int o : drop) asm(insns, "insertBefore", insn, insnNode.getConstructor(int.class).newInstance(o));
                        asm(insn, "setOpcode", op - 2);
                    } else if (kind.equals("InvokeDynamicInsnNode")) {
                        set(insn, "desc", ((String) field(insn, "desc")).replace("L" + name + ";", "L" + target + ";"));
                        Object[] bsm = (Object[]) field(insn, "bsmArgs");
                        for (int i = 0; i < bsm.length; i++) {
                            if (!bsm[i].getClass().getSimpleName().equals("Handle") || !name.equals(asm(bsm[i], "getOwner"))) continue;
                            String n = (String) asm(bsm[i], "getName");
                            String d = (String) asm(bsm[i], "getDesc");
                            boolean inst = own.contains(n + d);
                            bsm[i] = bsm[i].getClass().getConstructor(int.class, String.class, String.class, String.class, boolean.class)
                                    .newInstance(inst ? 6 : asm(bsm[i], "getTag"), merged, n, inst ? first + d.substring(1) : d, false);
                        }
                        // A lambda whose body is in the merged class gets its object from lambda() below.
                        Object factory = field(insn, "bsm");
                        if (asm(factory, "getOwner").equals("java/lang/invoke/LambdaMetafactory") && merged.equals(asm(bsm[1], "getOwner"))) {
                            set(insn, "bsm", factory.getClass().getConstructor(int.class, String.class, String.class, String.class, boolean.class)
                                    .newInstance(6, "standin/launcher/Launcher", "lambda", MethodType.methodType(CallSite.class,
                                            MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class).toMethodDescriptorString(), false));
                        }
                    }
                }
            }
            set(node, "name", merged);
            set(node, "nestHostClass", null);
            set(node, "nestMembers", null);
            set(node, "innerClasses", new ArrayList<>());
            // 1: ClassWriter.COMPUTE_MAXS.
            Object writer = Class.forName("org.objectweb.asm.ClassWriter").getConstructor(int.class).newInstance(1);
            asm(node, "accept", writer);
            // Handlers run in this separate hidden class, which Class.forName cannot find and
            // which shows under its own suffixed name in stack traces; Mixin's handlers run inside
            // the target class itself.
            Class<?> hidden = MethodHandles.privateLookupIn(Class.forName(target.replace('/', '.')), MethodHandles.lookup())
                    .defineHiddenClass((byte[]) asm(writer, "toByteArray"), true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
            List<Method> out = new ArrayList<>();
            for (String handler : handlers) {
                for (Method m : hidden.getDeclaredMethods()) {
                    if (m.getName().equals(handler)) out.add(m);
                }
            }
            return out;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Mixin's static invokers: in each mixin the config lists, a static @Invoker method's body becomes a call of the
     * target's static method it names. The rewritten interfaces are defined in the mixin package before the mod loads
     * them; the call is bootstrapped by {@link #invoker}, which reaches a private method as the applied invoker does.
     */
    @SuppressWarnings("unchecked")
    private static void invokers(String config) throws Exception {
        JsonObject json;
        try (Reader r = new InputStreamReader(Launcher.class.getClassLoader().getResourceAsStream(config), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(r).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        Class<?> type = Class.forName("org.objectweb.asm.Type");
        Object bootstrap = Class.forName("org.objectweb.asm.Handle").getConstructor(int.class, String.class, String.class, String.class, boolean.class)
                .newInstance(6, "standin/launcher/Launcher", "invoker", MethodType.methodType(CallSite.class,
                        MethodHandles.Lookup.class, String.class, MethodType.class, Class.class).toMethodDescriptorString(), false);
        MethodHandles.Lookup lookup = null;
        List<byte[]> rewritten = new ArrayList<>();
        for (JsonElement mixin : json.getAsJsonArray("client")) {
            String name = pkg + "." + mixin.getAsString();
            Object node = Class.forName("org.objectweb.asm.tree.ClassNode").getConstructor().newInstance();
            try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
                asm(Class.forName("org.objectweb.asm.ClassReader").getConstructor(InputStream.class).newInstance(in), "accept", node, 0);
            }
            boolean any = false;
            for (Object m : (List<Object>) field(node, "methods")) {
                Object called = value(m, "Lorg/spongepowered/asm/mixin/gen/Invoker;");
                // Only static @Invoker methods are rewritten; instance invokers and @Accessor
                // methods are left as they are, where Mixin would implement them on the target.
                if (((int) field(m, "access") & 0x8) == 0 || called == null) continue;
                String target = (String) asm(((List<?>) value(node, "Lorg/spongepowered/asm/mixin/Mixin;")).get(0), "getInternalName");
                String desc = (String) field(m, "desc");
                Object insns = field(m, "instructions");
                asm(insns, "clear");
                // The new body: ILOAD or its kin for each argument, the call, IRETURN or its kin.
                int slot = 0;
                for (Object arg : (Object[]) type.getMethod("getArgumentTypes", String.class).invoke(null, desc)) {
                    asm(insns, "add", Class.forName("org.objectweb.asm.tree.VarInsnNode").getConstructor(int.class, int.class)
                            .newInstance(asm(arg, "getOpcode", 21), slot));
                    slot += (int) asm(arg, "getSize");
                }
                asm(insns, "add", Class.forName("org.objectweb.asm.tree.InvokeDynamicInsnNode").getConstructors()[0]
                        .newInstance(called, desc, bootstrap, new Object[] {type.getMethod("getObjectType", String.class).invoke(null, target)}));
                asm(insns, "add", Class.forName("org.objectweb.asm.tree.InsnNode").getConstructor(int.class)
                        .newInstance(asm(type.getMethod("getReturnType", String.class).invoke(null, desc), "getOpcode", 172)));
                set(m, "tryCatchBlocks", new ArrayList<>());
                set(m, "localVariables", null);
                any = true;
            }
            if (!any) {
                if (lookup == null) lookup = MethodHandles.privateLookupIn(Class.forName(name, false, Launcher.class.getClassLoader()), MethodHandles.lookup());
                continue;
            }
            // 1: ClassWriter.COMPUTE_MAXS.
            Object writer = Class.forName("org.objectweb.asm.ClassWriter").getConstructor(int.class).newInstance(1);
            asm(node, "accept", writer);
            rewritten.add((byte[]) asm(writer, "toByteArray"));
        }
        for (byte[] bytes : rewritten) lookup.defineClass(bytes);
    }

    /** Bootstraps a static invoker's call: the target's static method of that name, private or not. */
    public static CallSite invoker(MethodHandles.Lookup caller, String method, MethodType type, Class<?> target) throws ReflectiveOperationException {
        return new ConstantCallSite(MethodHandles.privateLookupIn(target, MethodHandles.lookup()).findStatic(target, method, type));
    }

    /**
     * Bootstraps a lambda of a merged mixin, in place of LambdaMetafactory (whose lambda classes cannot call into a
     * hidden class on Java 17): the interface instance calls the body's handle with the captured values first.
     */
    public static CallSite lambda(MethodHandles.Lookup caller, String method, MethodType type, Object... args) throws ReflectiveOperationException {
        MethodHandle make = MethodHandles.lookup().findStatic(Launcher.class, "lambdaInstance",
                MethodType.methodType(Object.class, Class.class, MethodHandle.class, Object[].class));
        return new ConstantCallSite(MethodHandles.insertArguments(make, 0, type.returnType(), args[1])
                .asCollector(Object[].class, type.parameterCount()).asType(type));
    }

    private static Object lambdaInstance(Class<?> type, MethodHandle body, Object[] captured) {
        // A new proxy is built each time the lambda expression is evaluated, even with nothing
        // captured, while the metafactory shares one object for a non-capturing lambda, so
        // identity checks on such lambdas differ; the proxy's equals, hashCode and toString are
        // not a lambda's either.
        return MethodHandleProxies.asInterfaceInstance(type, MethodHandles.insertArguments(body, 0, captured));
    }

    /** The descriptors of a class member's annotations, run together. */
    private static String annotations(Object member) throws ReflectiveOperationException {
        StringBuilder all = new StringBuilder();
        for (String list : new String[] {"visibleAnnotations", "invisibleAnnotations"}) {
            if (field(member, list) instanceof List<?> annotations) {
                for (Object a : annotations) all.append(field(a, "desc"));
            }
        }
        return all.toString();
    }

    /** The value of the class member's annotation of this descriptor, or null. */
    private static Object value(Object member, String annotation) throws ReflectiveOperationException {
        for (String list : new String[] {"visibleAnnotations", "invisibleAnnotations"}) {
            if (field(member, list) instanceof List<?> annotations) {
                for (Object a : annotations) {
                    if (field(a, "desc").equals(annotation)) return ((List<?>) field(a, "values")).get(((List<?>) field(a, "values")).indexOf("value") + 1);
                }
            }
        }
        return null;
    }

    private static Object asm(Object target, String method, Object... args) throws ReflectiveOperationException {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && fits(m.getParameterTypes(), args)) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(method);
    }

    private static Object field(Object node, String name) throws ReflectiveOperationException {
        return node.getClass().getField(name).get(node);
    }

    private static void set(Object node, String name, Object value) throws ReflectiveOperationException {
        node.getClass().getField(name).set(node, value);
    }

    private static Class<?> modClass(String cls) {
        try {
            return Class.forName(MOD + cls);
        } catch (ClassNotFoundException e) {
            note(cls);
            return null;
        }
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) return false;
        for (int i = 0; i < params.length; i++) {
            if (args[i] != null && !MethodType.methodType(params[i]).wrap().returnType().isInstance(args[i])) return false;
        }
        return true;
    }

    private static Object invoke(Method m, Object target, Object[] args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void note(String what) {
        if (missing.add(what)) System.out.println("  (not in the build: " + what + ")");
    }
}
