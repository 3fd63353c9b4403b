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
        // Minecraft's throws on a taken name instead.
        return objectives.putIfAbsent(name, new Objective()) == null;
    }

    // Null when the holder has no score in the objective
    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        return objective.scores.get(holder.getScoreboardName());
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        return objective.scores.computeIfAbsent(holder.getScoreboardName(), name -> new ScoreAccess());
    }
}
