/*
 * Tests the routes for logged-in users, each call logging in with the fixture's name as password.
 * Covered are listing and deleting one's own logs, redeeming temporary and permanent codes through
 * autoAuth, applying under the caller's name, and reading the free code address from the settings.
 * Unlike the other routes, autoAuth answers plain text and reports a bad code with HTTP 400 rather
 * than in the JSON code field.
 */
package site.melvitro.lywqPluginAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.reactive.server.WebTestClient;

import site.melvitro.lywqPluginAuth.scheme.LywqPluginAuthLog;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthCode;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthUser;

import standin.HaloStandIn;

/**
 * Jobs 21 to 25: the API of logged-in users.
 */
class UserApiTest extends StandInTest {

    /**
     * Plain-text body of the 400 reply to a code that cannot be redeemed.
     */
    private static final String WRONG_CODE = "授权码不正确，请重新获取！";

    /**
     * Redeems the code on an existing log, picked by its name; the code may be temporary or
     * permanent.
     */
    private static WebTestClient.ResponseSpec autoAuth(String user, LywqPluginAuthLog log, String code) {
        return get(user, "/user/autoAuth?name=" + log.getMetadata().getName() + "&authValidationCode=" + code);
    }

    /**
     * A temporary code from the public generator.
     */
    private static String temporaryCode() {
        return json(get(null, "/public/generateAuthCode")).getStr("data");
    }

    /**
     * Null once the log has been deleted.
     */
    private static LywqPluginAuthLog reload(LywqPluginAuthLog log) {
        return fetch(LywqPluginAuthLog.class, log.getMetadata().getName());
    }

    @Test
    void lywqPluginAuthLogsListsOnlyTheCallersLogs() {
        String key = plugin("100", null);
        String user = user();
        LywqPluginAuthLog own = log(key, user, "1", PERMANENT);
        // A second user's log for the same plugin, which must not appear in the first user's list.
        log(key, user(), "1", PERMANENT);
        get(user, "/user/lywqPluginAuthLogs?pluginKey=" + key).expectBody()
            .jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].metadata.name").isEqualTo(own.getMetadata().getName());
    }

    @Test
    void deleteAuthDeletesOnlyTheCallersOwnLog() {
        String user = user();
        LywqPluginAuthLog log = log(plugin("100", null), user, "1", PERMANENT);
        // A freshly made user who does not own the log is refused, and the log survives for its
        // owner to delete.
        refused(get(user(), "/user/deleteAuth?name=" + log.getMetadata().getName()), "您没有权限删除该授权记录！");
        ok(get(user, "/user/deleteAuth?name=" + log.getMetadata().getName()), "授权记录删除成功！");
        assertNull(reload(log));
    }

    @Test
    void autoAuthRedeemsATemporaryCodeForAFreePluginAndMailsTheAdmin() {
        String user = user();
        // Price "0.0" makes the plugin free, which the temporary code is redeemed against.
        LywqPluginAuthLog log = log(plugin("0.0", null), user, "0", null);
        withConfig(Map.of("adminEmail", HaloStandIn.ADMIN_EMAIL), () -> {
            autoAuth(user, log, temporaryCode()).expectStatus().isOk().expectBody(String.class).isEqualTo("授权成功！");
            awaitMail(HaloStandIn.ADMIN_EMAIL, "自助授权通知");
        });
        LywqPluginAuthLog authorized = reload(log);
        assertEquals("1", authorized.getSpec().getAuthStatus());
        // The grant lasts thirty days from today, compared on the date part of the expiry.
        assertTrue(authorized.getSpec().getExpireTime().startsWith(LocalDate.now().plusDays(30).toString()));
    }

    @Test
    void aTemporaryCodeWorksOnceAndNotTwice() {
        String key = plugin("9999", null);
        String user = user();
        String code = temporaryCode();
        autoAuth(user, log(key, user, "0", null), code).expectStatus().isOk();
        // The same code on a second log fails, so a temporary code is used up by its first
        // redemption.
        autoAuth(user, log(key, user, "0", null), code).expectStatus().isBadRequest()
            .expectBody(String.class).isEqualTo(WRONG_CODE);
    }

    @Test
    void aPermanentCodeWorksOnlyForItsPluginAndUserAndOnlyOnce() {
        String key = plugin("100", null);
        String user = user();
        LywqPluginAuthLog log = log(key, user, "0", null);
        // A code for another plugin and one bound to another user are both refused, and the log
        // stays unapproved.
        autoAuth(user, log, code(plugin("100", null), null)).expectStatus().isBadRequest();
        autoAuth(user, log, code(key, user())).expectStatus().isBadRequest();
        assertEquals("0", reload(log).getSpec().getAuthStatus());

        String code = code(key, user);
        autoAuth(user, log, code).expectStatus().isOk();
        // A matching permanent code gives the permanent expiry, marks the code USED and records
        // exactly one permanent user for this plugin and user.
        assertEquals(PERMANENT, reload(log).getSpec().getExpireTime());
        assertEquals("USED", fetch(PermanentAuthCode.class, code).getStatus());
        assertEquals(1, STORE.list(PermanentAuthUser.class,
            found -> key.equals(found.getPluginKey()) && user.equals(found.getAuthUser()), null).size());

        // A used code is refused even on a fresh log.
        autoAuth(user, log(key, user, "0", null), code).expectStatus().isBadRequest()
            .expectBody(String.class).isEqualTo(WRONG_CODE);
    }

    @Test
    void authAppliesAsTheCurrentUser() {
        String key = plugin("100", null);
        String user = user();
        // No user is passed, yet the log is named after and owned by the caller, with only the
        // host kept from the address.
        ok(get(user, "/user/auth?pluginKey=" + key + "&authDomain=https://my.example.com"), "授权申请已发送，请等待审核！");
        assertEquals(user, fetch(LywqPluginAuthLog.class,
            "lywq-plugin-auth-log-" + key + "-my.example.com-" + user).getSpec().getAuthUser());
    }

    @Test
    void freeAuthCodeUrlAnswersTheConfiguredUrl() {
        // The address saved in the settings comes back in data.
        withConfig(Map.of("freeAuthCodeUrl", "https://codes.example.com"), () ->
            ok(get(user(), "/user/freeAuthCodeUrl"), "免费授权码获取地址！")
                .jsonPath("$.data").isEqualTo("https://codes.example.com"));
    }
}
