// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty.codec.encryption;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.cloudburstmc.protocol.bedrock.netty.BedrockBatchWrapper;

/**
 * Encrypts each outgoing batch with the handshake cipher after appending an 8-byte checksum:
 * SHA-256 of the send counter (long LE), the payload and the key.
 */
public class BedrockEncryptionEncoder extends MessageToMessageEncoder<BedrockBatchWrapper> {
    private final SecretKey key;
    private final Cipher cipher;
    private long counter;

    public BedrockEncryptionEncoder(SecretKey key, Cipher cipher) {
        this.key = key;
        this.cipher = cipher;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, BedrockBatchWrapper msg, List<Object> out) throws Exception {
        ByteBuf payload = msg.getCompressed();
        byte[] plain = new byte[payload.readableBytes() + 8];
        payload.getBytes(payload.readerIndex(), plain, 0, payload.readableBytes());
        byte[] checksum = checksum(counter++, plain, payload.readableBytes(), key);
        System.arraycopy(checksum, 0, plain, payload.readableBytes(), 8);
        byte[] encrypted = cipher.update(plain);
        msg.setCompressed(ctx.alloc().buffer(encrypted.length).writeBytes(encrypted));
        out.add(msg.retain());
    }

    static byte[] checksum(long counter, byte[] data, int length, SecretKey key) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < 8; i++) {
            digest.update((byte) (counter >>> (8 * i)));
        }
        digest.update(data, 0, length);
        digest.update(key.getEncoded());
        return digest.digest();
    }
}
