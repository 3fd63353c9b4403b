// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and where its messages go.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final Vec3 position;
    private final Vec2 rotation;
    private final PermissionSet permissions;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(Consumer<Component> output, Vec3 position, Vec2 rotation, int permissionLevel,
                              MinecraftServer server, Entity entity) {
        this.output = output;
        this.position = position;
        this.rotation = rotation;
        this.permissions = new PermissionSet(permissionLevel);
        this.server = server;
        this.entity = entity;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * broadcastToAdmins is ignored and the message always goes out; Minecraft also relays it to
     * operators when true, and sends nothing for a silent source.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }
}
