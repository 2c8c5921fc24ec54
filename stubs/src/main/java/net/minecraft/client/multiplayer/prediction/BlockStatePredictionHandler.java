// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.multiplayer.prediction;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStatePredictionHandler {
    private final Long2ObjectOpenHashMap<ServerVerifiedState> serverVerifiedStates = new Long2ObjectOpenHashMap<>();
    private int currentSequenceNr;

    public void retainKnownServerState(BlockPos pos, BlockState state, LocalPlayer player) {
        // Overwrites any stored state; the game keeps the first one and only updates its sequence.
        serverVerifiedStates.put(pos.asLong(), new ServerVerifiedState(currentSequenceNr, state));
    }

    public boolean updateKnownServerState(BlockPos pos, BlockState blockState) {
        ServerVerifiedState state = serverVerifiedStates.get(pos.asLong());
        if (state == null) return false;
        state.blockState = blockState;
        return true;
    }

    public void endPredictionsUpTo(int sequence, ClientLevel level) {
        // Only drops entries; the game also resyncs those blocks.
        serverVerifiedStates.values().removeIf(state -> state.sequence <= sequence);
    }

    public void onTeleport() {
        serverVerifiedStates.clear();
    }

    static class ServerVerifiedState {
        final int sequence;
        BlockState blockState;

        ServerVerifiedState(int sequence, BlockState blockState) {
            this.sequence = sequence;
            this.blockState = blockState;
        }
    }
}
