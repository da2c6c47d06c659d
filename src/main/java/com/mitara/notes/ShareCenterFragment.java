/*
 * Base fragment for screens that share one note. It is generic over the note data type that
 * subclasses supply through getNoteData, and getShareContent gives the text to send.
 * buildActionDialog builds a menu whose items depend on whether the note has images: plain text
 * through a chooser, the note rendered to a picture, email with the images attached, and
 * publishing as a web page. Each item starts another activity with the note id and content as
 * intent extras. The dialogs it opens are kept in fields so dismissActionMenu can close them, and
 * login checks go to the hosting ShareCenterActivity.
 */
package com.mitara.notes;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitara.notes.data.NotesData;
import com.mitara.notes.share.CustomShareItemBuilder;
import com.mitara.notes.share.ShareActivity;
import com.mitara.notes.share.ShareCenterActivity;
import com.mitara.notes.share.ShareSNSCenter;
import com.mitara.notes.state.module.StateMachineFragment;
import com.mitara.notes.utils.Constants;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.Tracker;
import com.mitara.notes.widget.ChooserDialog;
import com.mitara.notes.widget.NotesActionMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mitara.app.MenuDialog;

/**
 * Subclasses must be hosted by a ShareCenterActivity, because getShareCenterActivity casts
 * getActivity() to it.
 */
public abstract class ShareCenterFragment<T extends NotesData> extends StateMachineFragment {
    private NotesActionMenu mActionMenu;
    private MenuDialog mLongWeiBoDialog;
    private AlertDialog mWeiboExceedDialog;
    /**
     * Kept so dismissActionMenu can close the text chooser if it is showing.
     */
    private ChooserDialog mChooserDialog = null;

    public abstract T getNoteData();

    public abstract String getShareContent();

    private ShareCenterActivity getShareCenterActivity() {
        return (ShareCenterActivity)getActivity();
    }

    public boolean isLogin(ShareSNSCenter.SHARE_TYPE type) { return getShareCenterActivity().isLogin(type); }
    public void doLogin(ShareSNSCenter.SHARE_TYPE type, ShareSNSCenter.LoginCallback callback) { getShareCenterActivity().doLogin(type, callback); }

