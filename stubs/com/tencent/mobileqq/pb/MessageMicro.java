// Stand-in for the host's protobuf-micro message: encodes and decodes the public fields named in the
// class's field map (tags, names, defaults), writing only the fields whose has flag is set.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Encodes and decodes by reflection over the FieldMap its class registered with initFieldMap;
 * without that call fieldMap() is null and every encode, decode or clear fails.
 */
public abstract class MessageMicro<T extends MessageMicro<T>> extends PBField<T> {
    private static final Map<Class<?>, FieldMap> fieldMaps = new ConcurrentHashMap<Class<?>, FieldMap>();

    public static final class FieldMap {
        final int[] tags;
        final String[] names;
        final Class<?> cls;
        private volatile Field[] fields;

        FieldMap(int[] tags, String[] names, Class<?> cls) {
            this.tags = tags;
            this.names = names;
            this.cls = cls;
        }

        PBField<?> field(Object message, int index) {
            Field[] resolved = fields;
            try {
                if (resolved == null) {
                    resolved = new Field[names.length];
                    for (int i = 0; i < names.length; i++) {
                        resolved[i] = cls.getField(names[i]);
                    }
                    fields = resolved;
                }
                return (PBField<?>) resolved[index].get(message);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The defaults are those the field objects were created with; the array is kept for the schema only. */
    public static FieldMap initFieldMap(int[] tags, String[] fieldNames, Object[] defaults, Class<?> cls) {
        FieldMap map = new FieldMap(tags, fieldNames, cls);
        fieldMaps.put(cls, map);
        return map;
    }

    private FieldMap fieldMap() {
        return fieldMaps.get(getClass());
    }

    @SuppressWarnings("unchecked")
    public T get() {
        return (T) this;
    }

    /** Copies other's present fields into this one and marks it present. */
    public void set(T other) {
        clear();
        try {
            mergeFrom(other.toByteArray());
        } catch (InvalidProtocolBufferMicroException e) {
            throw new IllegalStateException(e);
        }
        setHasFlag(true);
    }

    public final byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        try {
            FieldMap map = fieldMap();
            for (int i = 0; i < map.tags.length; i++) {
                PBField<?> field = map.field(this, i);
                if (field.has()) {
                    // Stored tags carry the wire type in their low three bits, so tag 10 shifted
                    // gives field number 1.
                    field.writeTo(out, map.tags[i] >>> 3);
                }
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public final T mergeFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        if (data == null) {
            throw new InvalidProtocolBufferMicroException("no data");
        }
        CodedInputStream in = CodedInputStream.newInstance(data);
        FieldMap map = fieldMap();
        try {
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                int index = -1;
                for (int i = 0; i < map.tags.length; i++) {
                    // Matches the whole tag, so a field that arrives with a wire type other than
                    // the registered one is skipped as unknown.
                    if (map.tags[i] == tag) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) {
                    if (!in.skipField(tag)) {
                        break;
                    }
                } else {
                    map.field(this, index).readFrom(in);
                }
            }
        } catch (IOException e) {
            throw new InvalidProtocolBufferMicroException(e.getMessage());
        }
        return (T) this;
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        out.writeByteArray(fieldNumber, toByteArray());
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        mergeFrom(in.readByteArray());
        setHasFlag(true);
    }

    @Override
    void clear() {
        FieldMap map = fieldMap();
        for (int i = 0; i < map.tags.length; i++) {
            map.field(this, i).clear();
        }
        setHasFlag(false);
    }
}
