// Stands in for the platform's WhereBuilder: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.data.where;

public interface WhereBuilder {
}
