/*
 * Lays a note out as a column of views, then renders that column into one bitmap file. onCreate
 * runs setContentView, initIntentData, initWidget and addContentViews in that order, because the
 * content pass reads the extras and the root view that the earlier steps set. addContentViews
 * splits the text at image tags and appends text views and image items to getRootView(). A button
 * then passes that root to createImageAndShare, which draws it, writes PNG or JPEG, and either
 * hands the file to the media scanner or starts ShareActivity for a result. The layout and the
 * root are reached through the protected loadContentViewResId and getRootView.
 */
package com.mitara.notes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.mitara.notes.markdown.view.MarkdownView;
import com.mitara.notes.share.ShareActivity;
import com.mitara.notes.share.ShareCenterActivity;
import com.mitara.notes.utils.Constants;
import com.mitara.notes.utils.NStringUtils;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ToolsUtil;
import com.mitara.notes.utils.Tracker;
import com.mitara.notes.utils.UINotifyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a note as one long picture: its text (plain or markdown) and its images with their
 * descriptions, top to bottom. The picture is saved to the gallery, or handed to ShareActivity to
 * be posted. Extras: content, notesid, isWeibo, markdown_tag and com.draberen.extra.user.TYPE
 * (SHARE_TYPE_WEIBO_INT Weibo, SHARE_TYPE_TWITTER_INT Twitter).
 */
public class Convert2PicturePreviewActivity extends ShareCenterActivity implements View.OnClickListener {
    /**
     * SAVETOGALLERY writes to the public pictures folder and closes the screen; SENDTOWEIBO writes
     * to the cache folder and starts ShareActivity.
     */
    public enum SaveImageAction { SAVETOGALLERY, SENDTOWEIBO }

    private static final int REQUEST_SHARE_PICTURE = 12288;
    private static final int MSG_NO_NETWORK = 3000;
    /**
     * The groups are non-greedy, so name ends at the first '>' after it; "<image w=30 h=20
     * describe= name=Notes_11.jpg>" gives "30", "20", "" and "Notes_11.jpg".
     */
    private static final Pattern IMAGE_TAG = Pattern.compile("<image w=(.*?) h=(.*?) describe=(.*?) name=(.*?)>");

    protected long mNotesId;
    protected String mShareText;
    protected boolean mIsMarkDown;
    protected boolean mIsSendWeiBo;
    protected String mShareWeioText;
    protected int mShareType;
    private ViewGroup mBodyView;

