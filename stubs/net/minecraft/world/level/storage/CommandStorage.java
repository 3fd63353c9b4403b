// Stand-in for Minecraft's CommandStorage: compounds kept by id.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

public class CommandStorage {
    private final Map<Identifier, CompoundTag> storages = new HashMap<>();

    public CompoundTag get(Identifier id) {
        return storages.getOrDefault(id, new CompoundTag());
    }

    public void set(Identifier id, CompoundTag tag) {
        storages.put(id, tag);
    }
}
