// Stand-in for the platform: creates objects by class name.
package kd.bos.dataentity;

public class TypesContainer {
    /**
     * A new instance of the named class, made with its no-argument constructor.
     */
    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + className, e);
        }
    }
}
