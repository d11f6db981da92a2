// Stands in for the platform's RequestExchange: a marker type, named only as a parameter type by the AspectJ closures.
package equ.api;

public interface RequestExchange {
}
