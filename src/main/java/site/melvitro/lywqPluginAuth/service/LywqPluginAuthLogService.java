/*
 * Declares reactive access to authorization logs: lookup by metadata name, listing filtered by a
 * predicate in comparator order, create, update and delete, a count per plugin and user, and a
 * paged query answered as Halo's ListResult.
 */
package site.melvitro.lywqPluginAuth.service;

import java.util.Comparator;
import java.util.function.Predicate;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;

import site.melvitro.lywqPluginAuth.query.LywqPluginAuthLogQuery;
import site.melvitro.lywqPluginAuth.scheme.LywqPluginAuthLog;

public interface LywqPluginAuthLogService {

    Mono<LywqPluginAuthLog> findByName(String name);

    Flux<LywqPluginAuthLog> listAll(Predicate<LywqPluginAuthLog> predicate, Comparator<LywqPluginAuthLog> comparator);

    Mono<LywqPluginAuthLog> create(LywqPluginAuthLog lywqPluginAuthLog);

    Mono<LywqPluginAuthLog> update(LywqPluginAuthLog lywqPluginAuthLog);

    Mono<LywqPluginAuthLog> delete(LywqPluginAuthLog lywqPluginAuthLog);

    /**
     * Emits how many logs match both the plugin key and the user name.
     */
    Mono<Integer> countByPluginKeyAndAuthUser(String pluginKey, String userName);

    Mono<ListResult<LywqPluginAuthLog>> listByQuery(LywqPluginAuthLogQuery query);
}
