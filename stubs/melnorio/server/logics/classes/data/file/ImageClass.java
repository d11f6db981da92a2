// Stands in for the platform's image type (melnorio.server.logics).
package melnorio.server.logics.classes.data.file;

import melnorio.server.logics.classes.ConcreteClass;

public class ImageClass implements ConcreteClass {
    public final boolean multiple;
    public final boolean storeName;

    private ImageClass(boolean multiple, boolean storeName) {
        this.multiple = multiple;
        this.storeName = storeName;
    }

    public static ImageClass get() {
        return get(false, false);
    }

    public static ImageClass get(boolean multiple, boolean storeName) {
        return new ImageClass(multiple, storeName);
    }

    @Override
    public String toString() {
        return "IMAGE";
    }
}
