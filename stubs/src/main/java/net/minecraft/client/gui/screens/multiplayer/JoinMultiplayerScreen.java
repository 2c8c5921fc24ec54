// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DirectJoinServerScreen;
import net.minecraft.client.gui.screens.ManageServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import java.util.List;
import net.minecraft.client.server.LanServer;
import net.minecraft.client.server.LanServerDetection;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class JoinMultiplayerScreen extends Screen {
    private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this, 33, 60);
    private final ServerStatusPinger pinger = new ServerStatusPinger();
    private final Screen lastScreen;
    protected ServerSelectionList serverSelectionList;
    private ServerList servers;
    private Button editButton;
    private Button selectButton;
    private Button deleteButton;
    private @Nullable ServerData editingServer;
    private LanServerDetection.@Nullable LanServerList lanServerList;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.translatable("multiplayer.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        servers = new ServerList(minecraft);
        servers.load();
        lanServerList = new LanServerDetection.LanServerList();
        serverSelectionList = new ServerSelectionList(this, minecraft, width, layout.getContentHeight(),
                layout.getHeaderHeight(), 36);
        serverSelectionList.updateOnlineServers(servers);
        layout.addTitleHeader(title, font);
        layout.addToContents(serverSelectionList);
        // This footer has no refresh button, unlike Minecraft's.
        LinearLayout footer = layout.addToFooter(LinearLayout.vertical().spacing(4));
        LinearLayout top = footer.addChild(LinearLayout.horizontal().spacing(4));
        LinearLayout bottom = footer.addChild(LinearLayout.horizontal().spacing(4));
        selectButton = top.addChild(Button.builder(Component.translatable("selectServer.select"),
                button -> joinSelectedServer()).width(100).build());
        top.addChild(Button.builder(Component.translatable("selectServer.direct"), button -> {
            editingServer = new ServerData(Component.translatable("selectServer.defaultName").getString(), "",
                    ServerData.Type.OTHER);
            minecraft.gui.setScreen(new DirectJoinServerScreen(this, this::directJoinCallback, editingServer));
        }).width(100).build());
        top.addChild(Button.builder(Component.translatable("selectServer.add"), button -> {
            editingServer = new ServerData(Component.translatable("selectServer.defaultName").getString(), "",
                    ServerData.Type.OTHER);
            minecraft.gui.setScreen(new ManageServerScreen(this, Component.translatable("manageServer.add.title"),
                    this::addServerCallback, editingServer));
        }).width(100).build());
        editButton = bottom.addChild(Button.builder(Component.translatable("selectServer.edit"), button -> {
            if (serverSelectionList.getSelected() instanceof ServerSelectionList.OnlineServerEntry entry) {
                ServerData data = entry.getServerData();
                editingServer = new ServerData(data.name, data.ip, ServerData.Type.OTHER);
                editingServer.copyNameIconFrom(data);
                minecraft.gui.setScreen(new ManageServerScreen(this, Component.translatable("manageServer.edit.title"),
                        this::editServerCallback, editingServer));
            }
        }).width(74).build());
        deleteButton = bottom.addChild(Button.builder(Component.translatable("selectServer.delete"), button -> {
            if (serverSelectionList.getSelected() instanceof ServerSelectionList.OnlineServerEntry entry) {
                servers.remove(entry.getServerData());
                servers.save();
                serverSelectionList.setSelected(null);
                serverSelectionList.updateOnlineServers(servers);
            }
        }).width(74).build());
        bottom.addChild(Button.builder(CommonComponents.GUI_BACK, button -> onClose()).width(74).build());
        layout.visitWidgets(this::addRenderableWidget);
        repositionElements();
        onSelectedChange();
    }

    @Override
    protected void repositionElements() {
        layout.arrangeElements();
        if (serverSelectionList != null) serverSelectionList.updateSize(width, layout);
    }

    @Override
    public void tick() {
        if (lanServerList != null) {
            List<LanServer> dirty = lanServerList.takeDirtyServers();
            if (dirty != null) serverSelectionList.updateNetworkServers(dirty);
        }
        pinger.tick();
    }

    @Override
    public void removed() {
        pinger.removeAll();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }

    /**
     * Only Escape is handled here, through Screen. Minecraft also refreshes the list on F5 and
     * joins the selected entry on Enter.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        return super.keyPressed(event);
    }

    public boolean isInputCaptured() {
        return false;
    }

    /**
     * When an entry with the same address already exists, nothing is added and that entry is left
     * unchanged. Minecraft instead copies the new name and icon into the existing entry and saves.
     */
    private void addServerCallback(boolean result) {
        if (result && editingServer != null) {
            ServerData existing = servers.get(editingServer.ip);
            if (existing == null) {
                servers.add(editingServer, false);
                servers.save();
            }
            serverSelectionList.setSelected(null);
            serverSelectionList.updateOnlineServers(servers);
        }
        minecraft.gui.setScreen(this);
    }

    /**
     * Only what copyNameIconFrom carries reaches the stored entry, so an edited address is
     * dropped. Minecraft also writes the new address back to the entry.
     */
    private void editServerCallback(boolean result) {
        if (result && editingServer != null
                && serverSelectionList.getSelected() instanceof ServerSelectionList.OnlineServerEntry entry) {
            entry.getServerData().copyNameIconFrom(editingServer);
            servers.save();
            serverSelectionList.updateOnlineServers(servers);
        }
        minecraft.gui.setScreen(this);
    }

    /**
     * This joins editingServer straight away and never stores it. Minecraft first reuses a saved
     * entry with the same address or adds this one as a hidden entry.
     */
    private void directJoinCallback(boolean result) {
        if (result && editingServer != null) {
            join(editingServer);
        } else {
            minecraft.gui.setScreen(this);
        }
    }

    public void joinSelectedServer() {
        ServerSelectionList.Entry entry = serverSelectionList.getSelected();
        if (entry instanceof ServerSelectionList.OnlineServerEntry online) join(online.getServerData());
        else if (entry instanceof ServerSelectionList.NetworkServerEntry network) network.join();
    }

    public void join(ServerData server) {
        ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(server.ip), server, false, null);
    }

    protected void onSelectedChange() {
        boolean selected = serverSelectionList.getSelected() != null;
        selectButton.active = selected;
        boolean online = serverSelectionList.getSelected() instanceof ServerSelectionList.OnlineServerEntry;
        editButton.active = online;
        deleteButton.active = online;
    }

    public ServerStatusPinger getPinger() {
        return pinger;
    }

    public ServerList getServers() {
        return servers;
    }
}
