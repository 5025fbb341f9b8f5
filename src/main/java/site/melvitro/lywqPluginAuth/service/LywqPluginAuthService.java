package site.melvitro.lywqPluginAuth.service;

import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

/**
 * Handlers of the plugin's admin, user, public and docking routes, and the cleanup task.
 */
public interface LywqPluginAuthService {

    /**
     * GET /admin/lywqPluginAuthLogs: logs by query, sorted and paged.
     */
    Mono<ServerResponse> listLywqPluginAuthLogByLywqPlugin(ServerRequest request);

    /**
     * GET /admin/listLywqPluginByHas: every plugin with its logs, plus "ungrouped".
     */
    Mono<ServerResponse> listLywqPluginByHas(ServerRequest request);

    /**
     * GET /admin/authUsers: the users that hold logs.
     */
    Mono<ServerResponse> authUsers(ServerRequest request);

    /**
     * GET /admin/permanentAuthUsers: permanent users by query.
     */
    Mono<ServerResponse> listPermanentAuthUser(ServerRequest request);

    /**
     * GET /admin/permanentAuthCodes: permanent codes by query.
     */
    Mono<ServerResponse> listPermanentAuthCode(ServerRequest request);

    /**
     * GET /admin/createPermanentAuthCode: a batch of codes, within authCodeCreateLimit.
     */
    Mono<ServerResponse> createPermanentAuthCode(ServerRequest request);

    /**
     * POST /admin/createPermanentAuthCodeForUser: a code bound to one user.
     */
    Mono<ServerResponse> createPermanentAuthCodeForUser(ServerRequest request);

    /**
     * GET /admin/lywqPlugins and /user/lywqPlugins: the plugin options.
     */
    Mono<ServerResponse> lywqPlugins(ServerRequest request);

    /**
     * POST /admin/notifyUser: mails every user of a plugin.
     */
    Mono<ServerResponse> notifyUser(ServerRequest request);

    /**
     * GET /admin/channels: the channels of the settings.
     */
    Mono<ServerResponse> channels(ServerRequest request);

    /**
     * GET /user/lywqPluginAuthLogs: the current user's logs.
     */
    Mono<ServerResponse> listLywqPluginAuthLogByUser(ServerRequest request);

    /**
     * GET /user/deleteAuth: deletes one of the current user's logs.
     */
    Mono<ServerResponse> deleteAuth(ServerRequest request);

    /**
     * GET /user/autoAuth: redeems a code for a log, then mails the admin.
     */
    Mono<ServerResponse> autoAuth(ServerRequest request);

    /**
     * GET /user/auth: applies as the current user.
     */
    Mono<ServerResponse> authForUser(ServerRequest request);

    /**
     * GET /user/freeAuthCodeUrl: the configured URL of free codes.
     */
    Mono<ServerResponse> freeAuthCodeUrl(ServerRequest request);

    /**
     * GET /public/checkAuth: the licence check of a plugin on a domain.
     */
    Mono<ServerResponse> checkAuth(ServerRequest request);

    /**
     * GET /public/checkUser: whether a Halo user exists.
     */
    Mono<ServerResponse> checkUser(ServerRequest request);

    /**
     * GET /public/authUser: the user registered for a domain.
     */
    Mono<ServerResponse> authUser(ServerRequest request);

    /**
     * GET /public/auth: applies for a plugin on a domain for a user.
     */
    Mono<ServerResponse> auth(ServerRequest request);

    /**
     * GET /public/pluginInfo: a plugin's info.
     */
    Mono<ServerResponse> pluginInfo(ServerRequest request);

    /**
     * GET /public/generateAuthCode: an 8-digit code valid 5 minutes.
     */
    Mono<ServerResponse> generateAuthCode(ServerRequest request);

    /**
     * POST /docking/getPermanentAuthCode: codes for a docking partner, joined by "|".
     */
    Mono<ServerResponse> getPermanentAuthCode(ServerRequest request);

    /**
     * Sets expired authorized logs to status "0" and mails their users.
     */
    void clearExpiredAuth();
}
