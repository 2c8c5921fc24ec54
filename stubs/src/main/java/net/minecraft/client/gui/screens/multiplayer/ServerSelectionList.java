// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.server.LanServer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public class ServerSelectionList extends ObjectSelectionList<ServerSelectionList.Entry> {
    private final JoinMultiplayerScreen screen;
    private final List<OnlineServerEntry> onlineServers = new ArrayList<>();
    private final List<NetworkServerEntry> networkServers = new ArrayList<>();

    public ServerSelectionList(JoinMultiplayerScreen screen, Minecraft minecraft, int width, int height, int y,
            int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
        this.screen = screen;
    }

    private void refreshEntries() {
        List<Entry> entries = new ArrayList<>(onlineServers);
        entries.addAll(networkServers);
        replaceEntries(entries);
    }

    @Override
    public void setSelected(@Nullable Entry entry) {
        super.setSelected(entry);
        screen.onSelectedChange();
    }

    public void updateOnlineServers(ServerList servers) {
        onlineServers.clear();
        for (int i = 0; i < servers.size(); i++) onlineServers.add(new OnlineServerEntry(screen, servers.get(i)));
        refreshEntries();
    }

    public void updateNetworkServers(List<LanServer> servers) {
        networkServers.clear();
        for (LanServer server : servers) networkServers.add(new NetworkServerEntry(screen, server));
        refreshEntries();
    }

    @Override
    public int getRowWidth() {
        return 305;
    }

    public abstract static class Entry extends ObjectSelectionList.Entry<Entry> {
        protected boolean matches(Entry other) {
            return other == this;
        }
    }

    public class OnlineServerEntry extends Entry {
        private final JoinMultiplayerScreen screen;
        private final Minecraft minecraft;
        private final ServerData serverData;

        protected OnlineServerEntry(JoinMultiplayerScreen screen, ServerData serverData) {
            this.screen = screen;
            this.serverData = serverData;
            this.minecraft = Minecraft.getInstance();
        }

        public ServerData getServerData() {
            return serverData;
        }

        private void refreshStatus() {
            serverData.setState(ServerData.State.INITIAL);
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
                float partialTick) {
            if (serverData.state() == ServerData.State.INITIAL) {
                serverData.setState(ServerData.State.PINGING);
                try {
                    // Pings directly on the calling thread with empty callbacks; the game hands
                    // the ping to a background thread pool, and its callbacks refresh the list.
                    screen.getPinger().pingServer(serverData, () -> { }, () -> { }, null);
                } catch (java.net.UnknownHostException e) {
                    serverData.setState(ServerData.State.UNREACHABLE);
                }
            }
            int index = ServerSelectionList.this.children().indexOf(this);
            if (index < 0) return;
            // The only drawing here is this icon call, and extractIcon is empty; the game's entry
            // draws the server's name, MOTD, ping and icon.
            extractIcon(graphics, getContentX(), getContentY(), Identifier.withDefaultNamespace("textures/misc/unknown_server.png"));
        }

        protected void extractIcon(GuiGraphicsExtractor graphics, int x, int y, Identifier icon) {
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            int index = ServerSelectionList.this.children().indexOf(this);
            // Only the selection keys are handled; the game's entry also moves the server up or
            // down with Shift and the arrow keys.
            if (event.isSelection()) {
                screen.joinSelectedServer();
                return true;
            }
            return super.keyPressed(event);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            int index = ServerSelectionList.this.children().indexOf(this);
            ServerSelectionList.this.setSelected(this);
            if (doubleClick) screen.joinSelectedServer();
            return true;
        }

        private void swap(int currentIndex, int newIndex) {
            screen.getServers().swap(currentIndex, newIndex);
            ServerSelectionList.this.updateOnlineServers(screen.getServers());
        }

        @Override
        public Component getNarration() {
            return Component.translatable("narrator.select", serverData.name);
        }
    }

    public static class NetworkServerEntry extends Entry {
        private final JoinMultiplayerScreen screen;
        protected final Minecraft minecraft;
        protected final LanServer serverData;

        protected NetworkServerEntry(JoinMultiplayerScreen screen, LanServer serverData) {
            this.screen = screen;
            this.serverData = serverData;
            this.minecraft = Minecraft.getInstance();
        }

        public LanServer getServerData() {
            return serverData;
        }

        /**
         * Draws nothing; the game's entry shows the LAN server's title and MOTD.
         */
        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
                float partialTick) {
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            if (doubleClick) join();
            return true;
        }

        public void join() {
            screen.join(new ServerData(serverData.getMotd(), serverData.getAddress(), ServerData.Type.LAN));
        }

        private Component getServerNarration() {
            return Component.translatable("narrator.select", Component.literal(serverData.getMotd()));
        }

        @Override
        public Component getNarration() {
            return getServerNarration();
        }
    }
}
