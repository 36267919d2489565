/*
 * Exposes one shared, stateless ObjectEncoder through the static a() accessor, the private
 * constructor keeping the static field the only instance; encode passes its arguments unchanged to
 * JsonDataEncoderBuilder.access$400.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

// Delegates object encoding to JsonDataEncoderBuilder.
final class a implements ObjectEncoder<Object> {
    private static final a a = new a();

    private a() {
    }

    public static ObjectEncoder<Object> a() {
        return a;
    }

    @Override
    public void encode(Object obj, ObjectEncoderContext objectEncoderContext) {
        JsonDataEncoderBuilder.access$400(obj, objectEncoderContext);
    }
}
