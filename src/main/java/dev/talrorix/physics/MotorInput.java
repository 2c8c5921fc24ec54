/*
 * Holds one tick of movement input for the motor: the move and raw move axes, view angles, held
 * keys, wanted states, equipment flags and a set of start and stop edge flags. copy makes an
 * independent duplicate of all of these.
 */
package dev.talrorix.physics;

import java.util.EnumSet;

import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;

/** Per-tick movement input for the motor. */
public final class MotorInput {
    public float moveX;
    public float moveZ;
    public float rawMoveX;
    public float rawMoveZ;
    public float yaw;
    public float pitch;
    public boolean jumpHeld;
    public boolean sneakHeld;
    public boolean sprintKey;
    public boolean wantSprint;
    public boolean sprintFlag;
    /**
     * Defaults to true, so a fresh input is not treated as short of food unless this is set.
     */
    public boolean enoughFood = true;
    public boolean wantFly;
    public boolean startGlide;
    public boolean usingItem;
    public boolean elytra;
    public boolean leatherBoots;
    public boolean riptide;
    public float riptideStrength;
    public boolean teleport;
    public boolean frozen;
    public final EnumSet<PlayerAuthInputData> edges = EnumSet.noneOf(PlayerAuthInputData.class);

    public boolean has(PlayerAuthInputData flag) {
        return edges.contains(flag);
    }

    public MotorInput copy() {
        MotorInput c = new MotorInput();
        c.moveX = moveX;
        c.moveZ = moveZ;
        c.rawMoveX = rawMoveX;
        c.rawMoveZ = rawMoveZ;
        c.yaw = yaw;
        c.pitch = pitch;
        c.jumpHeld = jumpHeld;
        c.sneakHeld = sneakHeld;
        c.sprintKey = sprintKey;
        c.wantSprint = wantSprint;
        c.sprintFlag = sprintFlag;
        c.enoughFood = enoughFood;
        c.wantFly = wantFly;
        c.startGlide = startGlide;
        c.usingItem = usingItem;
        c.elytra = elytra;
        c.leatherBoots = leatherBoots;
        c.riptide = riptide;
        c.riptideStrength = riptideStrength;
        c.teleport = teleport;
        c.frozen = frozen;
        // The copy gets its own EnumSet holding the same flags, so later changes to either input's
        // edges do not reach the other.
        c.edges.addAll(edges);
        return c;
    }
}
