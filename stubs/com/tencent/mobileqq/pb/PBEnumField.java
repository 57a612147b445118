// Stand-in for the host's protobuf-micro enum field.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public final class PBEnumField extends PBField<Integer> {
    private final int defaultValue;
    private int value;

    PBEnumField(int defaultValue) {
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public int get() {
        return value;
    }

    public PBEnumField set(int value) {
        this.value = value;
        setHasFlag(true);
        return this;
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        out.writeEnum(fieldNumber, value);
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        set(in.readEnum());
    }

    @Override
    void clear() {
        value = defaultValue;
        setHasFlag(false);
    }
}
