/*
 * Runs two loopback transports. Phone a's QlinkMessageSender answers phone b's requests for the
 * urls built by buildFileUrl and buildThumbUrl. b's QlinkMessageReceiver puts a's address into
 * each url before fetching. The file and the thumbnail must arrive byte for byte, and a url for a
 * message id the store does not hold must be reported as failed.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.qlink.external.QlinkTransportTest.Phone;
import com.tencent.qlink.util.QlinkUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The file and thumbnail urls QlinkMessageSender builds, fetched by the peer's transport, are served by its onFileRequest. */
@RunWith(RobolectricTestRunner.class)
public class QlinkFileUrlTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void urlsTheSenderBuildsAreTheOnesItServes() throws Exception {
        // a, with uin 10001, sends; b, with uin 10002, fetches; each uses its own loopback
        // address.
        Phone a = new Phone("127.0.0.23", 10001L);
        Phone b = new Phone("127.0.0.24", 10002L);
        try {
            File src = tmp.newFile("photo.jpg");
            // 5000 zero bytes, matching the size set on the send info.
            Files.write(src.toPath(), new byte[5000]);
            File thumb = tmp.newFile("thumb.png");
            Files.write(thumb.toPath(), new byte[]{1, 2, 3});
            QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();
            info.setFilePath(src.getPath());
            info.setFileSize(5000);
            info.setThumbName(thumb.getPath());
            QlinkMessageStore store = new QlinkMessageStore(a.processor);
            // Message 42 to uin 10002 carries the file info, and the sender can serve only ids
            // held in this store.
            store.addMessages(new ArrayList<>(Arrays.asList(new QlinkMessage(42L, 10002L, info, 27))));
            QlinkMessageSender sender = new QlinkMessageSender(a.processor, store, a.pp, a.jni);
            // a's file requests are passed on to the sender: args[2] is the url and args[3] the
            // request id.
            a.onRequest = args -> sender.onFileRequest((String) args[2], (Long) args[3]);
            QlinkMessageReceiver receiver = new QlinkMessageReceiver(b.processor, new QlinkMessageStore(b.processor), b.jni);
            int ipA = QlinkNetworkUtil.ipToInt("127.0.0.23");

            File save = new File(tmp.getRoot(), "in/photo.jpg");
            String md5 = QlinkUtil.bytesToHex(FileManagerUtil.getMd5(src.getPath()));
            // The url is built for port 9000 and replaceFromIp puts a's address into it. The md5
            // hex of the source lets b check what it received.
            b.jni.recvFile(receiver.replaceFromIp(QlinkMessageSender.buildFileUrl(42L, (short) 9000), ipA),
                    save.getPath(), md5, 42L, 42L);
            Object[] done = b.take("onRecvDone");
            // done[0] is the success flag and done[6] the request id given to recvFile.
            assertEquals(Arrays.asList(true, 42L), Arrays.asList(done[0], done[6]));
            assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(save.toPath()));

            File thumbSave = new File(tmp.getRoot(), "in/thumb.png");
            // The thumbnail url for the same message is fetched with its own id, 142, and should
            // yield the three bytes of thumb.png.
            b.jni.fetchPortrait(receiver.replaceFromIp(QlinkMessageSender.buildThumbUrl(42L, (short) 9000), ipA),
                    thumbSave.getPath(), "key", 142L, 142L);
            done = b.take("onRecvDone");
            assertEquals(Arrays.asList(true, 142L), Arrays.asList(done[0], done[6]));
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(thumbSave.toPath()));

            // Message 43 is not in the store, so this request is expected to end with success
            // false.
            b.jni.recvFile(receiver.replaceFromIp(QlinkMessageSender.buildFileUrl(43L, (short) 9000), ipA),
                    save.getPath(), md5, 43L, 43L);
            done = b.take("onRecvDone");
            assertEquals(Arrays.asList(false, 43L), Arrays.asList(done[0], done[6]));
        } finally {
            // Both transports are stopped even when an assertion fails.
            a.jni.stop();
            b.jni.stop();
        }
    }
}
