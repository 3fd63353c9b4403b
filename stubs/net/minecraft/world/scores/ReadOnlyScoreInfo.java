// Stand-in for Minecraft's ReadOnlyScoreInfo: a score that is only read.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
}
