// Stand-in for the host's protobuf-micro int32 field.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public final class PBInt32Field extends PBField<Integer> {
    private final int defaultValue;
    private int value;

    PBInt32Field(int defaultValue) {
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public int get() {
        return value;
    }

    public PBInt32Field set(int value) {
        this.value = value;
        setHasFlag(true);
        return this;
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        out.writeInt32(fieldNumber, value);
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        set(in.readInt32());
    }

    @Override
    void clear() {
        value = defaultValue;
        setHasFlag(false);
    }
}
