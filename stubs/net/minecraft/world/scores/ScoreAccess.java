// Stand-in for Minecraft's ScoreAccess: one holder's score.
package net.minecraft.world.scores;

public class ScoreAccess implements ReadOnlyScoreInfo {
    private int value;

    public int value() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }
}
