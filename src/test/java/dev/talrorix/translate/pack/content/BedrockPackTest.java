/*
 * Checks how BedrockPack.open finds a pack inside an archive. A single nested .mcpack is
 * unwrapped, a manifest one folder down becomes the pack root, and a sub-pack chosen by display
 * name shadows the base files. Archives with no manifest, or with two nested candidates, are
 * refused with an IOException.
 */
package dev.talrorix.translate.pack.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class BedrockPackTest {

    private static byte[] zip(String... namesAndTexts) throws IOException {
        return zip(new byte[0][], namesAndTexts);
    }

    /**
     * Names and texts alternate, so an odd count throws ArrayIndexOutOfBoundsException; nested
     * archives are added after the text entries as inner0.mcpack, inner1.mcpack and so on.
     */
    private static byte[] zip(byte[][] nested, String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            for (int i = 0; i < nested.length; i++) {
                zip.putNextEntry(new ZipEntry("inner" + i + ".mcpack"));
                zip.write(nested[i]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void wrappersFoldersAndSubPacksAreResolvedAndAPackWithoutManifestIsRefused() throws IOException {
        UUID id = UUID.randomUUID();
        String manifest = "{\"header\":{\"name\":\"Deep\",\"uuid\":\"" + id + "\",\"version\":[2,1,0]},"
                + "\"subpacks\":[{\"folder_name\":\"hd\",\"name\":\"High\"}]}";
        byte[] inner = zip("Deep Pack/manifest.json", manifest,
                "Deep Pack/texts/en_US.lang", "a=base",
                "Deep Pack/subpacks/hd/texts/en_US.lang", "a=high");
        // One archive wrapped in another, its manifest one folder down, the "High" sub-pack chosen by name.
        BedrockPack pack = BedrockPack.open(zip(new byte[][] {inner}), "", "", "High", null, "0.0.0");
        assertEquals(id, pack.id);
        assertEquals("Deep", pack.name);
        assertEquals("2.1.0", pack.version);
        assertEquals("hd", pack.subPack);
        // Asking for "TEXTS/en_US.lang" still finds texts/en_US.lang, so path case is ignored, and
        // the sub-pack's copy wins over the base one.
        assertEquals("a=high", new String(pack.read("TEXTS/en_US.lang"), StandardCharsets.UTF_8));
        // Without a sub-pack name, the same inner archive serves the base file.
        assertEquals("a=base", new String(BedrockPack.open(inner, "", "", null, null, "0").read("texts/en_US.lang"),
                StandardCharsets.UTF_8));

        assertThrows(IOException.class, () -> BedrockPack.open(zip("texts/en_US.lang", "a=b"), "", "", null, id, "1"));
        // Two nested archives give no single pack to choose, so this is refused too.
        assertThrows(IOException.class, () -> BedrockPack.open(zip(new byte[][] {inner, inner}), "", "", null, id, "1"));
    }
}
