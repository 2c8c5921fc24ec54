/*
 * Takes over drawing, joining and narration for LAN rows whose server is a BedrockLanServer, and
 * leaves every other LAN row to the vanilla code. Each of the three injections first checks the
 * type of the shadowed serverData and returns at once for non-Bedrock rows. All three read the one
 * ping result from bedrock.result(). The second text line comes from talrorix$detail, which both
 * drawing and narration use. Joining turns the row into a LAN ServerData that is flagged as
 * Bedrock and passes it to the screen.
 */
package dev.talrorix.mixin.ui;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.bedrock.BedrockPinger;
import dev.talrorix.bridge.ServerDataExt;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.ui.UiSprites;
import dev.talrorix.ui.server.BedrockFormatting;
import dev.talrorix.ui.server.BedrockLanServer;
import dev.talrorix.ui.server.BedrockServerPing;
import dev.talrorix.ui.server.ServerBadge;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.server.LanServer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** {@code NetworkServerEntry} is the LAN-world row;
 * we replace its body and join behaviour for Bedrock LAN worlds. */
@Mixin(ServerSelectionList.NetworkServerEntry.class)
public abstract class NetworkServerEntryMixin extends ServerSelectionList.Entry {

    @Shadow @Final private JoinMultiplayerScreen screen;
    @Shadow @Final protected Minecraft minecraft;
    @Shadow @Final protected LanServer serverData;

    /**
     * Runs at HEAD and cancels for Bedrock rows, so none of the vanilla row drawing runs and this
     * method also draws the icon.
     */
    @Inject(method = "extractContent", at = @At("HEAD"), cancellable = true)
    private void talrorix$drawBedrockLanEntry(GuiGraphicsExtractor gui, int mouseX, int mouseY,
            boolean hovered, float a, CallbackInfo ci) {
        if (!(serverData instanceof BedrockLanServer bedrock)) return;
        ci.cancel();

        var r = bedrock.result();
        var font = minecraft.font;
        int x = getContentX(), y = getContentY();
        // The text column starts after the 32-pixel icon plus a 3-pixel gap: content x 10 puts
        // text at 45.
        int textX = x + 32 + 3;

        gui.blitSprite(RenderPipelines.GUI_TEXTURED, UiSprites.BEDROCK_SERVER, x, y, 32, 32);

        // The ping bars are 10 pixels wide and sit 5 pixels inside the right edge: right edge 300
        // gives pingX 285.
        int pingX = getContentRight() - 10 - 5;
        gui.blitSprite(RenderPipelines.GUI_TEXTURED, UiSprites.pingBars(r.latencyMs()), pingX, y, 10, 8);
        // A negative value in either field gives an empty count, so nothing is drawn in that spot.
        Component count = (r.players() >= 0 && r.maxPlayers() >= 0)
            ? ServerStatusPinger.formatPlayerCount(r.players(), r.maxPlayers()) : Component.empty();
        // The count is right-aligned 5 pixels left of the bars: pingX 285 and count width 30 give
        // countX 250.
        int countX = pingX - font.width(count) - 5;
        gui.text(font, count, countX, y + 1, 0xFF808080);

        var title = BedrockFormatting.format(r.motd());
        // Keeps only the first wrapped line that fits before the count, with a floor of 20 pixels.
        // textX 45 and countX 250 allow 201 pixels. orElse covers a split that returns no lines.
        var trimmedTitle = font.split(title, Math.max(20, countX - 4 - textX))
            .stream().findFirst().orElse(FormattedCharSequence.EMPTY);
        gui.text(font, trimmedTitle, textX, y + 1, 0xFFFFFFFF);
        if (TalrorixConfig.get().showServerBadge) {
            // The badge starts 4 pixels after the visible title and must stop 4 pixels before the
            // count.
            ServerBadge.draw(gui, font, textX + font.width(trimmedTitle) + 4, y + 1,
                countX - 4, mouseX, mouseY, r);
        }

        Component detail = talrorix$detail(r);
        // Clips the detail to the width beside the icon column, then reorders it for display so
        // right-to-left text renders correctly.
        gui.text(font,
            Language.getInstance().getVisualOrder(font.substrByWidth(detail, getContentWidth() - 32 - 3)),
            textX, y + 12, 0xFF808080);
        // Follows the player's hide-server-address option, the same as the third line of vanilla
        // rows.
        Component address = minecraft.options.hideServerAddress
            ? Component.translatable("selectServer.hiddenAddress") : Component.literal(serverData.getAddress());
        gui.text(font, address, textX, y + 12 + 11, 0xFF808080);

        // The hover box matches the 10x8 ping sprite, with its edges inclusive.
        if (mouseX >= pingX && mouseX <= pingX + 10 && mouseY >= y && mouseY <= y + 8) {
            gui.setTooltipForNextFrame(Component.translatable("multiplayer.status.ping", r.latencyMs()), mouseX, mouseY);
        }
    }

    @Inject(method = "join", at = @At("HEAD"), cancellable = true)
    private void talrorix$joinAsBedrock(CallbackInfo ci) {
        if (!(serverData instanceof BedrockLanServer bedrock)) return;
        ci.cancel();
        DebugStats.inc("frontend.lanJoins");
        String motd = BedrockFormatting.strip(bedrock.result().motd());
        // If the stripped MOTD is blank, the address is used as the display name.
        var data = new ServerData(motd.isBlank() ? serverData.getAddress() : motd,
            serverData.getAddress(), ServerData.Type.LAN);
        // The Bedrock flag is set before screen.join, so the join receives an entry already marked
        // Bedrock.
        ServerDataExt.setBedrock(data, true);
        screen.join(data);
    }

    /**
     * Runs at RETURN and replaces the vanilla narration entirely, rather than appending to it.
     */
    @Inject(method = "getServerNarration", at = @At("RETURN"), cancellable = true)
    private void talrorix$narrateBedrock(CallbackInfoReturnable<Component> cir) {
        if (!(serverData instanceof BedrockLanServer bedrock)) return;
        cir.setReturnValue(Component.empty()
            .append(Component.translatableWithFallback("talrorix.ui.lan.title", "Bedrock LAN world"))
            .append(" ").append(BedrockFormatting.strip(bedrock.result().motd())).append(", ")
            .append(talrorix$detail(bedrock.result())));
    }

    /** Sub-MOTD, gamemode, and version (red when the protocol isn't compatible). */
    @Unique
    private static Component talrorix$detail(BedrockPinger.PingResult r) {
        // Each part is prefixed with " - " only when the text built so far is non-empty. For
        // example, sub "Hi", mode "Survival" and version "1.21" give "Hi - Survival - Bedrock
        // 1.21", while a blank sub gives "Survival - Bedrock 1.21".
        MutableComponent detail = Component.empty();
        String sub = BedrockFormatting.strip(r.subMotd());
        if (!sub.isBlank()) detail.append(sub);
        if (r.gameMode() != null && !r.gameMode().isBlank()) {
            if (!detail.getString().isEmpty()) detail.append(" - ");
            detail.append(r.gameMode());
        }
        // Turns a null or blank version into an empty string, so the single isEmpty check below
        // covers all three cases.
        String version = r.version() != null && !r.version().isBlank()
            ? r.version() : "";
        if (!version.isEmpty()) {
            if (!detail.getString().isEmpty()) detail.append(" - ");
            var versionText = Component.translatableWithFallback("talrorix.ui.server.version", "Bedrock %s", version);
            detail.append(BedrockServerPing.isCompatible(r.protocol()) ? versionText : versionText.withStyle(ChatFormatting.RED));
        }
        return detail;
    }
}