    /**
     * Runs on the main looper and acts only on MSG_NO_NETWORK, by showing the network error toast;
     * onDestroy drops anything still queued.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_NO_NETWORK) {
                Toast.makeText(Convert2PicturePreviewActivity.this, R.string.toast_net_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(loadContentViewResId());
        initIntentData();
        initWidget();
        addContentViews(getLayoutInflater());
    }

    protected int loadContentViewResId() {
        return R.layout.convert_to_picture_preview_activity_layout;
    }

    protected void initIntentData() {
        Intent intent = getIntent();
        mShareText = intent.getStringExtra("content");
        mNotesId = intent.getLongExtra("notesid", -1);
        mIsSendWeiBo = intent.getBooleanExtra("isWeibo", false);
        mIsMarkDown = intent.getBooleanExtra("markdown_tag", false);
        // Missing extras fall back to notesid -1, isWeibo and markdown_tag false, and type
        // SHARE_TYPE_WEIBO_INT; a missing content extra stays null, and addContentViews treats it
        // as empty.
        mShareType = intent.getIntExtra("com.draberen.extra.user.TYPE", Constants.SHARE_TYPE_WEIBO_INT);
    }

    protected void initWidget() {
        mBodyView = (ViewGroup) findViewById(R.id.weibo_body_view);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        findViewById(R.id.button_save_and_send_long_weibo).setOnClickListener(this);
        View savePic = findViewById(R.id.button_save_pic);
        savePic.setOnClickListener(this);
        // Asked for a post, not a picture to keep.
        if (mIsSendWeiBo) {
            savePic.setVisibility(View.GONE);
        }
    }

    protected ViewGroup getRootView() {
        return mBodyView;
    }

    /**
     * Text pieces between the image tags go to addViewToRootLayout with the note's markdown title
     * flag, each tag to addImageViewToRootLayout with its height scaled to the view's width.
     */
    private void addContentViews(LayoutInflater inflater) {
        // titleFlag is worked out once from the whole note and handed to every text piece.
        String content = mShareText == null ? "" : mShareText;
        int titleFlag = NStringUtils.checkTitleTypeFlag(content);
        // The space inside the root's horizontal padding on a full-width screen; drawView lays out
        // an unshown root at that same screen width.
        int width = getResources().getDisplayMetrics().widthPixels - getRootView().getPaddingLeft()
                - getRootView().getPaddingRight();
        Matcher m = IMAGE_TAG.matcher(content);
        int index = 0;
        while (m.find()) {
            // The text before this tag, which is empty for a leading tag or for two tags in a row;
            // addText then adds nothing.
            addText(inflater, content.substring(index, m.start()), titleFlag);
            int w = NotesUtil.parseInt(m.group(1));
            int h = NotesUtil.parseInt(m.group(2));
            // Keeps the tag's aspect ratio at the available width, in long arithmetic so that
            // h*width cannot overflow an int: w=30 and h=20 at width 1000 give 20*1000/30 = 666.
            // When w is zero or less, h is used unscaled.
            addImageViewToRootLayout(inflater, m.group(4), NStringUtils.DecodeHtml(m.group(3)),
                    w > 0 ? (int) ((long) h * width / w) : h);
            index = m.end();
        }
        // The tail after the last tag, or the whole note when it has no tag.
        addText(inflater, content.substring(index), titleFlag);
    }

    private void addText(LayoutInflater inflater, String text, int titleFlag) {
        // Strips only runs of newlines at the two ends, so "\nThe end\n" becomes "The end" while
        // inner breaks stay; a piece that is blank after trimming adds no view.
        text = text.replaceAll("^\n+|\n+$", "");
        if (!TextUtils.isEmpty(text.trim())) {
            addViewToRootLayout(inflater, text, titleFlag);
        }
    }

    protected void addImageViewToRootLayout(LayoutInflater layoutInflater, String src, String describe, int height) {
        View item = layoutInflater.inflate(R.layout.convert_to_picture_preview_weibo_image_item, null, false);
        ImageView imageView = (ImageView) item.findViewById(R.id.weibo_note_image);
        // Set before the bitmap arrives, so the item keeps the computed height whatever the loaded
        // image's size.
        imageView.getLayoutParams().height = height;
        // A name that NotesUtil.isImageSaved accepts is read from the attachment image folder;
        // anything else is parsed as a URI as given.
        Uri uri = NotesUtil.isImageSaved(src) ? Uri.fromFile(new File(ToolsUtil.getAttImageStorageFolder(), src))
                : Uri.parse(src);
        // Loaded at once: the picture is drawn from these views.
        imageView.setImageBitmap(ImageLoader.getInstance().loadImageSync(uri.toString()));
        TextView des = (TextView) item.findViewById(R.id.weibo_image_describe);
        des.setText(describe);
        // An empty description is hidden, so it adds no height to the picture.
        des.setVisibility(TextUtils.isEmpty(describe) ? View.GONE : View.VISIBLE);
        getRootView().addView(item);
    }

