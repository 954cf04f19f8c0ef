// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The client singleton. {@link #player} and {@link #level} start null (not in a world) and the
 * launcher sets them; the connection starts open and the session user is an offline "Player"
 * until the launcher calls {@link #setUser}. The thread that first touches this class is the
 * client thread: {@link #execute} runs a task there at once and queues tasks from other threads
 * until the launcher calls {@link #runTasks()}.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final Font font = new Font();
    public GameRenderer gameRenderer = new GameRenderer();
    /** Null: the stand-in draws no world, so there is nothing to rebuild. */
    public LevelRenderer levelRenderer;
    /** Null like levelRenderer; the mod names no type for it, so LevelRenderer stands in. */
    public LevelRenderer levelExtractor;
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();

    private final Thread clientThread = Thread.currentThread();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final ShaderManager shaderManager = new ShaderManager();
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager = Minecraft::openClasspathAsset;
    private ClientPacketListener connection = new ClientPacketListener();
    private User user = new User("Player",
            UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "");
    /**
     * Always true in this stub; in the game this follows whether the window has focus.
     */
    private final boolean windowActive = true;
    private volatile boolean running = true;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Runs the task now on the client thread; from any other thread it waits for runTasks(). */
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Launcher side: runs the tasks other threads queued, in the order they came. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void setScreen(Screen screen) {
        // This only hands the screen to the gui. In the game a null screen outside a world becomes
        // the title screen, and a null screen with a dead player becomes the death screen. The
        // game also releases the mouse when a screen opens and grabs it when none is open; this
        // stub does neither.
        gui.setScreen(screen);
    }

    /** Null when not connected. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Window getWindow() {
        return window;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ShaderManager getShaderManager() {
        return shaderManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** By default reads assets/&lt;namespace&gt;/&lt;path&gt; from the classpath (the mod's jar). */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    private static BufferedReader openClasspathAsset(Identifier id) throws IOException {
        String name = "assets/" + id.getNamespace() + "/" + id.getPath();
        InputStream in = Minecraft.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new FileNotFoundException(name);
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Asks the game to close; the launcher reads {@link #isRunning()}. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
