// Stand-in for Minecraft's CommandBuildContext: empty, here for Fabric's registration signature only.
package net.minecraft.commands;

public class CommandBuildContext {
}
