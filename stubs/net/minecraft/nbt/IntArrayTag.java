// Stand-in for Minecraft's NBT: an int array tag.
package net.minecraft.nbt;

public record IntArrayTag(int[] data) implements Tag {
    public int[] getAsIntArray() {
        return data;
    }
}
