/*
 * Mutable per-session state for the local player, read and written by the death, respawn,
 * hurt-direction and ability code. It holds current stats with last-sent copies, Bedrock and Java
 * game modes, death and respawn flags, hurt-pairing timestamps, and ability, permission and
 * world-rule flags. The sent* fields start at NaN or -1, the same markers resendLocalState writes
 * back before resending.
 */
package dev.talrorix.translate.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public final class LocalPlayerState {

    public float health = 20f;
    public float maxHealth = 20f;
    public int food = 20;
    public float saturation = 5f;
    public float exhaustion = 0f;
    public int level = 0;
    public float progress = 0f;
    public float absorption = 0f;
    /**
     * Last values sent to the Java client; NaN and -1 mark nothing sent yet.
     */
    public float sentHealth = Float.NaN;
    public int sentFood = -1;
    public float sentSaturation = Float.NaN;
    public int sentLevel = -1;
    public float sentProgress = Float.NaN;

    public int bedrockGameType = GameModes.SURVIVAL;
    public int worldDefaultGameType = GameModes.SURVIVAL;
    public GameType javaGameType = GameType.SURVIVAL;

    /**
     * dead and deathScreenSent together decide when DeathAndRespawn shows the death screen;
     * deathScreenHadMessage lets a later message re-show it.
     */
    public boolean dead;
    public boolean deathScreenSent;
    public boolean deathScreenHadMessage;
    public Component deathMessage;
    /**
     * Set after the Java client asks to respawn and cleared by respawnJava.
     */
    public boolean awaitingRespawn;
    public int lastHurtByType = -1;
    // Timestamps pairing SetLastHurtBy with the local hurt; whichever arrives second within
    // PAIR_WINDOW_NANOS of the other sends the hurt direction.
    public long lastHurtByNanos;
    public long unpairedHurtNanos;

    public boolean invulnerable;
    public boolean mayFly;
    public boolean flying;
    public boolean instabuild;
    public boolean noClip;

    public boolean mayBuild = true;
    public boolean mayMine = true;
    public boolean doorsAndSwitches = true;
    public boolean openContainers = true;
    public boolean attackPlayers = true;
    public boolean attackMobs = true;
    public boolean operatorCommands;
    public boolean muted;

    public float flySpeed = 0.05f;
    public float verticalFlySpeed = 1f;
    public float walkSpeed = 0.1f;

    public int playerPermission = 1;
    public int commandPermission = 0;
    public int sentPermissionEvent = -1;

    public boolean noPvM;
    public boolean noMvP;
    public boolean immutableWorld;
    public boolean showNameTags = true;
    public boolean autoJump = true;
}
