package dev.talrorix.mixin.ui;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.ui.UiSprites;
import dev.talrorix.ui.server.BedrockServerPing;
import dev.talrorix.ui.server.FeaturedSection;
import dev.talrorix.ui.server.ServerBadge;
import dev.talrorix.ui.server.ServerEdition;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Targets {@code OnlineServerEntry}: index (featured section, swap), the Bedrock badge
 * (visual + narration), and the Bedrock icon for entries without favicon data. */
@Mixin(targets = "net.minecraft.client.gui.screens.multiplayer.ServerSelectionList$OnlineServerEntry")
public abstract class OnlineServerEntryMixin extends ServerSelectionList.Entry {

    @Shadow
    @Final private ServerData serverData;
    @Shadow
    @Final private Minecraft minecraft;
    @Shadow
    @Final private JoinMultiplayerScreen screen;
    @Shadow
    @Final ServerSelectionList this$0;
    @Shadow
    private void refreshStatus() {}

    /** Adjusts the row index for the rows pinned above the user's servers. */
    @WrapOperation(
        method = {"extractContent", "keyPressed", "mouseClicked"},
        at = @At(value = "INVOKE", target = "Ljava/util/List;indexOf(Ljava/lang/Object;)I")
    )
    private int talrorix$serverIndex(List<?> servers, Object server, Operation<Integer> original) {
        // All three vanilla methods use the same indexOf call, so drawing, keys and clicks all see
        // one adjusted index.
        return FeaturedSection.serverIndex(servers, original.call(servers, server));
    }

    /** Keeps swaps in the server block - featured rows and the "Own" header stay pinned. */
    @Inject(method = "swap", at = @At("HEAD"), cancellable = true)
    private void talrorix$swapBelowPinned(int currentIndex, int newIndex, CallbackInfo ci) {
        // The vanilla swap is always skipped. The saved server list is swapped first, then the
        // visible rows through the host, which shifts both indices past the pinned rows.
        ci.cancel();
        screen.getServers().swap(currentIndex, newIndex);
        ((FeaturedSection.Host) this$0).talrorix$swapServers(currentIndex, newIndex);
    }

    /** Re-runs the status ping when a refresh was requested for this entry. */
    @Inject(method = "extractContent", at = @At("HEAD"))
    private void talrorix$refreshAfterFailedPing(GuiGraphicsExtractor gui, int mouseX, int mouseY,
            boolean hovered, float a, CallbackInfo ci) {
        // This runs at HEAD, so a re-ping starts before this frame draws the status. It runs only
        // when takeRefresh reports a pending request.
        if (BedrockServerPing.takeRefresh(serverData)) refreshStatus();
    }

    /** Badge next to the server name. */
    @Inject(method = "extractContent", at = @At("TAIL"))
    private void talrorix$drawBadge(GuiGraphicsExtractor gui, int mouseX, int mouseY,
            boolean hovered, float a, CallbackInfo ci) {
        if (!TalrorixConfig.get().showServerBadge || !ServerEdition.isBedrock(serverData)) return;
        var font = minecraft.font;
        int y = getContentY() + 1;
        // 35 is the 32 px icon plus a 3 px gap. The badge starts 4 px after the server name.
        int x = getContentX() + 35 + font.width(serverData.name) + 4;
        // Left edge of the status text on the first line; the badge stops before it.
        Component status = serverData.state() == ServerData.State.INCOMPATIBLE
            ? serverData.version.copy().withStyle(ChatFormatting.RED) : serverData.status;
        // 15 reserves the 10 px ping icon plus a 5 px margin. Another 5 px separates the status
        // text, and the badge stops 4 px before it.
        int statusRight = getContentRight() - 15 - font.width(status) - 5;
        ServerBadge.draw(gui, font, x, y, statusRight - 4, mouseX, mouseY,
            BedrockServerPing.result(serverData));
    }

    /** Edition appended to the entry narration (the badge is drawn text). */
    @Inject(method = "getNarration", at = @At("RETURN"), cancellable = true)
    private void talrorix$narrateEdition(CallbackInfoReturnable<Component> cir) {
        // Java entries keep their narration unchanged.
        if (!ServerEdition.isBedrock(serverData)) return;
        cir.setReturnValue(Component.empty().append(cir.getReturnValue())
            .append(CommonComponents.NARRATION_SEPARATOR)
            .append(Component.translatableWithFallback(
                "talrorix.ui.server.badge.title", "Bedrock Edition server")));
    }

    /** Bedrock entries without favicon data get the Bedrock server icon. */
    @Inject(method = "extractIcon", at = @At("HEAD"), cancellable = true)
    private void talrorix$bedrockIcon(GuiGraphicsExtractor gui, int x, int y,
            Identifier iconLocation, CallbackInfo ci) {
        // An entry that has favicon bytes keeps the vanilla icon. Only Bedrock entries without
        // them get the sprite.
        if (!ServerEdition.isBedrock(serverData) || serverData.getIconBytes() != null) return;
        gui.blitSprite(RenderPipelines.GUI_TEXTURED, UiSprites.BEDROCK_SERVER, x, y, 32, 32);
        // Cancel only after drawing, so the vanilla icon is not drawn over it.
        ci.cancel();
    }
}
