/*
 * Wraps the Halo ReactiveExtensionClient for LywqPluginAuthLog extensions. It offers fetch by
 * name, filtered and sorted listing, create, update, delete, a count, and paged listing by a query
 * object. Most methods pass their arguments to the client and return its reactive result
 * unchanged. The count instead builds an in-memory predicate that requires both the auth user and
 * the plugin key to match, then counts the stream that comes back. The only state is the injected
 * client, which the Lombok-generated constructor supplies.
 */
package site.melvitro.lywqPluginAuth.service.impl;

import java.util.Comparator;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;

import site.melvitro.lywqPluginAuth.query.LywqPluginAuthLogQuery;
import site.melvitro.lywqPluginAuth.scheme.LywqPluginAuthLog;
import site.melvitro.lywqPluginAuth.service.LywqPluginAuthLogService;

@Service
@AllArgsConstructor
public class LywqPluginAuthLogServiceImpl implements LywqPluginAuthLogService {

    private final ReactiveExtensionClient reactiveExtensionClient;

    @Override
    public Mono<LywqPluginAuthLog> findByName(String name) {
        return reactiveExtensionClient.fetch(LywqPluginAuthLog.class, name);
    }

    @Override
    public Flux<LywqPluginAuthLog> listAll(Predicate<LywqPluginAuthLog> predicate, Comparator<LywqPluginAuthLog> comparator) {
        return reactiveExtensionClient.list(LywqPluginAuthLog.class, predicate, comparator);
    }

    @Override
    public Mono<LywqPluginAuthLog> create(LywqPluginAuthLog lywqPluginAuthLog) {
        return reactiveExtensionClient.create(lywqPluginAuthLog);
    }

    @Override
    public Mono<LywqPluginAuthLog> update(LywqPluginAuthLog lywqPluginAuthLog) {
        return reactiveExtensionClient.update(lywqPluginAuthLog);
    }

    @Override
    public Mono<LywqPluginAuthLog> delete(LywqPluginAuthLog lywqPluginAuthLog) {
        return reactiveExtensionClient.delete(lywqPluginAuthLog);
    }

    @Override
    public Mono<Integer> countByPluginKeyAndAuthUser(String pluginKey, String userName) {
        // A blank userName makes this predicate reject every log, so the count becomes 0 rather
        // than a count of all logs for the plugin.
        Predicate<LywqPluginAuthLog> authUserPredicate = lywqPluginAuthLog -> {
            if (StringUtils.isBlank(userName)) {
                return false;
            }

            // The comparison is exact and case-sensitive against the stored auth user.
            return lywqPluginAuthLog.getSpec().getAuthUser().equals(userName);
        };

        Predicate<LywqPluginAuthLog> pluginKeyPredicate = lywqPluginAuthLog -> {
            if (StringUtils.isBlank(pluginKey)) {
                return false;
            }
            return lywqPluginAuthLog.getSpec().getPluginKey().equals(pluginKey);
        };

        // and() short-circuits, so the plugin key is only checked for logs that already match the
        // user.
        Predicate<LywqPluginAuthLog> predicate = authUserPredicate.and(pluginKeyPredicate);

        // No comparator is passed because order does not affect a count; the Long from count() is
        // narrowed to Integer for the return type.
        return reactiveExtensionClient.list(LywqPluginAuthLog.class, predicate, null)
                .count()
                .map(Long::intValue);
    }

    @Override
    public Mono<ListResult<LywqPluginAuthLog>> listByQuery(LywqPluginAuthLogQuery query) {
        // Filtering, ordering and paging all come from the query object, and page and size are
        // handed to the client exactly as given.
        return reactiveExtensionClient.list(LywqPluginAuthLog.class,
                query.toPredicate(),
                query.toComparator(),
                query.getPage(),
                query.getSize());
    }
}
