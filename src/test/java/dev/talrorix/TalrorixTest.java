/*
 * Starts the example host in a separate JVM twice, once on an empty game folder and once on a
 * folder laid out as Aquifer left it, and checks each start's merged log. start() launches a host
 * and collects its log, and assertStarted() checks that log for a clean start. The test then
 * checks what the second start moved or converted: the click limit setting, the accounts file and
 * the packs folder.
 */
package dev.talrorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.bedrock.login.BedrockJwt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TalrorixTest {
    /**
     * Init steps whose "Talrorix <step> init failed" line must be absent from every start's log.
     */
    private static final List<String> STEPS =
            List.of("legacy", "config", "data", "accounts", "bridge", "ui", "social", "debug");

    @TempDir
    Path fresh;
    @TempDir
    Path upgraded;

    @Test
    void startsOnAnEmptyGameFolderAndOnAnAquiferOne() throws Exception {
        String log = start(fresh);
        assertStarted(log);
        assertTrue(Files.isRegularFile(fresh.resolve("config/talrorix/talrorix.json")), log);

        Path old = Files.createDirectories(upgraded.resolve("config/aquifer"));
        Files.writeString(old.resolve("aquifer.json"), "{\"clickCpsLimit\": 14}");
        // A real key pair, encoded as the mod encodes it, so the old record reads as a usable
        // offline account and the start can report it as loaded.
        KeyPair keys = BedrockJwt.generateKeyPair();
        UUID id = UUID.randomUUID();
        Files.writeString(old.resolve("accounts.json"), """
                {"version":1,"selected":"%s","accounts":[{"type":"offline","id":"%s","name":"Alex","publicKey":"%s","privateKey":"%s"}]}"""
                .formatted(id, id, BedrockJwt.encodePublicKey(keys.getPublic()), BedrockJwt.encodePrivateKey(keys.getPrivate())));
        Files.createDirectories(upgraded.resolve("aquifer/bedrock-packs"));

        log = start(upgraded);
        assertStarted(log);
        assertTrue(log.contains("Loaded 1 Bedrock account(s)"), log);
        // Both old locations must be gone after the start, so the old files were moved rather than
        // left beside the new ones.
        assertFalse(Files.exists(old), log);
        assertFalse(Files.exists(upgraded.resolve("aquifer")), log);
        assertTrue(Files.isDirectory(upgraded.resolve("talrorix/bedrock-packs")), log);
        Path config = upgraded.resolve("config/talrorix");
        // 14 was written to the old aquifer.json, so reading 14 back here shows the setting
        // survived the move.
        assertEquals(14, TalrorixConfig.read(config.resolve("talrorix.json")).clickCpsLimit);
        assertTrue(Files.readString(config.resolve("accounts.json")).contains(id.toString()));
    }

    private static void assertStarted(String log) {
        for (String step : STEPS) {
            assertFalse(log.contains("Talrorix " + step + " init failed"), log);
        }
        assertTrue(log.contains("Talrorix data loaded"), log);
        assertFalse(log.contains("failed to load"), log);
        // Any logged error counts as a failed start, even one that no init step names.
        assertFalse(log.contains("] ERROR "), log);
        assertTrue(log.contains("Talrorix 1.0.0 ready"), log);
        // 40 matches the tick count that start() passes to the host.
        assertTrue(log.contains("Stopped after 40 ticks"), log);
    }

    /**
     * Runs the example host on {@code gameDir} for 40 ticks (2 s) and returns its log. Each start gets
     * its own JVM, as the README starts it: the mod's start keeps process-wide state (data loads once
     * per process, listeners stay registered), so two starts cannot share the test JVM.
     */
    private static String start(Path gameDir) throws Exception {
        Path out = Files.createTempFile("talrorix-start", ".log");
        try {
            // Uses the running JVM's java binary and the test classpath so the host runs against
            // the same build; stderr is merged into one temp file that becomes the returned log.
            Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"),
                    "net.fabricmc.loader.impl.ExampleHost", gameDir.toString(), "40")
                    .directory(gameDir.toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(out.toFile())
                    .start();
            // A host still running after 60 s is killed.
            if (!host.waitFor(60, TimeUnit.SECONDS)) {
                host.destroyForcibly();
            }
            String log = Files.readString(out);
            assertEquals(0, host.exitValue(), log);
            return log;
        } finally {
            Files.deleteIfExists(out);
        }
    }
}
