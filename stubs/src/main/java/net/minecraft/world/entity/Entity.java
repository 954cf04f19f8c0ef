// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** Position, id, UUID and name of a thing in the world. */
public class Entity {
    private static int nextId = 1;

    private final int id = nextId++;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private Component customName;
    private boolean sprinting;

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Height of the bounding box: 1.8 blocks, a standing player's. */
    public float getBbHeight() {
        // Fixed for every entity here; Minecraft reads it from the entity's current dimensions.
        return 1.8f;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The custom name if set, otherwise the kind's name. */
    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return Component.literal("Entity");
    }

    public Component getDisplayName() {
        // Plain name here; Minecraft also adds team formatting and a hover event.
        return getName();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }
}
