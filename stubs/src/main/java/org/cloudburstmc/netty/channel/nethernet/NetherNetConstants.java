// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.nethernet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class NetherNetConstants {
    private static final byte[] DISCOVERY_KEY;

    static {
        try {
            DISCOVERY_KEY = MessageDigest.getInstance("SHA-256").digest(
                    ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0xdeadbeefL).array());
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private NetherNetConstants() {
    }

    /** A signaling message: {@code TYPE connectionId payload}. */
    public record Signal(String type, String connectionId, String payload) {
    }

    public static Signal parseSignal(String data) {
        if (data == null) {
            return null;
        }
        String[] parts = data.split(" ", 3);
        return parts.length < 2 ? null : new Signal(parts[0], parts[1], parts.length == 3 ? parts[2] : "");
    }

    public static String buildSignalConnectResponse(String connectionId, String sdp) {
        return "CONNECTRESPONSE " + connectionId + " " + sdp;
    }

    /** HMAC-SHA256 checksum, then AES-ECB of the length-prefixed packet. */
    public static byte[] encryptDiscoveryPacket(ByteBuf packet) throws GeneralSecurityException {
        ByteBuf framed = Unpooled.buffer(packet.readableBytes() + 2);
        framed.writeShortLE(packet.readableBytes() + 2).writeBytes(packet, packet.readerIndex(), packet.readableBytes());
        byte[] plain = ByteBufUtil.getBytes(framed);
        framed.release();
        byte[] checksum = mac().doFinal(plain);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(plain);
        byte[] out = new byte[checksum.length + encrypted.length];
        System.arraycopy(checksum, 0, out, 0, checksum.length);
        System.arraycopy(encrypted, 0, out, checksum.length, encrypted.length);
        return out;
    }

    /** The packet after its length prefix, or null when the checksum does not match. */
    public static ByteBuf decryptDiscoveryPacket(ByteBuf data) throws GeneralSecurityException {
        if (data.readableBytes() < 32 + 16) {
            return null;
        }
        byte[] checksum = new byte[32];
        data.readBytes(checksum);
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(ByteBufUtil.getBytes(data));
        if (!MessageDigest.isEqual(checksum, mac().doFinal(plain)) || plain.length < 2) {
            return null;
        }
        return Unpooled.wrappedBuffer(plain, 2, plain.length - 2);
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(DISCOVERY_KEY, "AES"));
        return cipher;
    }

    private static Mac mac() throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(DISCOVERY_KEY, "HmacSHA256"));
        return mac;
    }
}
