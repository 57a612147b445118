// Stand-in for the host's protobuf-micro bytes field.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public final class PBBytesField extends PBField<ByteStringMicro> {
    private final ByteStringMicro defaultValue;
    private ByteStringMicro value;

    PBBytesField(ByteStringMicro defaultValue) {
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public ByteStringMicro get() {
        return value;
    }

    public PBBytesField set(ByteStringMicro value) {
        this.value = value == null ? ByteStringMicro.EMPTY : value;
        setHasFlag(true);
        return this;
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        out.writeByteArray(fieldNumber, value.toByteArray());
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        set(ByteStringMicro.copyFrom(in.readByteArray()));
    }

    @Override
    void clear() {
        value = defaultValue;
        setHasFlag(false);
    }
}
