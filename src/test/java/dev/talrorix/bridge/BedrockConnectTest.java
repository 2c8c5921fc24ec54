package dev.talrorix.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.bedrock.PeerRendezvous;
import dev.talrorix.session.ServerTarget;

import net.minecraft.client.multiplayer.ServerData;

import org.junit.jupiter.api.Test;

/** The connect-screen mixin's branch takes Bedrock entries and leaves Java ones to the game. */
class BedrockConnectTest {

    /** A server-list entry as the game has it once ServerDataMixin is applied (mixins are not applied here). */
    static final class MixedServerData extends ServerData implements ServerDataExt {
        /**
         * Plain fields hold what ServerDataMixin would add, so ServerDataExt's static helpers
         * reach them through the interface methods below.
         */
        private boolean bedrock;
        private PeerRendezvous rendezvous;

        MixedServerData(String name, String ip) {
            super(name, ip, ServerData.Type.OTHER);
        }

        @Override public boolean talrorix$isBedrock() { return bedrock; }
        @Override public void talrorix$setBedrock(boolean bedrock) { this.bedrock = bedrock; }
        @Override public PeerRendezvous talrorix$rendezvous() { return rendezvous; }
        @Override public void talrorix$setRendezvous(PeerRendezvous rendezvous) { this.rendezvous = rendezvous; }
    }

    @Test
    void bedrockEntriesAreTakenAndJavaOnesAreNot() {
        var byAddress = new MixedServerData("Hive", "BEDROCK://geo.hivebedrock.network:19132");
        assertTrue(BedrockConnect.isBedrock(byAddress));
        // the address marked the entry, so the flag now answers on its own (it is what gets saved)
        byAddress.ip = "geo.hivebedrock.network:19132";
        assertTrue(BedrockConnect.isBedrock(byAddress));

        var flagged = new MixedServerData("Friend", "xbox-friend");
        // The address has no scheme, so only the flag set here makes this entry Bedrock.
        ServerDataExt.setBedrock(flagged, true);
        assertTrue(BedrockConnect.isBedrock(flagged));

        var java = new MixedServerData("Java", "mc.example.net:25565");
        assertFalse(BedrockConnect.isBedrock(java));
        assertFalse(ServerDataExt.isBedrock(java));
        assertFalse(BedrockConnect.isBedrock(null));
    }

    @Test
    void bedrockAddressesParseToTargets() {
        assertEquals(new ServerTarget("Hive", "geo.hivebedrock.network", 19132), BedrockAddress.parse("Hive", "Bedrock://Geo.HiveBedrock.Network/"));
        // With an empty name the target is named by the bracketed address, while its host keeps
        // the address without brackets.
        assertEquals(new ServerTarget("[::1]:19140", "::1", 19140), BedrockAddress.parse("", "bedrock://[::1]:19140"));
        assertNull(BedrockAddress.parse("x", "bedrock://host:0"));
        assertNull(BedrockAddress.parse("x", "bedrock://host:notaport"));
        assertNull(BedrockAddress.parse("x", null));
    }
}
