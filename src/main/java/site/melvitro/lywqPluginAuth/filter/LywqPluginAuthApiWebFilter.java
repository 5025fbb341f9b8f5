/*
 * Guards the plugin's public and docking API paths inside Halo's security filter chain. filter
 * runs filterPublicApi first and gives it a chain whose next step is filterDockingApi, so every
 * request meets both checks in that order before the real chain. The public check adds CORS
 * headers, answers preflight requests itself and compares the Authorization header with the API
 * secret. The docking check compares it with the docking secret. Both read settings from
 * PluginCacheManager on each matching request, and a path matching neither pattern passes through
 * unchanged.
 */
package site.melvitro.lywqPluginAuth.filter;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

import run.halo.app.security.AdditionalWebFilter;

import site.melvitro.lywqPluginAuth.config.LywqPluginAuthConfig;
import site.melvitro.lywqPluginAuth.utils.PluginCacheManager;

/**
 * halo接口请求过滤器
 *
 */
@Component
public class LywqPluginAuthApiWebFilter implements AdditionalWebFilter {

    /**
     * Only paths under this prefix get CORS headers and the API secret check.
     */
    final ServerWebExchangeMatcher publicApiMatcher = ServerWebExchangeMatchers.pathMatchers("/apis/lywqPluginAuth.melvitro.site/v1alpha1/public/**");//公共访问接口

    /**
     * Only paths under this prefix get the docking secret check.
     */
    final ServerWebExchangeMatcher dockingApiMatcher = ServerWebExchangeMatchers.pathMatchers("/apis/lywqPluginAuth.melvitro.site/v1alpha1/docking/**");//对接接口

    private final PluginCacheManager pluginCacheManager;

    /**
     * Whitelist value that, like an unset whitelist, admits any origin.
     */
    private static final String ALL = "*";

    /**
     * 构造方法
     */
    public LywqPluginAuthApiWebFilter(
        PluginCacheManager pluginCacheManager) {
        this.pluginCacheManager = pluginCacheManager;
    }

