/*
 * Runs every test class in the JVM against one HaloStandIn, built once in a static field, using
 * its ExtensionClient as STORE and a WebTestClient wired straight to its HTTP handler without a
 * network socket. Each fixture name comes from one shared counter, so tests can share the store
 * without clashing and never delete what they make. Other helpers send requests under the plugin's
 * API prefix and check the code/msg reply. They also change settings and then save the old ones
 * back, and poll for effects that happen asynchronously, such as taken settings or sent mail.
 */
package site.melvitro.lywqPluginAuth;

import static org.junit.jupiter.api.Assertions.fail;
import static standin.HaloStandIn.metadata;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.reactive.server.HttpHandlerConnector;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;

import site.melvitro.lywqPluginAuth.config.LywqPluginAuthConfig;
import site.melvitro.lywqPluginAuth.scheme.LywqPlugin;
import site.melvitro.lywqPluginAuth.scheme.LywqPluginAuthLog;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthCode;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthUser;
import site.melvitro.lywqPluginAuth.utils.PluginCacheManager;

import standin.HaloStandIn;

/**
 * Runs the plugin in one Halo stand-in for all tests, with fixtures named uniquely per test.
 */
abstract class StandInTest {

    /**
     * Mail is caught by GreenMail on free SMTP and IMAP ports chosen at start, so tests can read
     * what the plugin sends.
     */
    static final HaloStandIn HALO = new HaloStandIn(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));

    static final ExtensionClient STORE = HALO.store();

    /**
     * Prefix joined to every path given to request and post.
     */
    static final String API = "/apis/lywqPluginAuth.melvitro.site/v1alpha1";

    static final String ADMIN = HaloStandIn.ADMIN;

    /**
     * The expiry the tests expect the plugin to write for permanent grants, and also use for logs
     * that should count as permanent.
     */
    static final String PERMANENT = "2099-12-31T00:00";

    /**
     * An expiry already in the past, for logs the cleanup should expire.
     */
    static final String EXPIRED = "2020-01-01T00:00";

    private static final WebTestClient CLIENT = WebTestClient
        .bindToServer(new HttpHandlerConnector(HALO.httpHandler()))
        .responseTimeout(Duration.ofSeconds(30))
        .build();

    /**
     * One counter for every kind of fixture, so no name repeats in a run: after two calls,
     * unique("user") gives "user3".
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    static String unique(String prefix) {
        return prefix + COUNTER.incrementAndGet();
    }

    /**
     * A GET of a plugin route, logged in as the user (whose password is the name) unless null.
     */
    static WebTestClient.ResponseSpec get(String user, String uri) {
        // A null user sends no Authorization header, so the request is anonymous.
        return request(HttpMethod.GET, uri, headers -> {
            if (user != null) {
                headers.setBasicAuth(user, user);
            }
        });
    }

    /**
     * The headers callback lets a test set origin or secret headers; no login is added here.
     */
    static WebTestClient.ResponseSpec request(HttpMethod method, String uri, Consumer<HttpHeaders> headers) {
        return CLIENT.method(method).uri(API + uri).headers(headers).exchange();
    }

    /**
     * Always logs in, with the name as password, and sends the body.
     */
    static WebTestClient.ResponseSpec post(String user, String uri, Object body) {
        return CLIENT.post().uri(API + uri)
            .headers(headers -> headers.setBasicAuth(user, user))
            .bodyValue(body)
            .exchange();
    }

    /**
     * Fails unless the status is 200, then answers the raw body.
     */
    static String body(WebTestClient.ResponseSpec response) {
        return response.expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
    }

    static JSONObject json(WebTestClient.ResponseSpec response) {
        return JSONUtil.parseObj(body(response));
    }

    /**
     * The plugin answers both success and failure with HTTP 200 and tells them apart by code, 200
     * here and 500 in refused. The returned spec lets callers go on to check data.
     */
    static WebTestClient.BodyContentSpec ok(WebTestClient.ResponseSpec response, String msg) {
        return response.expectStatus().isOk().expectBody()
            .jsonPath("$.code").isEqualTo(200)
            .jsonPath("$.msg").isEqualTo(msg);
    }

    static void refused(WebTestClient.ResponseSpec response, String msg) {
        response.expectStatus().isOk().expectBody()
            .jsonPath("$.code").isEqualTo(500)
            .jsonPath("$.msg").isEqualTo(msg);
    }

    static String plugin(String price, String authCountLimit) {
        LywqPlugin plugin = new LywqPlugin();
        plugin.setMetadata(metadata(unique("plugin")));
        plugin.setSpec(new LywqPlugin.LywqPluginSpec());
        // The key is the metadata name, so the returned name serves as the plugin key too.
        plugin.getSpec().setKey(plugin.getMetadata().getName());
        plugin.getSpec().setName("插件" + plugin.getMetadata().getName());
        plugin.getSpec().setVersion("1.2.3");
        plugin.getSpec().setPrice(price);
        // Price and limit are stored as the given strings; a null limit leaves the plugin without
        // one.
        plugin.getSpec().setAuthCountLimit(authCountLimit);
        plugin.getSpec().setPriority(1);
        STORE.create(plugin);
        return plugin.getMetadata().getName();
    }

    /**
     * A Halo user whose password is its name and whose email is name@example.com.
     */
    static String user() {
        User user = new User();
        user.setMetadata(metadata(unique("user")));
        user.setSpec(new User.UserSpec());
        user.getSpec().setDisplayName(user.getMetadata().getName());
        // A password equal to the name lets get log in with the name twice.
        user.getSpec().setPassword(user.getMetadata().getName());
        user.getSpec().setEmail(user.getMetadata().getName() + "@example.com");
        STORE.create(user);
        return user.getMetadata().getName();
    }

    static LywqPluginAuthLog log(String pluginKey, String user, String authStatus, String expireTime) {
        LywqPluginAuthLog log = new LywqPluginAuthLog();
        String domain = unique("site") + ".example.com";
        // Same name pattern as the logs the plugin creates, so tests fetch either kind the same
        // way; the domain is a bare host made unique per call.
        log.setMetadata(metadata("lywq-plugin-auth-log-" + pluginKey + "-" + domain + "-" + user));
        log.setSpec(new LywqPluginAuthLog.LywqPluginAuthLogSpec());
        log.getSpec().setPluginKey(pluginKey);
        log.getSpec().setAuthDomain(domain);
        log.getSpec().setAuthUser(user);
        log.getSpec().setAuthStatus(authStatus);
        log.getSpec().setAuthTime("2024-01-01T00:00");
        log.getSpec().setExpireTime(expireTime);
        log.getSpec().setPriority(0);
        STORE.create(log);
        // Answers the stored copy, with the creation time and version the store stamped, not the
        // object built here.
        return fetch(LywqPluginAuthLog.class, log.getMetadata().getName());
    }

    static void permanentUser(String pluginKey, String user) {
        PermanentAuthUser permanentAuthUser = new PermanentAuthUser().setId(unique("id"))
            .setPluginKey(pluginKey).setAuthUser(user).setAuthTime("2024-01-01T00:00");
        // The unique id doubles as the metadata name.
        permanentAuthUser.setMetadata(metadata(permanentAuthUser.getId()));
        STORE.create(permanentAuthUser);
    }

    /**
     * A pending permanent code of the plugin, bound to the user unless null.
     */
    static String code(String pluginKey, String user) {
        PermanentAuthCode code = new PermanentAuthCode().setCode(unique("CODE")).setPluginKey(pluginKey)
            .setChannel("c1").setAuthUser(user).setAuthTime("2024-01-01T00:00")
            .setStatus(PermanentAuthCode.Status.PENDING.name());
        // The code is also the metadata name, so tests fetch a code by its value.
        code.setMetadata(metadata(code.getCode()));
        STORE.create(code);
        return code.getCode();
    }

    static <E extends Extension> E fetch(Class<E> type, String name) {
        // Null instead of an empty Optional, so tests can assert or chain directly.
        return STORE.fetch(type, name).orElse(null);
    }

    /**
     * Saves the settings with the changes, as an admin does, runs the body once the plugin has
     * taken them, then saves the old settings back.
     */
    static void withConfig(Map<String, Object> changes, Runnable body) {
        // The raw "basic" JSON saved here is written back in the finally block, so a failing body
        // still leaves the old settings for later tests.
        String old = saveConfig(changes);
        try {
            body.run();
        } finally {
            saveConfig(JSONUtil.parseObj(old));
        }
    }

    /**
     * Merges the changes into the "basic" group, leaving other keys as they were, and waits until
     * PluginCacheManager reports each changed key. Values are compared as strings, so 7 in the
     * changes matches 7 in the typed config. On restore the whole old object is passed, so every
     * key is checked.
     */
    private static String saveConfig(Map<String, Object> changes) {
        ConfigMap configMap = fetch(ConfigMap.class, LywqPluginAuthConfig.CONFIG_MAP_NAME);
        String old = configMap.getData().get("basic");
        JSONObject basic = JSONUtil.parseObj(old);
        basic.putAll(changes);
        configMap.getData().put("basic", basic.toString());
        STORE.update(configMap);
        PluginCacheManager cache = HALO.context().getBean(PluginCacheManager.class);
        await(() -> JSONUtil.parseObj(cache.getConfig(LywqPluginAuthConfig.class)),
            config -> changes.keySet().stream().allMatch(key ->
                Objects.equals(basic.getStr(key), config.getStr(key))));
        return old;
    }

    static <T> T await(Supplier<T> supplier, Predicate<T> done) {
        // Polls every 50 ms for ten seconds and answers the first value that passes.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            T value = supplier.get();
            if (done.test(value)) {
                return value;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; polling goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // fail throws, so nothing is returned; the return only satisfies the generic type.
        return fail("Timed out waiting");
    }

    /**
     * Waits for a mail with the subject to arrive at the address.
     */
    static MimeMessage awaitMail(String to, String subject) {
        // Each poll scans all mail received so far and matches on subject and the first recipient;
        // a message that throws while being read is skipped.
        return await(() -> Arrays.stream(HALO.greenMail().getReceivedMessages())
                .filter(message -> {
                    try {
                        return subject.equals(message.getSubject())
                            && message.getAllRecipients()[0].toString().equals(to);
                    } catch (Exception e) {
                        return false;
                    }
                })
                .findFirst().orElse(null),
            message -> message != null);
    }
}
