package site.melvitro.lywqPluginAuth.service;

import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

/**
 * Handlers of the plugin's admin, user, public and docking routes, and the cleanup task.
 */
public interface LywqPluginAuthService {

    Mono<ServerResponse> listLywqPluginAuthLogByLywqPlugin(ServerRequest request);

    Mono<ServerResponse> listLywqPluginByHas(ServerRequest request);

    Mono<ServerResponse> authUsers(ServerRequest request);

    Mono<ServerResponse> listPermanentAuthUser(ServerRequest request);

    Mono<ServerResponse> listPermanentAuthCode(ServerRequest request);

    Mono<ServerResponse> createPermanentAuthCode(ServerRequest request);

    Mono<ServerResponse> createPermanentAuthCodeForUser(ServerRequest request);

    Mono<ServerResponse> lywqPlugins(ServerRequest request);

    Mono<ServerResponse> notifyUser(ServerRequest request);

    Mono<ServerResponse> channels(ServerRequest request);

    Mono<ServerResponse> listLywqPluginAuthLogByUser(ServerRequest request);

    Mono<ServerResponse> deleteAuth(ServerRequest request);

    Mono<ServerResponse> autoAuth(ServerRequest request);

    Mono<ServerResponse> authForUser(ServerRequest request);

    Mono<ServerResponse> freeAuthCodeUrl(ServerRequest request);

    Mono<ServerResponse> checkAuth(ServerRequest request);

    Mono<ServerResponse> checkUser(ServerRequest request);

    Mono<ServerResponse> authUser(ServerRequest request);

    Mono<ServerResponse> auth(ServerRequest request);

    Mono<ServerResponse> pluginInfo(ServerRequest request);

    Mono<ServerResponse> generateAuthCode(ServerRequest request);

    Mono<ServerResponse> getPermanentAuthCode(ServerRequest request);

    /**
     * Sets expired authorized logs to status "0" and mails their users.
     */
    void clearExpiredAuth();
}
