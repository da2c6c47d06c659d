/*
 * Shares a note as an uploaded web page. shareWebPage first makes sure the account has a ticket,
 * then starts the mHandler loop, which waits for image saving to end, reads the note row on a
 * background task, uploads it and offers the returned URL through a send chooser. The handler
 * messages and mEnableCheck form a small state machine that STOP_CHECK switches off. mId carries
 * the note id from shareWebPage to the handler. mUploadResult carries the successful upload
 * response to cancelUrl and publishUrl.
 */
package com.mitara.notes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.data.SaveBitmapService;
import com.mitara.notes.share.webpage.ISmartisanAccountManager;
import com.mitara.notes.share.webpage.UploadWrapper;
import com.mitara.notes.share.webpage.WebPage;
import com.mitara.notes.share.webpage.WebpageUploadResult;
import com.mitara.notes.utils.NStringUtils;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;

import java.util.ArrayList;

public class WebPageSharePresenterImpl implements WebPageSharePresenter{

    /**
     * Message codes for mHandler; they only need to differ from each other.
     */
    private static final int CHECK_IMAGE_SAVED = 8192;
    private static final int INPROGRESS = 8193;
    private static final int END_PROGRESS = 8194;
    private static final int STOP_CHECK = 8195;

    private Context mContext;
    private UploadWrapper mUploadWrapper;
    private ISmartisanAccountManager mAccountManager;
    private IWebPageView mWebPageView;
    private WebpageUploadResult mUploadResult;

    /**
     * Gate for the INPROGRESS poll: CHECK_IMAGE_SAVED sets it and STOP_CHECK clears it, so a
     * delayed INPROGRESS arriving after a stop does nothing.
     */
    private boolean mEnableCheck = false;

    /**
     * Note id read when polling ends; it stays -1 until shareWebPage reaches the branch that has a
     * ticket.
     */
    private long mId = -1;

