/*
 * Declares reactive storage of permanent users: filtered and sorted listing, create, update and a
 * paged query.
 */
package site.melvitro.lywqPluginAuth.service;

import java.util.Comparator;
import java.util.function.Predicate;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;

import site.melvitro.lywqPluginAuth.query.PermanentAuthUserQuery;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthUser;

public interface PermanentAuthUserService {

    /**
     * Selects users by predicate and orders them by comparator, for callers that need no paging or
     * query object.
     */
    Flux<PermanentAuthUser> listAll(Predicate<PermanentAuthUser> predicate, Comparator<PermanentAuthUser> comparator);

    Mono<PermanentAuthUser> create(PermanentAuthUser permanentAuthUser);

    Mono<PermanentAuthUser> update(PermanentAuthUser permanentAuthUser);

    Mono<ListResult<PermanentAuthUser>> listPermanentAuthUserByQuery(PermanentAuthUserQuery query);
}
