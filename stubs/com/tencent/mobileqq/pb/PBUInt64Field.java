// Stand-in for the host's protobuf-micro uint64 field.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public final class PBUInt64Field extends PBField<Long> {
    private final long defaultValue;
    private long value;

    PBUInt64Field(long defaultValue) {
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public long get() {
        return value;
    }

    public PBUInt64Field set(long value) {
        this.value = value;
        setHasFlag(true);
        return this;
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        out.writeUInt64(fieldNumber, value);
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        set(in.readUInt64());
    }

    @Override
    void clear() {
        value = defaultValue;
        setHasFlag(false);
    }
}
