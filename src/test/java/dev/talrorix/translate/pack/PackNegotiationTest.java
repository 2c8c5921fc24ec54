/*
 * Runs a whole resource-pack handshake from offer to cached archive. An offer packet goes into
 * PackNegotiation, and the test pumps the client task queue until the pack prompt appears, then
 * clicks its Download button. It then hands over the downloaded archive and the server's stack
 * packet. The loaded PackContent is checked, then turned by SessionPackBuilder into a Java-side
 * pack whose model file, metadata, lazily loaded texture and hash are inspected. Process-wide
 * state (the game folder and the cache cap) is swapped for the test and put back in the finally
 * block.
 */
package dev.talrorix.translate.pack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.TestSession;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.resources.Identifier;

import org.cloudburstmc.protocol.bedrock.packet.ResourcePackStackPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePacksInfoPacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackNegotiationTest {
    /**
     * Fixed id written into the manifest header and used again in the offer and stack entries, so
     * the negotiation can tie the downloaded archive to what was offered and stacked.
     */
    private static final UUID PACK = UUID.fromString("2b5e3c7a-1111-4222-8333-444455556666");

    /** A small Bedrock resource pack: manifest, English texts, an item texture table and its 16x16 texture. */
    private static byte[] packZip() throws Exception {
        // One pixel at (3, 4) gets a distinct opaque colour and the rest stay zero, so the later
        // read of the built texture proves the image passed through PNG encoding, pack building
        // and the lazy loader unchanged.
        BufferedImage ruby = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        ruby.setRGB(3, 4, 0xFFCC1122);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(ruby, "png", png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The header uuid must equal PACK and its name is what the offer reports once loaded;
            // the module uuid is random on every run and nothing checks it.
            put(zip, "manifest.json", ("{\"format_version\":2,\"header\":{\"name\":\"Ruby Pack\",\"uuid\":\"" + PACK
                    + "\",\"version\":[1,0,0]},\"modules\":[{\"type\":\"resources\",\"uuid\":\"" + UUID.randomUUID()
                    + "\",\"version\":[1,0,0]}]}").getBytes(StandardCharsets.UTF_8));
            put(zip, "texts/en_US.lang", "item.ruby.name=Ruby\n".getBytes(StandardCharsets.UTF_8));
            // The texture table maps the short name "ruby" to a path without extension; the PNG is
            // stored at that path plus ".png", and the test later expects exactly this one path
            // under "ruby".
            put(zip, "textures/item_texture.json",
                    "{\"texture_data\":{\"ruby\":{\"textures\":\"textures/items/ruby\"}}}".getBytes(StandardCharsets.UTF_8));
            put(zip, "textures/items/ruby.png", png.toByteArray());
        }
        return bytes.toByteArray();
    }

    /**
     * Each entry is opened, written and closed before the next one starts, as ZipOutputStream
     * requires.
     */
    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    @Test
    void anOfferedPackIsAcceptedReadAndBuiltIntoTheSessionPack(@TempDir Path game) throws Exception {
        TestSession test = new TestSession();
        Minecraft minecraft = Minecraft.getInstance();
        // Both values are global and are read by other tests, so they are saved here and restored
        // in the finally block.
        Path oldGame = FabricLoader.getInstance().getGameDir();
        long oldCap = TalrorixConfig.get().packCacheMegabytes;
        // The pack cache is rebuilt in the test's game folder (a changed cap makes a fresh one).
        FabricLoader.setGameDir(game);
        TalrorixConfig.get().packCacheMegabytes = 1234;
        try {
            byte[] zip = packZip();
            ResourcePacksInfoPacket info = new ResourcePacksInfoPacket();
            ResourcePacksInfoPacket.Entry entry = new ResourcePacksInfoPacket.Entry();
            entry.setPackId(PACK);
            entry.setPackVersion("1.0.0");
            // The declared size is the real archive length; the cache lookups at the end key on
            // the same length.
            entry.setPackSize(zip.length);
            info.getResourcePackInfos().add(entry);

            PackNegotiation negotiation = new PackNegotiation(test.session);
            // The returned future completes only once the player has answered the prompt, so it
            // cannot be joined before the click below.
            CompletableFuture<Set<UUID>> chosen = negotiation.choose(test.session.target(), info);
            // The policy asks the player on the client thread; the player accepts the download.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // runTasks drains work queued for the client thread, which is where the prompt screen
            // gets set; the short sleep keeps the loop from spinning. If time runs out, screen()
            // is null and the assertNotNull below fails with its message.
            while (!(minecraft.gui.screen() instanceof PackPromptScreen) && System.nanoTime() < deadline) {
                minecraft.runTasks();
                Thread.sleep(5);
            }
            PackPromptScreen prompt = (PackPromptScreen) minecraft.gui.screen();
            assertNotNull(prompt, "no pack prompt was shown");
            // The accept button is found by its label starting with "Download"; orElseThrow fails
            // the test if no such button exists.
            Button accept = prompt.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                    .filter(b -> b.getMessage().getString().startsWith("Download")).findFirst().orElseThrow();
            // The click must both complete the future with the offered id and close the screen, as
            // the next three assertions check.
            accept.onClick(new MouseButtonEvent(0, 0, new MouseButtonInfo(0, 0)), false);
            assertEquals(Set.of(PACK), chosen.get(10, TimeUnit.SECONDS));
            assertEquals(PackPolicy.Decision.ACCEPTED, negotiation.decision());
            assertNull(minecraft.gui.screen());

            // The connection hands over the download and the server's stack.
            negotiation.downloaded(entry, zip);
            // The stack names the pack by its string id and the same version as the offer, so it
            // matches the downloaded entry.
            ResourcePackStackPacket stack = new ResourcePackStackPacket();
            ResourcePackStackPacket.Entry top = new ResourcePackStackPacket.Entry();
            top.setPackId(PACK.toString());
            top.setPackVersion("1.0.0");
            top.setSubPackName("");
            stack.getResourcePacks().add(top);
            negotiation.stack(info, stack);
            // loading() completes once the stack has been applied to the downloaded archive; it is
            // bounded at twenty seconds.
            PackContent content = negotiation.loading().get(20, TimeUnit.SECONDS);

            PackNegotiation.Offer offer = negotiation.offers().getFirst();
            assertEquals(PackNegotiation.Status.LOADED, offer.status);
            assertEquals("Ruby Pack", offer.name);
            assertEquals(1, content.stack.topToBottom().size());
            assertEquals("Ruby", content.lang.get("item.ruby.name"));
            assertEquals(List.of("textures/items/ruby"), content.itemTextures.get("ruby"));

            SessionPackBuilder.Result built = SessionPackBuilder.build(content, 1f);
            Identifier model = built.itemModels().get("ruby");
            assertNotNull(model, built.itemModels().toString());
            // The model file's path is built from the identifier's path under
            // assets/talrorix/models/item.
            assertTrue(built.files().containsKey("assets/talrorix/models/item/" + model.getPath() + ".json"));
            assertTrue(built.files().containsKey("pack.mcmeta"));
            // The first lazy file is taken on the basis that the ruby texture is the only one; its
            // loader yields the PNG bytes that are decoded below.
            SessionPackBuilder.LazyFile icon = built.lazy().values().iterator().next();
            BufferedImage drawn = ImageIO.read(new ByteArrayInputStream(icon.loader().get()));
            assertEquals(0xFFCC1122, drawn.getRGB(3, 4));
            assertEquals(64, built.hash().length());

            // The download was kept in the cache for this server.
            String origin = PackCache.origin(test.session.target().host(), test.session.target().port());
            while (!PackCache.get().contains(PACK, "1.0.0", zip.length, origin) && System.nanoTime() < deadline) {
                Thread.sleep(5);
            }
            assertArrayEquals(zip, PackCache.get().load(PACK, "1.0.0", zip.length, origin));
            // Confirms the cache was rebuilt under the temporary game folder rather than the real
            // one.
            assertTrue(PackCache.get().dir().startsWith(game));
        } finally {
            // Clears any screen left open in case the test failed before the prompt closed.
            minecraft.gui.setScreen(null);
            TalrorixConfig.get().packCacheMegabytes = oldCap;
            FabricLoader.setGameDir(oldGame);
        }
    }
}
