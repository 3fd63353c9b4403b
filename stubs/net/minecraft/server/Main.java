// Stand-in for the Minecraft server's console, with Fabric Loader's part: loads the mods, then runs commands from standard input.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ModInitializer;
import net.minecraft.commands.CommandSourceStack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class Main {
    public static void main(String[] args) throws Exception {
        // The loader: every fabric.mod.json on the class path, each main entrypoint initialised
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStreamReader in = new InputStreamReader(url.openStream())) {
                JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                // Only plain class-name entries work here; Fabric Loader also accepts object
                // entries with an adapter, which getAsString cannot read.
                for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                    ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }

        MinecraftServer server = new MinecraftServer(List.of(args));
        CommandSourceStack console = server.createCommandSourceStack();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            String command = line.strip();
            if (command.startsWith("/")) command = command.substring(1);
            if (command.isEmpty()) continue;
            try {
                server.getCommands().getDispatcher().execute(command, console);
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }
    }
}
