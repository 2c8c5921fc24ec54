package dev.talrorix.mixin.ui;

import dev.talrorix.bedrock.BedrockPinger;
import dev.talrorix.ui.server.BedrockLanList;
import dev.talrorix.ui.server.BedrockLanServer;

import java.util.List;

import net.minecraft.client.server.LanServer;
import net.minecraft.client.server.LanServerDetection;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Lets Bedrock LAN worlds into the list behind the multiplayer screen's LAN
 * entries, so they are shown alongside the Java ones.
 *
 * <p>Bedrock answers are offered into this list and refreshed by address; old
 * Bedrock entries are dropped once they have not been seen for long enough.
 */
@Mixin(LanServerDetection.LanServerList.class)
public abstract class LanServerListMixin implements BedrockLanList {

  @Shadow
  @Final
  private List<LanServer> servers;

  /** Marks the list as changed, so the screen picks up the new entries. */
  @Shadow
  private boolean isDirty;

  /**
   * Keyed on the address, which bundles host and port: two Bedrock worlds on one
   * host on different ports are two servers.
   */
  @Override
  public void talrorix$offerBedrock(final BedrockPinger.PingResult result) {
    final String address = BedrockLanServer.address(result.host(), result.port());
    // Offers and expiry both lock the list object, so they never change the servers list at the
    // same time.
    synchronized (this) {
      for (final LanServer server : this.servers) {
        if (server.getAddress().equals(address)) {
          // A Java LAN entry already at this address is kept as it is, and no Bedrock entry is
          // added beside it.
          if (server instanceof final BedrockLanServer bedrock) {
            bedrock.update(result);
          }
          return;
        }
      }
      this.servers.add(new BedrockLanServer(result));
      // The list is marked dirty only when an entry is added; refreshing an existing entry in
      // place leaves the flag alone.
      this.isDirty = true;
    }
  }

  @Override
  public boolean talrorix$expireBedrock(final long maxAgeMs) {
    final long now = Util.getMillis();
    synchronized (this) {
      // Only Bedrock entries expire, and the age check is inclusive: with maxAgeMs 5000, an entry
      // last seen exactly 5000 ms ago is removed.
      final boolean removed = this.servers.removeIf(server ->
          server instanceof final BedrockLanServer bedrock
              && (now - bedrock.lastSeen()) >= maxAgeMs);
      if (removed) {
        this.isDirty = true;
      }
      return removed;
    }
  }
}
