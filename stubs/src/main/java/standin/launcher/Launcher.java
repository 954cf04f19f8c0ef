// Stand-in for the game and Fabric Loader starting the mod (host): loads the client entrypoint named in
// fabric.mod.json, then hands each line of standard input to the mod where the game's hook (mixin) would.
package standin.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * {@code java -cp <mod>:<stubs>:<libraries> standin.launcher.Launcher}, one line at a time:
 * {@code /<command>}, {@code say <text>}, {@code chat <line>}, {@code actionbar <text>},
 * {@code packet}, {@code tick [n]}, {@code hud}, {@code key <NAME>}, {@code screen},
 * {@code click <label>}, {@code type <text>}, {@code close}, {@code join [name]}, {@code level},
 * {@code pos <x> <y> <z>}, {@code tab [text]}, {@code sidebar [text]}, {@code held <item>},
 * {@code inv <slot> <item> [xN]}, {@code entity <x> <y> <z> <name>}, {@code boss [<0-1> <name>]},
 * {@code window <width> <height>}, {@code quit}. After each line
 * it prints what the game recorded: chat, "-> server:" sends, titles, sounds and the open screen.
 * The mod's classes are reached by name, as Fabric reaches them; one that is not in the build is
 * reported and skipped.
 */
public final class Launcher {
    private static final String MOD = "com.dordevia.abdiksmod.";
    private static final DeltaTracker DELTA = new DeltaTracker() {};
    private static final Set<String> missing = new HashSet<>();

    private static Minecraft mc;
    private static String entrypoint;
    /** The chat lines already printed (the mod may replace a line, as chat stacking does). */
    private static Set<Component> chatShown = Collections.newSetFromMap(new IdentityHashMap<>());
    private static String titleShown;
    private static Screen screenShown;

