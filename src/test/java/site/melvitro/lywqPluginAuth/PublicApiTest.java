/*
 * Tests the anonymous public routes and the docking route over HTTP, passing a null user to get so
 * that no Basic auth header is sent. Most checks go through ok and refused, which read the code
 * and msg fields of the JSON reply. Covered are licence issuing and checking, user and domain
 * lookups, applications with count limits and permanent users, plugin info and auth code
 * generation. The last tests cover the filter that applies the CORS white list and the access
 * secrets from the settings.
 */
package site.melvitro.lywqPluginAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import site.melvitro.lywqPluginAuth.scheme.LywqPluginAuthLog;

/**
 * Jobs 4 to 10: the public API that plugins and site owners call, and its filter.
 */
class PublicApiTest extends StandInTest {

    /**
     * The message of an application that is stored for review rather than granted.
     */
    private static final String APPLIED = "授权申请已发送，请等待审核！";

    /**
     * Values go into the query string as given, without encoding, so they must hold no characters
     * with meaning there.
     */
    private static String apply(String key, String domain, String user) {
        return "/public/auth?pluginKey=" + key + "&authDomain=" + domain + "&authUser=" + user;
    }

    /**
     * The domain is sent with an https prefix although the log holds a bare host, so the route has
     * to reduce the address to its host before the log can match.
     */
    private static String checkAuth(LywqPluginAuthLog log, String license) {
        return "/public/checkAuth?pluginKey=" + log.getSpec().getPluginKey()
            + "&authDomain=https://" + log.getSpec().getAuthDomain() + "&license=" + license;
    }

    @Test
    void checkAuthIssuesALicenceToAnAuthorizedLogAndThenAcceptsIt() {
        LywqPluginAuthLog log = log(plugin("100", null), user(), "1", PERMANENT);
        // An empty licence asks the route to issue one for an authorized log; the route also
        // writes it onto the log, as the next check shows.
        String license = json(get(null, checkAuth(log, ""))).getStr("data");
        assertFalse(license.isBlank());
        assertEquals(license, fetch(LywqPluginAuthLog.class, log.getMetadata().getName()).getSpec().getLicense());
        // The issued licence sent back is accepted and echoed in data.
        ok(get(null, checkAuth(log, license)), "插件授权校验成功！").jsonPath("$.data").isEqualTo(license);
    }

    @Test
    void checkAuthRefusesAWrongLicenceAndAnUnauthorizedLog() {
        LywqPluginAuthLog authorized = log(plugin("100", null), user(), "1", PERMANENT);
        get(null, checkAuth(authorized, "")).expectStatus().isOk();
        refused(get(null, checkAuth(authorized, "wrong")), "插件授权校验失败！");

        // Status "0" with no expiry is an application that has not been approved, and the refusal
        // names its plugin key.
        LywqPluginAuthLog unauthorized = log(plugin("100", null), user(), "0", null);
        refused(get(null, checkAuth(unauthorized, "")), "【" + unauthorized.getSpec().getPluginKey() + "】插件未授权！");
    }

    @Test
    void checkUserTellsWhetherAUserExists() {
        ok(get(null, "/public/checkUser?authUser=" + user()), "用户存在！");
        // No fixture is ever named "nobody", since unique always appends a number.
        refused(get(null, "/public/checkUser?authUser=nobody"), "用户不存在！");
    }

    @Test
    void authUserAnswersTheUserRegisteredForADomain() {
        String user = user();
        LywqPluginAuthLog log = log(plugin("100", null), user, "1", PERMANENT);
        ok(get(null, "/public/authUser?authDomain=https://" + log.getSpec().getAuthDomain()), "查询到注册用户！")
            .jsonPath("$.data").isEqualTo(user);
    }

    @Test
    void authStoresAnApplicationToBeReviewed() {
        String key = plugin("100", null);
        String user = user();
        // The stored log's name keeps only the host of the address, dropping the scheme and path,
        // and the application waits with status "0".
        ok(get(null, apply(key, "https://blog.example.com/path", user)), APPLIED);
        LywqPluginAuthLog log = fetch(LywqPluginAuthLog.class, "lywq-plugin-auth-log-" + key + "-blog.example.com-" + user);
        assertEquals("0", log.getSpec().getAuthStatus());
        assertEquals(user, log.getSpec().getAuthUser());
    }

    @Test
    void authAppliesThePluginsOwnCountLimitBeforeTheSettings() {
        // A limit of "1" on the plugin lets the first application through and refuses the same
        // user's second, for another domain.
        String limitedKey = plugin("100", "1");
        String user = user();
        ok(get(null, apply(limitedKey, "a.example.com", user)), APPLIED);
        refused(get(null, apply(limitedKey, "b.example.com", user)), "您的授权数量已超限，请删除部分授权后再试！");

        // With "-1" on the plugin, four applications in a row all pass.
        String unlimitedKey = plugin("100", "-1");
        for (int i = 0; i < 4; i++) {
            ok(get(null, apply(unlimitedKey, "host" + i + ".example.com", user)), APPLIED);
        }
    }