    /**
     * 过滤器过滤处理
     *
     * @param exchange 交换对象
     * @param chain 链
     * @return {@link Mono }<{@link Void }>
     */
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // The lambda is the next link for the public check, so a public request that passes still
        // goes to filterDockingApi, which lets it through because the docking pattern does not
        // match it.
        return this.filterPublicApi(exchange, publicExchange -> this.filterDockingApi(publicExchange, chain));
    }

    /**
     * 公共访问过滤
     *
     * @param exchange 交换对象
     * @param chain 链
     * @return {@link Mono }<{@link Void }>
     */
    private Mono<Void> filterPublicApi(ServerWebExchange exchange,
        WebFilterChain chain) {

        return this.publicApiMatcher.matches(exchange)
            .filter(ServerWebExchangeMatcher.MatchResult::isMatch)
            .switchIfEmpty(chain.filter(exchange).then(Mono.empty()))
            .flatMap(matchResult -> {

                // 获取请求以及响应
                ServerHttpRequest request = exchange.getRequest();
                ServerHttpResponse response = exchange.getResponse();

                // 获取跨域设置
                LywqPluginAuthConfig config =
                    pluginCacheManager.getConfig(LywqPluginAuthConfig.class);


                // An unset whitelist counts as "*", so every origin gets a wildcard Allow-Origin
                // and no credentials header.
                if (ObjectUtil.defaultIfNull(config.getCorsWhiteList(), ALL).equals(ALL)) {
                    // 默认全部放行
                    response.getHeaders().add("Access-Control-Allow-Origin", "*");
                } else {
                    // 配置区域放行
                    String requestOrigin = request.getHeaders()
                        .getFirst("Origin");
                    // The list is split on commas with no trimming, so "A,B" admits exactly
                    // origins A and B, and a space after a comma becomes part of the next entry.
                    List<String> corsWhiteList = Arrays.asList(config.getCorsWhiteList().split(","));
                    // A request without an Origin header is not rejected here; only a present
                    // origin missing from the list gets 401.
                    if (StrUtil.isNotEmpty(requestOrigin) &&
                        !corsWhiteList.contains(requestOrigin)) {
                        response.setStatusCode(HttpStatus.UNAUTHORIZED);
                        return response.setComplete();
                    }
                    response.getHeaders().add("Access-Control-Allow-Origin", requestOrigin);
                    response.getHeaders().add("Access-Control-Allow-Credentials", "true");
                }

                // 设置 跨域允许的请求方法
                response.getHeaders().add("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
                // 设置 请求+响应头 的最小缓存时间 Access-Control-Max-Age ,为请求头-预请求缓存的最长存活时间
                response.getHeaders().add("Access-Control-Max-Age", "18000");
                // 表示 代表实际请求可用的自定义请求头
                response.getHeaders().add("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept, Authorization");

                // 预检请求直接返回，不再向下传递
                if (request.getMethod() == HttpMethod.OPTIONS) {
                    // The preflight ends with the CORS headers above and the default status,
                    // without a secret check and without reaching the handler.
                    return Mono.empty();
                }

                String apiAccessSecret = config.getApiAccessSecret();
                String authorization = exchange.getRequest().getHeaders().getFirst("Authorization");

                // An empty API secret turns authentication off for public paths.
                if (ObjectUtil.isEmpty(apiAccessSecret)){
                    //未设置key则无需鉴权直接放行
                    return chain.filter(exchange);
                }

                // The whole Authorization header must equal the secret exactly, with no scheme
                // prefix stripped, so secret s must be sent as "Authorization: s".
                if (ObjectUtil.isEmpty(authorization) || !StrUtil.equals(apiAccessSecret,authorization)){
                    //密钥不匹配则拒绝访问
                    response.setStatusCode(HttpStatus.UNAUTHORIZED);
                    return response.setComplete();
                }

                return chain.filter(exchange);
            });
    }

    /**
     * 对接过滤
     *
     * @param exchange 交换对象
     * @param chain 链
     * @return {@link Mono }<{@link Void }>
     */
    private Mono<Void> filterDockingApi(ServerWebExchange exchange,
        WebFilterChain chain) {

        // Same match-or-pass-through pattern as the public check, but with no CORS handling and no
        // OPTIONS shortcut, so OPTIONS requests are checked like any other.
        return this.dockingApiMatcher.matches(exchange)
            .filter(ServerWebExchangeMatcher.MatchResult::isMatch)
            .switchIfEmpty(chain.filter(exchange).then(Mono.empty()))
            .flatMap(matchResult -> {

                // 获取请求以及响应
                ServerHttpRequest request = exchange.getRequest();
                ServerHttpResponse response = exchange.getResponse();

                // 获取配置
                LywqPluginAuthConfig config = pluginCacheManager.getConfig(LywqPluginAuthConfig.class);

                String dockingAccessSecret = config.getDockingAccessSecret();
                String authorization = exchange.getRequest().getHeaders().getFirst("Authorization");

                // An empty docking secret turns authentication off for docking paths.
                if (ObjectUtil.isEmpty(dockingAccessSecret)){
                    //未设置key则无需鉴权直接放行
                    return chain.filter(exchange);
                }

                // A rejection ends the response with 401 and never calls the chain.
                if (ObjectUtil.isEmpty(authorization) || !StrUtil.equals(dockingAccessSecret,authorization)){
                    //密钥不匹配则拒绝访问
                    response.setStatusCode(HttpStatus.UNAUTHORIZED);
                    return response.setComplete();
                }

                return chain.filter(exchange);
            });
    }


    @Override
    public int getOrder() {
        // Runs at the same position as Spring Security's authorization stage.
        return SecurityWebFiltersOrder.AUTHORIZATION.getOrder();
    }
}
