/*
 * Acts as this plugin's own licence client: each method asks the remote licence server through a
 * blocking HTTP GET and turns its JSON answer into a ResultsVO. The licence from the last
 * successful check and whether an application was accepted live in two volatile fields shared by
 * all handlers. The response methods run their blocking work on a bounded elastic thread through
 * respond, which also maps any exception to one generic failure answer, while checkAuth blocks its
 * caller. The host of Halo's external URL identifies this installation to the server.
 */
package site.melvitro.lywqPluginAuth.utils;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.PluginContext;

import site.melvitro.lywqPluginAuth.vo.ResultsVO;

/**
 * This plugin's own licence client. It asks the licence server, the public API of this plugin on
 * the author's site, whose address is read from the system property {@link #SERVER_PROPERTY}.
 */
@Component
public class LywqPluginsUtil {

    private static final Logger log = LoggerFactory.getLogger(LywqPluginsUtil.class);

    public static final String SERVER_PROPERTY = "lywqPluginAuth.licenseServer";

    private static final String DEFAULT_SERVER = "https://auth.example";

    private static final String API_PATH = "/apis/lywqPluginAuth.melvitro.site/v1alpha1/public/";

    private static final int TIMEOUT_MILLIS = 10000;

    private final PluginContext pluginContext;

    private final ExternalUrlSupplier externalUrlSupplier;

    /**
     * Null until a check succeeds; cleared by deleteLicense and by reAuthResponse.
     */
    private volatile String license;

    /**
     * Only ever set to true in this class, so once an application is accepted it stays true for
     * the life of the instance.
     */
    private volatile boolean submitted;

    public LywqPluginsUtil(PluginContext pluginContext, ExternalUrlSupplier externalUrlSupplier) {
        this.pluginContext = pluginContext;
        this.externalUrlSupplier = externalUrlSupplier;
    }

    /**
     * Asks the licence server for this plugin on this domain; true only on its success answer,
     * whose data is the licence kept from then on. Any error is false.
     */
    public boolean checkAuth() {
        try {
            // The licence goes out as an empty string before the first success, since Map.of
            // rejects null values.
            JSONObject result = ask("checkAuth", Map.of("pluginKey", pluginContext.getName(),
                "authDomain", getCurrentDomain(), "license", ObjectUtil.defaultIfNull(license, "")));
            // Success needs both code 200 and non-empty data; a 200 with empty data keeps the old
            // licence and returns false.
            if (isSuccess(result) && ObjectUtil.isNotEmpty(result.getStr("data"))) {
                license = result.getStr("data");
                return true;
            }
        } catch (Exception e) {
            // Network, timeout and JSON parse errors all end here and give false, leaving the
            // cached licence unchanged.
            log.error("授权服务器请求失败：{}", e.getMessage());
        }
        return false;
    }

    public void deleteLicense() {
        license = null;
    }

    public Mono<ServerResponse> checkVersionResponse(ServerRequest request) {
        return respond(() -> {
            JSONObject result = ask("pluginInfo", Map.of("pluginKey", pluginContext.getName()));
            if (!isSuccess(result)) {
                return ResultsVO.failure("版本检查失败！");
            }
            // A success answer whose data is not an object throws here, and respond turns that
            // into the generic failure answer.
            String version = result.getJSONObject("data").getStr("version");
            // Equal versions report up to date; any difference, in either direction, reports a new
            // version, with the server's version as data.
            if (ObjectUtil.equals(version, pluginContext.getVersion())) {
                return ResultsVO.success("当前已是最新版本！", version);
            }
            return ResultsVO.success("有新版本可用！", version);
        });
    }

    public Mono<ServerResponse> hasAuthResponse(ServerRequest request) {
        // Answers from the cached licence alone, without asking the server, so it shows the
        // outcome of the last check.
        return ServerResponse.ok().bodyValue(ObjectUtil.isNotEmpty(license)
            ? ResultsVO.success("已授权！", true) : ResultsVO.failure("未授权！"));
    }

    public Mono<ServerResponse> getAuthUserResponse(ServerRequest request) {
        return respond(() -> ask("authUser", Map.of("authDomain", getCurrentDomain()))
            .toBean(ResultsVO.class));
    }

    public Mono<ServerResponse> authStatusResponse(ServerRequest request) {
        return respond(this::authStatus);
    }

    public Mono<ServerResponse> reAuthResponse(ServerRequest request) {
        return respond(() -> {
            // The licence is dropped before the check, so a refused check leaves none cached and
            // hasAuthResponse then reports unauthorized.
            deleteLicense();
            return authStatus();
        });
    }

    public Mono<ServerResponse> doAuthResponse(ServerRequest request) {
        String authUser = request.queryParam("authUser").orElse("");
        // A missing or empty authUser is refused before any request is made.
        if (ObjectUtil.isEmpty(authUser)) {
            return ServerResponse.ok().bodyValue(ResultsVO.failure("请求异常！"));
        }
        return respond(() -> {
            JSONObject result = ask("auth", Map.of("pluginKey", pluginContext.getName(),
                "authDomain", getCurrentDomain(), "authUser", authUser));
            if (isSuccess(result)) {
                // Only a success marks the application as submitted; the server's answer is passed
                // on unchanged either way.
                submitted = true;
            }
            return result.toBean(ResultsVO.class);
        });
    }

    public Mono<ServerResponse> getCurrentDomainResponse(ServerRequest request) {
        return ServerResponse.ok().bodyValue(ResultsVO.success("当前域名！", getCurrentDomain()));
    }

    public Mono<ServerResponse> hasSubmittedResponse(ServerRequest request) {
        return ServerResponse.ok().bodyValue(ResultsVO.success("是否已提交授权！", submitted));
    }

    private ResultsVO authStatus() {
        return checkAuth() ? ResultsVO.success("授权成功！", license) : ResultsVO.failure("授权失败！");
    }

    private String getCurrentDomain() {
        // The host alone, without scheme or port, is the domain, for example localhost.
        return externalUrlSupplier.getRaw().getHost();
    }

    private static boolean isSuccess(JSONObject result) {
        // A missing code counts as FAILURE, so an answer without one is never taken as success.
        return ResultsVO.SUCCESS == result.getInt("code", ResultsVO.FAILURE);
    }

    /**
     * A blocking GET of one public route of the licence server.
     */
    private JSONObject ask(String route, Map<String, Object> params) {
        // Read on every call, so setting the system property points later requests at another
        // server; the route name, such as checkAuth, is appended to the public path.
        String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        // The timeout of 10 seconds bounds the request, and a body that is not a JSON object makes
        // parseObj throw to the caller.
        String body = HttpUtil.createGet(server + API_PATH + route)
            .form(params)
            .timeout(TIMEOUT_MILLIS)
            .execute()
            .body();
        return JSONUtil.parseObj(body);
    }

    private Mono<ServerResponse> respond(Callable<ResultsVO> call) {
        // fromCallable defers the call until subscription, and any error becomes the generic
        // failure answer, so these routes always reply with status 200 and a ResultsVO.
        return Mono.fromCallable(call)
            .subscribeOn(Schedulers.boundedElastic())
            .onErrorResume(e -> Mono.just(ResultsVO.failure("授权服务器请求失败！")))
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }
}
