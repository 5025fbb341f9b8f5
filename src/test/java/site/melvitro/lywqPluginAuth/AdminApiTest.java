/*
 * Exercises the admin and user routes end to end through helpers of the base test class, checking
 * either the JSON answer or what the handlers wrote to the shared STORE. Each test first creates
 * its own plugin and users and filters by that plugin key, so totals such as 1 or 2 count only its
 * own records. Answers are checked by message, through ok and refused, or by JSON path, and mail
 * by recipient and subject.
 */
package site.melvitro.lywqPluginAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import site.melvitro.lywqPluginAuth.scheme.LywqPluginAuthLog;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthCode;
import site.melvitro.lywqPluginAuth.vo.OptionVO;

/**
 * Jobs 11 to 20: the admin API.
 */
class AdminApiTest extends StandInTest {

    /**
     * Reads straight from the store rather than through the API, so a test sees exactly what the
     * handler saved for that plugin key.
     */
    private static List<PermanentAuthCode> codesOf(String key) {
        return STORE.list(PermanentAuthCode.class, code -> key.equals(code.getPluginKey()), null);
    }

    private static JSONArray array(String user, String uri) {
        return JSONUtil.parseArray(body(get(user, uri)));
    }

    @Test
    void lywqPluginAuthLogsAreFilteredSortedAndPaged() {
        String key = plugin("100", null);
        log(key, user(), "1", PERMANENT);
        LywqPluginAuthLog first = log(key, user(), "1", PERMANENT);
        // Only the second log gets priority 5, so with sort=priority,desc, page 1 and size 1 it is
        // the single item while the total stays 2.
        first.getSpec().setPriority(5);
        STORE.update(first);
        get(ADMIN, "/admin/lywqPluginAuthLogs?pluginKey=" + key + "&sort=priority,desc&page=1&size=1")
            .expectStatus().isOk().expectBody()
            .jsonPath("$.total").isEqualTo(2)
            .jsonPath("$.items.length()").isEqualTo(1)
            .jsonPath("$.items[0].metadata.name").isEqualTo(first.getMetadata().getName());
    }

