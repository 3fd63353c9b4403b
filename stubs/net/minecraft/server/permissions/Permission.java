// Stand-in for Minecraft's permissions: a permission that needs a level.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
