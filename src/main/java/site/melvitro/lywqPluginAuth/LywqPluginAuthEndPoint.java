/*
 * Registers the plugin's HTTP API with Halo as a custom endpoint made of five route groups:
 * docking, public, admin, user and pluginAuth. endpoint() builds the top-level router by nesting
 * each group's router, returned by a helper method, under its path prefix. Every handler is a
 * method reference, so request parsing and responses come from LywqPluginAuthService for the first
 * four groups and from LywqPluginsUtil for pluginAuth. The builder callbacks on each route set
 * only OpenAPI metadata (operation id, description, tag and documented query parameters) and play
 * no part in matching or handling.
 */
package site.melvitro.lywqPluginAuth;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.router.QueryParamBuildUtil;

import site.melvitro.lywqPluginAuth.query.LywqPluginAuthLogQuery;
import site.melvitro.lywqPluginAuth.query.PermanentAuthCodeQuery;
import site.melvitro.lywqPluginAuth.query.PermanentAuthUserQuery;
import site.melvitro.lywqPluginAuth.service.LywqPluginAuthService;
import site.melvitro.lywqPluginAuth.utils.LywqPluginsUtil;

/**
 * Custom endpoints.
 */
@Component
public class LywqPluginAuthEndPoint implements CustomEndpoint {
    /**
     * Backs every route in the docking, public, admin and user groups. This single instance is
     * shared by all of those routes.
     */
    private final LywqPluginAuthService lywqPluginAuthService;
    /**
     * Backs only the pluginAuth group; no other group routes to it.
     */
    private final LywqPluginsUtil lywqPluginsUtil;

    /**
     * OpenAPI tag attached to every nest and every route, so the generated docs list all
     * operations under this one heading. It repeats the group-version from groupVersion() plus a
     * kind segment, but it only affects documentation grouping, not URLs.
     */
    private final String tag = "lywqPluginAuth.melvitro.site/v1alpha1/LywqPluginAuth";

