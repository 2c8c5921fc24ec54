// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;

public class ServerboundSetJigsawBlockPacket implements Packet<PacketListener> {
    private final BlockPos pos;
    private final Identifier name;
    private final Identifier target;
    private final Identifier pool;
    private final String finalState;
    private final JointType joint;
    private final int selectionPriority;
    private final int placementPriority;

    public ServerboundSetJigsawBlockPacket(
            BlockPos pos, Identifier name, Identifier target, Identifier pool, String finalState, JointType joint,
            int selectionPriority, int placementPriority) {
        this.pos = pos;
        this.name = name;
        this.target = target;
        this.pool = pool;
        this.finalState = finalState;
        this.joint = joint;
        this.selectionPriority = selectionPriority;
        this.placementPriority = placementPriority;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Identifier getName() {
        return name;
    }

    public Identifier getTarget() {
        return target;
    }

    public Identifier getPool() {
        return pool;
    }

    public String getFinalState() {
        return finalState;
    }

    public JointType getJoint() {
        return joint;
    }

    public int getSelectionPriority() {
        return selectionPriority;
    }

    public int getPlacementPriority() {
        return placementPriority;
    }

    /** The jigsaw joint (JigsawBlockEntity.JointType in the game). */
    public enum JointType implements StringRepresentable {
        ROLLABLE("rollable"),
        ALIGNED("aligned");

        private final String name;

        JointType(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
