/*
 * Fabric mod entry point that, each time the server builds its command tree, adds the eval,
 * multicommand and string commands to the dispatcher it is given.
 */
package org.brinevia.basicallycommandutils;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import org.brinevia.basicallycommandutils.commands.EvalCommand;
import org.brinevia.basicallycommandutils.commands.MulticommandCommand;
import org.brinevia.basicallycommandutils.commands.StringCommand;

public class BasicallyUtilCommands implements ModInitializer {
    public static final String MOD_ID = "basicallyutilcommands";

    @Override
    public void onInitialize() {
        // Registers the commands whenever the server builds its command tree
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            EvalCommand.register(dispatcher);
            MulticommandCommand.register(dispatcher);
            StringCommand.register(dispatcher);
        });
    }
}
