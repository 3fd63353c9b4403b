// Stand-in for Minecraft's Entity: an online player, known by name.
package net.minecraft.world.entity;

import net.minecraft.world.scores.ScoreHolder;

public class Entity implements ScoreHolder {
    private final String name;

    public Entity(String name) {
        this.name = name;
    }

    @Override
    public String getScoreboardName() {
        return name;
    }
}
