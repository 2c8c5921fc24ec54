// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.model.player;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public class PlayerModel extends EntityModel<AvatarRenderState> {
    public final ModelPart rightArm;
    public final ModelPart leftArm;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderTypes::entityTranslucent);
        // A missing arm gives an empty part here; the game's model uses getChild, which throws.
        this.rightArm = root.getChildOrEmpty("right_arm");
        this.leftArm = root.getChildOrEmpty("left_arm");
    }
}
