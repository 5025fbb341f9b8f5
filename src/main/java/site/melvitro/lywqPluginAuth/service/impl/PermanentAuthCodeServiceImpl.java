/*
 * Stores and queries PermanentAuthCode extensions through the Halo client. Lookup uses the code as
 * the extension name, and create and update pass straight to the client. The two listing methods
 * share the query's ListOptions and PageRequest. The first returns the paged ListResult as it is.
 * The second narrows the field selector to pending codes when no status is given, then flattens
 * the page into one pipe-separated string of codes.
 */
package site.melvitro.lywqPluginAuth.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.index.query.Query;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.extension.router.selector.FieldSelector;

import site.melvitro.lywqPluginAuth.query.PermanentAuthCodeQuery;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthCode;
import site.melvitro.lywqPluginAuth.service.PermanentAuthCodeService;

@Service
@AllArgsConstructor
public class PermanentAuthCodeServiceImpl implements PermanentAuthCodeService {

    private final ObjectMapper objectMapper = Unstructured.OBJECT_MAPPER;

    private final ReactiveExtensionClient reactiveExtensionClient;

    @Override
    public Mono<PermanentAuthCode> findByCode(String code) {
        // The code itself is the extension's metadata name, so this is a direct lookup rather than
        // a search.
        return reactiveExtensionClient.fetch(PermanentAuthCode.class, code);
    }

    @Override
    public Mono<PermanentAuthCode> findByAuthUser(String authUser) {
        return null;
    }

    @Override
    public Mono<PermanentAuthCode> create(PermanentAuthCode permanentAuthCode) {
        return reactiveExtensionClient.create(permanentAuthCode);
    }

    @Override
    public Mono<PermanentAuthCode> update(PermanentAuthCode permanentAuthCode) {
        return reactiveExtensionClient.update(permanentAuthCode);
    }

    @Override
    public Mono<ListResult<PermanentAuthCode>> listPermanentAuthCodeByQuery(PermanentAuthCodeQuery query) {
        // Filtering comes from the query's index-based ListOptions, and the page request sets
        // paging and sort.
        return reactiveExtensionClient.listBy(PermanentAuthCode.class,
                query.toListOptions(),
                query.toPageRequest());
    }

    @Override
    public Mono<String> listPermanentAuthCodeStr(PermanentAuthCodeQuery query) {
        ListOptions listOptions = query.toListOptions();
        // status为空时，查询等待验证的pac
        String status = query.getStatus();
        // ObjectUtil.isEmpty treats both null and "" as empty, so either one triggers the
        // pending-only filter.
        if(ObjectUtil.isEmpty(status)){
            // The new condition is built on the existing selector query, so the query's own
            // conditions stay in force and the status condition is ANDed onto them.
            Query queryAdd = listOptions.getFieldSelector().query();
            queryAdd = QueryFactory.and(queryAdd, QueryFactory.contains(
                    "status", PermanentAuthCode.Status.PENDING.name()
            ));
            // This replaces the selector on the same options object passed to listBy below, so it
            // must be set before that call.
            listOptions.setFieldSelector(FieldSelector.of(queryAdd));
        }
        return reactiveExtensionClient.listBy(PermanentAuthCode.class,
                listOptions,
                query.toPageRequest())
            .flatMap(listResult -> {
                // Codes keep page order, so codes A and B join as "A|B", and an empty page yields
                // an empty string.
                List<String> codeList = listResult.getItems().stream().map(PermanentAuthCode::getCode).collect(Collectors.toList());
                return Mono.just(String.join("|", codeList));
            });
    }
}
