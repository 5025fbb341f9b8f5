/*
 * Keeps extensions in memory, one sorted map per group, version and kind, and answers index
 * queries over the objects stored at the time.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexAttributeFactory;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.extension.index.IndexedQueryEngine;
import run.halo.app.extension.index.query.QueryIndexViewImpl;

/**
 * Stand-in for Halo's extension store: an in-memory SchemeManager, ExtensionClient and
 * IndexedQueryEngine. Objects are kept as JSON, so no caller shares an object with the store.
 */
public class ExtensionStore implements SchemeManager, ExtensionClient, IndexedQueryEngine {

    static final ObjectMapper MAPPER = Unstructured.OBJECT_MAPPER;

    private final Map<GroupVersionKind, Scheme> schemes = new LinkedHashMap<>();

    private final Map<GroupVersionKind, Map<String, IndexSpec>> indexSpecs = new HashMap<>();

    private final Map<GroupVersionKind, TreeMap<String, ObjectNode>> objects = new HashMap<>();

    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();

    // SchemeManager

    @Override
    public synchronized void register(Scheme scheme) {
        register(scheme, specs -> {
        });
    }

    @Override
    public synchronized void register(Scheme scheme, Consumer<IndexSpecs> consumer) {
        Map<String, IndexSpec> specs = new LinkedHashMap<>();
        @SuppressWarnings("unchecked")
        Class<Extension> type = (Class<Extension>) scheme.type();
        specs.put(QueryIndexViewImpl.PRIMARY_INDEX_NAME, new IndexSpec()
            .setName(QueryIndexViewImpl.PRIMARY_INDEX_NAME)
            .setIndexFunc(IndexAttributeFactory.simpleAttribute(type,
                e -> e.getMetadata().getName())));
        specs.put("metadata.creationTimestamp", new IndexSpec()
            .setName("metadata.creationTimestamp")
            .setIndexFunc(IndexAttributeFactory.simpleAttribute(type,
                e -> String.valueOf(e.getMetadata().getCreationTimestamp()))));
        consumer.accept(new IndexSpecs() {
            @Override
            public void add(IndexSpec indexSpec) {
                specs.put(indexSpec.getName(), indexSpec);
            }

            @Override
            public List<IndexSpec> getIndexSpecs() {
                return new ArrayList<>(specs.values());
            }

            @Override
            public IndexSpec getIndexSpec(String name) {
                return specs.get(name);
            }

            @Override
            public boolean contains(String name) {
                return specs.containsKey(name);
            }

            @Override
            public void remove(String name) {
                specs.remove(name);
            }
        });
        schemes.put(scheme.groupVersionKind(), scheme);
        indexSpecs.put(scheme.groupVersionKind(), specs);
    }

    @Override
    public synchronized void unregister(Scheme scheme) {
        schemes.remove(scheme.groupVersionKind());
        indexSpecs.remove(scheme.groupVersionKind());
    }

    @Override
    public synchronized List<Scheme> schemes() {
        return new ArrayList<>(schemes.values());
    }

    synchronized Map<String, IndexSpec> indexSpecs(GroupVersionKind gvk) {
        return indexSpecs.get(gvk);
    }

    // ExtensionClient

