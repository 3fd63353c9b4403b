// Stand-in for the Minecraft 1.21.11 server: its commands, scoreboard, command storage and online players.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.CommandStorage;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

import java.util.List;

public class MinecraftServer {
    private final Scoreboard scoreboard = new Scoreboard();
    private final CommandStorage commandStorage = new CommandStorage();
    private final List<Entity> players;
    private final Commands commands = new Commands();

    public MinecraftServer(List<String> playerNames) {
        this.players = playerNames.stream().map(Entity::new).toList();
    }

    public Commands getCommands() {
        return commands;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public CommandStorage getCommandStorage() {
        return commandStorage;
    }

    public List<Entity> getPlayers() {
        return players;
    }

    // The console: owner level, at 0 0 0, no entity, printing to standard output
    public CommandSourceStack createCommandSourceStack() {
        // The console sits at 0 0 0 here, where Minecraft places it at the world spawn.
        return new CommandSourceStack(message -> System.out.println(message.getString()),
                new Vec3(0, 0, 0), new Vec2(0, 0), 4, this, null);
    }
}
