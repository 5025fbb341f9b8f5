package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.context.ApplicationContext;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.handler.ResponseStatusExceptionHandler;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.Extension;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.Unstructured;
import run.halo.app.security.AdditionalWebFilter;

/**
 * Stand-in for Halo's web layer: the plugin's custom endpoints, the generic CRUD API of every
 * registered type, HTTP Basic login against the stored users, and the plugin's web filters.
 */
final class HostHttp {

    /**
     * The routes that anonymous callers may reach, as the plugin's role templates grant.
     */
    private static final List<PathPattern> ANONYMOUS = List.of(
        PathPatternParser.defaultInstance.parse("/apis/lywqPluginAuth.melvitro.site/v1alpha1/public/**"),
        PathPatternParser.defaultInstance.parse("/apis/lywqPluginAuth.melvitro.site/v1alpha1/docking/**"));

    private HostHttp() {
    }

    static HttpHandler handler(ApplicationContext context, ExtensionStore store) {
        RouterFunction<ServerResponse> routes = crud(store);
        for (CustomEndpoint endpoint : context.getBeansOfType(CustomEndpoint.class).values()) {
            GroupVersion gv = endpoint.groupVersion();
            routes = RouterFunctions.nest(
                RequestPredicates.path("/apis/" + gv.group() + "/" + gv.version()),
                endpoint.endpoint()).and(routes);
        }
        List<WebFilter> filters = new ArrayList<>();
        filters.add(basicLogin(store));
        context.getBeansOfType(AdditionalWebFilter.class).values().stream()
            .sorted(Comparator.comparingInt(AdditionalWebFilter::getOrder))
            .forEach(filters::add);
        // JSON is written with Halo's own object mapper.
        HandlerStrategies strategies = HandlerStrategies.builder().codecs(codecs -> {
            codecs.defaultCodecs().jackson2JsonEncoder(new Jackson2JsonEncoder(ExtensionStore.MAPPER));
            codecs.defaultCodecs().jackson2JsonDecoder(new Jackson2JsonDecoder(ExtensionStore.MAPPER));
        }).build();
        return WebHttpHandlerBuilder.webHandler(RouterFunctions.toWebHandler(routes, strategies))
            .filters(list -> list.addAll(filters))
            .exceptionHandler(new ResponseStatusExceptionHandler())
            .build();
    }

    private static WebFilter basicLogin(ExtensionStore store) {
        return (exchange, chain) -> {
            String header = exchange.getRequest().getHeaders().getFirst(HttpHeaders.AUTHORIZATION);
            if (header != null && header.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
                Optional<User> user = store.fetch(User.class, credentials[0]);
                if (credentials.length == 2 && user.isPresent()
                    && credentials[1].equals(user.get().getSpec().getPassword())) {
                    var authentication = UsernamePasswordAuthenticationToken.authenticated(
                        credentials[0], null, List.of(new SimpleGrantedAuthority("ROLE_authenticated")));
                    return chain.filter(exchange)
                        .contextWrite(ReactiveSecurityContextHolder.withAuthentication(authentication));
                }
            } else if (ANONYMOUS.stream()
                .anyMatch(pattern -> pattern.matches(exchange.getRequest().getPath().pathWithinApplication()))) {
                return chain.filter(exchange);
            }
            exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
            return exchange.getResponse().setComplete();
        };
    }

    private static RouterFunction<ServerResponse> crud(ExtensionStore store) {
        Crud crud = new Crud(store);
        return RouterFunctions.route()
            .GET("/apis/{group}/{version}/{plural}", crud::list)
            .GET("/apis/{group}/{version}/{plural}/{name}", crud::get)
            .POST("/apis/{group}/{version}/{plural}", crud::create)
            .PUT("/apis/{group}/{version}/{plural}/{name}", crud::update)
            .DELETE("/apis/{group}/{version}/{plural}/{name}", crud::delete)
            .GET("/api/{version}/{plural}", crud::list)
            .GET("/api/{version}/{plural}/{name}", crud::get)
            .POST("/api/{version}/{plural}", crud::create)
            .PUT("/api/{version}/{plural}/{name}", crud::update)
            .DELETE("/api/{version}/{plural}/{name}", crud::delete)
            .build();
    }

    /**
     * Halo's generic API of one registered type, found by group, version and plural.
     */
    private record Crud(ExtensionStore store) {

        private static final ParameterizedTypeReference<Map<String, Object>> BODY =
            new ParameterizedTypeReference<>() {
            };

        Mono<ServerResponse> list(ServerRequest request) {
            return withScheme(request, scheme ->
                ServerResponse.ok().bodyValue(new ListResult<>(
                    store.list(type(scheme), null, null))));
        }

        Mono<ServerResponse> get(ServerRequest request) {
            return withScheme(request, scheme -> store.fetch(type(scheme), request.pathVariable("name"))
                .map(found -> ServerResponse.ok().bodyValue(found))
                .orElseGet(() -> ServerResponse.notFound().build()));
        }

        Mono<ServerResponse> create(ServerRequest request) {
            return withScheme(request, scheme -> request.bodyToMono(BODY)
                .map(body -> store.save(unstructured(scheme, body), true))
                .flatMap(saved -> ServerResponse.ok().bodyValue(typed(scheme, saved))));
        }

        Mono<ServerResponse> update(ServerRequest request) {
            return withScheme(request, scheme -> request.bodyToMono(BODY)
                .map(body -> {
                    Unstructured extension = unstructured(scheme, body);
                    extension.getMetadata().setName(request.pathVariable("name"));
                    return store.save(extension, false);
                })
                .flatMap(saved -> ServerResponse.ok().bodyValue(typed(scheme, saved))));
        }

        Mono<ServerResponse> delete(ServerRequest request) {
            return withScheme(request, scheme -> store.fetch(type(scheme), request.pathVariable("name"))
                .map(found -> {
                    store.delete(found);
                    return ServerResponse.ok().bodyValue(found);
                })
                .orElseGet(() -> ServerResponse.notFound().build()));
        }

        private Mono<ServerResponse> withScheme(ServerRequest request,
            Function<Scheme, Mono<ServerResponse>> handler) {
            String group = request.pathVariables().getOrDefault("group", "");
            return store.schemes().stream()
                .filter(scheme -> scheme.groupVersionKind().group().equals(group)
                    && scheme.groupVersionKind().version().equals(request.pathVariable("version"))
                    && scheme.plural().equals(request.pathVariable("plural")))
                .findFirst()
                .map(handler)
                .orElseGet(() -> ServerResponse.notFound().build());
        }

        @SuppressWarnings("unchecked")
        private static Class<Extension> type(Scheme scheme) {
            return (Class<Extension>) scheme.type();
        }

        private static Unstructured unstructured(Scheme scheme, Map<String, Object> body) {
            body.putIfAbsent("metadata", new LinkedHashMap<>());
            Unstructured extension = new Unstructured(body);
            extension.setApiVersion(scheme.groupVersionKind().groupVersion().toString());
            extension.setKind(scheme.groupVersionKind().kind());
            return extension;
        }

        private static Extension typed(Scheme scheme, Unstructured extension) {
            return ExtensionStore.MAPPER.convertValue(extension, scheme.type());
        }
    }
}
