// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.server;

import net.minecraft.util.Util;

public class LanServer {
    private final String motd;
    private final String address;
    private long pingTime;

    public LanServer(String motd, String address) {
        this.motd = motd;
        this.address = address;
        this.pingTime = Util.getMillis();
    }

    public String getMotd() {
        return motd;
    }

    public String getAddress() {
        return address;
    }

    public void updatePingTime() {
        this.pingTime = Util.getMillis();
    }
}
