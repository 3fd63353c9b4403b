// Stand-in for Minecraft's NBT: a long array tag.
package net.minecraft.nbt;

public record LongArrayTag(long[] data) implements Tag {
    public long[] getAsLongArray() {
        return data;
    }
}
