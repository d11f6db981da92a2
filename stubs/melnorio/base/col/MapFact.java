// Stands in for the platform's map factory (melnorio.base.col): one list-backed map serves every immutable map.
package melnorio.base.col;

import java.util.ArrayList;
import java.util.List;

import melnorio.base.col.interfaces.immutable.ImOrderMap;
import melnorio.base.col.interfaces.immutable.ImRevMap;

public class MapFact {

    public static <K, V> ImRevMap<K, V> singletonRev(K key, V value) {
        ListMap<K, V> map = new ListMap<>();
        map.put(key, value);
        return map;
    }

    // keys and values in the order they were put; callers put each key once
    public static class ListMap<K, V> implements ImRevMap<K, V>, ImOrderMap<K, V> {
        private final List<K> keys = new ArrayList<>();
        private final List<V> values = new ArrayList<>();

        public void put(K key, V value) {
            keys.add(key);
            values.add(value);
        }

        public V get(K key) {
            int i = keys.indexOf(key);
            return i < 0 ? null : values.get(i);
        }

        public V singleValue() {
            return values.get(0);
        }

        public int size() {
            return keys.size();
        }

        public K getKey(int i) {
            return keys.get(i);
        }

        public V getValue(int i) {
            return values.get(i);
        }
    }
}
