/*
 * Drives QlinkMessageReceiver through a batch-send announcement and the transport callbacks that
 * follow it. Its QlinkJniProxy only records the url and save path that recvFile is asked for. The
 * receiver and its QlinkMessageStore share one recording processor from ProcessorCalls, so tests
 * read message state from the store and host notifications through calls.await. Each test
 * announces files with receive and writes the downloaded bytes to the temp path itself. It then
 * reports start and done in that order, as the transport would.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.qlink.core.QlinkMessage.NBFileSendInfo;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QlinkMessageReceiverTest {
    /**
     * Records the calls made on the shared processor; await returns the arguments of a call by
     * that name, or null when none arrives within the wait.
     */
    private final ProcessorCalls calls = new ProcessorCalls();
    /**
     * Grows by two entries per announced file, so the n-th file's temp path sits at index 2n-1:
     * index 1 for the first receive, 3 for the second.
     */
    private final List<String> downloads = new ArrayList<>(); // url, save path, ...
    private QlinkMessageStore store;
    private QlinkMessageReceiver receiver;

    @Before
    public void setUp() {
        ((BaseApplicationImpl) BaseApplication.getContext()).getRuntime(); // finished files are reported to the host through it
        store = new QlinkMessageStore(calls.processor);
        // recvFile starts no transfer and reports success, so the test plays the transport's
        // callbacks itself.
        receiver = new QlinkMessageReceiver(calls.processor, store, new QlinkJniProxy(BaseApplication.getContext()) {
            @Override
            public boolean recvFile(String url, String savePath, String md5, long id, long transferId) {
                downloads.add(url);
                downloads.add(savePath);
                return true;
            }
        });
    }

    private void receive(long id, String name) {
        NBFileSendInfo info = new NBFileSendInfo();
        info.setFileId(id);
        info.setFileName(name); // as the peer names it
        info.setFileSize(5);
        info.setFileMd5("5d41402abc4b2a76b9719d911017c592");
        info.setFileUrl("http://{fromip}:9000/?abc");
        receiver.handleBatchSend(QlinkNetworkUtil.ipToInt("127.0.0.2"), (short) 9001, 10001L,
                new ArrayList<>(Arrays.asList(info)));
    }

    private static String write(String path, String text) throws Exception {
        Files.write(new File(path).toPath(), text.getBytes());
        return path;
    }

    @Test
    public void finishedFileIsMovedIntoTheSaveFolderUnderItsName() throws Exception {
        // Removes an a.txt left by an earlier run, so the first file keeps its own name instead of
        // a numbered one.
        new File(QlinkUtil.getSavePathFor("a.txt")).delete();
        receive(1L, "a.txt");
        assertEquals(Arrays.asList("http://127.0.0.2:9000/?abc", QlinkUtil.getTempPathFor("a.txt")), downloads);
        receiver.onRecvStart(downloads.get(1), 0, 5, 1L);
        // The bytes are written to the temp path before onRecvDone, so the receiver has a finished
        // file to move.
        receiver.onRecvDone(true, 0, "", write(downloads.get(1), "hello"), 0, 0, 1L);

        String saved = QlinkUtil.getSavePathFor("a.txt");
        assertEquals("hello", new String(Files.readAllBytes(new File(saved).toPath())));
        assertFalse(new File(downloads.get(1)).exists());
        QlinkMessage msg = store.getMessage(1L);
        assertEquals(QlinkMessage.Status.STATUS_SUCCESS, msg.getState());
        // After the move, fileName holds the full saved path and filePath the bare name.
        assertEquals(saved, msg.getFileInfo().getFileName());
        assertEquals("a.txt", msg.getFileInfo().getFilePath());

        // The second temp path is downloads index 3; with a.txt already in the save folder, the
        // new file becomes a(1).txt.
        receive(2L, "a.txt"); // the same name again keeps the first file
        receiver.onRecvDone(true, 0, "", write(downloads.get(3), "again"), 0, 0, 2L);
        assertEquals(QlinkUtil.getSavePathFor("a(1).txt"), store.getMessage(2L).getFileInfo().getFileName());
        assertEquals("hello", new String(Files.readAllBytes(new File(saved).toPath())));
    }

    @Test
    public void noSpaceOffersThePartlyReceivedFilesOnce() throws Exception {
        receive(1L, "a.bin");
        receive(2L, "b.bin");
        // The first file has 3 bytes at its temp path but never reports done; only the second
        // reports failure, with code 4.
        write(downloads.get(1), "abc");
        receiver.onRecvDone(false, 4, "no space", write(downloads.get(3), "defg"), 0, 0, 2L);

        // The notification lists both temp files and their total size: 3 bytes of abc plus 4 of
        // defg gives 7.
        Bundle tmpFiles = (Bundle) calls.await("notifyTmpFiles", 0)[0];
        assertEquals(new HashSet<>(Arrays.asList(downloads.get(1), downloads.get(3))),
                new HashSet<>(tmpFiles.getStringArrayList("tmpfile_list")));
        assertEquals(7L, tmpFiles.getLong("tmpfile_size"));
        // Both messages fail, not only the one whose transfer reported the error.
        assertEquals(QlinkMessage.Status.STATUS_FAILED, store.getMessage(1L).getState());
        assertEquals(QlinkMessage.Status.STATUS_FAILED, store.getMessage(2L).getState());

        // A later no-space report for the first file brings no new notification, since its temp
        // file was already offered.
        receiver.onRecvDone(false, 4, "no space", downloads.get(1), 0, 0, 1L);
        assertNull(calls.await("notifyTmpFiles", 0));
    }
}
