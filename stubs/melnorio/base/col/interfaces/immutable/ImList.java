// Stands in for the platform's ImList: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.base.col.interfaces.immutable;

public interface ImList {
}
