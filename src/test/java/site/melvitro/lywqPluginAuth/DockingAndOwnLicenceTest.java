/*
 * Checks the docking route that hands out new permanent codes, and the routes of the plugin's own
 * licence client against a licence server that refuses every request.
 */
package site.melvitro.lywqPluginAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import site.melvitro.lywqPluginAuth.scheme.PermanentAuthCode;

/**
 * Jobs 26 and 27: codes for a docking partner, and the plugin's own licence client.
 */
class DockingAndOwnLicenceTest extends StandInTest {

    @Test
    void getPermanentAuthCodeAnswersTheNewCodesJoined() {
        String key = plugin("100", null);
        withConfig(Map.of("dockingAccessSecret", "d0ck"), () -> {
            // The access secret is sent both as query parameter and Authorization header; the
            // answer joins the two new codes with a bar, and each must be stored with channel c2.
            String codes = json(request(HttpMethod.POST, "/docking/getPermanentAuthCode?pluginKey=" + key
                + "&channel=c2&count=2&dockingAccessSecret=d0ck", headers -> headers.set("Authorization", "d0ck")))
                .getStr("data");
            String[] each = codes.split("\\|");
            assertEquals(2, each.length);
            Arrays.stream(each).forEach(code -> assertEquals("c2", fetch(PermanentAuthCode.class, code).getChannel()));
        });
    }

    @Test
    void thePluginAuthRoutesAskTheRefusingLicenceServer() {
        refused(get(ADMIN, "/pluginAuth/checkVersion"), "版本检查失败！");
        refused(get(ADMIN, "/pluginAuth/getAuthUser"), "授权服务器拒绝授权！");
        refused(get(ADMIN, "/pluginAuth/authStatus"), "授权失败！");
        refused(get(ADMIN, "/pluginAuth/doAuth?authUser=" + ADMIN), "授权服务器拒绝授权！");
        // After the refused doAuth the submitted flag is still false, and the domain is the host
        // of the external URL, localhost here.
        ok(get(ADMIN, "/pluginAuth/hasSubmitted"), "是否已提交授权！").jsonPath("$.data").isEqualTo(false);
        ok(get(ADMIN, "/pluginAuth/getCurrentDomain"), "当前域名！").jsonPath("$.data").isEqualTo("localhost");
    }
}
