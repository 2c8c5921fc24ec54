package dev.talrorix.translate.pack.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * The vanilla player model with extra per-arm position offsets applied while an arm swing is in
 * progress.
 */
public final class BedrockPlayerModel extends PlayerModel {
    private final float rightArmX;
    private final float rightArmZ;
    private final float leftArmX;
    private final float leftArmZ;

    public BedrockPlayerModel(ModelPart root, boolean slim) {
        super(root, slim);
        // The initial X and Z offsets are read once here. Each swinging frame places the arm
        // relative to them, replacing whatever the vanilla setup left on the arm.
        rightArmX = this.rightArm.getInitialPose().x();
        rightArmZ = this.rightArm.getInitialPose().z();
        leftArmX = this.leftArm.getInitialPose().x();
        leftArmZ = this.leftArm.getInitialPose().z();
    }

    /**
     * Runs the vanilla setup, then, while a swing is active, places both arms at their initial
     * offsets plus an X offset scaled by {@code ageScale}.
     */
    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);

        // Both a positive swing value and a current swing are required. Example: ageScale 0.5
        // moves the right arm 2.5 past its initial X and the left arm 2.5 the other way.
        if (state.swingAnimation > 0.0F && state.currentSwing != null) {
            float progress = state.ageScale;
            rightArm.x = rightArmX + (5.0F * progress);
            rightArm.z = rightArmZ;
            leftArm.x = leftArmX - (5.0F * progress);
            leftArm.z = leftArmZ;
        }
    }
}
