// Stand-in for Minecraft's EntitySelectorParser: @a @e @p @r @s with an optional [name=X].
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntitySelectorParser {
    private static final Pattern SELECTOR = Pattern.compile("@([aeprs])(?:\\[name=([^\\]]*)])?");
    private final StringReader reader;

    /**
     * allowSelectors is ignored here; Minecraft refuses @ selectors when it is false.
     */
    public EntitySelectorParser(StringReader reader, boolean allowSelectors) {
        this.reader = reader;
    }

    public EntitySelector parse() throws CommandSyntaxException {
        String text = reader.readUnquotedString();
        Matcher matcher = SELECTOR.matcher(text);
        if (!matcher.matches()) throw new CommandSyntaxException(Component.literal("Unknown selector or option: " + text));
        return new EntitySelector(matcher.group(1).charAt(0), matcher.group(2));
    }
}
