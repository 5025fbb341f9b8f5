package standin;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.function.Function;

import run.halo.app.extension.Extension;
import run.halo.app.extension.index.IndexDescriptor;
import run.halo.app.extension.index.IndexEntry;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.extension.index.Indexer;
import run.halo.app.extension.index.KeyComparator;

/**
 * Stand-in for Halo's indexer: the index entries of one query, built from the registered index
 * functions over the given objects, for Halo's own QueryIndexViewImpl to read.
 */
class StoreIndexer implements Indexer {

    private final Map<String, IndexEntry> entries = new HashMap<>();

    StoreIndexer(Collection<IndexSpec> specs, List<Extension> extensions) {
        for (IndexSpec spec : specs) {
            List<Map.Entry<String, String>> pairs = extensions.stream()
                .flatMap(e -> spec.getIndexFunc().getValues(e).stream()
                    .map(value -> (Map.Entry<String, String>)
                        new AbstractMap.SimpleImmutableEntry<>(value, e.getMetadata().getName())))
                .sorted(Map.Entry.<String, String>comparingByKey(KeyComparator.INSTANCE)
                    .thenComparing(Map.Entry.comparingByValue()))
                .toList();
            entries.put(spec.getName(), new Entry(spec, pairs));
        }
    }

    @Override
    public IndexEntry getIndexEntry(String name) {
        IndexEntry entry = entries.get(name);
        if (entry == null) {
            throw new IllegalArgumentException("No index found for fieldPath: " + name);
        }
        return entry;
    }

    @Override
    public void acquireReadLock() {
    }

    @Override
    public void releaseReadLock() {
    }

    @Override
    public <E extends Extension> void indexRecord(E extension) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> void updateRecord(E extension) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unIndexRecord(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IndexDescriptor findIndexByName(String name) {
        return getIndexEntry(name).getIndexDescriptor();
    }

    @Override
    public IndexEntry createIndexEntry(IndexDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeIndexRecords(Function<IndexDescriptor, Boolean> matcher) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<IndexEntry> readyIndexesIterator() {
        return entries.values().iterator();
    }

    @Override
    public Iterator<IndexEntry> allIndexesIterator() {
        return entries.values().iterator();
    }

    /**
     * One index: (value, object name) pairs in key order.
     */
    private record Entry(IndexSpec spec, List<Map.Entry<String, String>> pairs)
        implements IndexEntry {

        @Override
        public Collection<Map.Entry<String, String>> entries() {
            return pairs;
        }

        @Override
        public NavigableSet<String> indexedKeys() {
            NavigableSet<String> keys = new TreeSet<>(KeyComparator.INSTANCE);
            pairs.forEach(pair -> keys.add(pair.getKey()));
            return keys;
        }

        @Override
        public List<String> getObjectNamesBy(String key) {
            return pairs.stream()
                .filter(pair -> KeyComparator.INSTANCE.compare(pair.getKey(), key) == 0)
                .map(Map.Entry::getValue).toList();
        }

        /**
         * Each object's position in key order, the first of its values counting.
         */
        @Override
        public Map<String, Integer> getIdPositionMap() {
            Map<String, Integer> positions = new HashMap<>();
            String lastKey = null;
            int position = -1;
            for (Map.Entry<String, String> pair : pairs) {
                if (lastKey == null || !lastKey.equals(pair.getKey())) {
                    position++;
                    lastKey = pair.getKey();
                }
                positions.putIfAbsent(pair.getValue(), position);
            }
            return positions;
        }

        @Override
        public IndexDescriptor getIndexDescriptor() {
            IndexDescriptor descriptor = new IndexDescriptor(spec);
            descriptor.setReady(true);
            return descriptor;
        }

        @Override
        public void acquireReadLock() {
        }

        @Override
        public void releaseReadLock() {
        }

        @Override
        public void addEntry(List<String> keys, String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeEntry(String key, String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void remove(String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }
    }
}
