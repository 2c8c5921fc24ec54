package dev.talrorix.translate.interaction;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;

/**
 * Draws remote block cracks on the Java client, pacing their stages locally from the reported
 * break rate.
 */
public final class CrackOverlays {

    /**
     * Crack ids count down from here.
     */
    static final int FIRST_ID = -1095827456;
    /** Stage outside 0–9; Java erases the crack. */
    static final int CLEAR = 10;

    private static final class Crack {
        final int id;
        double rate;
        long start;
        int stage;

        Crack(int id, double rate, long start) {
            this.id = id;
            this.rate = rate;
            this.start = start;
        }
    }

    private final Long2ObjectOpenHashMap<Crack> cracks = new Long2ObjectOpenHashMap<>();
    private int nextId = FIRST_ID;

    /** Draws a new crack, or updates the rate of the existing one. */
    @SuppressWarnings("checkstyle:Indentation")
    public void start(TalrorixSession session, BlockPos pos, int data, long now) {
        long key = pos.asLong();
        Crack crack = cracks.get(key);
        if (crack == null) {
            // Each new crack gets the next lower id, and its stage 0 is drawn at once.
            crack = new Crack(nextId--, data, now);
            cracks.put(key, crack);
            session.sendJava(
                    new ClientboundBlockDestructionPacket(crack.id, pos, 0));
            DebugStats.inc("interaction.remoteCrack");
        } else {
            // An existing crack keeps its id and start; only the rate changes, unless it already
            // reached its last stage.
            restartIfDone(session, pos, crack, data, now);
        }
    }

    /** Updates the rate of a crack already drawn. */
    public void update(TalrorixSession session, BlockPos pos, int data, long now) {
        Crack crack = cracks.get(pos.asLong());
        if (crack == null) {
            return;
        }
        restartIfDone(session, pos, crack, data, now);
    }

    /** Erase only a crack we actually drew. */
    public void stop(TalrorixSession session, BlockPos pos) {
        // Removed first, so a second stop for the same position sends nothing.
        Crack crack = cracks.remove(pos.asLong());
        if (crack != null) {
            session.sendJava(new ClientboundBlockDestructionPacket(crack.id, pos, CLEAR));
        }
    }

    /** Advances the paced stages and sends the ones that changed. */
    public void tick(TalrorixSession session, long now) {
        if (cracks.isEmpty()) {
            return;
        }
        ObjectIterator<Long2ObjectMap.Entry<Crack>> it = cracks.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            Long2ObjectMap.Entry<Crack> entry = it.next();
            Crack crack = entry.getValue();
            int stage = stage(crack, now);
            // Only stage changes are sent.
            if (stage != crack.stage) {
                crack.stage = stage;
                session.sendJava(new ClientboundBlockDestructionPacket(
                        crack.id, BlockPos.of(entry.getLongKey()), stage));
            }
        }
    }

    /** Forgets all tracked cracks. */
    public void clear() {
        cracks.clear();
    }

    int size() {
        return cracks.size();
    }

    /** Takes the new rate; a crack at its last stage starts over. */
    private void restartIfDone(TalrorixSession session, BlockPos pos, Crack crack, int data,
                               long now) {
        crack.rate = data;
        // Stage 9 is the last visible one. A rate update from there restarts the crack from stage
        // 0.
        if (crack.stage >= 9) {
            crack.start = now;
            crack.stage = 0;
            session.sendJava(new ClientboundBlockDestructionPacket(crack.id, pos, 0));
        }
    }

    static int stage(Crack crack, long now) {
        // A zero or negative rate erases the crack on the next tick, but it stays tracked until
        // stop().
        if (crack.rate <= 0) {
            return CLEAR;
        }
        // The rate is progress per tick out of 65535.
        double totalTicks = 65535.0 / crack.rate;
        double progress = ((now - crack.start) / totalTicks) * 10.0;
        // Clamped to 0–CLEAR. Once the full time has passed, the stage reaches CLEAR and Java
        // erases the crack by itself.
        return (int) Math.max(0, Math.min(CLEAR, progress));
    }
}
