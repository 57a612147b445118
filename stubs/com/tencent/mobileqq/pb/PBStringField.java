// Stand-in for the host's protobuf-micro string field (UTF-8 on the wire).
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public final class PBStringField extends PBField<String> {
    private final String defaultValue;
    private String value;

    PBStringField(String defaultValue) {
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String get() {
        return value;
    }

    /** A null is kept as the empty string, so the field is still written. */
    public PBStringField set(String value) {
        this.value = value == null ? "" : value;
        setHasFlag(true);
        return this;
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        out.writeString(fieldNumber, value);
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        set(in.readString());
    }

    @Override
    void clear() {
        value = defaultValue;
        setHasFlag(false);
    }
}
