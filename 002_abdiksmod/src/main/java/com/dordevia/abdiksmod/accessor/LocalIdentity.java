package com.dordevia.abdiksmod.accessor;

import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * The local player's identity as reported by Minecraft's own user session.
 */
public final class LocalIdentity {
    private LocalIdentity() {}

    /** This instance's profile UUID, or {@code null} outside a session. */
    public static UUID uuid() {
        var mc = Minecraft.getInstance();
        // Comes from the session user, not the in-world player, so it is available before a world
        // is joined.
        return mc.getUser() != null ? mc.getUser().getProfileId() : null;
    }

    /** This instance's current account name, or {@code null} outside a session. */
    public static String name() {
        var mc = Minecraft.getInstance();
        return mc.getUser() != null ? mc.getUser().getName() : null;
    }

    /** {@link #uuid} in its canonical string form, or {@code null} outside a session. */
    public static String uuidString() {
        UUID id = uuid();
        // toString gives the hyphenated 36-character form.
        return id != null ? id.toString() : null;
    }
}
