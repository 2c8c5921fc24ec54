/*
 * Adds a per-entry flag to ServerData that records whether its edition was picked by hand, exposed
 * through EditionChoice. write stores the flag in the entry's tag, read restores it, and
 * copyNameIconFrom carries it across when one entry's details are copied onto another.
 */
package dev.talrorix.mixin.ui;

import dev.talrorix.ui.server.EditionChoice;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Persists whether the edition of a server entry was chosen by hand. */
@Mixin(ServerData.class)
public abstract class ServerDataEditionMixin implements EditionChoice {

    @Unique private static final String TALRORIX_MANUAL_KEY = "talrorix_edition_manual";

    /**
     * Volatile, so a value written on one thread is seen by reads on any other.
     */
    @Unique private volatile boolean talrorix$editionByHand;

    @Override
    public boolean talrorix$editionByHand() {
        return talrorix$editionByHand;
    }

    @Override
    public void talrorix$setEditionByHand(boolean byHand) {
        talrorix$editionByHand = byHand;
    }

    /**
     * Writes the key only when the flag is true, so a missing key means false. That matches the
     * default that read falls back to.
     */
    @Inject(method = "write", at = @At("RETURN"))
    private void talrorix$writeEditionChoice(CallbackInfoReturnable<CompoundTag> cir) {
        if (talrorix$editionByHand) {
            cir.getReturnValue().putBoolean(TALRORIX_MANUAL_KEY, true);
        }
    }

    /**
     * The current key takes precedence. The older key is consulted only when the current one is
     * absent, and false is used when neither exists.
     */
    @Inject(method = "read", at = @At("RETURN"))
    private static void talrorix$readEditionChoice(CompoundTag tag, CallbackInfoReturnable<ServerData> cir) {
        // Falls back to the older key name
        ((EditionChoice) cir.getReturnValue())
            .talrorix$setEditionByHand(tag.getBooleanOr(TALRORIX_MANUAL_KEY,
                tag.getBooleanOr("aquifer_edition_manual", false)));
    }

    /**
     * Runs after vanilla's copy, so an edited entry keeps its by-hand flag instead of resetting to
     * false.
     */
    @Inject(method = "copyNameIconFrom", at = @At("RETURN"))
    private void talrorix$copyEditionChoice(ServerData other, CallbackInfo ci) {
        talrorix$editionByHand = ((EditionChoice) other).talrorix$editionByHand();
    }
}