    @Test
    void theLogQueryFiltersByExpireTimeTypeAndKeyword() {
        String key = plugin("100", null);
        String user = user();
        // One log per expiry kind, permanent, a far-future deadline and already expired, and each
        // filter must match exactly its own log.
        Map<String, LywqPluginAuthLog> logs = Map.of(
            "expireTimeType=PERMANENT", log(key, user, "1", PERMANENT),
            "expireTimeType=DEADLINE", log(key, user, "1", "2098-01-01T00:00"),
            "expireTimeType=EXPIRED", log(key, user, "1", EXPIRED));
        logs.forEach((filter, log) -> get(ADMIN, "/admin/lywqPluginAuthLogs?pluginKey=" + key + "&" + filter)
            .expectBody()
            .jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].metadata.name").isEqualTo(log.getMetadata().getName()));
        // The keyword is the expired log's domain in upper case, so the match must ignore case.
        LywqPluginAuthLog expired = logs.get("expireTimeType=EXPIRED");
        get(ADMIN, "/admin/lywqPluginAuthLogs?pluginKey=" + key + "&keyword="
            + expired.getSpec().getAuthDomain().toUpperCase())
            .expectBody()
            .jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].metadata.name").isEqualTo(expired.getMetadata().getName());
    }

    @Test
    void listLywqPluginByHasGroupsTheLogsByPlugin() {
        String key = plugin("100", null);
        LywqPluginAuthLog log = log(key, user(), "0", null);
        // The plugin's group must hold just its one log, and the last entry of the answer must be
        // the ungrouped group.
        JSONArray groups = array(ADMIN, "/admin/listLywqPluginByHas");
        var group = groups.stream().map(JSONUtil::parseObj)
            .filter(found -> key.equals(found.getByPath("metadata.name"))).findFirst().orElseThrow();
        assertEquals(log.getMetadata().getName(), group.getByPath("lywqPluginAuthLogs[0].metadata.name"));
        assertEquals(1, group.getJSONArray("lywqPluginAuthLogs").size());
        assertEquals("ungrouped", JSONUtil.parseObj(groups.get(groups.size() - 1)).getByPath("metadata.name"));
    }

    @Test
    void authUsersAnswersEachUserWithLogsOnce() {
        String user = user();
        // One user with logs on two plugins, one authorized and one not, must appear once, with
        // the display name equal to the name.
        log(plugin("100", null), user, "1", PERMANENT);
        log(plugin("100", null), user, "0", null);
        get(ADMIN, "/admin/authUsers?authUser=" + user).expectBody()
            .jsonPath("$.length()").isEqualTo(1)
            .jsonPath("$[0].name").isEqualTo(user)
            .jsonPath("$[0].displayName").isEqualTo(user);
    }

    @Test
    void lywqPluginsAnswersThePluginOptionsToAdminsAndUsers() {
        String key = plugin("100", null);
        // Both routes must answer the same option for the plugin, labelled from its key and valued
        // with the key; the user route is called as a plain user.
        for (String caller : List.of(ADMIN, user())) {
            String route = caller.equals(ADMIN) ? "/admin/lywqPlugins" : "/user/lywqPlugins";
            assertTrue(array(caller, route).contains(JSONUtil.parseObj(Map.of("label", "插件" + key, "value", key))));
        }
    }

    @Test
    void permanentAuthUsersListsThePluginsPermanentUsers() {
        String key = plugin("100", null);
        String user = user();
        permanentUser(key, user);
        get(ADMIN, "/admin/permanentAuthUsers?pluginKey=" + key).expectBody()
            .jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].authUser").isEqualTo(user);
    }

    @Test
    void permanentAuthCodesListsThePluginsCodes() {
        String key = plugin("100", null);
        String code = code(key, null);
        get(ADMIN, "/admin/permanentAuthCodes?pluginKey=" + key).expectBody()
            .jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].code").isEqualTo(code);
    }

    @Test
    void createPermanentAuthCodeCreatesABatchOfPendingCodes() {
        String key = plugin("100", null);
        ok(get(ADMIN, "/admin/createPermanentAuthCode?pluginKey=" + key + "&channel=c1&count=2"), "永久授权码生成成功！");
        // The batch is awaited rather than read at once, and every created code must start in the
        // PENDING state.
        List<PermanentAuthCode> codes = await(() -> codesOf(key), found -> found.size() == 2);
        codes.forEach(code -> assertEquals("PENDING", code.getStatus()));
    }

    @Test
    void createPermanentAuthCodeRefusesABatchOverTheLimit() {
        String key = plugin("100", null);
        // A count of 101 exceeds the limit of 100 stated in the refusal, and afterwards the store
        // must hold no code for the plugin.
        refused(get(ADMIN, "/admin/createPermanentAuthCode?pluginKey=" + key + "&channel=c1&count=101"),
            "生成数量超出限制，单次最多支持100个！");
        assertTrue(codesOf(key).isEmpty());
    }

    @Test
    void createPermanentAuthCodeForUserBindsTheCodeToTheUser() {
        String key = plugin("100", null);
        String user = user();
        ok(post(ADMIN, "/admin/createPermanentAuthCodeForUser",
            Map.of("pluginKey", key, "channel", "c1", "authUser", user)), "永久授权码生成成功！");
        // Read at once without waiting: exactly one code exists and it is bound to the requested
        // user.
        List<PermanentAuthCode> codes = codesOf(key);
        assertEquals(1, codes.size());
        assertEquals(user, codes.get(0).getAuthUser());
    }

    @Test
    void notifyUserMailsEveryUserOfThePlugin() {
        String key = plugin("100", null);
        List<String> users = List.of(user(), user());
        users.forEach(user -> log(key, user, "1", PERMANENT));
        ok(post(ADMIN, "/admin/notifyUser?pluginKey=" + key,
            Map.of("noticeTitle", "新版本" + key, "noticeContent", "<b>1.2.3</b>")), "邮件通知成功！");
        // Every user holding a log of the plugin must receive a mail at that user's address with
        // the notice title as subject.
        users.forEach(user -> awaitMail(user + "@example.com", "新版本" + key));
    }

    @Test
    void channelsAnswersTheConfiguredChannels() {
        // Runs the request while the settings hold one channel option, and the route must answer
        // that label and value first.
        withConfig(Map.of("channels", List.of(new OptionVO("淘宝", "taobao"))), () ->
            get(ADMIN, "/admin/channels").expectBody()
                .jsonPath("$[0].label").isEqualTo("淘宝")
                .jsonPath("$[0].value").isEqualTo("taobao"));
    }
}
