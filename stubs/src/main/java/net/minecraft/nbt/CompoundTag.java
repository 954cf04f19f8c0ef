// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

/** Named string values (the only tag kind the mod reads). */
public class CompoundTag {
    private final Map<String, String> strings = new HashMap<>();

    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public String getStringOr(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        copy.strings.putAll(strings);
        return copy;
    }
}
