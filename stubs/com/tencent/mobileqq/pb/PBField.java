// Stand-in for the host's protobuf-micro runtime: the base of every field, with the factories the messages use.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public abstract class PBField<T> {
    boolean hasFlag;

    public static PBInt32Field initInt32(int value) {
        return new PBInt32Field(value);
    }

    public static PBInt64Field initInt64(long value) {
        return new PBInt64Field(value);
    }

    public static PBUInt64Field initUInt64(long value) {
        return new PBUInt64Field(value);
    }

    public static PBStringField initString(String value) {
        return new PBStringField(value);
    }

    public static PBBytesField initBytes(ByteStringMicro value) {
        return new PBBytesField(value);
    }

    public static PBEnumField initEnum(int value) {
        return new PBEnumField(value);
    }

    public static <T extends MessageMicro<T>> PBRepeatMessageField<T> initRepeatMessage(Class<T> cls) {
        return new PBRepeatMessageField<T>(cls);
    }

    public boolean has() {
        return hasFlag;
    }

    public void setHasFlag(boolean hasFlag) {
        this.hasFlag = hasFlag;
    }

    /** Writes the field under its number; called only when it has a value. */
    abstract void writeTo(CodedOutputStream out, int fieldNumber) throws IOException;

    /** Reads one occurrence of the field (its tag already read) and marks it present. */
    abstract void readFrom(CodedInputStream in) throws IOException;

    /** Back to the default value, not present. */
    abstract void clear();
}
