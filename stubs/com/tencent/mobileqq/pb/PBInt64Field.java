// Stand-in for the host's protobuf-micro int64 field.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public final class PBInt64Field extends PBField<Long> {
    private final long defaultValue;
    private long value;

    PBInt64Field(long defaultValue) {
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public long get() {
        return value;
    }

    public PBInt64Field set(long value) {
        this.value = value;
        setHasFlag(true);
        return this;
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        out.writeInt64(fieldNumber, value);
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        set(in.readInt64());
    }

    @Override
    void clear() {
        value = defaultValue;
        setHasFlag(false);
    }
}
