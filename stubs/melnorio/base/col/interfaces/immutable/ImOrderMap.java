// Stands in for the platform's ordered immutable map (melnorio.base.col): indexed access only.
package melnorio.base.col.interfaces.immutable;

public interface ImOrderMap<K, V> {

    int size();

    K getKey(int i);

    V getValue(int i);
}
