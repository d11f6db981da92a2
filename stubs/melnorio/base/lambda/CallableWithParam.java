// Stands in for the platform's CallableWithParam: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.base.lambda;

public interface CallableWithParam {
}
