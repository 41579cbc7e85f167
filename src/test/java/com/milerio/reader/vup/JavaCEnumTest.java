/*
 * Checks that JavaCEnumConverter and JavaCEnumByReference carry an enum as its int code in both
 * directions. The local enum uses codes 10 and 20, which differ from its ordinals 0 and 1, so a
 * mapping by ordinal would fail.
 */
package com.milerio.reader.vup;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JavaCEnumTest {
    enum Level {
        LOW(10), HIGH(20);

        private final int code;

        Level(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Searches linearly and returns null for a code that no constant has.
         */
        public static Level fromCode(int code) {
            for (Level level : values()) {
                if (level.code == code) return level;
            }
            return null;
        }
    }

    @Test
    void enumsCrossAsTheirCodes() {
        JavaCEnumConverter<Level> converter = new JavaCEnumConverter<>(Level.class);
        assertEquals(20, converter.toNative(Level.HIGH, null));
        assertEquals(Level.LOW, converter.fromNative(10, null));

        JavaCEnumByReference<Level> reference = new JavaCEnumByReference<>(Level.class);
        reference.setEnum(Level.HIGH);
        assertEquals(20, reference.getValue());
        reference.setValue(10);
        assertEquals(Level.LOW, reference.getEnum());
    }
}
