package com.evvelia.atlas.common.util;

/**
 * Looks up enum constants by the text they are stored as.
 */
public class EnumKeyStorage<E extends Enum<E> & EnumKeyStorage.TextValue> {

    public interface TextValue {
        String getTextValue();
    }

    private final E defaultValue;
    private final E[] values;

    public EnumKeyStorage(E defaultValue, E[] values) {
        this.defaultValue = defaultValue;
        this.values = values;
    }

    /**
     * The constant whose text equals the given text; any other text, null included, gives the
     * default.
     */
    public E getByTextValue(String textValue) {
        for (E value : values) {
            if (value.getTextValue().equals(textValue)) {
                return value;
            }
        }
        return defaultValue;
    }
}