    public void startShareActivity(NotesData mNote) {
        // Trailing newlines and spaces are stripped first; a note with nothing left after trim is
        // not shared at all.
        final String strNote = removeTextEnter(mNote.mDetail);
        if (strNote == null || strNote.trim().length() <= 0) {
            return;
        }
        Intent intent = new Intent(getShareCenterActivity(), ShareActivity.class);
        intent.putExtra("notesid", mNote.mId);
        // True when the note has images or its text is over the length limit; the flag is passed
        // to ShareActivity under is_long_weibo.
        intent.putExtra("is_long_weibo", isNeedCreateLongPic(mNote));
        intent.putExtra("normal_weibo_content", strNote);
        NotesUtil.startActivityWithAnimExtra(getShareCenterActivity(), intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Strips trailing '\n' and ' ' one at a time but never below one character: "hi \n\n" becomes
     * "hi", while "\n" stays "\n". Null or empty input returns "".
     */
    private String removeTextEnter(String text) {
        if (!TextUtils.isEmpty(text)) {
            String targetString = text;
            while (targetString.length() > 1 && (targetString.charAt(targetString.length() - 1) == '\n'
                    || targetString.charAt(targetString.length() - 1) == ' ')) {
                targetString = targetString.substring(0, targetString.length() - 1);
            }
            return targetString;
        } else {
            return "";
        }
    }

    /**
     * Stored in mActionMenu so dismissActionMenu can hide it; its negative button only dismisses
     * the menu.
     */
    protected NotesActionMenu buildActionDialog(final List<String> imgsList, final boolean isMarkDown) {
        mActionMenu = new NotesActionMenu(getActivity());
        List<NotesActionMenu.ActionItem> mActionItems = buildActionItems(imgsList, isMarkDown);
        mActionMenu.addActionItem(mActionItems);
        mActionMenu.setNegativeButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActionMenu.dismiss();
            }
        });
        return mActionMenu;
    }

    /**
     * An image always forces the long picture. Otherwise the detail is trimmed and stripped of
     * trailing newlines and spaces, then its NotesUtil.getStringLength is compared with
     * Constants.WeiboTwitterLimit, so a length equal to the limit still counts as short.
     */
    private boolean isNeedCreateLongPic(NotesData noteData) {
        boolean mNeedCreateLongPic;
        if (noteData.mContainsImg) {
            mNeedCreateLongPic = true;
        } else {
            String textNoteDetail = removeTextEnter(NotesUtil.trim(noteData.mDetail));
            if (NotesUtil.getStringLength(textNoteDetail) > Constants.WeiboTwitterLimit) {
                mNeedCreateLongPic = true;
            } else {
                mNeedCreateLongPic = false;
            }
        }
        return mNeedCreateLongPic;
    }

    private boolean canCreateImg(NotesData noteData) {
        // Reads mLineCount from getNoteData(); the note qualifies only with strictly fewer lines
        // than config_longweibo_maxline.
        int lines = getNoteData().mLineCount;
        if (lines < getResources().getInteger(R.integer.config_longweibo_maxline)) {
            return true;
        }
        return false;
    }

    private List<NotesActionMenu.ActionItem> buildActionItems(final List<String> imgsList, final boolean isMarkDown) {
        // Item order is fixed: text (only without images and with non-null content), picture,
        // email (only with images), then web page.
        boolean hasImg = !imgsList.isEmpty();
        List<NotesActionMenu.ActionItem> mActionItems = new ArrayList<NotesActionMenu.ActionItem>();
        // Read once when the menu is built, so the text and email items send the content as it was
        // at that moment.
        final String targetString = getShareContent();
        if (!hasImg && targetString != null) {
            mActionItems.add(new NotesActionMenu.ActionItem(R.string.share_dialog_send_with_text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(R.string.data_tracker_dialog_send_text_rls, null);
                    Intent mIntent = new Intent(Intent.ACTION_SEND);
                    mIntent.setType("text/plain");
                    mIntent.putExtra(Intent.EXTRA_TEXT, targetString);
                    mIntent.putExtra("notesid", getNoteData().mId);
                    CustomShareItemBuilder itemBuilder = new CustomShareItemBuilder(getShareCenterActivity());
                    List<ResolveInfo> mResolveInfos = itemBuilder.buid(false);
                    // The chooser lists the activities from CustomShareItemBuilder and filters out
                    // packages in Constants.SHARE_TEXT_BLACK_LIST.
                    mChooserDialog = new ChooserDialog(getActivity(), mIntent, Constants.SHARE_TEXT_BLACK_LIST, mResolveInfos);
                    mChooserDialog.show();
                }
            }));
        }
        mActionItems.add(new NotesActionMenu.ActionItem(R.string.share_dialog_send_with_img, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(R.string.data_tracker_dialog_send_pic_rls, null);
                // A note at or above the configured line limit gets an error dialog instead of the
                // picture preview.
                if (!canCreateImg(getNoteData())) {
                    showWeiboExceedDialog();
                } else {
                    switchToConvert2PicturePreviewActivity(getNoteData().mDetail, false, isMarkDown);
                }
            }
        }));
        if (hasImg) {
            mActionItems.add(new NotesActionMenu.ActionItem(R.string.share_dialog_send_via_email, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(R.string.data_tracker_dialog_send_email_rls, null);
                    Intent mIntent = null;
                    // One image goes out as a single EXTRA_STREAM with ACTION_SEND; two or more
                    // use ACTION_SEND_MULTIPLE with a list of URIs. Every branch uses the
                    // message/rfc822 type, and each string is parsed with Uri.parse as given.
                    if (imgsList.isEmpty()) {
                        mIntent = new Intent(Intent.ACTION_SEND);
                        mIntent.setType("message/rfc822");
                    } else if (imgsList.size() == 1) {
                        mIntent = new Intent(Intent.ACTION_SEND);
                        mIntent.setType("message/rfc822");
                        mIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgsList.get(0)));
                    } else {
                        mIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        ArrayList<Uri> imageUris = new ArrayList<Uri>();
                        for (String imgUri : imgsList) {
                            imageUris.add(Uri.parse(imgUri));
                        }
                        mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                        mIntent.setType("message/rfc822");
                    }
                    // getShareContent() may return null; then no text is added.
                    String tmpTargetString = targetString == null ? "" : targetString.trim();
                    // Whitespace-only content is left out too, since it trims to an empty string.
                    if (!TextUtils.isEmpty(tmpTargetString)) {
                        mIntent.putExtra(Intent.EXTRA_TEXT, tmpTargetString);
                    }
                    // The flag is set on the inner send intent before NotesUtil.createCustomIntent
                    // wraps it along with the three excluded packages.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ArrayList<String> blackList = new ArrayList<String>();
                    blackList.add("com.android.nfc");
                    blackList.add("com.alensw.PicFolder");
                    blackList.add("com.estrongs.android.pop");
                    Intent intent = NotesUtil.createCustomIntent(getShareCenterActivity(), mIntent, blackList, null);
                    getActivity().startActivity(intent);
                }
            }));
        }
        mActionItems.add(new NotesActionMenu.ActionItem(R.string.share_dialog_send_with_url, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires buildActionDialog to have been given an ArrayList; any other
                // List type throws ClassCastException on click.
                switchToWebPageActivity(getNoteData().mDetail, (ArrayList<String>) imgsList, isMarkDown);
                Tracker.onClick(R.string.share_with_web_page_rls, null);
            }
        }));
        return mActionItems;
    }


    /**
     * Passes content, id, markdown flag, title and line count to an activity named by class string
     * within this app's own package.
     */
    private void switchToWebPageActivity(String content, ArrayList<String> imageList, boolean isMarkDown) {
        Intent intent = new Intent();
        intent.putExtra("content", content);
        intent.putExtra("notesid", getNoteData().mId);
        intent.putExtra("markdown_tag", isMarkDown);
        intent.putExtra("webpage_title", getNoteData().mTitle);
        intent.putExtra("webpage_notes_line_count", getNoteData().mLineCount);
        intent.setClassName(getActivity().getApplicationContext(), "com.draberen.notes.RlsWebPageSharePreviewActivity");
        NotesUtil.startActivityWithAnimExtra(getActivity(), intent);
    }

    private CharSequence buildLongWeiboDialogTitle(boolean isContainsImg) {
        CharSequence title = "";
        if (isContainsImg) {
            title = getString(R.string.weibo_contains_img_msg);
        } else {
            // Measured with String.length(): a detail twelve characters past the limit gives 12,
            // which is formatted into the message.
            int exceedContentLength = getNoteData().mDetail.length() - Constants.WeiboTwitterLimit;
            String exceedString = getString(R.string.weibo_length_too_long_msg, exceedContentLength);
            // lastIndexOf finds the last occurrence of that number in the message, and the red
            // span covers exactly its digits, e.g. two characters for 12.
            int index = exceedString.lastIndexOf(String.valueOf(exceedContentLength));
            String language = Locale.getDefault().getLanguage();
            // Coloring applies only when the default language is Chinese and the number was found
            // after position zero; otherwise the message stays plain.
            if (index > 0 && language.equals("zh")) {
                int exceedLengthStartIndex = index;
                int exceedLengthEndIndex = exceedLengthStartIndex + String.valueOf(exceedContentLength).length();
                SpannableStringBuilder strBuilder = new SpannableStringBuilder(exceedString);
                ForegroundColorSpan redClolor = new ForegroundColorSpan(getResources().getColor(R.color.long_length_weibo_exceed_length_color));
                strBuilder.setSpan(redClolor, exceedLengthStartIndex, exceedLengthEndIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                title = strBuilder;
            } else {
                title = exceedString;
            }
        }
        return title;
    }

    /**
     * The positive button opens the picture preview in weibo mode with markdown off, whatever the
     * note's markdown setting.
     */
    private void showLongWeiboDialog() {
        mLongWeiBoDialog = new MenuDialog(getActivity());
        CharSequence title = buildLongWeiboDialogTitle(getNoteData().mContainsImg);
        mLongWeiBoDialog.setTitle(title);
        mLongWeiBoDialog.setPositiveRedBg(false);
        mLongWeiBoDialog.setPositiveButton(R.string.share_dialog_send_via_long_length_weibo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToConvert2PicturePreviewActivity(getNoteData().mDetail, true, false);
            }
        });
        mLongWeiBoDialog.show();
    }

    private void switchToConvert2PicturePreviewActivity(String content, boolean isSendWeiBo, boolean isMarkDown) {
        Intent intent = new Intent();
        intent.putExtra("content", content);
        intent.putExtra("notesid", getNoteData().mId);
        // The preview receives isWeibo true for the long weibo flow and false for the plain
        // picture item.
        if (isSendWeiBo) {
            intent.putExtra("isWeibo", true);
        } else {
            intent.putExtra("isWeibo", false);
        }
        intent.putExtra("markdown_tag", isMarkDown);
        intent.setClass(getActivity(), Convert2PicturePreviewActivity.class);
        NotesUtil.startActivityWithAnimExtra(getActivity(), intent);
    }

    private void showWeiboExceedDialog() {
        // Its single button only closes the dialog; the reference is kept so dismissActionMenu can
        // close it as well.
        mWeiboExceedDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.error_title)
                .setMessage(R.string.error_message)
                .setNegativeButton(android.R.string.yes, null).create();
        mWeiboExceedDialog.show();
    }

    /**
     * Each dialog is closed only if it was created; the menu is hidden rather than dismissed, and
     * the chooser is dismissed only while showing.
     */
    public void dismissActionMenu() {
        if (mActionMenu != null) {
            mActionMenu.hide();
        }

        if (mWeiboExceedDialog != null) {
            mWeiboExceedDialog.dismiss();
        }

        if (mLongWeiBoDialog != null) {
            mLongWeiBoDialog.dismiss();
        }

        if (mChooserDialog != null && mChooserDialog.isShowing()) {
            mChooserDialog.dismiss();
        }
    }
}