    @Test
    void authGrantsAPermanentAuthorizationToAPermanentUserAtOnce() {
        String key = plugin("100", null);
        String user = user();
        // Registering the user as permanent for this plugin turns the next application into an
        // immediate grant with the permanent expiry and a licence.
        permanentUser(key, user);

        ok(get(null, apply(key, "blog.example.com", user)), "永久授权成功！");
        LywqPluginAuthLog log = fetch(LywqPluginAuthLog.class, "lywq-plugin-auth-log-" + key + "-blog.example.com-" + user);
        assertEquals("1", log.getSpec().getAuthStatus());
        assertEquals(PERMANENT, log.getSpec().getExpireTime());
        assertFalse(log.getSpec().getLicense().isBlank());
    }

    @Test
    void authRefusesAnUnknownPluginOrUser() {
        refused(get(null, apply("noSuchPlugin", "blog.example.com", user())), "插件不存在！");
        refused(get(null, apply(plugin("100", null), "blog.example.com", "nobody")), "用户不存在！");
    }

    @Test
    void pluginInfoAnswersAPluginsSpecWithoutItsPriority() {
        // plugin() stores version "1.2.3" and priority 1, so this checks that the answer carries
        // the first but hides the second.
        ok(get(null, "/public/pluginInfo?pluginKey=" + plugin("100", null)), "插件信息获取成功！")
            .jsonPath("$.data.version").isEqualTo("1.2.3")
            .jsonPath("$.data.priority").doesNotExist();
    }

    @Test
    void generateAuthCodeAnswersAnEightDigitCode() {
        String code = json(get(null, "/public/generateAuthCode")).getStr("data");
        // The code is the assertion message, so a failure shows what came back.
        assertTrue(code.matches("\\d{8}"), code);
    }

    @Test
    void theFilterLetsTheWhiteListedOriginAndTheSecretsThrough() {
        // The white-listed origin guards the public routes, the API secret is expected in
        // Authorization on public routes, and the docking secret on docking routes.
        withConfig(Map.of("corsWhiteList", "https://good.example", "apiAccessSecret", "s3cret",
            "dockingAccessSecret", "d0ck"), () -> {
            var response = request(HttpMethod.GET, "/public/checkUser?authUser=" + ADMIN, headers -> {
                headers.setOrigin("https://good.example");
                headers.set("Authorization", "s3cret");
            });
            response.expectHeader().valueEquals("Access-Control-Allow-Origin", "https://good.example");
            ok(response, "用户存在！");
            // An HTTP 200 carrying the route's own error, sent because the request has no body,
            // shows that the filter let the docking secret through, where the filter itself
            // answers 401.
            refused(request(HttpMethod.POST, "/docking/getPermanentAuthCode",
                headers -> headers.set("Authorization", "d0ck")), "请求异常！");
        });
    }

    @Test
    void theFilterRefusesAnOriginOffTheWhiteListAndWrongSecrets() {
        withConfig(Map.of("corsWhiteList", "https://good.example", "apiAccessSecret", "s3cret",
            "dockingAccessSecret", "d0ck"), () -> {
            // The right secret does not help a request from an origin off the white list.
            request(HttpMethod.GET, "/public/generateAuthCode", headers -> {
                headers.setOrigin("https://evil.example");
                headers.set("Authorization", "s3cret");
            }).expectStatus().isEqualTo(HttpStatus.UNAUTHORIZED);
            // Without an origin header the secret alone decides, and a wrong one is refused, as is
            // a request with no headers at all.
            request(HttpMethod.GET, "/public/generateAuthCode", headers -> headers.set("Authorization", "wrong"))
                .expectStatus().isEqualTo(HttpStatus.UNAUTHORIZED);
            request(HttpMethod.GET, "/public/generateAuthCode", headers -> {
            }).expectStatus().isEqualTo(HttpStatus.UNAUTHORIZED);
            request(HttpMethod.POST, "/docking/getPermanentAuthCode", headers -> headers.set("Authorization", "wrong"))
                .expectStatus().isEqualTo(HttpStatus.UNAUTHORIZED);
        });
    }

    @Test
    void theFilterLetsEveryOriginThroughWhileTheWhiteListWasNeverSaved() {
        // Map.of refuses null values, hence the HashMap; the null stands for a white list absent
        // from the settings.
        Map<String, Object> unsaved = new HashMap<>();
        unsaved.put("corsWhiteList", null);
        withConfig(unsaved, () -> {
            var response = request(HttpMethod.GET, "/public/checkUser?authUser=" + ADMIN,
                headers -> headers.setOrigin("https://any.example"));
            // With no white list saved, any origin gets the wildcard back and the call succeeds.
            response.expectHeader().valueEquals("Access-Control-Allow-Origin", "*");
            ok(response, "用户存在！");
        });
    }
}
