// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.jspecify.annotations.Nullable;

public class ServerList {
    private final Minecraft minecraft;
    private final List<ServerData> serverList = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * load and save are no-ops in this stub; the game reads and writes servers.dat.
     */
    public void load() {
    }

    public void save() {
    }

    public ServerData get(int index) {
        return serverList.get(index);
    }

    public @Nullable ServerData get(String ip) {
        for (ServerData data : serverList) {
            if (data.ip.equals(ip)) return data;
        }
        return null;
    }

    public void remove(ServerData data) {
        serverList.remove(data);
    }

    public void add(ServerData data, boolean hidden) {
        serverList.add(data);
    }

    public int size() {
        return serverList.size();
    }

    public void swap(int first, int second) {
        ServerData data = serverList.get(first);
        serverList.set(first, serverList.get(second));
        serverList.set(second, data);
    }

    public static void saveSingleServer(ServerData data) {
    }
}