    /**
     * Kept so cancelUploadWork can cancel a read still in flight.
     */
    private AsyncTask<Long, Void, ShareModel> mReadTask;
    // Polls until images are saved, then reads the note and uploads it.
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHECK_IMAGE_SAVED:
                    mEnableCheck = true;
                    mHandler.sendEmptyMessage(INPROGRESS);
                    break;
                case END_PROGRESS:
                    readNotesDetail(mId);
                    break;
                case INPROGRESS:
                    if (mEnableCheck) {
                        if (SaveBitmapService.isSaveingImages()) {
                            // Re-checks every 200 ms while saving runs; if saving ends at 500 ms,
                            // checks happen at 0, 200, 400 and 600 ms, and only the last one sends
                            // END_PROGRESS.
                            mHandler.sendEmptyMessageDelayed(INPROGRESS, 200);
                        } else {
                            mHandler.sendEmptyMessage(END_PROGRESS);
                        }
                    }
                    break;
                case STOP_CHECK:
                    mEnableCheck = false;
                    // Clearing the flag alone would not stop an END_PROGRESS already queued, so
                    // pending poll and read steps are dropped too.
                    mHandler.removeMessages(INPROGRESS);
                    mHandler.removeMessages(END_PROGRESS);
                    break;
            }
        }
    };

    public WebPageSharePresenterImpl(Context context, IWebPageView webPageView, ISmartisanAccountManager accountManager) {
        mWebPageView = webPageView;
        mContext = context;
        mAccountManager = accountManager;
        mUploadWrapper = new UploadWrapper(mContext, accountManager);
    }

    @Override
    public void shareWebPage(long id) {
        // Without an account no progress dialog is shown; the user gets a toast and the login
        // flow.
        if (null != mAccountManager.getAccount()) {
            if (null != mWebPageView) {
                mWebPageView.showProgressDialog();
            }
            // On an account change or an empty ticket, only a ticket is requested and mId is left
            // unchanged; nothing in this method starts the upload on those paths.
            if (mAccountManager.isAccountChanged()) {
                mAccountManager.removeTicket();
                mAccountManager.updateAccountID(mAccountManager.getAccountIDFromAccount());
                mAccountManager.requestTicket();
            } else {
                if (TextUtils.isEmpty(mAccountManager.getTicket())) {
                    mAccountManager.requestTicket();
                } else {
                    mId = id;
                    mHandler.sendEmptyMessage(CHECK_IMAGE_SAVED);
                }
            }
        } else {
            Toast.makeText(mContext, R.string.login_cloud_to_share_to_webpage, Toast.LENGTH_SHORT).show();
            mAccountManager.removeTicket();
            mAccountManager.login(mWebPageView.getCurrentActivity());
        }
    }

    private void readNotesDetail(long id) {
        mReadTask = new AsyncTask<Long, Void, ShareModel>() {
            @Override
            protected ShareModel doInBackground(Long... params) {
                ShareModel model = new ShareModel();
                Cursor cursor = null;
                try {
                    // The id is formatted straight into the selection, for example "( _id = 42)"
                    // for id 42, with no selection arguments.
                    String selection = String.format("( %s = %s)",
                            "_id", params[0]);
                    cursor = mContext.getContentResolver().query(NotesProvider.CONTENT_URI_NOTES, new String[] {
                            "_id",
                            "detail",
                            "title",
                            "markdown" }, selection, null, "_id DESC");
                    // Only the first row is used; on no row, or on any exception, null is returned
                    // and onPostExecute closes the dialog.
                    if (cursor != null && cursor.moveToNext()) {
                        // Column indexes follow the projection order: 0 _id, 1 detail, 2 title, 3
                        // markdown.
                        model.mIsMarkdown = cursor.getInt(3);
                        model.mDetail = cursor.getString(1);
                        // Markdown tags are stripped from the title only when the markdown flag
                        // equals 1.
                        model.mTitle  = model.mIsMarkdown == 1 ? NStringUtils.removeMarkdownTag(cursor
                            .getString(2)) : cursor.getString(2);
                        model.mImgs = (ArrayList<String>)NotesUtil.parseImgSrcs(model.mDetail);
                        model.mWeiChatContent = NStringUtils.buildWebpageShareContent(model.mDetail, model.mIsMarkdown == 1);
                    } else {
                        return null;
                    }
                } catch (Exception ex) {
                    NotesDebug.error("WebPageSharePreview-query Detail error!", ex);
                    return null;
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
                return model;
            }

            @Override
            protected void onPostExecute(ShareModel result) {
                // result is null when no row matched or the query threw; then the progress
                // dialog is closed and nothing is uploaded.
                if (result == null) {
                    mWebPageView.hideProgressDialog();
                    return;
                }
                // onPostExecute runs on the main thread, so the upload is started from there.
                uploadShareContent(result);
            };

        }.execute(id);

    }
    /**
     * Builds a WebPage from the model and uploads it; every callback path ends with the progress
     * dialog hidden, except a success that arrives after the activity has stopped running.
     */
    public void uploadShareContent(ShareModel model) {
        final String title = model.mTitle;
        String content = model.mDetail;
        ArrayList<String> images = model.mImgs;
        int makrdonw = model.mIsMarkdown;
        final String weiChatContent = model.mWeiChatContent;
        WebPage webPage = new WebPage(title, content, makrdonw, images);
        mUploadWrapper.upload(webPage, new UploadWrapper.OnShareWebPageResonseHandler() {
            @Override
            public void onSucess(WebpageUploadResult response) {
                // Kept so cancelUrl and publishUrl can act on the page id of this upload.
                mUploadResult = response;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        mContext.getResources().getString(R.string.share_webpage_templet,
                                NotesUtil.limitTitleSize(title), response.getData().getUrl()));
                // Besides the templated text, the bare URL and the chat content are passed as
                // extras for targets that read them.
                intent.putExtra("webpage_url_only", response.getData().getUrl());
                intent.putExtra("webpage_weichat_content", weiChatContent);
                // When the activity is no longer running, neither the chooser is shown nor the
                // dialog hidden.
                if (mWebPageView.isActivityRunning()) {
                    mWebPageView.showChooserDialog(intent);
                    mWebPageView.hideProgressDialog();
                }
            }

            @Override
            public void onFailure(WebpageUploadResult response) {
                mWebPageView.hideProgressDialog();
                Toast.makeText(mContext, R.string.share_to_webpage_failed, Toast.LENGTH_SHORT)
                        .show();
                NotesDebug.error("Notes_ShareWebpage: " + response.getErrInfo().getErrString());
            }
            @Override
            public void onNetWorkFailure(int statusCode, String response) {
                mWebPageView.hideProgressDialog();
                Toast.makeText(mContext,
                        mContext.getResources().getString(
                                R.string.toast_net_error), Toast.LENGTH_SHORT).show();
            }});
    }


    @Override
    public void cancelUrl() {
        // mUploadResult is only set by a successful upload, so this requires onSucess to have run
        // first.
        mUploadWrapper.cancelUrl(mUploadResult.getData().getId());
    }

    @Override
    public void publishUrl() {
        // Uses the same stored page id as cancelUrl.
        mUploadWrapper.publishUrl(mUploadResult.getData().getId());
    }

    @Override
    public void cancelUploadWork() {
        // Ahead of an END_PROGRESS already queued, so the note is not read after the cancel.
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(STOP_CHECK));
        if (mReadTask != null) {
            // cancel(false) lets doInBackground finish, but a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so no upload starts.
            mReadTask.cancel(false);
        }
        // Also stops an upload that has already begun.
        mUploadWrapper.cancel();
        mWebPageView.hideChooserDialog();
        mWebPageView.hideProgressDialog();
    }
    /**
     * Note fields gathered on the background thread and handed to uploadShareContent; mIsMarkdown
     * equal to 1 marks a markdown note.
     */
    class ShareModel {
        public String mTitle;
        public String mDetail;
        public ArrayList<String> mImgs;
        public int mIsMarkdown;
        public String mWeiChatContent;
    }
}
