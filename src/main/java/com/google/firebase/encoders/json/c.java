/*
 * Holds a single shared ValueEncoder for Boolean values in a static field, returned by a() because
 * the constructor is private; encode passes its arguments to JsonDataEncoderBuilder.access$600 and
 * lets any IOException propagate.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

// Delegates boolean encoding to JsonDataEncoderBuilder.
final class c implements ValueEncoder<Boolean> {
    private static final c a = new c();

    private c() {
    }

    public static ValueEncoder<Boolean> a() {
        return a;
    }

    @Override
    public void encode(Boolean bool, ValueEncoderContext valueEncoderContext) throws IOException {
        JsonDataEncoderBuilder.access$600(bool, valueEncoderContext);
    }
}
