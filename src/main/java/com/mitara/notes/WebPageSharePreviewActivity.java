/*
 * Previews a note as a web page and, when the note is short enough, as a second long-image
 * preview, then lets the user publish a URL for it and send that URL to a chosen target. The share
 * button passes the note id to the presenter built in onCreate. This activity serves as the
 * presenter's view: showChooserDialog and the progress-dialog methods are its callbacks. A chooser
 * click first calls publishUrl, then sends the URL to the clipboard, to the friends or timeline
 * helper with a thumbnail, to Weibo as a rendered image, or to the resolved activity. mLineCount
 * decides whether the Weibo preview is filled and whether the Weibo image path is allowed.
 * mShareText is reread from the provider on each share click and supplies the first image for
 * thumbnails.
 */
package com.mitara.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SmartisanProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.data.ResolveInfoComparator;
import com.mitara.notes.markdown.view.MarkdownView;
import com.mitara.notes.share.CustomShareItemBuilder;
import com.mitara.notes.share.ShareSNSCenter;
import com.mitara.notes.share.webpage.BaseAccountManager;
import com.mitara.notes.share.webpage.ISmartisanAccountManager;
import com.mitara.notes.share.webpage.NotesAccountManager;
import com.mitara.notes.share.weixin.WXShareWebPageContent;
import com.mitara.notes.share.weixin.WXWebpageShareHelper;
import com.mitara.notes.utils.BitmapWorkerTask;
import com.mitara.notes.utils.Constants;
import com.mitara.notes.utils.NStringUtils;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ToolsUtil;
import com.mitara.notes.utils.Tracker;
import com.mitara.notes.widget.ChooserDialog;

import java.io.File;

public class WebPageSharePreviewActivity extends Convert2PicturePreviewActivity implements IWebPageView {
    protected static final String TAG = "WebPageSharePreviewActivity";
    /**
     * Created in onCreate with this activity as its view. The click handler, the chooser and the
     * progress dialog all route through it.
     */
    private WebPageSharePresenter mWePageSharePresenter;
    /**
     * Set to true on the first chooser item click and never reset here. After that, dismissing the
     * chooser no longer calls cancelUrl.
     */
    private boolean mIsUserClickShare = false;
    /**
     * Note line count from the launching intent. canCreateImg compares it against the configured
     * maximum.
     */
    private int mLineCount = 0;
    public TextView mShareButton;
    /**
     * Raw title from the intent. The share paths strip markdown tags from it when mIsMarkDown is
     * set, then limit its size.
     */
    private String mShareTitle;
    private LinearLayout mWeiboPreview;
    private LinearLayout mWebPagePreview;
    private SmartisanProgressDialog mProgressDialog;
    /**
     * Lets another component restart the share flow. On the ticket action it simulates a tap on
     * the share button, which runs onClick again.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mitara.notes.RECEVIVE_TICKET".equals(intent.getAction())) {
                mShareButton.performClick();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.mitara.notes.RECEVIVE_TICKET"));
        mWePageSharePresenter = new WebPageSharePresenterImpl(this.getApplicationContext(), this,
                onCreateSmartisanAccountManager());
    }

    @Override
    protected int loadContentViewResId() {
        return R.layout.webpage_share_preview_activity_layout;
    }

    @Override
    protected void initIntentData() {
        super.initIntentData();
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, so a missing count is treated as an empty note.
        mLineCount = intent.getIntExtra("webpage_notes_line_count", 0);
        mShareTitle = intent.getStringExtra("webpage_title");
    }

    @Override
    protected void initWidget() {
        // Reuses the base layout's long-Weibo button as the single share button and relabels it
        // for URL sharing.
        mShareButton = (TextView) findViewById(R.id.button_save_and_send_long_weibo);
        mShareButton.setText(R.string.webpage_create_url_share);
        mShareButton.setOnClickListener(this);
        findViewById(R.id.button_save_pic).setVisibility(View.GONE);
        TextView cancalButton = (TextView) findViewById(R.id.button_cancel);
        cancalButton.setOnClickListener(this);

        mWebPagePreview = (LinearLayout) findViewById(R.id.webPagePreView);
        mWeiboPreview = (LinearLayout) findViewById(R.id.web_page_weibo_preview);

        // When the footer is not in its normal state, both previews switch to the background
        // without a signature.
        if(!NotesUtil.isFooterNormal(this)){
            mWebPagePreview.setBackgroundResource( R.drawable.weibo_background_nosignature);
            mWeiboPreview.setBackgroundResource( R.drawable.weibo_background_nosignature);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Locks the button against rapid repeat taps before starting the share. It then rereads
        // the note detail into mShareText, which the thumbnail lookups use later.
        if (id == R.id.button_save_and_send_long_weibo) {
            NotesUtil.lockUserTooFastAction(mShareButton, 2000);
            shareWebpage();
            mShareText = updateShareContent(mNotesId);
        } else if (id == R.id.button_cancel) {
            finish();
        }
    }

    protected void shareWebpage() {
        mWePageSharePresenter.shareWebPage(mNotesId);
    }

    /**
     * Strict comparison. If the configured maximum were 40, a 39-line note passes and a 40-line
     * note does not.
     */
    private boolean canCreateImg() {
        return mLineCount < getResources().getInteger(R.integer.config_longweibo_maxline);
    }

