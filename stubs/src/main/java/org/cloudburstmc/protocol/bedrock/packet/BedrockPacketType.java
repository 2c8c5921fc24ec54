// Replacement for the CloudburstMC Protocol library (not served here): the packet type a packet reports.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.Locale;

/**
 * This stub uses a record whose name comes from the class name (AddPlayerPacket gives ADD_PLAYER),
 * unlike the library's enum of fixed constants.
 */
public record BedrockPacketType(Class<? extends BedrockPacket> type, String name) {
    private static final ClassValue<BedrockPacketType> TYPES = new ClassValue<>() {
        @Override
        @SuppressWarnings("unchecked")
        protected BedrockPacketType computeValue(Class<?> c) {
            String n = c.getSimpleName();
            if (n.endsWith("Packet") && n.length() > 6) {
                n = n.substring(0, n.length() - 6);
            }
            // "AddEntity" -> "ADD_ENTITY"
            String upper = n.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
            return new BedrockPacketType((Class<? extends BedrockPacket>) c, upper);
        }
    };

    public static BedrockPacketType of(Class<? extends BedrockPacket> type) {
        return TYPES.get(type);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
