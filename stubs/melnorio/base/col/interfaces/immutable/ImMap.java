// Stands in for the platform's immutable map (melnorio.base.col): lookup and indexed access only.
package melnorio.base.col.interfaces.immutable;

public interface ImMap<K, V> {

    V get(K key);

    V singleValue();

    int size();

    K getKey(int i);

    V getValue(int i);
}