    /**
     * Thumbnail source: the first image referenced in mShareText, loaded from the attachment
     * folder at 150 by 150 on a worker task, with the share finishing in its callback. With no
     * image, the bundled logo is decoded and the share runs at once.
     */
    private void shareUrl2WeichatFriends(final ChooserDialog chooserDialog, final Intent sIntent) {
        final String content = sIntent.getStringExtra("webpage_weichat_content");
        String imgSrc = NotesUtil.parseFirstImgSrcs(mShareText);
        NotesDebug.d("shareUrl2WeichatFriends: " + imgSrc);
        if (!TextUtils.isEmpty(imgSrc)) {
            BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(getApplicationContext(), 150, 150);
            bitmapWorkerTask.setOnCreateBitmapListener(new BitmapWorkerTask.OnCreateBitmapListener() {
                @Override
                public void onCreateBitmap(Bitmap newBitmap) {
                    exeShare2Friends(chooserDialog, sIntent, content, newBitmap);
                }
            });
            Uri uri = Uri.fromFile(new File(ToolsUtil.getAttImageStorageFolder(), imgSrc));
            bitmapWorkerTask.execute(uri);
        } else {
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.weichat_sharepage_logo);
            exeShare2Friends(chooserDialog, sIntent, content, thumb);
        }
    }

    /**
     * Sends a web-page message with the URL, the size-limited title, the content extra and the
     * thumbnail, using request argument 0. It then closes the chooser.
     */
    private void exeShare2Friends(final ChooserDialog chooserDialog, final Intent sIntent,
            final String content, Bitmap thumb) {
        String title = mIsMarkDown ? NStringUtils.removeMarkdownTag(mShareTitle).trim() : mShareTitle;
        WXShareWebPageContent wx = new WXShareWebPageContent(sIntent.getStringExtra("webpage_url_only"),
                NotesUtil.limitTitleSize(title),
                content, thumb);
        WXWebpageShareHelper webpageShareHelper = new WXWebpageShareHelper(getApplicationContext());
        webpageShareHelper.share(wx.buildSendMessageReq(0));
        chooserDialog.dismiss();
    }

    /**
     * Same thumbnail selection as the friends path, but it finishes through exeShare2TimeLine and
     * keeps the ResolveInfo so its priority can be updated.
     */
    private void shareUrl2WeichatTimeLine(final ChooserDialog chooserDialog, final Intent sIntent,
            final ResolveInfo rInfo) {
        String imgSrc = NotesUtil.parseFirstImgSrcs(mShareText);
        if (!TextUtils.isEmpty(imgSrc)) {
            NotesDebug.d("shareUrl2WeichatFriends-imgSrc: " + imgSrc);
            BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(getApplicationContext(), 150, 150);
            bitmapWorkerTask.setOnCreateBitmapListener(new BitmapWorkerTask.OnCreateBitmapListener() {
                @Override
                public void onCreateBitmap(Bitmap newBitmap) {
                    exeShare2TimeLine(chooserDialog, sIntent, rInfo, newBitmap);
                }
            });
            Uri uri = Uri.fromFile(new File(ToolsUtil.getAttImageStorageFolder(), imgSrc));
            bitmapWorkerTask.execute(uri);
        } else {
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.weichat_sharepage_logo);
            exeShare2TimeLine(chooserDialog, sIntent, rInfo, thumb);
        }
    }

    /**
     * Unlike the friends path, it sends the literal description "desc" and request argument 1. It
     * also records the choice in ResolveInfoComparator after sharing.
     */
    private void exeShare2TimeLine(final ChooserDialog chooserDialog, final Intent sIntent,
            final ResolveInfo rInfo, Bitmap thumb) {
        String title = mIsMarkDown ? NStringUtils.removeMarkdownTag(mShareTitle).trim() : mShareTitle;
        WXShareWebPageContent wx = new WXShareWebPageContent(sIntent.getStringExtra("webpage_url_only"),
                NotesUtil.limitTitleSize(title),
                "desc", thumb);
        WXWebpageShareHelper webpageShareHelper = new WXWebpageShareHelper(getApplicationContext());
        webpageShareHelper.share(wx.buildSendMessageReq(1));
        chooserDialog.dismiss();
        ResolveInfoComparator.updateChosenPriority(this, rInfo);
    }

    /**
     * Renders mWeiboPreview to an image and shares it, logging in first if needed. A failed login
     * leaves nothing to share and shows no message here.
     */
    private void shareUrl2Weibo() {
        if (NotesUtil.isOpenNetwork(this.getApplicationContext())) {
            if (!isLogin(ShareSNSCenter.SHARE_TYPE.WEIBO)) {
                doLogin(ShareSNSCenter.SHARE_TYPE.WEIBO, new ShareSNSCenter.LoginCallback() {
                    @Override
                    public void onLoginFinished(boolean isSuccess) {
                        if (isSuccess) {
                            createImageAndShare(SaveImageAction.SENDTOWEIBO, mWeiboPreview);
                        }
                    }
                });
            } else {
                createImageAndShare(SaveImageAction.SENDTOWEIBO, mWeiboPreview);
            }
        } else {
            // no network toast
            mHandler.sendEmptyMessage(3000);
        }
    }

    /**
     * The positive button only opens the progress dialog. Cancel closes the alert and does nothing
     * else.
     */
    private void showNotesContentHasChanedDialog(String detail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.share_exceed_dialog_title_txt);
        builder.setMessage(getString(R.string.webpage_notes_has_change_dialog_message));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog();
            }
        });
        builder.create().show();
    }

    /**
     * Custom chooser entries belong to this app's own package, so they are told apart by their
     * label resource. The friends check below matches by package name alone.
     */
    private boolean isShareUrl2WeichatTimeLine(ResolveInfo info) {
        return info.activityInfo.labelRes == R.string.webpage_chooser_item_weixin_timeline
                && info.activityInfo.packageName.equals(this
                        .getApplicationContext().getPackageName());
    }

    private boolean isShareUrl2WeichatFriends(ResolveInfo info) {
        return info.activityInfo.packageName.equals("com.tencent.mm");
    }

    private boolean isCopy2Clipboard(ResolveInfo info) {
        return info.activityInfo.labelRes == R.string.webpage_chooser_item_copy
                && info.activityInfo.packageName.equals(this
                        .getApplicationContext().getPackageName());
    }

    private boolean isShare2Twitter(ResolveInfo info) {
        return info.activityInfo.labelRes == R.string.share_note_twitter
                && info.activityInfo.packageName.equals(this
                        .getApplicationContext().getPackageName());

    }

    private boolean isWeiboInfo(ResolveInfo info) {
        return info.activityInfo.labelRes == R.string.share_note_weibo
                && info.activityInfo.packageName.equals(this
                        .getApplicationContext().getPackageName());
    }

    /**
     * The URL is both the clip label and the single item. The description has one null MIME type
     * entry.
     */
    private void copyUrlToClipboard(Intent sIntent) {
        String ulr = sIntent.getStringExtra("webpage_url_only");
        ClipboardManager myClipBoard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData.Item item = new ClipData.Item(ulr);
        ClipData clipData = new ClipData(ulr, new String[] {
            null
        }, item);
        myClipBoard.setPrimaryClip(clipData);
        Toast.makeText(getApplicationContext(), R.string.toast_text_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * The single dialog instance is reused, but each call installs a fresh dismiss listener. Any
     * dismissal, by back press or by hideProgressDialog, therefore calls cancelUploadWork on the
     * presenter.
     */
    @Override
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new SmartisanProgressDialog(this);
        }
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mWePageSharePresenter.cancelUploadWork();
            }
        });
        mProgressDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        // Guarded so calling this before the first show, or twice in a row, does nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected ViewGroup getRootView() {
        return mWebPagePreview;
    }

    @Override
    protected void addImageViewToRootLayout(LayoutInflater layoutInflater, String src, String describe, int height) {
        // The Weibo preview gets its own copy of the image only for notes under the line limit.
        // The base implementation still runs afterwards either way.
        if (canCreateImg()) {
            View viewGroup = layoutInflater.inflate(R.layout.convert_to_picture_preview_weibo_image_item, null, false);
            ImageView imageView = (ImageView) viewGroup.findViewById(R.id.weibo_note_image);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.height = height;
            Uri uri;
            // An image already saved locally resolves to a file in the attachment folder. Anything
            // else is treated as a URI string.
            if (NotesUtil.isImageSaved(src)) {
                uri = Uri.fromFile(new File(ToolsUtil.getAttImageStorageFolder(), src));
            } else {
                uri = Uri.parse(src);
            }
            ImageLoader.getInstance().displayImage(uri.toString(), imageView);
            TextView des = (TextView) viewGroup.findViewById(R.id.weibo_image_describe);
            des.setText(describe);
            des.setVisibility(TextUtils.isEmpty(describe) ? View.GONE : View.VISIBLE);
            mWeiboPreview.addView(viewGroup);
        }

        super.addImageViewToRootLayout(layoutInflater, src, describe, height);
    }

    /**
     * Does not call the base implementation. Every text or markdown block goes into the web-page
     * preview, and a duplicate goes into the Weibo preview when canCreateImg allows.
     */
    @Override
    protected void addViewToRootLayout(LayoutInflater layoutInflater, String content, int titleFlag) {
        if (mIsMarkDown) {
            MarkdownView markdownView = (MarkdownView) layoutInflater.inflate(R.layout.markdown_view_item, null, false);
            markdownView.setMarkdownTitleTag(titleFlag);
            markdownView.setText(content);
            mWebPagePreview.addView(markdownView);
            if (canCreateImg()) {
                MarkdownView mWeiboView = (MarkdownView) layoutInflater.inflate(R.layout.markdown_view_item, null, false);
                mWeiboView.setMarkdownTitleTag(titleFlag);
                mWeiboView.setText(content);
                mWeiboPreview.addView(mWeiboView);
            }
        } else {
            TextView textView = (TextView) layoutInflater
                    .inflate(R.layout.convert_to_picture_preview_weibo_text_item, null, false);
            textView.setText(content);
            mWebPagePreview.addView(textView);

            if (canCreateImg()) {
                TextView mWeiboTextView = (TextView) layoutInflater
                        .inflate(R.layout.convert_to_picture_preview_weibo_text_item, null, false);
                mWeiboTextView.setText(content);
                mWeiboPreview.addView(mWeiboTextView);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for this request code ends the activity. Other codes fall through to
        // the account check.
        if (12288 == requestCode) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (resultCode == RESULT_OK && requestCode == BaseAccountManager.SUBACTIVITY_ADD_NEW_ACCOUNT) {
            NotesAccountManager manager = new NotesAccountManager();
            if (manager.getAccount() != null) {
                manager.requestTicket();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate. Skipping it would leak the receiver
        // registration after the activity is destroyed.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotesUtil.hideKeyBoardForce(mWebPagePreview);
    }

    /**
     * Builds a selection such as "( _id = 42 )". If the query matches no row, getString throws,
     * the catch logs the error, and null is returned. The finally block closes the cursor on every
     * path.
     */
    private String updateShareContent(long _id) {
        String detail = null;
        final String[] detail_projection = {
                "_id",
                "detail",
        };
        final String selection = String.format("( %s = %s )",
                "_id", _id);
        Cursor cursor = null;
        try {
            cursor = this.getApplicationContext().getContentResolver().query(
                    NotesProvider.CONTENT_URI_NOTES,
                    detail_projection, selection, null,
                    "_id DESC");
            if (cursor != null) {
                cursor.moveToFirst();
                detail = cursor.getString(cursor
                        .getColumnIndex("detail"));
            }
        } catch (Exception e) {
            NotesDebug.error("WebPageSharePreviewActivity QUERY_DETAIL_ERROR: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return detail;
    }

    /**
     * Same query pattern as updateShareContent, but it reads the stored content MD5 column. It
     * returns null on no row or on any error.
     */
    private String queryContentMD5(long _id) {
        String md5 = null;
        final String[] md5_projection = {
                "_id",
                "notes_content_md5",
        };
        final String selection = String.format("( %s = %s )",
                "_id", _id);
        Cursor cursor = null;
        try {
            cursor = this.getApplicationContext().getContentResolver().query(
                    NotesProvider.CONTENT_URI_NOTES,
                    md5_projection, selection, null,
                    "_id DESC");
            if (cursor != null) {
                cursor.moveToFirst();
                md5 = cursor.getString(cursor
                        .getColumnIndex("notes_content_md5"));
            }
        } catch (Exception e) {
            NotesDebug.error("WebPageSharePreviewActivity QUERY_MD5_ERROR: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return md5;
    }

    /**
     * Called once from onCreate. It is public and non-final, so a subclass can supply a different
     * account manager.
     */
    public ISmartisanAccountManager onCreateSmartisanAccountManager() {
        return new NotesAccountManager();
    }

    @Override
    public boolean isActivityRunning() {
        // Reports false as soon as finish has been requested, even before the activity is
        // destroyed.
        return !this.isFinishing();
    }

    @Override
    public Activity getCurrentActivity() {
        return this;
    }

    @Override
    public void showChooserDialog(Intent intent) {
        // The intent supplies the share targets. The black list filters them, and the custom
        // builder adds this app's own entries, which the is* checks recognise.
        final ChooserDialog chooserDialog = new ChooserDialog(WebPageSharePreviewActivity.this, intent,
                Constants.SHARE_IMG_BLACK_LIST, new CustomShareItemBuilder(this
                        .getApplicationContext())
                        .buid(true));
        chooserDialog.setTitle(R.string.share_dialog_send_to_webpage);
        chooserDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the chooser without picking anything cancels the URL on the presenter.
                if (!mIsUserClickShare) {
                    mWePageSharePresenter.cancelUrl();
                }
            }
        });

        chooserDialog.setOnChooserIntemClickListener(new ChooserDialog.OnChooserItemClickListener() {

            @Override
            public void onChooserItemClick(Intent sIntent, ResolveInfo rInfo) {
                // Marks the share as chosen before anything else, so the dismiss calls made by the
                // branches below do not cancel the URL. publishUrl runs for every target.
                mIsUserClickShare = true;
                mWePageSharePresenter.publishUrl();
                // Checks run in order. The Twitter, copy and timeline entries match this app's
                // package plus a label, while the friends check matches any activity of its
                // package.
                if (isShare2Twitter(rInfo)) {
                    chooserDialog.startActivityByResolveInfo(rInfo);
                } else if (isCopy2Clipboard(rInfo)) {
                    copyUrlToClipboard(sIntent);
                    chooserDialog.dismiss();
                } else if (isShareUrl2WeichatTimeLine(rInfo)) {
                    shareUrl2WeichatTimeLine(chooserDialog, sIntent, rInfo);
                    Tracker.onClick(R.string.share_with_weichat_timeline_rls,
                            null);
                } else if (isShareUrl2WeichatFriends(rInfo)) {
                    ResolveInfoComparator.updateChosenPriority(
                            WebPageSharePreviewActivity.this, rInfo);
                    shareUrl2WeichatFriends(chooserDialog, sIntent);
                    Tracker.onClick(R.string.share_with_weichat_friends_rls,
                            null);
                } else if (isWeiboInfo(rInfo)) {
                    // Short notes dismiss the chooser and go through the image share, with the
                    // intent's text kept for the post. Longer notes show the length error and fall
                    // back to launching the resolved activity.
                    if (canCreateImg()) {
                        chooserDialog.dismiss();
                        mIsSendWeiBo = true;
                        mShareWeioText = sIntent
                                .getStringExtra(Intent.EXTRA_TEXT);
                        shareUrl2Weibo();
                    } else {
                        String errorInfo = getString(R.string.image_context_max_length_error_message);
                        Toast.makeText(WebPageSharePreviewActivity.this, errorInfo, Toast.LENGTH_SHORT)
                                .show();
                        chooserDialog.startActivityByResolveInfo(rInfo);
                    }
                } else {
                    chooserDialog.startActivityByResolveInfo(rInfo);
                }
            }
        });

        chooserDialog.show();
    }

    @Override
    public void hideChooserDialog() {
    }
}
