/*
 * Declares reactive storage of permanent authorization codes: lookup by code or by bound user,
 * create, update, and paged queries.
 */
package site.melvitro.lywqPluginAuth.service;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;

import site.melvitro.lywqPluginAuth.query.PermanentAuthCodeQuery;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthCode;

public interface PermanentAuthCodeService {

    Mono<PermanentAuthCode> findByCode(String code);

    Mono<PermanentAuthCode> findByAuthUser(String authUser);

    Mono<PermanentAuthCode> create(PermanentAuthCode permanentAuthCode);

    Mono<PermanentAuthCode> update(PermanentAuthCode permanentAuthCode);

    /**
     * Answers one page of codes together with the total, as Halo's ListResult, so callers can page
     * without counting themselves.
     */
    Mono<ListResult<PermanentAuthCode>> listPermanentAuthCodeByQuery(PermanentAuthCodeQuery query);

    /**
     * The codes of one page joined by "|".
     */
    Mono<String> listPermanentAuthCodeStr(PermanentAuthCodeQuery query);
}