    /**
     * Halo calls this to obtain the router for the endpoint; each helper method below supplies one
     * group's routes.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Each nest matches the leading path segment and passes the rest of the path to the nested
        // router. For example, public/checkAuth reaches the "/checkAuth" route in nestedPublic.
        // The five prefixes are distinct, so their order never decides which group a request lands
        // in. The third argument documents the nest itself, not its routes.
        return SpringdocRouteBuilder.route()
                .nest(RequestPredicates.path("pluginAuth"), this::nestedPluginAuth,
                        builder -> builder.operationId("pluginAuth")
                                .description("pluginAuth Endpoints")
                                .tag(tag))
                .nest(RequestPredicates.path("admin"), this::nestedAdmin,
                        builder -> builder.operationId("PluginAuthAdminEndpoints")
                                .description("PluginAuth Admin Endpoints")
                                .tag(tag))
                .nest(RequestPredicates.path("user"), this::nestedUser,
                        builder -> builder.operationId("PluginAuthUserEndpoints")
                                .description("PluginAuth User Endpoints")
                                .tag(tag))
                .nest(RequestPredicates.path("public"), this::nestedPublic,
                        builder -> builder.operationId("PluginAuthPublicEndpoints")
                                .description("PluginAuth Public Endpoints")
                                .tag(tag))
                .nest(RequestPredicates.path("docking"), this::nestedDocking,
                    builder -> builder.operationId("PluginAuthDockingEndpoints")
                            .description("PluginAuth Docking Endpoints")
                            .tag(tag))
                .build();
    }

    /**
     * The docking group has a single route, and it is POST, so a GET to the same path matches
     * nothing here. Its parameters are documented from PermanentAuthCodeQuery, the same type used
     * by admin's permanentAuthCodes and notifyUser.
     */
    RouterFunction<ServerResponse> nestedDocking() { // /docking/**
        return SpringdocRouteBuilder.route()
                .POST("/getPermanentAuthCode", lywqPluginAuthService::getPermanentAuthCode,
                        builder -> {
                            // The operation id, description and tag only label the route in the
                            // OpenAPI output; changing them alters no URL or behaviour.
                            builder.operationId("getPermanentAuthCode")
                                    .description("getPermanentAuthCode")
                                    .tag(tag);
                            // Derives the documented query parameters from the given type. It does
                            // not parse or check the request, which the service handler does on
                            // its own.
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    PermanentAuthCodeQuery.class);
                        })
                .build();
    }

    /**
     * The public group has six GET routes. All except generateAuthCode document
     * LywqPluginAuthLogQuery as their parameters; generateAuthCode documents none. Note that
     * "/auth" here goes to the service's auth method, while the user group's "/auth" goes to
     * authForUser.
     */
    RouterFunction<ServerResponse> nestedPublic() { // /public/**
        return SpringdocRouteBuilder.route()
                .GET("/checkAuth", lywqPluginAuthService::checkAuth,
                        builder -> {
                            // This id and description are reused by several routes here and in the
                            // user group. The routes still stay separate, because matching uses
                            // method and path, not the operation id.
                            builder.operationId("listLywqPluginAuthLogs")
                                    .description("Lists LywqPluginAuthLog by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/checkUser", lywqPluginAuthService::checkUser,
                        builder -> {
                            builder.operationId("listLywqPluginAuthLogs")
                                    .description("Lists LywqPluginAuthLog by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/authUser", lywqPluginAuthService::authUser,
                        builder -> {
                            builder.operationId("listLywqPluginAuthLogs")
                                    .description("Lists LywqPluginAuthLog by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/auth", lywqPluginAuthService::auth,
                        builder -> {
                            builder.operationId("listLywqPluginAuthLogs")
                                    .description("Lists LywqPluginAuthLog by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/pluginInfo", lywqPluginAuthService::pluginInfo,
                        builder -> {
                            // The pluginInfo route is documented under the id "pluginVersion", the
                            // same id the two admin permanent-code creation routes carry.
                            builder.operationId("pluginVersion")
                                    .description("plugin version")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/generateAuthCode", lywqPluginAuthService::generateAuthCode,
                        builder -> {
                            // This route builds no parameter list, so its documentation shows no
                            // query parameters.
                            builder.operationId("generateAuthCode")
                                    .description("生成授权码")
                                    .tag(tag);
                        })
                .build();
    }

    /**
     * The admin group has eight GET routes and two POST routes (createPermanentAuthCodeForUser and
     * notifyUser). Its log listing goes to listLywqPluginAuthLogByLywqPlugin, whereas the user
     * group's route of the same path goes to listLywqPluginAuthLogByUser. "/lywqPlugins" shares
     * its handler with the user group.
     */
    RouterFunction<ServerResponse> nestedAdmin() { // /admin/**
        return SpringdocRouteBuilder.route()
                .GET("/lywqPluginAuthLogs", lywqPluginAuthService::listLywqPluginAuthLogByLywqPlugin,
                        builder -> {
                            builder.operationId("listLywqPluginAuthLogs")
                                    .description("Lists LywqPluginAuthLog by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/listLywqPluginByHas", lywqPluginAuthService::listLywqPluginByHas,
                        builder -> {
                            builder.operationId("listLywqPluginByHas")
                                    .description("listLywqPluginByHas")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/authUsers", lywqPluginAuthService::authUsers,
                        builder -> {
                            builder.operationId("authUsers")
                                    .description("authUsers by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/lywqPlugins", lywqPluginAuthService::lywqPlugins,
                        builder -> {
                            builder.operationId("lywqPlugins")
                                    .description("lywqPlugins by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/permanentAuthUsers", lywqPluginAuthService::listPermanentAuthUser,
                        builder -> {
                            // This is the only route that documents PermanentAuthUserQuery; the
                            // other admin routes use LywqPluginAuthLogQuery or
                            // PermanentAuthCodeQuery.
                            builder.operationId("permanentAuthUsers")
                                    .description("Lists permanentAuthUser by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    PermanentAuthUserQuery.class);
                        })
                .GET("/permanentAuthCodes", lywqPluginAuthService::listPermanentAuthCode,
                        builder -> {
                            builder.operationId("permanentAuthCodes")
                                    .description("Lists permanentAuthCode by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    PermanentAuthCodeQuery.class);
                        })
                .GET("/createPermanentAuthCode", lywqPluginAuthService::createPermanentAuthCode,
                        builder -> {
                            // createPermanentAuthCode is registered as GET, so a client must send
                            // it without a request body. Its sibling
                            // createPermanentAuthCodeForUser is POST, and switching either verb
                            // changes what callers must send.
                            builder.operationId("pluginVersion")
                                    .description("plugin version")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .POST("/createPermanentAuthCodeForUser", lywqPluginAuthService::createPermanentAuthCodeForUser,
                        builder -> {
                            builder.operationId("pluginVersion")
                                    .description("plugin version")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .POST("/notifyUser", lywqPluginAuthService::notifyUser,
                        builder -> {
                            // Unlike the other ids, this one contains a space. It appears only in
                            // the generated docs.
                            builder.operationId("Notify User")
                                    .description("notify user")
                                    .tag(tag);
                            // notifyUser documents PermanentAuthCodeQuery, like the docking route
                            // and permanentAuthCodes, rather than the log query type.
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    PermanentAuthCodeQuery.class);
                        })
                .GET("/channels", lywqPluginAuthService::channels,
                        builder -> {
                            builder.operationId("channels")
                                    .description("channels by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .build();
    }

    /**
     * The user group has six GET routes, all documented with LywqPluginAuthLogQuery.
     * "/lywqPlugins" calls the same service method as the admin route, so any difference between
     * the user and admin results must come from the request inside that handler, not from routing.
     */
    RouterFunction<ServerResponse> nestedUser() { // /user/**
        return SpringdocRouteBuilder.route()
                .GET("/lywqPluginAuthLogs", lywqPluginAuthService::listLywqPluginAuthLogByUser,
                        builder -> {
                            builder.operationId("listLywqPluginAuthLogs")
                                    .description("Lists LywqPluginAuthLog by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/deleteAuth", lywqPluginAuthService::deleteAuth,
                        builder -> {
                            builder.operationId("listLywqPluginAuthLogs")
                                    .description("Lists LywqPluginAuthLog by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/autoAuth", lywqPluginAuthService::autoAuth,
                        builder -> {
                            builder.operationId("listLywqPluginAuthLogs")
                                    .description("Lists LywqPluginAuthLog by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/lywqPlugins", lywqPluginAuthService::lywqPlugins,
                        builder -> {
                            builder.operationId("lywqPlugins")
                                    .description("lywqPlugins by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/auth", lywqPluginAuthService::authForUser,
                        builder -> {
                            // User-side auth goes to authForUser, which is a different service
                            // method from the public group's auth.
                            builder.operationId("listLywqPluginAuthLogs")
                                    .description("Lists LywqPluginAuthLog by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .GET("/freeAuthCodeUrl", lywqPluginAuthService::freeAuthCodeUrl,
                        builder -> {
                            builder.operationId("listLywqPluginAuthLogs")
                                    .description("Lists LywqPluginAuthLog by query parameters")
                                    .tag(tag);
                            QueryParamBuildUtil.buildParametersFromType(builder,
                                    LywqPluginAuthLogQuery.class);
                        })
                .build();
    }

    /**
     * The pluginAuth group has eight GET routes, all handled by LywqPluginsUtil. None builds a
     * parameter list, so each callback is a single expression setting only the id, description and
     * tag.
     */
    RouterFunction<ServerResponse> nestedPluginAuth() { // /pluginAuth/**
        return SpringdocRouteBuilder.route()
                .GET("/checkVersion", lywqPluginsUtil::checkVersionResponse,
                        builder -> builder.operationId("checkVersionResponse")
                                .description("检查插件版本")
                                .tag(tag))
                .GET("/hasAuth", lywqPluginsUtil::hasAuthResponse,
                        builder -> builder.operationId("hasAuthResponse")
                                .description("是否存在授权")
                                .tag(tag))
                .GET("/getAuthUser", lywqPluginsUtil::getAuthUserResponse,
                        builder -> builder.operationId("getAuthUserResponse")
                                .description("获取授权用户")
                                .tag(tag))
                .GET("/authStatus", lywqPluginsUtil::authStatusResponse,
                        builder -> builder.operationId("authStatusResponse")
                                .description("授权状态")
                                .tag(tag))
                .GET("/reAuth", lywqPluginsUtil::reAuthResponse,
                        builder -> builder.operationId("reAuthResponse")
                                .description("重新授权")
                                .tag(tag))
                .GET("/doAuth", lywqPluginsUtil::doAuthResponse,
                        builder -> builder.operationId("doAuthResponse")
                                .description("提交授权")
                                .tag(tag))
                .GET("/getCurrentDomain", lywqPluginsUtil::getCurrentDomainResponse,
                        builder -> builder.operationId("getCurrentDomainResponse")
                                .description("获取当前域名")
                                .tag(tag))
                .GET("/hasSubmitted", lywqPluginsUtil::hasSubmittedResponse,
                        builder -> builder.operationId("hasSubmittedResponse")
                                .description("是否已提交")
                                .tag(tag))
                .build();
    }

    /**
     * CustomEndpoint requires this; Halo uses the returned group-version to place all of the
     * routes above.
     */
    @Override
    public GroupVersion groupVersion() {
        // The string is split into an API group and a version. Changing it moves every route of
        // this endpoint, and the tag field would then no longer match it.
        return GroupVersion.parseAPIVersion("lywqPluginAuth.melvitro.site/v1alpha1");
    }

    /**
     * Spring injects both collaborators through this sole constructor. Because the fields are
     * final and set here, both are present before endpoint() builds any route that refers to them.
     */
    public LywqPluginAuthEndPoint(LywqPluginAuthService lywqPluginAuthService, LywqPluginsUtil lywqPluginsUtil) {
        this.lywqPluginAuthService = lywqPluginAuthService;
        this.lywqPluginsUtil = lywqPluginsUtil;
    }
}
