// Stands in for the platform's concrete class (melnorio.server.logics): the class a value has.
package melnorio.server.logics.classes;

public interface ConcreteClass {
}
