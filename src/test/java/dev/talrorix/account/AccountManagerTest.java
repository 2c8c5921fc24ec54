/*
 * Tests AccountManager, AccountStore and the sign-in paths against a temporary game folder, with
 * Microsoft and Xbox Live replaced by scripted answers or a loopback HTTP server. The before and
 * after pair gives each test its own folder and also clears the manager's static state, so
 * accounts never carry from one test into the next. The tests cover offline accounts (add, select,
 * remove, save, reload), a saved Microsoft account's refresh, a full sign-in with a failing and
 * then a working Xbox profile, and reading a corrupt or partly unknown file.
 */
package dev.talrorix.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.bedrock.transport.ServiceEndpoints;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.minecraftauth.bedrock.request.MinecraftMultiplayerSessionStartRequest;
import net.raphimc.minecraftauth.msa.model.MsaApplicationConfig;
import net.raphimc.minecraftauth.msa.model.MsaToken;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountManagerTest {
    @TempDir
    Path game;
    /**
     * The game folder from before this test, put back after it.
     */
    private Path previousGame;

    @BeforeEach
    void useTempGameFolder() {
        // FabricLoader's game folder is process-wide, so it is redirected for the test and must be
        // restored in leaveNoAccountsBehind().
        previousGame = FabricLoader.getInstance().getGameDir();
        FabricLoader.setGameDir(game);
    }

    @AfterEach
    void leaveNoAccountsBehind() {
        // Drops any pending save and the accounts this test made.
        AccountManager.load(game.resolve("none.json"));
        FabricLoader.setGameDir(previousGame);
    }

    /**
     * Creates the config directory if needed and returns the accounts file inside it, under this
     * test's game folder.
     */
    private static Path accountsFile() throws Exception {
        return Files.createDirectories(TalrorixConfig.dir()).resolve("accounts.json");
    }

    private static List<String> names(List<? extends Account> accounts) {
        return accounts.stream().map(Account::displayName).toList();
    }

    @Test
    void offlineAccountsAreAddedSelectedRemovedAndSaved() throws Exception {
        Path file = accountsFile();
        AccountManager.load();
        // The name is rejected with IllegalArgumentException, and nothing is added.
        assertThrows(IllegalArgumentException.class, () -> AccountManager.addOffline("2 bad  name"));

        Account alex = AccountManager.addOffline("Alex");
        Account steve = AccountManager.addOffline("Steve");
        // The most recently added account becomes the selected one.
        assertEquals(steve, AccountManager.selected());
        AccountManager.select(alex);
        AccountManager.remove(steve);
        // saveNow() writes at once, so the file read below is already up to date.
        AccountManager.saveNow();

        // Read with a null client: offline accounts need no HTTP client to load.
        AccountStore.Contents saved = AccountStore.read(file, null);
        assertEquals(List.of("Alex"), names(saved.accounts()));
        assertEquals(((BedrockAccount) alex).id(), saved.selected());
        // The reloaded profile signs with the same key, so servers see the same player.
        assertEquals(((OfflineAccount) alex).keyPair().getPublic(),
                ((OfflineAccount) saved.accounts().getFirst()).keyPair().getPublic());
        // Reloading from disk must keep Alex as the selected account.
        AccountManager.load();
        assertEquals("Alex", AccountManager.selected().displayName());
    }

    /** A Microsoft account as the accounts file keeps it, read back with {@code microsoft} as its client. */
    private static MicrosoftAccount savedMicrosoftAccount(ScriptedSignIn microsoft) throws Exception {
        // The token's expiry is a second in the past, so the first use of this auth has to refresh
        // through the scripted client.
        BedrockAuthManager signedIn = BedrockAuthManager.create(microsoft.client, "1.26.60")
                .msaApplicationConfig(new MsaApplicationConfig("test-client", "service::user.auth.xboxlive.com::MBI_SSL"))
                .login(new MsaToken(System.currentTimeMillis() - 1000, "old-access", "old-refresh"));
        JsonObject entry = new JsonObject();
        entry.addProperty("type", "microsoft");
        entry.addProperty("id", UUID.randomUUID().toString());
        entry.addProperty("gamertag", "Steve");
        entry.addProperty("xuid", "2535400000000001");
        entry.add("auth", BedrockAuthManager.toJson(signedIn));
        JsonArray accounts = new JsonArray();
        accounts.add(entry);
        // The root holds only accounts, with no version or selected key, and the reader still
        // accepts it.
        JsonObject root = new JsonObject();
        root.add("accounts", accounts);
        Path file = accountsFile();
        Files.writeString(file, root.toString());
        // Read back with the scripted client, so later refreshes of this account go to that
        // script.
        return (MicrosoftAccount) AccountStore.read(file, microsoft.client).accounts().getFirst();
    }

    @Test
    void aSavedMicrosoftAccountsRefreshFailureReadsAsSignInAgain() throws Exception {
        ScriptedSignIn microsoft = new ScriptedSignIn(request -> ScriptedSignIn.json(request, 400,
                "{\"error\":\"invalid_grant\",\"error_description\":\"The refresh token has expired.\"}"));
        // Starts an empty manager, since nothing has been written to this test's folder yet.
        AccountManager.load();
        MicrosoftAccount saved = savedMicrosoftAccount(microsoft);
        assertEquals("Steve", saved.displayName());
        // refresh() answers with a future; its failure comes out of get() wrapped in
        // ExecutionException.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> AccountManager.refresh(saved).get(10, TimeUnit.SECONDS));

        // A 400 answer with invalid_grant maps to the sign-in-again error, and the account keeps
        // both that status and that error.
        AccountException error = assertInstanceOf(AccountException.class, failed.getCause());
        assertEquals("talrorix.account.error.sign_in_again", error.translationKey());
        assertEquals("This account's sign-in has expired or was revoked. Sign in again.", error.english());
        assertTrue(error.needsSignIn());
        assertEquals(MicrosoftAccount.Status.NEEDS_SIGN_IN, saved.status());
        assertEquals(error.english(), saved.lastError().english());
        // Microsoft was asked once, with the saved refresh token.
        assertEquals(1, microsoft.requests.size());
        assertTrue(ScriptedSignIn.form(microsoft.requests.getFirst()).contains("refresh_token=old-refresh"));
    }

    @Test
    void aRenewedTokenWithoutARefreshTokenKeepsTheSavedOne() throws Exception {
        // The renewed token has no refresh_token, so the one saved with the account must carry
        // over.
        ScriptedSignIn microsoft = new ScriptedSignIn(request -> ScriptedSignIn.json(request, 200,
                "{\"token_type\":\"bearer\",\"expires_in\":3600,\"access_token\":\"new-access\"}"));
        MicrosoftAccount saved = savedMicrosoftAccount(microsoft);

        // Refreshes the MSA token directly, without going through AccountManager.
        saved.auth().getMsaToken().refresh();
        MsaToken renewed = saved.auth().getMsaToken().getCached();
        assertEquals("new-access", renewed.getAccessToken());
        assertEquals("old-refresh", renewed.getRefreshToken());
    }

    /** One answer every step of a sign-in reads its part of; the multiplayer token names xuid 2535400000000001. */
    private static final String SIGNED_IN = """
            {"device_code":"DEV-1","user_code":"ABCD-EFGH","verification_uri":"https://www.microsoft.com/link",
             "interval":0,"token_type":"bearer","expires_in":3600,"access_token":"AT-1","refresh_token":"RT-1",%1$s,
             "UserToken":{%1$s},"TitleToken":{%1$s},"AuthorizationToken":{%1$s},
             "data":{"EntityToken":{"TokenExpiration":"2099-01-01T00:00:00Z","Entity":{"Id":"E"},"EntityToken":"ET"},
                     "PlayFabId":"P","SessionTicket":"S"},
             "result":{"validUntil":"2099-01-01T00:00:00Z","authorizationHeader":"MCToken M",
                       "signedToken":"e30.eyJ4aWQiOiIyNTM1NDAwMDAwMDAwMDAxIiwieG5hbWUiOiJTdGV2ZSJ9.c2ln"}}""".formatted(
            "\"NotAfter\":\"2099-01-01T00:00:00Z\",\"Token\":\"xbl\","
                    + "\"DisplayClaims\":{\"xdi\":{\"did\":\"D\"},\"xti\":{\"tid\":\"T\"},\"xui\":[{\"uhs\":\"U\"}]}");

    @Test
    void aSignInLoadsTheXboxProfileAndAFailedOneOnlyLogs() throws Exception {
        // Held in a one-element array so the HTTP handler reads the status the test changes later;
        // the first sign-in sees 500.
        int[] profileStatus = {500};
        // Bound to loopback on port 0, so the system picks a free port, which getAddress() reads
        // back below.
        HttpServer xbox = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        xbox.createContext("/", exchange -> {
            byte[] body = """
                    {"profileUsers":[{"id":"2535400000000001","settings":[{"id":"Gamertag","value":"Steve"},
                     {"id":"GameDisplayPicRaw","value":"https://images-eds-ssl.xboxlive.com/image?url=steve"}]}]}"""
                    .getBytes(StandardCharsets.UTF_8);
            // The same profile body goes out with either status.
            exchange.sendResponseHeaders(profileStatus[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        xbox.start();
        // Microsoft answers the sign-in; once the multiplayer token is in, Xbox Live is this loopback server.
        new ScriptedSignIn(AccountManager.httpClient(), request -> {
            if (request instanceof MinecraftMultiplayerSessionStartRequest) {
                System.setProperty(ServiceEndpoints.DEV_PROPERTY, "http://127.0.0.1:" + xbox.getAddress().getPort());
            }
            return ScriptedSignIn.json(request, 200, SIGNED_IN);
        });
        List<String> steps = new CopyOnWriteArrayList<>();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Stderr is captured because a failed profile load only shows in the log, which the first
        // check reads.
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            MicrosoftAccount failed = (MicrosoftAccount) AccountManager.addMicrosoft(code -> { },
                    step -> steps.add(step.english())).get(30, TimeUnit.SECONDS);
            // Cleared after each sign-in; the script sets it again when the next multiplayer
            // request comes in.
            System.clearProperty(ServiceEndpoints.DEV_PROPERTY);
            // With HTTP 500 the sign-in still completes, only without a gamerpic and without the
            // profile step.
            assertNull(failed.gamerpicUrl());
            assertFalse(steps.contains("Loaded your Xbox profile"), steps.toString());
            assertTrue(log.toString(StandardCharsets.UTF_8).contains(
                    "Signed in, but the Xbox profile did not load: Naming Xbox players failed with HTTP 500"));

            // The handler reads this on its next request, so the second sign-in gets a 200
            // profile.
            profileStatus[0] = 200;
            MicrosoftAccount signedIn = (MicrosoftAccount) AccountManager.addMicrosoft(code -> { },
                    step -> steps.add(step.english())).get(30, TimeUnit.SECONDS);
            assertEquals("https://images-eds-ssl.xboxlive.com/image?url=steve", signedIn.gamerpicUrl());
            // Only the last three steps are compared, because the list also holds the first
            // sign-in's steps.
            assertEquals(List.of("Got a Minecraft multiplayer token", "Loaded your Xbox profile", "Signed in"),
                    steps.subList(steps.size() - 3, steps.size()));
        } finally {
            // Restores stderr, clears the endpoint property and stops the server even when an
            // assertion fails, so later tests are unaffected.
            System.setErr(err);
            System.clearProperty(ServiceEndpoints.DEV_PROPERTY);
            xbox.stop(0);
        }
    }

    @Test
    void aCorruptOrPartlyUnknownFileNeverLosesTheRest() throws Exception {
        Path file = accountsFile();
        Files.writeString(file, "{ not json");
        // A file that is not JSON loads as no accounts rather than failing.
        AccountManager.load();
        assertEquals(List.of(), AccountManager.accounts());

        // A record of an unknown type, and one that cannot be read, are written back verbatim.
        Files.writeString(file, """
                {"version":1,"accounts":[{"type":"future","id":"x"},{"type":"offline","name":"Bad","publicKey":"?","privateKey":"?"}]}""");
        AccountManager.load();
        // Adding and saving forces a rewrite, which is where the unread records must survive.
        AccountManager.addOffline("Alex");
        AccountManager.saveNow();
        AccountStore.Contents back = AccountStore.read(file, null);
        assertEquals(List.of("Alex"), names(back.accounts()));
        // Both unread records come back in their file order, kept apart from the loaded accounts.
        assertEquals(List.of("future", "offline"), back.unknown().stream().map(o -> o.get("type").getAsString()).toList());
        // The file holds keys and tokens: only its owner may read it.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    }
}
