/*
 * Declares protobuf-micro message classes: MsgBody is the top-level envelope, carrying the from
 * uin, raw scan bytes and advert, exit, file-list and file-sync sub-messages. Each class pairs
 * public PB field objects, which hold values and defaults, with a static __fieldMap__ that
 * MessageMicro uses to encode and decode them. The *_FIELD_NUMBER constants name each field's
 * protobuf field number, and the tags in each field map follow from them.
 */
package com.tencent.qlink.protocol.c2c;

import com.tencent.mobileqq.pb.ByteStringMicro;
import com.tencent.mobileqq.pb.MessageMicro;
import com.tencent.mobileqq.pb.PBBytesField;
import com.tencent.mobileqq.pb.PBEnumField;
import com.tencent.mobileqq.pb.PBField;
import com.tencent.mobileqq.pb.PBInt32Field;
import com.tencent.mobileqq.pb.PBInt64Field;
import com.tencent.mobileqq.pb.PBRepeatMessageField;
import com.tencent.mobileqq.pb.PBStringField;
import com.tencent.mobileqq.pb.PBUInt64Field;

public final class NBNProtocol {
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;

    private NBNProtocol() {}

    /**
     * Nested message fields are created eagerly, so on a newly constructed MsgBody,
     * msg_advert_info is an empty NBNAdvert rather than null.
     */
    public static final class MsgBody extends MessageMicro<MsgBody> {
        public static final int INT64_FROM_UIN_FIELD_NUMBER = 1;
        public static final int BYTES_SCAN_DATA_FIELD_NUMBER = 2;
        public static final int MSG_ADVERT_INFO_FIELD_NUMBER = 3;
        public static final int MSG_EXIT_INFO_FIELD_NUMBER = 4;
        public static final int RPT_MSG_FILES_FIELD_NUMBER = 5;
        public static final int MSG_FILE_SYNC_FIELD_NUMBER = 6;

        public final PBInt64Field int64_from_uin = PBField.initInt64(0L);
        public final PBBytesField bytes_scan_data = PBField.initBytes(ByteStringMicro.EMPTY);
        public NBNAdvert msg_advert_info = new NBNAdvert();
        public NBNExit msg_exit_info = new NBNExit();
        /**
         * Repeated field: each NBNFileMessage element is written as its own length-delimited
         * record under tag 42.
         */
        public final PBRepeatMessageField<NBNFileMessage> rpt_msg_files =
                PBField.initRepeatMessage(NBNFileMessage.class);
        public NBNFileSync msg_file_sync = new NBNFileSync();

        /**
         * Tags are (field number << 3) | wire type: 8 = 1<<3|0 is the varint int64, and 18, 26,
         * 34, 42, 50 are fields 2 to 6 with wire type 2, used for bytes, nested and repeated
         * messages. The arrays are parallel, so a new field is appended to all of them at the same
         * position; message fields take null defaults.
         */
        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(new int[] {
                 8,  18,  26,  34,    42,   50 }, new String[] {
                "int64_from_uin", "bytes_scan_data", "msg_advert_info", "msg_exit_info", "rpt_msg_files", "msg_file_sync"}, new Object[] {
                0L, ByteStringMicro.EMPTY, null, null, null, null }, MsgBody.class);
    }

    public static final class NBNExit extends MessageMicro<NBNExit> {
        public static final int INT32_TYPE_FIELD_NUMBER = 1;

        public final PBInt32Field int32_type = PBField.initInt32(0);

        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(new int[] {
                 8 }, new String[] {
                "int32_type" }, new Object[] {
                0 }, NBNExit.class);
    }

    public static final class NBNFileMessage extends MessageMicro<NBNFileMessage> {
        public static final int UINT64_SESSION_ID_FIELD_NUMBER = 1;
        public static final int UINT64_GROUP_ID_FIELD_NUMBER = 2;
        public static final int MSG_ORG_FIELD_NUMBER = 3;
        public static final int MSG_THUMB_FIELD_NUMBER = 4;

        /**
         * Both uint64 ids are initialised with Java longs, so values above Long.MAX_VALUE read
         * back negative.
         */
        public final PBUInt64Field uint64_session_id = PBField.initUInt64(0L);
        public final PBUInt64Field uint64_group_id = PBField.initUInt64(0L);
        public NBNFile msg_org = new NBNFile();
        public NBNFile msg_thumb = new NBNFile();

        /**
         * Tags 8 and 16 are fields 1 and 2 as varints; 26 and 34 are fields 3 and 4 as nested
         * NBNFile messages, msg_org and msg_thumb sharing one type.
         */
        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(new int[] {
                 8,  16,  26,  34 }, new String[] {
                "uint64_session_id", "uint64_group_id", "msg_org", "msg_thumb" }, new Object[] {
                0L, 0L, null, null }, NBNFileMessage.class);
    }

