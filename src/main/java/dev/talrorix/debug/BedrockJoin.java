package dev.talrorix.debug;

import dev.talrorix.Talrorix;
import dev.talrorix.bridge.ServerDataExt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/**
 * The one place that sets up and performs a Bedrock join from the title screen.
 *
 * <p>The {@link ServerData} is flagged Bedrock through the bridge accessor and the connection
 * goes through the ordinary {@code ConnectScreen} path. If the Bedrock flag cannot be set, the
 * join is refused rather than falling back to a plain Java join.</p>
 */
public final class BedrockJoin {

    private BedrockJoin() {
    }

    /**
     * Starts a Bedrock connection to {@code target} from the current title screen.
     * @param displayName label shown in the server list
     */
    public static void connect(Minecraft mc, DebugProps.Target target, String displayName) {
        // Fresh ServerData per join; nothing from the saved server list is reused.
        ServerData data = new ServerData(displayName, target.address(), ServerData.Type.OTHER);
        // A ClassCastException here means the bridge accessor is absent. The join stops rather
        // than going out as a plain Java connection.
        try {
            ServerDataExt.setBedrock(data, true);
        } catch (ClassCastException e) {
            throw new RigCommand.RigError("ServerData has no Bedrock flag (bridge mixin missing); refusing a plain Java join");
        }
        // rigPacks() only ever returns "accept", "decline" or "prompt". The default branch
        // therefore covers "accept".
        ServerData.ServerPackStatus packs = switch (DebugProps.rigPacks()) {
            case "decline" -> ServerData.ServerPackStatus.DISABLED;
            case "prompt" -> ServerData.ServerPackStatus.PROMPT;
            default -> ServerData.ServerPackStatus.ENABLED;
        };
        data.setResourcePackStatus(packs);

        Talrorix.LOG.info("Talrorix debug: joining Bedrock server {}", target);
        // The parent is a multiplayer screen over a new title screen, which is where the client
        // lands after cancelling or disconnecting.
        ConnectScreen.startConnecting(new JoinMultiplayerScreen(new TitleScreen()), mc,
                ServerAddress.parseString(target.address()), data, false, null);
    }
}
