// Stand-in for Minecraft's NbtPathArgument: compound keys joined by dots.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import java.util.List;

public class NbtPathArgument {
    public static ArgumentType<NbtPath> nbtPath() {
        return reader -> {
            // Reads one unquoted word, so quoted keys cannot be written, unlike Minecraft's paths.
            String text = reader.readUnquotedString();
            List<String> keys = List.of(text.split("\\.", -1));
            if (keys.contains("")) throw new CommandSyntaxException(Component.literal("Invalid NBT path: " + text));
            return new NbtPath(text, keys);
        };
    }

    public static NbtPath getPath(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, NbtPath.class);
    }

    public record NbtPath(String text, List<String> keys) {
        /**
         * Yields one tag at most; Minecraft's paths with list indexes or filters can match
         * several.
         */
        public List<Tag> get(Tag root) throws CommandSyntaxException {
            Tag node = root;
            for (String key : keys) {
                node = node instanceof CompoundTag compound ? compound.get(key) : null;
                if (node == null) throw notFound();
            }
            return List.of(node);
        }

        // Makes the missing compounds on the way
        public int set(Tag root, Tag value) throws CommandSyntaxException {
            Tag node = root;
            for (String key : keys.subList(0, keys.size() - 1)) {
                if (!(node instanceof CompoundTag compound)) throw notFound();
                node = compound.get(key);
                if (node == null) compound.put(key, node = new CompoundTag());
            }
            if (!(node instanceof CompoundTag compound)) throw notFound();
            compound.put(keys.getLast(), value);
            return 1;
        }

        private CommandSyntaxException notFound() {
            return new CommandSyntaxException(Component.literal("Found no elements matching " + text));
        }
    }
}
