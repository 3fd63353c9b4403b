// Stand-in for Minecraft's NbtOps: converts a tag into another data format.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NbtOps {
    public static final NbtOps INSTANCE = new NbtOps();

    public <U> U convertTo(DynamicOps<U> ops, Tag tag) {
        if (tag instanceof StringTag string) return ops.createString(string.value());
        // Every number goes over as a double; Minecraft keeps byte, short, int, long, float and
        // double apart.
        if (tag instanceof NumericTag number) return ops.createNumeric(number.doubleValue());
        if (tag instanceof CompoundTag compound) {
            Map<U, U> entries = new LinkedHashMap<>();
            for (String key : compound.keySet()) entries.put(ops.createString(key), convertTo(ops, compound.get(key)));
            return ops.createMap(entries);
        }
        if (tag instanceof ListTag list) return ops.createList(list.stream().map(element -> convertTo(ops, element)));
        List<Number> numbers = new ArrayList<>();
        if (tag instanceof ByteArrayTag bytes) for (byte b : bytes.getAsByteArray()) numbers.add(b);
        else if (tag instanceof IntArrayTag ints) Arrays.stream(ints.getAsIntArray()).forEach(numbers::add);
        else if (tag instanceof LongArrayTag longs) Arrays.stream(longs.getAsLongArray()).forEach(numbers::add);
        else return ops.empty();
        return ops.createList(numbers.stream().map(ops::createNumeric));
    }
}