    public static void main(String[] args) throws Exception {
        // The thread that first touches Minecraft is the client thread.
        mc = Minecraft.getInstance();
        Servers.start();
        JsonObject meta;
        try (Reader r = new InputStreamReader(Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json"),
                StandardCharsets.UTF_8)) {
            meta = JsonParser.parseReader(r).getAsJsonObject();
        }
        entrypoint = meta.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        System.out.println("mod " + meta.get("id").getAsString() + " " + meta.get("version").getAsString()
                + ", client entrypoint " + entrypoint);
        // ResourcePackSourceMixin: the client's pack repository offers the mod's own pack.
        ((RepositorySource) Class.forName(MOD + "feature.AbdiksModResourcePackSource").getField("INSTANCE").get(null))
                .loadPacks(pack -> System.out.println("resource pack: " + pack.getId()));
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
            mc.runTasks();
            report();
        }
        // GameRendererCleanupMixin: the game's renderer closes as the game shuts down.
        hooks("GameRendererCleanupMixin", new CallbackInfo("close", false));
        Servers.stop();
        System.exit(0);
    }

    private static void handle(String line) throws Exception {
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        int space = line.indexOf(' ');
        String arg = space < 0 ? "" : line.substring(space + 1).strip();
        String[] words = arg.split(" ");
        switch (space < 0 ? line : line.substring(0, space)) {
            // ClientCommandMixin.sendChat: typed chat the mod may take for itself.
            case "say" -> {
                if (!isTrue(call("command.AbmCommand", "interceptChatMessage", arg))) mc.getConnection().sendChat(arg);
            }
            case "chat" -> incomingChat(arg);
            // ActionBarTextMixin: the server's action-bar text.
            case "actionbar" -> call("feature.PlayerStatsFeature", "onActionBarText", arg);
            // ServerHealthPacketMixin and ConnectionStallPacketMixin: the server's time update arrives.
            case "packet" -> {
                call("feature.TpsLagFeature", "onSetTimePacket");
                call("feature.ConnectionStallFeature", "onServerPacket");
            }
            case "tick" -> tick(arg.isEmpty() ? 1 : Integer.parseInt(arg));
            case "hud" -> hud();
            case "key" -> key(arg);
            case "close" -> key("ESCAPE");
            case "screen" -> printScreen();
            case "click" -> click(arg);
            case "type" -> type(arg);
            case "join" -> {
                mc.player = new LocalPlayer(mc.getConnection(), arg.isEmpty() ? mc.getUser().getName() : arg);
                level();
            }
            case "level" -> level();
            case "pos" -> player().setPos(Double.parseDouble(words[0]), Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "tab" -> tab(arg);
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
            case "window" -> {
                mc.getWindow().setSize(Integer.parseInt(words[0]), Integer.parseInt(words[1]));
                Screen screen = mc.gui.screen();
                if (screen != null) screen.init(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            }
            case "quit" -> mc.stop();
            default -> System.out.println("  unknown line");
        }
    }

    /** ClientCommandMixin.sendCommand: a typed command, sent on unless the mod handles it. */
    private static void command(String command) {
        call("feature.PartyIgnoreGuardFeature", "onOutgoingCommand", command);
        if (!isTrue(call(entrypointName(), "handleTwitchCommand", command))
                && !isTrue(call("command.AbmCommand", "tryExecute", command))
                && !isTrue(call("feature.CommandShortcutFeature", "tryExpand", command))) {
            mc.getConnection().sendCommand(command);
        }
    }

    /** A chat line from the server through ChatComponent.addMessage and its mixins. */
    private static void incomingChat(String line) {
        var chat = mc.gui.hud.getChat();
        Component message = Component.literal(line);
        // ChatHighlightMixin: its ModifyVariable, then its HEAD injections, one of which may cancel.
        Object changed = hooks("ChatHighlightMixin", message);
        if (changed != null) message = (Component) changed;
        CallbackInfo ci = new CallbackInfo("addMessage", true);
        hooks("ChatHighlightMixin", message, null, null, null, ci);
        if (ci.isCancelled()) {
            System.out.println("  (line hidden by the mod)");
            return;
        }
        // ChatStackMixin: HEAD replaces the line, TAIL runs after it was added.
        Object stacked = call("feature.ChatStackFeature", "transform", chat, message);
        chat.addMessage(stacked != null ? (Component) stacked : message);
        call("feature.ChatStackFeature", "onAdded", chat);
    }

    /** ClientTickMixin around the game's own tick work. */
    private static void tick(int n) {
        for (int i = 0; i < n; i++) {
            mc.runTasks();
            call(entrypointName(), "onStartTick", mc);
            mc.gui.hud.tick();
            call(entrypointName(), "onEndTick", mc);
        }
    }

    /** Hud.extractRenderState, with HudRenderMixin at its TAIL. */
    private static void hud() {
        Window w = mc.getWindow();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        mc.gui.hud.extractRenderState(g, DELTA);
        call(entrypointName(), "renderHud", g, DELTA);
        g.drawn().forEach(t -> System.out.println("  hud " + t.x() + "," + t.y() + " " + t.text()));
        if (g.drawn().isEmpty()) System.out.println("  hud: nothing drawn");
    }

    /** KeyboardHandler.keyPress with OverlayKeyMixin at HEAD; the key stays down for one tick. */
    private static void key(String name) {
        Object named = name.equalsIgnoreCase("ESCAPE") ? (Object) GLFW.GLFW_KEY_ESCAPE : call("command.KeyNames", "code", name);
        if (!(named instanceof Integer code)) {
            System.out.println("  unknown key " + name);
            return;
        }
        if (code < 0) {
            GLFW.pressMouseButton(-code - 1);
        } else {
            GLFW.press(code);
            boolean taken = false;
            if (isTrue(call("gui.overlay.ModuleTreeOverlay", "isVisible"))) {
                if (isTrue(call("accessor.ModuleKeybinds", "isCapturing"))) {
                    if (code == GLFW.GLFW_KEY_ESCAPE) call("accessor.ModuleKeybinds", "unbindCapturing");
                    else call("accessor.ModuleKeybinds", "onKey", code);
                    taken = true;
                } else if (code == GLFW.GLFW_KEY_ESCAPE) {
                    call("gui.overlay.ModuleTreeOverlay", "close");
                    taken = true;
                }
            }
            Screen screen = mc.gui.screen();
            if (!taken && screen != null) screen.keyPressed(new KeyEvent(code, 0, 0));
            // In the game T opens the chat box.
            if (!taken && screen == null && code == GLFW.GLFW_KEY_T) mc.setScreen(new ChatScreen(""));
        }
        tick(1);
        GLFW.release(code);
        if (code < 0) GLFW.releaseMouseButton(-code - 1);
    }

    /** MouseHandler.onButton press and release on the widget, OverlayMouseButtonMixin first. */
    private static void click(String label) {
        AbstractWidget widget = widget(label);
        if (widget == null) {
            System.out.println("  no widget \"" + label + "\" on the screen");
            return;
        }
        Window w = mc.getWindow();
        int x = widget.getX() + widget.getWidth() / 2;
        int y = widget.getY() + widget.getHeight() / 2;
        mc.mouseHandler.setPos(x * (double) w.getWidth() / w.getGuiScaledWidth(), y * (double) w.getHeight() / w.getGuiScaledHeight());
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0));
        if (!overlayTakes("onMouseDown", x, y) && mc.gui.screen() != null) mc.gui.screen().mouseClicked(event, false);
        if (!overlayTakes("onMouseUp", x, y) && mc.gui.screen() != null) mc.gui.screen().mouseReleased(event);
    }

    private static boolean overlayTakes(String method, int x, int y) {
        return isTrue(call("gui.overlay.ModuleTreeOverlay", "isVisible"))
                && isTrue(call("gui.overlay.ModuleTreeOverlay", method, x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT));
    }

    /** KeyboardHandler.charTyped per character, OverlayCharMixin first. */
    private static void type(String text) {
        text.codePoints().forEach(cp -> {
            if (!isTrue(call("gui.overlay.ModuleTreeOverlay", "onChar", cp)) && mc.gui.screen() != null) {
                mc.gui.screen().charTyped(new CharacterEvent(cp, 0));
            }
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

    /** A line added under the sidebar lines so far; no text clears the sidebar. */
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
        board.setScore(ScoreHolder.forNameOnly(text), sidebar, 15 - board.getTrackedPlayers().size());
    }

    /** A boss bar at this progress (0-1), replacing one of the same name; no text removes them all. */
    private static void boss(String arg, String[] words) {
        var bars = mc.gui.hud.getBossOverlay().events();
        if (arg.isEmpty()) {
            bars.clear();
            return;
        }
        String name = arg.substring(words[0].length()).strip();
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        bars.put(id, new LerpingBossEvent(id, Component.literal(name), Float.parseFloat(words[0])));
    }

    /** "Name" or "Name x64". */
    private static ItemStack stack(String text) {
        int count = 1;
        int x = text.lastIndexOf(" x");
        if (x > 0 && text.substring(x + 2).matches("\\d+")) {
            count = Integer.parseInt(text.substring(x + 2));
            text = text.substring(0, x);
        }
        return new ItemStack(new Item(text), count);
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
        mc.getConnection().takeSent().forEach(s -> System.out.println("-> server: " + s));
        Component title = mc.gui.hud.title();
        Component subtitle = mc.gui.hud.subtitle();
        String shown = title == null ? null : title.getString() + (subtitle != null ? " / " + subtitle.getString() : "");
        if (shown != null && !shown.equals(titleShown)) System.out.println("title: " + shown);
        titleShown = shown;
        mc.getSoundManager().takePlayed().forEach(s -> System.out.println("sound: " + s));
        Screen screen = mc.gui.screen();
        if (screen != screenShown) System.out.println("screen: " + (screen == null ? "none" : describe(screen)));
        screenShown = screen;
    }

    private static String describe(Screen screen) {
        return screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")";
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

    /** Runs a (non-abstract) mixin's handlers taking these arguments, as the applied mixin would; the last result. */
    private static Object hooks(String mixin, Object... args) {
        Class<?> type = modClass("mixin." + mixin);
        if (type == null) return null;
        Object result = null;
        try {
            Object instance = type.getDeclaredConstructor().newInstance();
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().startsWith("abdiksmod$") && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    result = invoke(m, instance, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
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
            Class<?> p = params[i] == int.class ? Integer.class : params[i] == double.class ? Double.class
                    : params[i] == boolean.class ? Boolean.class : params[i];
            if (args[i] != null && !p.isInstance(args[i])) return false;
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
