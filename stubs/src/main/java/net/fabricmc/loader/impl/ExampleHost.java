// Example host (stand-in for Fabric Loader starting the game client, not served here): does Fabric's part and no more.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.ExampleMixinService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.Bootstrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Starts the mod as Fabric would: {@code ExampleHost GAME_DIR [TICKS]} reads {@code fabric.mod.json}
 * from the class path and applies its {@code mixins} configs with sponge-mixin and MixinExtras through
 * {@link ExampleMixinService}; then, with the game's and the mod's classes loaded through that service's
 * class loader, {@link #run} creates the {@code client} entrypoint and initialises it, fires CLIENT_STARTED,
 * shows the title screen, runs the client's tick and END_CLIENT_TICK about 20 times a second on this (the client)
 * thread until TICKS ticks have run (forever when 0 or absent) or the process is stopped, then fires CLIENT_STOPPING.
 */
public final class ExampleHost {
    private static final Logger LOG = LoggerFactory.getLogger("ExampleHost");

    private ExampleHost() {
    }

    public static void main(String[] args) throws Throwable {
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // Each mixins entry is read as a plain string, while Fabric also accepts objects naming a
        // config and an environment, and skips configs meant for the other side.
        for (JsonElement config : mod().getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        ExampleMixinService.start();
        Thread.currentThread().setContextClassLoader(ExampleMixinService.LOADER);
        Class<?> host = Class.forName(ExampleHost.class.getName(), true, ExampleMixinService.LOADER);
        MethodHandles.publicLookup().findStatic(host, "run", MethodType.methodType(void.class, Path.class, long.class))
                .invoke(Path.of(args.length > 0 ? args[0] : "run"), args.length > 1 ? Long.parseLong(args[1]) : 0);
    }

    private static JsonObject mod() throws IOException {
        try (InputStream in = ExampleHost.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("no fabric.mod.json on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public static void run(Path gameDir, long ticks) throws Exception {
        FabricLoader.setGameDir(gameDir);
        JsonObject mod = mod();
        // Only the first client entrypoint is created, while Fabric Loader creates and initialises
        // every one listed and also accepts an entry given as an object with a value.
        String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        LOG.info("Starting {} {} in {}", mod.get("id").getAsString(), mod.get("version").getAsString(),
                FabricLoader.getInstance().getGameDir());
        Bootstrap.bootStrap();
        Minecraft client = Minecraft.getInstance();
        ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        client.gui.setScreen(new TitleScreen());
        Thread stopper = new Thread(() -> ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client));
        Runtime.getRuntime().addShutdownHook(stopper);
        long next = System.nanoTime();
        for (long tick = 0; ticks <= 0 || tick < ticks; tick++) {
            client.tick();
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
