// Stand-in for Minecraft's NBT: a byte array tag.
package net.minecraft.nbt;

public record ByteArrayTag(byte[] data) implements Tag {
    public byte[] getAsByteArray() {
        return data;
    }
}
