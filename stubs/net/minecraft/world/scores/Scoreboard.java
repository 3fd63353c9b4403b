// Stand-in for Minecraft's Scoreboard: objectives by name.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    // False when the objective exists already
    public boolean addObjective(String name) {
        return objectives.putIfAbsent(name, new Objective()) == null;
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        return objective.scores.computeIfAbsent(holder.getScoreboardName(), name -> new ScoreAccess());
    }
}