    public static final class NBNFile extends MessageMicro<NBNFile> {
        public static final int INT64_SIZE_FIELD_NUMBER = 1;
        public static final int STR_NAME_FIELD_NUMBER = 2;
        public static final int STR_MD5_FIELD_NUMBER = 3;
        public static final int STR_URL_FIELD_NUMBER = 4;

        public final PBInt64Field int64_size = PBField.initInt64(0L);
        public final PBStringField str_name = PBField.initString("");
        public final PBStringField str_md5 = PBField.initString("");
        public final PBStringField str_url = PBField.initString("");

        /**
         * Field 1 is a varint (8); fields 2 to 4 are strings with wire type 2, giving 18, 26 and
         * 34.
         */
        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(new int[] {
                 8,  18,  26,  34 }, new String[] {
                "int64_size", "str_name", "str_md5", "str_url" }, new Object[] {
                0L, "", "", "" }, NBNFile.class);
    }

    public static final class NBNAdvert extends MessageMicro<NBNAdvert> {
        public static final int INT32_MODE_FIELD_NUMBER = 1;
        public static final int USER_FIELD_NUMBER = 2;
        public static final int INT32_PAIR_KEY_FIELD_NUMBER = 3;

        public final PBInt32Field int32_mode = PBField.initInt32(0);
        public NBNUser user = new NBNUser();
        public final PBInt32Field int32_pair_key = PBField.initInt32(0);

        /**
         * 18 is the nested NBNUser, while int32_pair_key gets 24 = 3<<3|0, a varint.
         */
        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(new int[] {
                 8,  18,  24 }, new String[] {
                "int32_mode", "user", "int32_pair_key" }, new Object[] {
                0, null, 0 }, NBNAdvert.class);
    }

    public static final class NBNUser extends MessageMicro<NBNUser> {
        public static final int INT32_SYS_QLVER_FIELD_NUMBER = 1// qlink server版本
                ;
        public static final int INT32_SYS_TERM_FIELD_NUMBER = 2; // 终端类型
        public static final int INT32_SYS_APP_FIELD_NUMBER = 3;
        public static final int STR_NICK_FIELD_NUMBER = 4; // 用户昵称
        public static final int INT32_WEB_PORT_FIELD_NUMBER = 5; // webserver服务器的端口
        public static final int INT32_FACEID_FIELD_NUMBER = 6; // 头像(id)

        public final PBInt32Field int32_sys_qlver = PBField.initInt32(0);
        public final PBInt32Field int32_sys_term = PBField.initInt32(0);
        public final PBInt32Field int32_sys_app = PBField.initInt32(0);
        public final PBStringField str_nick = PBField.initString("");
        public final PBInt32Field int32_web_port = PBField.initInt32(0);
        public final PBInt32Field int32_faceid = PBField.initInt32(0);

        /**
         * Only str_nick is length-delimited, 34 = 4<<3|2; the int32 fields 1, 2, 3, 5 and 6 give
         * varint tags 8, 16, 24, 40 and 48.
         */
        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(new int[] {
                 8,  16,  24,  34,   40,   48 }, new String[] {
                "int32_sys_qlver", "int32_sys_term", "int32_sys_app", "str_nick", "int32_web_port", "int32_faceid" }, new Object[] {
                0, 0, 0, "", 0, 0 }, NBNUser.class);
    }

    public static final class NBNFileSync extends MessageMicro<NBNFileSync> {
        public static final int UINT64_SESSION_ID_FIELD_NUMBER = 1; // 会话id
        public static final int UINT64_GROUP_ID_FIELD_NUMBER = 2;
        public static final int OP_FIELD_NUMBER = 3;
        public static final int INT32_ERROR_CODE_FIELD_NUMBER = 4; // 错误码

        public final PBUInt64Field uint64_session_id = PBField.initUInt64(0L);
        public final PBUInt64Field uint64_group_id = PBField.initUInt64(0L);
        /**
         * op is an enum whose default is 1, not 0; that same 1 is repeated as its default in the
         * field map.
         */
        public final PBEnumField op = PBField.initEnum(1);
        public final PBInt32Field int32_error_code = PBField.initInt32(0);

        /**
         * Tags 8, 16, 24 and 32 are fields 1 to 4, all varints: the two uint64 ids, the enum op
         * and the int32 error code.
         */
        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(new int[] {
                 8,  16,  24,  32 }, new String[] {
                "uint64_session_id", "uint64_group_id", "op", "int32_error_code" }, new Object[] {
                0L, 0L, 1, 0 }, NBNFileSync.class);
    }
}
