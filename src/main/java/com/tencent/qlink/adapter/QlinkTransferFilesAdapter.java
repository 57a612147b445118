/*
 * Feeds a list widget with rows for file-transfer messages, each showing a thumbnail picked by
 * file type, the file path, a formatted size and a status line derived from the message's state
 * code. The adapter holds the caller's own list object, so messages added through addMessages land
 * in the list the caller also sees, and the caller triggers the view refresh afterwards. A set of
 * message ids mirrors the list so duplicates can be rejected. Each row's clickable layout carries
 * its ItemViewHolder as tag, letting the shared click listener recover the clicked message.
 */
package com.tencent.qlink.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.filemanager.widget.AsyncImageView;
import com.tencent.mobileqq.utils.FileUtils;
import com.tencent.qidian.language.LanguageUtils;
import com.tencent.qlink.activity.QlinkTransferActivity;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.util.QlinkAppUtil.Log;
import com.tencent.qlink.util.QlinkUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class QlinkTransferFilesAdapter extends BaseAdapter {
    private QlinkTransferActivity activity;
    private LayoutInflater inflater;
    /**
     * Same list object the caller passed in; it may be null, and only the constructor checks for
     * that.
     */
    private List<QlinkMessage> messages;
    /**
     * Chooses between two status texts for states 122, 103 and 104, and is the only condition
     * under which state 105 shows any text.
     */
    private boolean isSelf = true;
    private View.OnClickListener clickListener = null;
    private static String TAG = "QlinkTransferFilesAdapter";
    /**
     * Ids of every listed message, boxed as Long, so duplicate checks are a set lookup instead of
     * a list scan. Only the constructor and addMessages keep it in step; edits made directly to
     * the list from getMessages are not reflected here.
     */
    private HashSet<Long> messageIds;

    public QlinkTransferFilesAdapter(QlinkTransferActivity activity, boolean isSelf, List<QlinkMessage> messages,
                                     View.OnClickListener clickListener) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.messages = messages;
        this.clickListener = clickListener;
        this.isSelf = isSelf;
        if (messages != null) {
            Log.info(TAG, Log.levelLow, "UI_LOG: QlinkTransferFilesAdapter<init>: size:" + this.messages.size());
        } else {
            Log.error(TAG, Log.levelLow, "UI_LOG: QlinkTransferFilesAdapter<init>: mData=null");
        }

        // Seeded from the initial list; a null list leaves it empty, and repeated ids already in
        // the list collapse to one entry.
        messageIds = new HashSet<>();
        if (this.messages != null) {
            for (QlinkMessage msg : this.messages) {
                messageIds.add(Long.valueOf(msg.getMsgId()));
            }
        }
    }

    /**
     * Inserts each new message at index 0, so within one call the last message of ms ends on top:
     * adding [a, b] to [x] gives [a, x], then [b, a, x]. Null entries and known ids are skipped
     * with a log line; ms itself must not be null.
     */
    public void addMessages(ArrayList<QlinkMessage> ms) {
        for (QlinkMessage message : ms) {
            if (!containsMessage(message)) {
                messages.add(0, message);
                // Recording the id immediately also rejects a second copy of the same id later in
                // the same batch.
                messageIds.add(Long.valueOf(message.getMsgId()));
            } else {
                Log.info(TAG, Log.levelLow, "UI_LOG: AddMsg. is exsited msg:" + ((message != null) ? message.getMsgId() : -1));
            }
        }
        Log.info(TAG, Log.levelLow, "UI_LOG: AddMsg. size" + ms.size() + " allsize:" + messages.size());
    }

    /**
     * Treats null as already present, so addMessages never inserts a null row.
     */
    private boolean containsMessage(QlinkMessage message) {
        if (message == null) {
            return true;
        }
        return messageIds.contains(Long.valueOf(message.getMsgId()));
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever addMessages inserts at the front.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QlinkMessage message = messages.get(position);
        if (message == null) {
            return null;
        }
        try {
            ItemViewHolder holder = null;
            // View-holder reuse: a new row is inflated and its children looked up once, then
            // cached in the row's tag; a recycled row gets its holder back from that tag.
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(2131428664, parent, false);
                convertView.setTag(holder);

                holder.thumbView = (AsyncImageView) convertView.findViewById(2131233560);
                holder.typeIcon = (ImageView) convertView.findViewById(2131233605);
                holder.statusText = (TextView) convertView.findViewById(2131233606);
                holder.nameText = (TextView) convertView.findViewById(2131233595);
                holder.sizeText = (TextView) convertView.findViewById(2131233607);
                holder.progressBar = (ProgressBar) convertView.findViewById(2131233572);
                holder.itemLayout = (RelativeLayout) convertView.findViewById(2131233596);

                // Set only when the row is created; because one listener serves every row,
                // recycled rows keep it.
                holder.itemLayout.setOnClickListener(clickListener);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            // Rebinding on every call keeps a recycled row pointing at its current message, and
            // the layout's tag is what the click listener can read from the clicked view.
            holder.message = message;
            holder.itemLayout.setTag(holder);

            QlinkMessage.NBFileSendInfo fileinfo = message.getFileInfo();
            if (fileinfo != null) {
                // Thumbnail source depends on the type code returned for the path: types 0 and 2
                // show the thumbnail name asynchronously over a placeholder when FileUtils.b
                // accepts it, type 5 uses the file name when accepted, and every other case uses
                // the path.
                int fileType = FileManagerUtil.d(fileinfo.getFilePath());
                if (fileType == 0) {
                    if (FileUtils.b(fileinfo.getThumbName())) {
                        holder.thumbView.setDefaultImage(2131168531);
                        holder.thumbView.setAsyncImage(fileinfo.getThumbName());
                    } else if ((fileinfo.getFileName() != null) && (fileinfo.getFileName().length() > 0)) {
                        setImage(holder.thumbView, fileinfo.getFileName(), fileType);
                    } else {
                        setImage(holder.thumbView, fileinfo.getFilePath(), fileType);
                    }
                } else if (fileType == 5) {
                    if (FileUtils.b(fileinfo.getFileName())) {
                        FileManagerUtil.a(holder.thumbView, fileinfo.getFileName(), fileType);
                    } else {
                        FileManagerUtil.a(holder.thumbView, fileinfo.getFilePath());
                    }
                } else if (fileType == 2) {
                    if (FileUtils.b(fileinfo.getThumbName())) {
                        holder.thumbView.setDefaultImage(2131168568);
                        holder.thumbView.setAsyncImage(fileinfo.getThumbName());
                    } else {
                        FileManagerUtil.a(holder.thumbView, fileinfo.getFilePath());
                    }
                } else {
                    FileManagerUtil.a(holder.thumbView, fileinfo.getFilePath());
                }
                // Shows the full path, not only the file name.
                holder.nameText.setText(fileinfo.getFilePath());
                holder.sizeText.setText(QlinkUtil.formatFileSize(fileinfo.getFileSize()));

                // transfer state codes of the message
                int state = message.getState();
                // State 101, 116 or 123 uses a fixed string; 111 and 112 show the progress number,
                // e.g. 42 becomes 42%; 122, 103 and 104 depend on isSelf; 105 shows 99.9% only
                // when isSelf. Any other state, or a null fileinfo, leaves whatever text the
                // recycled row last held.
                if (state == QlinkMessage.Status.STATUS_PENDING) {
                    holder.statusText.setText(2131697655);
                } else if (state == QlinkMessage.Status.STATUS_CANCELED || state == QlinkMessage.Status.STATUS_RECV_CANCELLED) {
                    holder.statusText.setText(2131697729);
                } else if (state == QlinkMessage.Status.STATUS_UPLOADING || state == QlinkMessage.Status.STATUS_RECEIVING) {
                    int progress = message.getProgress();
                    holder.statusText.setText(progress + "%");
                } else if (state == QlinkMessage.Status.STATUS_FAILED) {
                    if (isSelf) {
                        holder.statusText.setText(2131697682);
                    } else {
                        holder.statusText.setText(2131697659);
                    }
                } else if (state == QlinkMessage.Status.STATUS_SUCCESS) {
                    if (isSelf) {
                        holder.statusText.setText(LanguageUtils.getRString(2131697613));
                    } else {
                        holder.statusText.setText(LanguageUtils.getRString(2131697612));
                    }
                } else if (state == QlinkMessage.Status.STATUS_INIT) {
                    if (isSelf) {
                        holder.statusText.setText(LanguageUtils.getRString(2131697655));
                    } else {
                        holder.statusText.setText(LanguageUtils.getRString(2131697654));
                    }
                } else if (state == QlinkMessage.Status.STATUS_SENDING) {
                    if (isSelf) {
                        holder.statusText.setText("99.9%");
                    }
                }
            }
        } catch (Exception e) {
            // A failure while binding is only printed; the row is still returned, possibly partly
            // bound.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Type 5 goes through the overload taking that type; all other types use the overload taking a
     * boolean.
     */
    public void setImage(AsyncImageView imageView, String itemPath, int fileType) {
        if (fileType == 5) {
            FileManagerUtil.a(imageView, itemPath, 5);
        } else {
            FileManagerUtil.a(imageView, itemPath, true);
        }
    }

    /**
     * Returns the live list held by the adapter, the same object given to the constructor.
     */
    public List<QlinkMessage> getMessages() {
        return messages;
    }

    /**
     * Cached child views of one row plus the message it currently shows, stored both as the row's
     * tag and as its layout's tag.
     */
    public static class ItemViewHolder {
        public QlinkMessage message;
        public AsyncImageView thumbView;
        public ImageView typeIcon;
        public TextView nameText;
        public TextView statusText;
        public TextView sizeText;
        public ProgressBar progressBar;
        public RelativeLayout itemLayout;
    }
}
