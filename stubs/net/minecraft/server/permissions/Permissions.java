// Stand-in for Minecraft's permissions: the permissions commands ask for.
package net.minecraft.server.permissions;

public class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);
}
