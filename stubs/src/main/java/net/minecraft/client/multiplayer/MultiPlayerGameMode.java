// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.prediction.PredictiveAction;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private float destroyProgress;
    private float destroyTicks;
    private int destroyDelay;
    private boolean isDestroying;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    /**
     * Always false in this stub, unlike the game, where it depends on the vehicle the player is
     * riding.
     */
    public boolean isServerControlledInventory() {
        return false;
    }

    private void startPrediction(ClientLevel level, PredictiveAction action) {
        // Always passes sequence 0 and sends at once; the game takes a fresh sequence number from
        // the level's prediction handler.
        connection.send(action.predict(0));
    }

    /**
     * Only resets local progress here; the game also sends a start-destroy packet and checks the
     * game mode.
     */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        destroyBlockPos = pos;
        isDestroying = true;
        destroyProgress = 0.0F;
        destroyTicks = 0.0F;
        return true;
    }

    private boolean sameDestroyTarget(BlockPos pos) {
        return pos.equals(destroyBlockPos);
    }

    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        // Creative mode breaks nothing here; the game destroys the block at once.
        if (localPlayerMode == GameType.CREATIVE) {
            destroyDelay = 5;
            return true;
        }
        if (!isDestroying || !sameDestroyTarget(pos)) return startDestroyBlock(pos, face);
        destroyProgress += minecraft.level.getBlockState(pos).getDestroyProgress(minecraft.player, minecraft.level, pos);
        destroyTicks++;
        // Full progress only resets the counters; the game destroys the block and tells the
        // server.
        if (destroyProgress >= 1.0F) {
            isDestroying = false;
            destroyProgress = 0.0F;
            destroyTicks = 0.0F;
            destroyDelay = 5;
        }
        return true;
    }

    public void stopDestroyBlock() {
        isDestroying = false;
        destroyProgress = 0.0F;
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return performUseItemOn(player, hand, hit);
    }

    private InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return player.getItemInHand(hand).useOn(new UseOnContext(player, hand, hit));
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        InteractionResult[] result = {InteractionResult.PASS};
        startPrediction(minecraft.level, sequence -> {
            result[0] = player.getItemInHand(hand).use(minecraft.level, player, hand);
            return new ServerboundUseItemPacket(hand, sequence);
        });
        return result[0];
    }

    /**
     * Empty here; the game sends an attack packet and hits the target.
     */
    public void attack(Player player, Entity target) {
    }

    public InteractionResult interact(Player player, Entity entity, EntityHitResult hit, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void releaseUsingItem(Player player) {
    }

    public void piercingAttack() {
    }

    public void handleContainerInput(int containerId, int slotNum, int buttonNum, ContainerInput containerInput,
            Player player) {
    }

    public void handlePlaceRecipe(int containerId, RecipeDisplayId recipe, boolean useMaxItems) {
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }

    public void handleSlotStateChanged(int slotId, int containerId, boolean enabled) {
    }

    public void handleCreativeModeItemAdd(ItemStack stack, int slot) {
    }

    public void handleCreativeModeItemDrop(ItemStack stack) {
    }
}
