/*
 * Holds a single shared ValueEncoder for strings in a static field, returned by a() because the
 * constructor is private; encode passes its arguments to JsonDataEncoderBuilder.access$500 and
 * lets any IOException propagate.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

// Delegates string encoding to JsonDataEncoderBuilder.
final class b implements ValueEncoder<String> {
    private static final b a = new b();

    private b() {
    }

    public static ValueEncoder<String> a() {
        return a;
    }

    @Override
    public void encode(String str, ValueEncoderContext valueEncoderContext) throws IOException {
        JsonDataEncoderBuilder.access$500(str, valueEncoderContext);
    }
}
