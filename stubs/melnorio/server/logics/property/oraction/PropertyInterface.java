// Stands in for the platform's property parameter (melnorio.server.logics).
package melnorio.server.logics.property.oraction;

public class PropertyInterface {
}