    protected void addViewToRootLayout(LayoutInflater layoutInflater, String content, int titleFlag) {
        TextView view;
        // Both layouts give a TextView, so the one setText below serves markdown and plain notes
        // alike.
        if (mIsMarkDown) {
            MarkdownView markdownView = (MarkdownView) layoutInflater.inflate(R.layout.markdown_view_item, null, false);
            markdownView.setMarkdownTitleTag(titleFlag);
            view = markdownView;
        } else {
            view = (TextView) layoutInflater.inflate(R.layout.convert_to_picture_preview_weibo_text_item, null, false);
        }
        view.setText(content);
        getRootView().addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_save_pic) {
            createImageAndShare(SaveImageAction.SAVETOGALLERY, getRootView());
        } else if (id == R.id.button_save_and_send_long_weibo) {
            mIsSendWeiBo = true;
            createImageAndShare(SaveImageAction.SENDTOWEIBO, getRootView());
        } else if (id == R.id.button_cancel) {
            finish();
        }
    }

    /**
     * Draws v into a picture file: PNG up to config_longweibo_bitmap_png_maxheight pixels high,
     * JPEG above. SAVETOGALLERY puts it in the pictures folder, notifies and closes; SENDTOWEIBO
     * hands it to ShareActivity, which closes this screen once it has taken it.
     */
    public void createImageAndShare(SaveImageAction action, View v) {
        Bitmap bitmap = drawView(v);
        // Compares free space with the bitmap's size in whole mebibytes, rounded down: a
        // 1080x10000 ARGB_8888 bitmap is 43,200,000 bytes, which counts as 41. If
        // readSDCardAvailSize() is not above that number, no file is written.
        if (ToolsUtil.readSDCardAvailSize() <= bitmap.getByteCount() / 1024 / 1024) {
            bitmap.recycle();
            Toast.makeText(this, R.string.sdcard_size_too_small, Toast.LENGTH_SHORT).show();
            return;
        }
        // The extension in the file name follows the same choice as the compress format.
        boolean png = bitmap.getHeight() <= getResources().getInteger(R.integer.config_longweibo_bitmap_png_maxheight);
        File dir = action == SaveImageAction.SAVETOGALLERY
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : ToolsUtil.getCacheFolderName();
        File file = new File(dir, "Notes_" + System.currentTimeMillis()
                + (png ? Constants.IMAGE.PNG.value : Constants.IMAGE.JPEG.value));
        try {
            // When the folder cannot be made, the FileOutputStream below throws. The IOException
            // is logged and the method returns with no toast and without closing the screen.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                        Constants.DEF_IMGAGE_COMPRESS_QUALITY, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            NotesDebug.error("Convert2PicturePreviewActivity save picture: ", e);
            return;
        } finally {
            // Freed on every path once compression is over, the failing path included; only the
            // file is used after this.
            bitmap.recycle();
        }
        if (action == SaveImageAction.SAVETOGALLERY) {
            Tracker.onClick(R.string.data_tracker_save_pic_rls, null);
            // Makes the file known to the media store so that it shows in the gallery; finish does
            // not wait for the scan.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[] { file.getPath() }, null, null);
            UINotifyUtils.showSaveSuccessNotify();
            finish();
        } else {
            Tracker.onClick(R.string.data_tracker_share_pic_rls, null);
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("is_long_weibo", true);
            // ShareActivity gets the file's real path, the note id, mShareWeioText as it stands
            // (it may be null) and the share type from the starting intent.
            intent.putExtra("image_FileName", NotesUtil.getRealPath(Uri.fromFile(file), this));
            intent.putExtra("id", mNotesId);
            intent.putExtra("share_weibo_webpage", mShareWeioText);
            intent.putExtra("com.draberen.extra.user.TYPE", mShareType);
            startActivityForResult(intent, REQUEST_SHARE_PICTURE);
        }
    }

    /** A view that was never laid out (not shown) is measured at the screen's width first. */
    private Bitmap drawView(View v) {
        // A view that is already laid out is drawn at its current size. Otherwise it is measured
        // exactly at the screen width with no height limit, so the bitmap is as tall as all of the
        // content.
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels,
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts out transparent, so it is filled white before the views
        // are drawn over it.
        canvas.drawColor(Color.WHITE);
        v.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume and cleared only in onDestroy, so it stays true while this screen
        // sits paused under ShareActivity.
        NotesUtil.sIsLongLengthWeiboActivityRunning = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful share closes the preview; after any other result the preview stays
        // open and can be shared again.
        if (requestCode == REQUEST_SHARE_PICTURE && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotesUtil.sIsLongLengthWeiboActivityRunning = false;
        mHandler.removeCallbacksAndMessages(null);
    }
}
