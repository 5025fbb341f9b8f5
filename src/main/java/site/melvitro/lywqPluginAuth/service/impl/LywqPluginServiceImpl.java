/*
 * Gives read-only access to LywqPlugin extensions through the Halo ReactiveExtensionClient, with
 * lookup by key and filtered, sorted listing, each passed straight to the client.
 */
package site.melvitro.lywqPluginAuth.service.impl;

import java.util.Comparator;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;

import site.melvitro.lywqPluginAuth.scheme.LywqPlugin;
import site.melvitro.lywqPluginAuth.service.LywqPluginService;

@Service
@AllArgsConstructor
public class LywqPluginServiceImpl implements LywqPluginService {

    private final ReactiveExtensionClient reactiveExtensionClient;

    @Override
    public Mono<LywqPlugin> findByKey(String key) {
        // The plugin key is used as the extension's metadata name.
        return reactiveExtensionClient.fetch(LywqPlugin.class, key);
    }

    @Override
    public Flux<LywqPlugin> listAll(Predicate<LywqPlugin> predicate, Comparator<LywqPlugin> comparator) {
        return reactiveExtensionClient.list(LywqPlugin.class, predicate, comparator);
    }
}
