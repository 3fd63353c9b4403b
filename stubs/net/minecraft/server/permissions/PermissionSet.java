// Stand-in for Minecraft's permissions: what a command source may do, by its level.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
