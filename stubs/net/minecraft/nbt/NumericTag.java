// Stand-in for Minecraft's NBT: a number tag.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    double doubleValue();
}
