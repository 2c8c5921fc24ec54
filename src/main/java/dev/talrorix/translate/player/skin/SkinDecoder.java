/*
 * Decodes a Bedrock SerializedSkin into a DecodedSkin. decode reads the body and cape pictures
 * through image and decides slim arms from the arm size or the geometry name. A body drawn for a
 * non-standard geometry is remapped onto the standard sheet through SkinGeometry. Finally, the
 * pictures and the slim flag are hashed with SHA-1, so identical results share one hex id.
 */
package dev.talrorix.translate.player.skin;

import dev.talrorix.translate.pack.PackSkins;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

import org.cloudburstmc.protocol.bedrock.data.skin.ImageData;
import org.cloudburstmc.protocol.bedrock.data.skin.SerializedSkin;
import org.jspecify.annotations.Nullable;

/** Turns a Bedrock skin's RGBA pictures into Java skin images. */
public final class SkinDecoder {
    /** Skin and cape pictures larger than this on a side are ignored. */
    private static final int MAX_SIZE = 1024;

    /**
     * A decoded skin: the body laid out as a Java skin sheet, the cape, a content hash
     * (lower-case hex, usable in a texture path) and whether the arms are slim.
     */
    public record DecodedSkin(@Nullable SkinImage body, @Nullable SkinImage cape, String hash, boolean slim) {}

    private SkinDecoder() {}

    public static DecodedSkin decode(SerializedSkin skin) {
        String geometryName = PackSkins.geometryName(skin);
        SkinImage body = image(skin.getSkinData());
        // Either sign marks the skin slim: an arm size of "slim" in any case, or a geometry name
        // containing "customslim" in any case.
        boolean slim = "slim".equalsIgnoreCase(skin.getArmSize())
                || geometryName != null && geometryName.toLowerCase(Locale.ROOT).contains("customslim");
        // A non-standard geometry is remapped onto the standard sheet; an unreadable one keeps the
        // picture as it is.
        if (body != null && !SkinGeometry.isStandard(geometryName)) {
            SkinGeometry.Parsed parsed = SkinGeometry.parse(skin.getGeometryData(), geometryName);
            if (parsed != null) {
                // A parsed geometry can only turn slim on, never off, and remap then receives the
                // combined flag.
                slim |= parsed.slimArms();
                body = SkinGeometry.remap(body, parsed, slim);
            }
        }
        SkinImage cape = image(skin.getCapeData());
        // The hash is taken after remapping, so it describes the picture that will actually be
        // used.
        return new DecodedSkin(body, cape, hash(body, cape, slim), slim);
    }

    /** The picture, or null when it is missing, empty, too large or not 4 bytes a pixel. */
    private static @Nullable SkinImage image(@Nullable ImageData data) {
        // Both sides are checked before their product is formed, so width*height*4 stays at most
        // 1024*1024*4 and cannot overflow.
        if (data == null || data.getWidth() <= 0 || data.getHeight() <= 0
                || data.getWidth() > MAX_SIZE || data.getHeight() > MAX_SIZE) return null;
        byte[] rgba = data.getImage();
        // A 64x64 picture must be exactly 16384 bytes; any other length is rejected rather than
        // padded or cut.
        if (rgba == null || rgba.length != data.getWidth() * data.getHeight() * 4) return null;
        SkinImage image = new SkinImage(data.getWidth(), data.getHeight());
        // Pixel i sits at column i % width and row i / width. The bytes arrive as R, G, B, A and
        // are packed with alpha highest and red lowest.
        for (int i = 0, p = 0; p < rgba.length; i++, p += 4) {
            image.setPixelABGR(i % image.width, i / image.width, ((rgba[p + 3] & 0xFF) << 24)
                    | ((rgba[p + 2] & 0xFF) << 16) | ((rgba[p + 1] & 0xFF) << 8) | (rgba[p] & 0xFF));
        }
        return image;
    }

    private static String hash(@Nullable SkinImage body, @Nullable SkinImage cape, boolean slim) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // A missing picture adds a single 0 byte, so a skin with only a body and one with only
            // a cape hash differently.
            for (SkinImage image : new SkinImage[] {body, cape}) {
                if (image == null) {
                    digest.update((byte) 0);
                    continue;
                }
                // The size is hashed before the pixels, so a 64x32 and a 32x64 picture with the
                // same pixel values give different hashes.
                ByteBuffer bytes = ByteBuffer.allocate(8 + image.width * image.height * 4)
                        .putInt(image.width).putInt(image.height);
                for (int y = 0; y < image.height; y++) {
                    for (int x = 0; x < image.width; x++) bytes.putInt(image.getPixelABGR(x, y));
                }
                digest.update(bytes.array());
            }
            digest.update((byte) (slim ? 1 : 0));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-1, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
