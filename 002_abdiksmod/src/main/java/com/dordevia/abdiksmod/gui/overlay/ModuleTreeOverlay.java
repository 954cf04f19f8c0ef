/*
 * Keeps the settings menu as a reusable screen held in static state. open() makes a fresh view and
 * shows it, and close() drops it and saves. tickReopenAfterScreen(), run every tick, notes when
 * another screen covers the view and shows the view again once that screen is gone. view and
 * hiddenForScreen together form the overlay's state, and view is null whenever the overlay is
 * closed. bindableToggles() builds and caches the menu's on/off rows apart from any open view, and
 * the input hooks all return false.
 */
package com.dordevia.abdiksmod.gui.overlay;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.gui.AbdiksConfigScreen;
import com.dordevia.abdiksmod.gui.HudLayoutScreen;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * The settings overlay: the GUI key, /abm and /abm gui show the settings menu
 * ({@link AbdiksConfigScreen}) as its view. While the menu has a screen of its own open (an
 * "Edit ..." editor) the overlay is hidden, and it comes back once that screen has closed.
 * Closing the overlay saves the config. The view is an ordinary screen, so mouse, scroll and
 * typed input reach it the way they reach any screen; the input hooks below take none of it.
 */
public final class ModuleTreeOverlay {
    private ModuleTreeOverlay() {}

    /** One on/off row of the menu: what a module key bind flips (ModuleBindFeature). */
    public record BindableToggle(String label, BooleanSupplier getter, Consumer<Boolean> setter) {}

    /** The menu while the overlay is up (shown or hidden behind one of its editors); null when closed. */
    private static AbdiksConfigScreen view;
    /** Set once a tick has seen another screen over the view. */
    private static boolean hiddenForScreen;

    private static List<BindableToggle> toggles;
    private static AbdiksConfig togglesConfig;

    public static boolean isVisible() {
        // Visible means the view exists and is the current screen; a view hidden behind an editor
        // does not count as visible.
        return view != null && Minecraft.getInstance().gui.screen() == view;
    }

    /** Shows the menu in place of whatever screen is open. */
    public static void open() {
        // Always a new view, so no earlier menu instance is reused.
        view = new AbdiksConfigScreen(null);
        hiddenForScreen = false;
        Minecraft.getInstance().setScreen(view);
    }

    /** The GUI key: closes the overlay when it is shown, otherwise opens it. */
    public static void toggle() {
        if (isVisible()) close();
        else open();
    }

    /** ESC or the GUI key: saves what the menu changed and closes it. */
    public static void close() {
        // Checked before view is cleared, because isVisible depends on it. The screen is cleared
        // only when the menu was the one shown, so an editor open over a hidden menu stays open.
        boolean shown = isVisible();
        view = null;
        hiddenForScreen = false;
        AbdiksConfig.get().save();
        if (shown) Minecraft.getInstance().setScreen(null);
    }

    /** /abm hud: the overlay closes and the HUD layout editor opens with the menu's element list. */
    public static void openHudEditor() {
        // close() clears view first, so the tick returns early and does not bring the menu back
        // when the layout editor closes.
        close();
        Minecraft.getInstance().setScreen(new HudLayoutScreen(AbdiksConfigScreen.hudElements()));
    }

    /**
     * Every end tick: notes when an editor covers the menu and shows the menu again once no
     * screen is open. A menu that closed itself (Done) with no editor in between ends the overlay.
     */
    public static void tickReopenAfterScreen() {
        if (view == null) return;
        Minecraft mc = Minecraft.getInstance();
        Screen open = mc.gui.screen();
        // Example: while the menu is shown, the player opens an editor, so the next tick sees the
        // editor and sets the flag. When the editor closes to no screen, the flag is set, so the
        // menu is shown again. If the menu itself closed to no screen with the flag unset, the
        // overlay ends and saves.
        if (open == view) {
            hiddenForScreen = false;
        } else if (open != null) {
            hiddenForScreen = true;
        } else if (hiddenForScreen) {
            hiddenForScreen = false;
            mc.setScreen(view);
        } else {
            // Ends the overlay without calling setScreen, since no screen is open.
            view = null;
            AbdiksConfig.get().save();
        }
    }

    /**
     * The menu's toggles, polled every tick by ModuleBindFeature whether or not the overlay was
     * ever opened. Built once per config instance, since the rows hold the config they edit.
     */
    public static List<BindableToggle> bindableToggles() {
        AbdiksConfig cfg = AbdiksConfig.get();
        // Rebuilt whenever AbdiksConfig.get() returns a different instance. A throwaway menu with
        // a null parent is made only to collect the rows, and List.copyOf makes the cached list
        // unmodifiable.
        if (toggles == null || togglesConfig != cfg) {
            toggles = List.copyOf(new AbdiksConfigScreen(null).bindableToggles());
            togglesConfig = cfg;
        }
        return toggles;
    }

    /** Called for every typed character, shown or not; the view gets it as a screen does. */
    public static boolean onChar(int codepoint) {
        // Always false, so the character is left to normal screen handling.
        return false;
    }

    /** GUI-scaled coordinates; the view's widgets take the click as a screen's do. */
    public static boolean onMouseDown(int mouseX, int mouseY, int button) {
        return false;
    }

    public static boolean onMouseUp(int mouseX, int mouseY, int button) {
        return false;
    }

    public static boolean mouseScrolled(int mouseX, int mouseY, double yOffset) {
        return false;
    }
}
