/*
 * Gives access to PermanentAuthUser extensions through the Halo ReactiveExtensionClient. It offers
 * predicate-based listing of all records, create, update, and paged listing driven by a query
 * object. Each method hands its arguments to the client and returns the client's Mono or Flux as
 * it is.
 */
package site.melvitro.lywqPluginAuth.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Comparator;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;

import site.melvitro.lywqPluginAuth.query.PermanentAuthUserQuery;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthUser;
import site.melvitro.lywqPluginAuth.service.PermanentAuthUserService;

@Service
@AllArgsConstructor
public class PermanentAuthUserServiceImpl implements PermanentAuthUserService {

    private final ObjectMapper objectMapper = Unstructured.OBJECT_MAPPER;
    private final ReactiveExtensionClient reactiveExtensionClient;

    @Override
    public Flux<PermanentAuthUser> listAll(Predicate<PermanentAuthUser> predicate, Comparator<PermanentAuthUser> comparator) {
        // Every record is matched against the predicate and sorted by the comparator, with no
        // paging, so the whole matching set is streamed.
        return reactiveExtensionClient.list(PermanentAuthUser.class, predicate, comparator);
    }


    @Override
    public Mono<PermanentAuthUser> create(PermanentAuthUser permanentAuthUser) {
        return reactiveExtensionClient.create(permanentAuthUser);
    }

    @Override
    public Mono<PermanentAuthUser> update(PermanentAuthUser permanentAuthUser) {
        return reactiveExtensionClient.update(permanentAuthUser);
    }

    @Override
    public Mono<ListResult<PermanentAuthUser>> listPermanentAuthUserByQuery(PermanentAuthUserQuery query) {
        // Unlike listAll, this uses the query's ListOptions and PageRequest, so the result is one
        // page wrapped in a ListResult.
        return reactiveExtensionClient.listBy(PermanentAuthUser.class,
                query.toListOptions(),
                query.toPageRequest());
    }
}
