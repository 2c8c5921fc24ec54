// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.netty.codec.encryption;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.cloudburstmc.protocol.bedrock.netty.BedrockBatchWrapper;

/** Decrypts each incoming batch and checks and strips its 8-byte checksum (see BedrockEncryptionEncoder). */
public class BedrockEncryptionDecoder extends MessageToMessageDecoder<BedrockBatchWrapper> {
    private final SecretKey key;
    private final Cipher cipher;
    private long counter;

    public BedrockEncryptionDecoder(SecretKey key, Cipher cipher) {
        this.key = key;
        this.cipher = cipher;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, BedrockBatchWrapper msg, List<Object> out) throws Exception {
        ByteBuf encrypted = msg.getCompressed();
        byte[] input = new byte[encrypted.readableBytes()];
        encrypted.getBytes(encrypted.readerIndex(), input);
        byte[] plain = cipher.update(input);
        if (plain == null || plain.length < 8) {
            throw new CorruptedFrameException("Encrypted batch is too short");
        }
        int length = plain.length - 8;
        byte[] expected = BedrockEncryptionEncoder.checksum(counter++, plain, length, key);
        if (!MessageDigest.isEqual(Arrays.copyOf(expected, 8), Arrays.copyOfRange(plain, length, plain.length))) {
            throw new CorruptedFrameException("Invalid encrypted batch checksum");
        }
        msg.setCompressed(ctx.alloc().buffer(length).writeBytes(plain, 0, length));
        out.add(msg.retain());
    }
}
