// Stands in for the platform's reversible immutable map (melnorio.base.col).
package melnorio.base.col.interfaces.immutable;

public interface ImRevMap<K, V> extends ImMap<K, V> {
}
