// Stand-in for Minecraft's NBT: named tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    /**
     * Insertion-ordered; Minecraft's uses HashMap.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }
}
