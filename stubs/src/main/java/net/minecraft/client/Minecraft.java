// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.VanillaClientPack;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import org.jspecify.annotations.Nullable;

public class Minecraft implements Executor {
    private static volatile @Nullable Minecraft instance;
    private final Thread clientThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer(20.0F, System.currentTimeMillis());
    private final Window window = new Window();
    private final User user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()));
    /**
     * The session service returns null textures for every profile; the client looks skins and
     * capes up through its session service.
     */
    private final Services services = new Services(profile -> null);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final GameNarrator narrator = new GameNarrator();
    private final DownloadedPackSource downloadedPackSource = new DownloadedPackSource();
    private final VanillaClientPack vanillaPackResources = new VanillaClientPack();
    private InputType lastInputType = InputType.NONE;
    public final File gameDirectory;
    public final Options options;
    public final Gui gui;
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable HitResult hitResult;
    private @Nullable ClientPacketListener connection;
    private @Nullable ResourceManager resourceManager;

    private Minecraft() {
        this.clientThread = Thread.currentThread();
        this.gameDirectory = FabricLoader.getInstance().getGameDir().toFile();
        this.options = new Options();
        this.gui = new Gui(this);
    }

    /**
     * The instance is made lazily on first call here; in the client the one instance is built
     * during startup and this only returns it.
     */
    public static Minecraft getInstance() {
        Minecraft current = instance;
        if (current == null) {
            synchronized (Minecraft.class) {
                current = instance;
                if (current == null) instance = current = new Minecraft();
            }
        }
        return current;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public int runTasks() {
        int count = 0;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
            count++;
        }
        return count;
    }

    public void runTick(boolean advanceGameTime) {
        runTasks();
        int ticks = deltaTracker.advanceTime(System.currentTimeMillis(), advanceGameTime);
        for (int i = 0; i < Math.min(10, ticks); i++) {
            tick();
        }
    }

    public void tick() {
        runTasks();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        else if (player != null) handleKeybinds();
        gui.hud.tick(false);
        if (connection != null) {
            connection.tick();
            connection.send(ServerboundClientTickEndPacket.INSTANCE);
        }
    }

    private void handleKeybinds() {
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
        if (options.keyUse.isDown()) startUseItem();
        continueAttack(gui.screen() == null && options.keyAttack.isDown());
    }

    private boolean startAttack() {
        // Only swings the hand; the client also attacks the targeted entity or starts breaking the
        // targeted block.
        player.swing(InteractionHand.MAIN_HAND);
        return false;
    }

    private void startUseItem() {
        // Only swings the hand; the client tries to use the held item on the targeted block or
        // entity, or in the air.
        player.swing(InteractionHand.MAIN_HAND);
    }

    private void continueAttack(boolean down) {
        if (down && hitResult instanceof BlockHitResult hit) gameMode.continueDestroyBlock(hit.getBlockPos(), hit.getDirection());
    }

    private void pick(float partialTicks) {
    }

    public Window getWindow() {
        return window;
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    public DownloadedPackSource getDownloadedPackSource() {
        return downloadedPackSource;
    }

    public VanillaClientPack getVanillaPackResources() {
        return vanillaPackResources;
    }

    /**
     * Never set in this stub, so this always returns null; the client returns its loaded resource
     * manager.
     */
    public @Nullable ResourceManager getResourceManager() {
        return resourceManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public User getUser() {
        return user;
    }

    public GameProfile getGameProfile() {
        return new GameProfile(user.getProfileId(), user.getName());
    }

    public Services services() {
        return services;
    }

    public InputType getLastInputType() {
        return lastInputType;
    }

    public int getFps() {
        // Always 0 here; the client returns the frame rate it measured.
        return 0;
    }

    public boolean isEnforceUnicode() {
        return false;
    }

    public boolean isWindowActive() {
        return true;
    }

    public void pauseGame(boolean pauseOnly) {
    }

    public void resizeGui() {
        window.setGuiScale(window.calculateScale(options.guiScale().get(), isEnforceUnicode()));
        if (gui.screen() != null) gui.screen().resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * Only clears the world fields, and the reason is ignored; the client also closes the
     * connection and tears the world and its screens down.
     */
    public void disconnectFromWorld(Component reason) {
        player = null;
        level = null;
        gameMode = null;
        connection = null;
    }

    public record Services(SessionService sessionService) {
    }

    @FunctionalInterface
    public interface SessionService {
        @Nullable MinecraftProfileTextures getTextures(GameProfile profile);
    }
}
