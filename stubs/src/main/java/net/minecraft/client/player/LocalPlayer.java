// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.player;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    private final ClientRecipeBook recipeBook;
    public ClientInput input = new ClientInput();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, ClientRecipeBook recipeBook) {
        super(level);
        this.minecraft = minecraft;
        this.connection = connection;
        this.recipeBook = recipeBook;
    }

    public ClientRecipeBook getRecipeBook() {
        return recipeBook;
    }

    /**
     * No movement happens here, unlike the game.
     */
    public void move(MoverType type, Vec3 movement) {
    }

    public void onUpdateAbilities() {
    }

    /**
     * Empty here; the game animates the arm and sends a swing packet.
     */
    public void swing(InteractionHand hand) {
    }

    public void applyInput() {
        input.tick();
    }

    public void sendOpenInventory() {
    }

    private void updateAutoJump(float xa, float za) {
    }
}
