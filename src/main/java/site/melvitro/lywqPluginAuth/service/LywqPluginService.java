/*
 * Declares reactive reads of managed plugins: one by its key, or all that pass a predicate in
 * comparator order.
 */
package site.melvitro.lywqPluginAuth.service;

import java.util.Comparator;
import java.util.function.Predicate;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import site.melvitro.lywqPluginAuth.scheme.LywqPlugin;

public interface LywqPluginService {

    Mono<LywqPlugin> findByKey(String key);

    Flux<LywqPlugin> listAll(Predicate<LywqPlugin> predicate, Comparator<LywqPlugin> comparator);
}
