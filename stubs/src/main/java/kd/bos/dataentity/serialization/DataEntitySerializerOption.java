// Stand-in for the platform: options of the data entity serializer.
package kd.bos.dataentity.serialization;

/**
 * Serializer options; only whether complex properties are included.
 */
public class DataEntitySerializerOption {
    private boolean includeComplexProperty;

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }
}
