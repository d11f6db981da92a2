// Stands in for the platform's action parameter (melnorio.server.logics).
package melnorio.server.logics.property.classes;

import melnorio.server.logics.property.oraction.PropertyInterface;

public class ClassPropertyInterface extends PropertyInterface {
}