    @Override
    public <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        Stream<E> stream = all(type).stream();
        if (predicate != null) {
            stream = stream.filter(predicate);
        }
        if (comparator != null) {
            stream = stream.sorted(comparator);
        }
        return stream.toList();
    }

    @Override
    public <E extends Extension> ListResult<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator, int page, int size) {
        List<E> items = list(type, predicate, comparator);
        return new ListResult<>(page, size, items.size(), ListResult.subList(items, page, size));
    }

    @Override
    public <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        GroupVersionKind gvk = get(type).groupVersionKind();
        return retrieveAll(gvk, options, sort).stream()
            .map(name -> fetch(type, name).orElseThrow()).toList();
    }

    @Override
    public <E extends Extension> ListResult<E> listBy(Class<E> type, ListOptions options,
        PageRequest page) {
        GroupVersionKind gvk = get(type).groupVersionKind();
        ListResult<String> names = retrieve(gvk, options, page);
        List<E> items = names.getItems().stream()
            .map(name -> fetch(type, name).orElseThrow()).toList();
        return new ListResult<>(names.getPage(), names.getSize(), names.getTotal(), items);
    }

    @Override
    public synchronized <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
        return Optional.ofNullable(bucket(get(type).groupVersionKind()).get(name))
            .map(node -> MAPPER.convertValue(node, type));
    }

    @Override
    public synchronized Optional<Unstructured> fetch(GroupVersionKind gvk, String name) {
        return Optional.ofNullable(bucket(gvk).get(name))
            .map(node -> MAPPER.convertValue(node, Unstructured.class));
    }

    @Override
    public <E extends Extension> void create(E extension) {
        save(extension, true);
    }

    @Override
    public <E extends Extension> void update(E extension) {
        save(extension, false);
    }

    @Override
    public <E extends Extension> void delete(E extension) {
        Extension old;
        synchronized (this) {
            String name = extension.getMetadata().getName();
            // Removes the object at once; Halo's client instead sets a deletion timestamp and
            // leaves the removal to finalizers.
            ObjectNode node = bucket(extension.groupVersionKind()).remove(name);
            if (node == null) {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Extension " + name + " not found");
            }
            old = typed(extension.groupVersionKind(), node);
        }
        watchers.forEach(watcher -> watcher.onDelete(old));
    }

    @Override
    public IndexedQueryEngine indexedQueryEngine() {
        return this;
    }

    @Override
    public void watch(Watcher watcher) {
        watchers.add(watcher);
        watcher.registerDisposeHook(() -> watchers.remove(watcher));
    }

    /**
     * Creates or updates a copy of the extension, stamping creation time and version as Halo
     * does, tells the watchers, and answers the stored copy in the extension's own type.
     */
    @SuppressWarnings("unchecked")
    <E extends Extension> E save(E extension, boolean create) {
        GroupVersionKind gvk = extension.groupVersionKind();
        Extension old;
        Extension saved;
        E answer;
        synchronized (this) {
            Scheme scheme = get(gvk);
            ObjectNode node = MAPPER.valueToTree(extension);
            ObjectNode metadata = node.with("metadata");
            String name = metadata.path("name").asText("");
            if (name.isEmpty() && create && metadata.hasNonNull("generateName")) {
                name = metadata.get("generateName").asText()
                    + Long.toString(System.nanoTime(), 36);
                metadata.put("name", name);
            }
            ObjectNode stored = bucket(gvk).get(name);
            if (name.isEmpty() || create == (stored != null)) {
                throw new ResponseStatusException(create ? HttpStatus.CONFLICT : HttpStatus.NOT_FOUND,
                    "Extension " + name + (create ? " already exists" : " not found"));
            }
            if (create) {
                metadata.put("creationTimestamp", Instant.now().toString());
                metadata.put("version", 0L);
            } else {
                metadata.set("creationTimestamp", stored.with("metadata").get("creationTimestamp"));
                // The version sent by the caller is ignored here, whereas Halo's client refuses an
                // update whose version differs from the stored one.
                metadata.put("version", stored.with("metadata").path("version").asLong() + 1);
            }
            node.put("apiVersion", gvk.groupVersion().toString());
            node.put("kind", gvk.kind());
            bucket(gvk).put(name, node);
            old = stored == null ? null : typed(gvk, stored);
            saved = typed(gvk, node);
            Class<? extends Extension> type =
                extension instanceof Unstructured ? Unstructured.class : scheme.type();
            answer = (E) MAPPER.convertValue(node, type);
        }
        // Watchers are told once the store holds the new state.
        watchers.forEach(watcher -> {
            if (old == null) {
                watcher.onAdd(saved);
            } else {
                watcher.onUpdate(old, saved);
            }
        });
        return answer;
    }

    // IndexedQueryEngine

    @Override
    public ListResult<String> retrieve(GroupVersionKind gvk, ListOptions options,
        PageRequest page) {
        List<String> names = retrieveAll(gvk, options, page == null ? Sort.unsorted() : page.getSort());
        if (page == null) {
            return new ListResult<>(names);
        }
        return new ListResult<>(page.getPageNumber(), page.getPageSize(), names.size(),
            ListResult.subList(names, page.getPageNumber(), page.getPageSize()));
    }

    @Override
    public synchronized List<String> retrieveAll(GroupVersionKind gvk, ListOptions options,
        Sort sort) {
        List<Extension> candidates = bucket(gvk).values().stream()
            .map(node -> typed(gvk, node))
            .filter(e -> options == null || options.getLabelSelector() == null
                || options.getLabelSelector().test(
                    e.getMetadata().getLabels() == null ? Map.of() : e.getMetadata().getLabels()))
            .toList();
        var view = new QueryIndexViewImpl(new StoreIndexer(indexSpecs(gvk).values(), candidates));
        var names = options == null || options.getFieldSelector() == null
            ? view.getAllIds()
            : options.getFieldSelector().query().matches(view);
        return view.sortBy(names, sort == null ? Sort.unsorted() : sort);
    }

    private Extension typed(GroupVersionKind gvk, ObjectNode node) {
        return MAPPER.convertValue(node, get(gvk).type());
    }

    private <E extends Extension> List<E> all(Class<E> type) {
        synchronized (this) {
            return bucket(get(type).groupVersionKind()).values().stream()
                .map(node -> MAPPER.convertValue(node, type)).toList();
        }
    }

    private TreeMap<String, ObjectNode> bucket(GroupVersionKind gvk) {
        return objects.computeIfAbsent(gvk, key -> new TreeMap<>());
    }
}
