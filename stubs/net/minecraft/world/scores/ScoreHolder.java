// Stand-in for Minecraft's ScoreHolder: whoever holds scores, by name.
package net.minecraft.world.scores;

@FunctionalInterface
public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) {
        return () -> name;
    }
}
