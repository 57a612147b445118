// Stand-in for the host's protobuf-micro repeated message field: one length-delimited record per element.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PBRepeatMessageField<T extends MessageMicro<T>> extends PBField<List<T>> {
    private final Class<T> cls;
    private final List<T> list = new ArrayList<T>();

    PBRepeatMessageField(Class<T> cls) {
        this.cls = cls;
    }

    public void add(T value) {
        list.add(value);
        setHasFlag(true);
    }

    public T get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public boolean has() {
        return !list.isEmpty();
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        for (T value : list) {
            out.writeByteArray(fieldNumber, value.toByteArray());
        }
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        T value;
        try {
            value = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        value.mergeFrom(in.readByteArray());
        value.setHasFlag(true);
        add(value);
    }

    @Override
    void clear() {
        list.clear();
        setHasFlag(false);
    }
}
