// Stands in for the platform's class of values (melnorio.server.logics).
package melnorio.server.logics.classes;

public interface ValueClass {
}
