// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

public class EncodingSettings {
    private final int maxListSize;
    private final int maxByteArraySize;
    private final int maxNetworkNBTSize;
    private final int maxItemNBTSize;
    private final int maxStringLength;

    public EncodingSettings(int maxListSize, int maxByteArraySize, int maxNetworkNBTSize, int maxItemNBTSize, int maxStringLength) {
        this.maxListSize = maxListSize;
        this.maxByteArraySize = maxByteArraySize;
        this.maxNetworkNBTSize = maxNetworkNBTSize;
        this.maxItemNBTSize = maxItemNBTSize;
        this.maxStringLength = maxStringLength;
    }

    public int getMaxListSize() {
        return maxListSize;
    }

    public int getMaxByteArraySize() {
        return maxByteArraySize;
    }

    public int getMaxNetworkNBTSize() {
        return maxNetworkNBTSize;
    }

    public int getMaxItemNBTSize() {
        return maxItemNBTSize;
    }

    public int getMaxStringLength() {
        return maxStringLength;
    }

    public static final EncodingSettings DEFAULT = new EncodingSettings(1500, 1024 * 1024 * 10, 1024 * 1024 * 2, 1024 * 1024 * 2, 1024 * 1024 * 10);
    public static final EncodingSettings CLIENT = new EncodingSettings(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    public static final EncodingSettings SERVER = DEFAULT;
}
