/*
 * Tests DeviceCodeLogin against a scripted sign-in service: the code request, the poll loop until
 * a token arrives, and how each error answer ends or slows the loop. The login's waits are
 * recorded in waits instead of slept, and the steps it reports go to steps, so each test checks
 * the exact back-off sequence with no real delay. microsoft() builds the service, which hands out
 * the code for any device-code request and gives the listed answers in turn for every other
 * request.
 */
package dev.talrorix.account;

import static dev.talrorix.account.ScriptedSignIn.form;
import static dev.talrorix.account.ScriptedSignIn.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import net.raphimc.minecraftauth.msa.model.MsaApplicationConfig;
import net.raphimc.minecraftauth.msa.model.MsaDeviceCode;
import net.raphimc.minecraftauth.msa.model.MsaToken;
import net.raphimc.minecraftauth.msa.request.MsaDeviceCodeRequest;

import org.junit.jupiter.api.Test;

class DeviceCodeLoginTest {
    private static final MsaApplicationConfig APP =
            new MsaApplicationConfig("test-client", "service::user.auth.xboxlive.com::MBI_SSL");
    private static final String CODE = """
            {"device_code":"DEV-1","user_code":"ABCD-EFGH","verification_uri":"https://www.microsoft.com/link",
             "expires_in":900,"interval":%d}""";
    private static final String PENDING =
            "{\"error\":\"authorization_pending\",\"error_description\":\"The user has not signed in yet.\"}";
    private static final String TOKEN =
            "{\"token_type\":\"bearer\",\"expires_in\":3600,\"access_token\":\"AT-1\",\"refresh_token\":\"RT-1\"}";

    /**
     * Each wait in milliseconds, as the login passed it to waits::add.
     */
    private final List<Long> waits = new ArrayList<>();
    private final List<AccountManager.LoginStep> steps = new ArrayList<>();

    /** A sign-in service that hands out a code with {@code interval} seconds, then gives the answers in turn. */
    private ScriptedSignIn microsoft(int interval, String... answers) {
        // A one-element array lets the lambda step through answers; a request past the last answer
        // throws ArrayIndexOutOfBoundsException.
        int[] next = {0};
        return new ScriptedSignIn(request -> {
            if (request instanceof MsaDeviceCodeRequest) return json(request, 200, CODE.formatted(interval));
            String body = answers[next[0]++];
            // Answers holding an "error" field go out as HTTP 400, all others as 200.
            return json(request, body.contains("\"error\"") ? 400 : 200, body);
        });
    }

    private static long inMinutes(int minutes) {
        // Multiplies as a long; 15 minutes is 900,000 ms past now.
        return System.currentTimeMillis() + minutes * 60_000L;
    }

    @Test
    void showsTheCodeThenPollsUntilTheUserSignsIn() throws Exception {
        ScriptedSignIn microsoft = microsoft(5, PENDING, PENDING, TOKEN);
        DeviceCodeLogin login = new DeviceCodeLogin(microsoft.client, APP, waits::add);

        MsaDeviceCode code = login.requestCode();
        assertEquals("ABCD-EFGH", code.getUserCode());
        assertEquals("https://www.microsoft.com/link", code.getVerificationUri());

        MsaToken token = login.poll(code, inMinutes(15), steps::add);
        assertEquals("AT-1", token.getAccessToken());
        assertEquals("RT-1", token.getRefreshToken());
        // Two "not yet" answers, each waited out at the service's interval; no retry shown.
        assertEquals(List.of(5000L, 5000L), waits);
        assertEquals(List.of(), steps);
        // One code request plus three polls; index 3 is the poll that got the token, and it sent
        // the device code.
        assertEquals(4, microsoft.requests.size());
        assertTrue(form(microsoft.requests.get(3)).contains("device_code=DEV-1"), form(microsoft.requests.get(3)));
    }

    @Test
    void aCodeThatExpiresEndsWithItsReadableError() throws Exception {
        DeviceCodeLogin login = new DeviceCodeLogin(microsoft(5, PENDING,
                "{\"error\":\"expired_token\",\"error_description\":\"The code has expired.\"}").client, APP, waits::add);
        MsaDeviceCode code = login.requestCode();

        AccountException error = XboxErrors.describe(
                assertThrows(Exception.class, () -> login.poll(code, inMinutes(15), steps::add)));
        assertEquals("talrorix.account.error.code_expired", error.translationKey());
        assertEquals("The sign-in code expired. Start again.", error.english());
        // Only the pending answer was waited out; the expired_token answer ends the poll with no
        // further wait.
        assertEquals(List.of(5000L), waits);
    }

    @Test
    void slowDownOutagesRefusalsAndDeadlines() throws Exception {
        // slow_down adds 5 s for the rest of the poll; an outage backs off and shows RETRYING once.
        DeviceCodeLogin login = new DeviceCodeLogin(microsoft(2,
                "{\"error\":\"slow_down\",\"error_description\":\"x\"}",
                "{\"error\":\"server_error\",\"error_description\":\"x\"}",
                "{\"error\":\"server_error\",\"error_description\":\"x\"}",
                TOKEN).client, APP, waits::add);
        assertEquals("AT-1", login.poll(login.requestCode(), inMinutes(15), steps::add).getAccessToken());
        // Expected waits: slow_down raises the 2000 ms interval to 7000 and waits that, the first
        // server_error waits 7000, the second doubles it to 14000, and the token then needs no
        // wait.
        assertEquals(List.of(7000L, 7000L, 14000L), waits);
        // RETRYING is reported once, although two outages occurred.
        assertEquals(List.of(LoginSteps.RETRYING), steps);

        // A refusal stops at once.
        DeviceCodeLogin refused = new DeviceCodeLogin(microsoft(2,
                "{\"error\":\"access_denied\",\"error_description\":\"x\"}").client, APP, waits::add);
        MsaDeviceCode code = refused.requestCode();
        assertEquals("The sign-in was declined.", XboxErrors.describe(
                assertThrows(Exception.class, () -> refused.poll(code, inMinutes(15), steps::add))).english());

        // A code past its own expiry (or the caller's deadline) is not polled again.
        ScriptedSignIn idle = microsoft(2);
        DeviceCodeLogin late = new DeviceCodeLogin(idle.client, APP, waits::add);
        // Its expiry is one millisecond in the past, so poll must refuse it before sending
        // anything.
        MsaDeviceCode expired = new MsaDeviceCode(System.currentTimeMillis() - 1, 2000, "DEV-1", "ABCD-EFGH",
                "https://www.microsoft.com/link");
        TimeoutException timeout = assertThrows(TimeoutException.class, () -> late.poll(expired, inMinutes(15), steps::add));
        assertEquals("The sign-in code expired before it was used. Start again.", XboxErrors.describe(timeout).english());
        MsaDeviceCode fresh = late.requestCode();
        // Here the code is new, but the caller's deadline has already passed.
        assertThrows(TimeoutException.class, () -> late.poll(fresh, System.currentTimeMillis() - 1, steps::add));
        // The only request idle saw is requestCode() for fresh, so neither poll reached the
        // service.
        assertEquals(1, idle.requests.size());
    }
}
