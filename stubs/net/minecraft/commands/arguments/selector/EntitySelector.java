// Stand-in for Minecraft's EntitySelector: picks among the online players.
package net.minecraft.commands.arguments.selector;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class EntitySelector {
    private final char kind;
    private final String name;

    EntitySelector(char kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public List<Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        if (kind != 's') found.addAll(source.getServer().getPlayers());
        else if (source.getEntity() != null) found.add(source.getEntity());
        if (name != null) found.removeIf(entity -> !entity.getScoreboardName().equals(name));
        if (found.isEmpty() || kind == 'a' || kind == 'e' || kind == 's') return found;
        // @e lists only players here, and @p takes the first player, not the nearest one as in
        // Minecraft.
        return List.of(found.get(kind == 'p' ? 0 : ThreadLocalRandom.current().nextInt(found.size())));
    }
}
