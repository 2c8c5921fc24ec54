// Example host (stand-in for Fabric Loader starting the game client, not served here): does Fabric's part and no more.
package net.fabricmc.loader.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.Bootstrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the mod as Fabric would: {@code ExampleHost GAME_DIR [TICKS]} reads {@code fabric.mod.json}
 * from the class path, creates its {@code client} entrypoint and initialises it, fires CLIENT_STARTED,
 * runs END_CLIENT_TICK about 20 times a second on this (the client) thread until TICKS ticks have run
 * (forever when 0 or absent) or the process is stopped, then fires CLIENT_STOPPING.
 */
public final class ExampleHost {
    private static final Logger LOG = LoggerFactory.getLogger("ExampleHost");

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        run(Path.of(args.length > 0 ? args[0] : "run"), args.length > 1 ? Long.parseLong(args[1]) : 0);
    }

    public static void run(Path gameDir, long ticks) throws Exception {
        FabricLoader.setGameDir(gameDir);
        JsonObject mod;
        try (InputStream in = ExampleHost.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("no fabric.mod.json on the class path");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        LOG.info("Starting {} {} in {}", mod.get("id").getAsString(), mod.get("version").getAsString(),
                FabricLoader.getInstance().getGameDir());
        Bootstrap.bootStrap();
        Minecraft client = Minecraft.getInstance();
        ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        Thread stopper = new Thread(() -> ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client));
        Runtime.getRuntime().addShutdownHook(stopper);
        long next = System.nanoTime();
        for (long tick = 0; ticks <= 0 || tick < ticks; tick++) {
            client.runTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        client.runTasks();
        Runtime.getRuntime().removeShutdownHook(stopper);
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        LOG.info("Stopped after {} ticks", ticks);
    }
}
