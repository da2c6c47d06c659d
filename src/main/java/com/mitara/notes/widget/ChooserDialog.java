/*
 * Shows a share chooser anchored to the bottom of the screen. It lists the activities that can
 * handle a copy of the caller's share intent, six to a page, in a ViewPager with a page indicator.
 * The constructor queries the package manager and drops excluded packages. Where ToolsUtil and
 * WeiboShareHelper allow it, it swaps in an in-app Weibo entry. It may then sort the list, and it
 * puts the caller's custom entries first before building one GridView per page. A tap goes either
 * to a registered OnChooserItemClickListener or to startActivityByResolveInfo, which rebuilds an
 * ACTION_SEND intent from the fields captured in the constructor and checks text length and image
 * size for the in-app Weibo and Twitter entries.
 */
package com.mitara.notes.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitara.notes.Convert2PicturePreviewActivity;
import com.mitara.notes.R;
import com.mitara.notes.data.ResolveInfoComparator;
import com.mitara.notes.share.CustomShareItemBuilder;
import com.mitara.notes.share.twitter.TwitterUtils;
import com.mitara.notes.share.weibo.WeiboShareHelper;
import com.mitara.notes.utils.Constants;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ToolsUtil;
import com.mitara.notes.utils.ViewUtily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooserDialog extends Dialog {
    public static final String EXCLOUD_PKG = "excloud_pkg";
    /**
     * The type, text and stream below are copied from the source intent in the constructor, and
     * startActivityByResolveInfo reuses them to rebuild the share intent. mExtraText is null when
     * the intent has no text extra.
     */
    private String mType = "";
    private String mExtraText = "";
    private Uri mExtraStream = null;
    private Intent mSrcIntent;
    /**
     * Package names to hide. This is the caller's own list object, and the constructor may remove
     * the Weibo package from it.
     */
    private List<String> mExcloud;
    private Activity mActivity;
    private WeiboShareHelper mWeiboShareHelper;
    private ViewPager mViewPager;
    private ChooserPagerAdapter mChooserPagerAdapter;
    /**
     * When set, each tap goes to this listener with the unchanged source intent, and nothing is
     * launched here.
     */
    private OnChooserItemClickListener mChooserItemClickListener;
    public interface OnChooserItemClickListener {
        public void onChooserItemClick(Intent chooserIntent, ResolveInfo resolveInfo);
    }
    private IndicatorView mIndicatorView;
    /**
     * Built on the first oversized Twitter image and reused after that.
     */
    private AlertDialog mContentExceedDialog = null;
    /**
     * The context must be an Activity, because it is cast both for the owner and for launching.
     * The intent must carry extras, because getExtras() is dereferenced directly. cuntomInfos must
     * be non-null, and its entries are placed ahead of all queried entries.
     */
    public ChooserDialog(Context context, Intent intent, List<String> excloud, List<ResolveInfo> cuntomInfos) {
        super(context,R.style.ChooserDialogTheme);
        mSrcIntent = intent;
        setOwnerActivity((Activity) context);
        mWeiboShareHelper = new WeiboShareHelper(context);
        initWindow();
        View view = LayoutInflater.from(context).inflate(R.layout.chooser_dialog_layout, null);
        setContentView(view);
        TextView cancleButton = ViewUtily.findViewById(view,R.id.btn_cancel);
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) cancleButton.getLayoutParams();
        // The cancel button sits on the right in right-hand mode and on the left otherwise.
        if(NotesUtil.isRightHand()){
            lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }else{
            lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        cancleButton.setLayoutParams(lParams);
        cancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mType = intent.getType();
        mExtraText = intent.getStringExtra(Intent.EXTRA_TEXT);
        mExtraStream = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
        mExcloud = excloud;
        mActivity = (Activity) context;
        // The query uses a trimmed copy of the source intent (see chooserIntent), so only apps
        // that accept the same action, type and extras are listed.
        Intent chooseIntent = chooserIntent(intent);
        List<ResolveInfo> resInfo = getContext().getPackageManager().queryIntentActivities(chooseIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> excloudResInfo = new ArrayList<ResolveInfo>();
        // When the Weibo app is installed and ToolsUtil.isNotEnableWeiboVersion() holds, Weibo is
        // taken off the exclusion list. Its queried entry then survives the filter below and is
        // replaced by the in-app Weibo entry.
        if(mExcloud != null && ToolsUtil.isNotEnableWeiboVersion() && mWeiboShareHelper.isWeiboAppInstalled()){
            mExcloud.remove("com.sina.weibo");
        }
        if (mExcloud != null && !mExcloud.isEmpty()) {
            for (int i = 0; i < resInfo.size(); i++) {
                ResolveInfo info = resInfo.get(i);
                // Replacing at index i keeps the list order. info still refers to the queried
                // entry, so the exclusion test below checks the queried package.
                if(info.activityInfo.packageName.equals("com.sina.weibo") &&
                        ToolsUtil.isNotEnableWeiboVersion() && mWeiboShareHelper.isWeiboAppInstalled()){
                    resInfo.remove(i);
                    resInfo.add(i, new CustomShareItemBuilder(getContext()).getWeiboInfo());
                }
                if (mExcloud.contains(info.activityInfo.packageName)) {
                    excloudResInfo.add(info);
                }
            }
            // Excluded entries are collected first and removed after the loop, so the indices stay
            // valid while iterating.
            resInfo.removeAll(excloudResInfo);
        }
        // Sorting happens before the custom entries are prepended, so those stay first and in the
        // order given.
        if(ToolsUtil.isSmartisan()){
            Collections.sort(resInfo, new ResolveInfoComparator(context));
        }
        resInfo.addAll(0, cuntomInfos);
        // Each page holds six entries, so totalScreen is the ceiling of size / 6, with a minimum
        // of one. For example, 13 entries give (13 - 1) / 6 + 1 = 3 pages, 12 give 2, and an empty
        // list still gets one empty page.
        int totalScreen = 1;
        if(resInfo.size() <= 6){
            totalScreen = 1;
        }else {
            if(resInfo.size() % 6 == 0){
                totalScreen = resInfo.size() / 6;
            }else{
                totalScreen = (resInfo.size() - resInfo.size() % 6) / 6 + 1;
            }
        }
        LayoutInflater inflater = LayoutInflater.from(getContext().getApplicationContext());
        List<GridView> gridList = new ArrayList<GridView>();
        int posIndex = 0;
        for(int i = 0;i < totalScreen ; i++){
            // Each page inflates its own layout. The GridView is detached from that inflated
            // parent so the pager can later add it as a child.
            View gripView =  inflater.inflate(R.layout.chooser_dialog_gridview,null);
            final GridView gridView = (GridView) gripView.findViewById(R.id.gridView);
            ViewGroup parent = (ViewGroup) gridView.getParent();
            if( parent != null ){
                parent.removeView(gridView);
            }
            List<ResolveInfo> rList = new ArrayList<ResolveInfo>();
            // posIndex advances by six and is clamped to the list size. With 13 entries the pages
            // take [0,6), [6,12) and [12,13).
            int fromIndex = posIndex;
            if(posIndex + 6 > resInfo.size()){
                posIndex = resInfo.size();
            }else{
                posIndex += 6;
            }
            int toIndex = posIndex;
            // Each adapter gets its own copy of the slice rather than a view of resInfo.
            rList.addAll(resInfo.subList(fromIndex, toIndex));
            final GridViewAdapter gridViewAdapter = new GridViewAdapter(getContext().getApplicationContext(), rList);
            gridView.setAdapter(gridViewAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position is relative to this page, so the entry is looked up in this page's
                    // adapter list and not in resInfo.
                    List<ResolveInfo> ris = gridViewAdapter.getResolveInfos();
                    ResolveInfo ri = ris.get(position);
                    // Without a listener the entry is launched and the dialog is dismissed. With a
                    // listener, the dialog stays open and the listener decides what happens.
                    if (mChooserItemClickListener == null) {
                        startActivityByResolveInfo(ri);
                    } else {
                        mChooserItemClickListener.onChooserItemClick(mSrcIntent, ri);
                    }
                }
            });
            gridList.add(gridView);
        }
        mChooserPagerAdapter = new ChooserPagerAdapter(gridList);
        mIndicatorView = (IndicatorView) findViewById(R.id.indicator);
        // The indicator starts on page 0, and init() keeps it in step with page changes.
        mIndicatorView.setState(mChooserPagerAdapter.getCount(),0);
        init();
        TwitterUtils.checkConsumerInfo(context);
    }
    /**
     * Writes the title into the layout's resolver_title view, if it exists, instead of the
     * dialog's own title bar; super is not called.
     */
    @Override
    public void setTitle(int titleId) {
        TextView title = (TextView) findViewById(R.id.resolver_title);
        if(title != null){
            title.setText(titleId);
        }
    }
    public void setOnChooserIntemClickListener(OnChooserItemClickListener itemClickListener) {
        mChooserItemClickListener = itemClickListener;
    }
    /**
     * Aims a fresh ACTION_SEND intent at the chosen component, built from the stored type, text
     * and stream plus the Weibo and note-id extras, which every target receives. An in-app Weibo
     * or Twitter entry whose text exceeds Constants.WeiboTwitterLimit gets a menu to send the text
     * anyway or to convert it to a picture. An in-app Twitter entry with no text but an oversized
     * image gets a confirm dialog. Every other case launches directly. Each launch also updates
     * the entry's priority through ResolveInfoComparator.
     */
    public void startActivityByResolveInfo(final ResolveInfo info) {
        final Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
        targetedShare.setType(this.mType);
        targetedShare.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);                
        targetedShare.putExtra(Intent.EXTRA_TEXT, this.mExtraText);
        if (this.mExtraStream != null) {
            targetedShare.putExtra(Intent.EXTRA_STREAM, this.mExtraStream);
        }
        targetedShare.putExtra("is_long_weibo", this.mExtraStream != null);
        targetedShare.putExtra("normal_weibo_content", this.mExtraText);
        // The note id defaults to 0 here, while switchToLongthLengthWeiboActivity uses -1.
        targetedShare.putExtra("notesid", mSrcIntent.getLongExtra("notesid", 0));
        if (this.mExtraStream != null) {
            // The file path is added only when a stream exists, and isImageSizeLarger reads it
            // back from this extra.
            targetedShare.putExtra("image_FileName", NotesUtil.getRealPath(this.mExtraStream, getContext()));
        }
        targetedShare.setComponent(new ComponentName(info.activityInfo.packageName, 
                    info.activityInfo.name));
        targetedShare.setPackage(info.activityInfo.packageName);
        // Only the app's own Weibo and Twitter entries take this branch; see isWeiboInfo and
        // isTwitterInfo.
        if(isCustomizedIntent(info)){
            if(isWeiboInfo(info)){
                targetedShare.putExtra("com.draberen.extra.user.TYPE", Constants.SHARE_TYPE_WEIBO_INT);
            } else if (isTwitterInfo(info)) {
                targetedShare.putExtra("com.draberen.extra.user.TYPE", Constants.SHARE_TYPE_TWITTER_INT);
            }
            if (mExtraText != null) {
                NotesActionMenu notesActionMenu = new NotesActionMenu(mActivity);
                // 140 is the character limit of a single post
                int extLength = NotesUtil.getStringLength(mExtraText) - Constants.WeiboTwitterLimit;
                // extLength is how far the text overshoots the limit. With a limit of 140, a text
                // measuring 150 gives 10, and that number appears in the menu title. At exactly
                // the limit it is 0, and the text is sent directly.
                if(extLength > 0){
                    String text = getContext().getResources().getString(R.string.weibo_length_too_long_msg, extLength);
                    notesActionMenu.setMenuTitle(text);
                    List<NotesActionMenu.ActionItem> actionItems = new ArrayList<NotesActionMenu.ActionItem>();
                    // Sending the full text still launches the chosen target with the long text.
                    NotesActionMenu.ActionItem sendText = new NotesActionMenu.ActionItem(R.string.share_dialog_send_with_text, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mActivity.startActivity(targetedShare);
                            ResolveInfoComparator.updateChosenPriority(mActivity, info);
                        }
                    });
                    actionItems.add(sendText);
                    // Sending as an image opens Convert2PicturePreviewActivity with the share type
                    // set above, so the Weibo or Twitter choice carries over.
                    NotesActionMenu.ActionItem sendPic = new NotesActionMenu.ActionItem(R.string.share_dialog_send_with_img, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The default of SHARE_TYPE_WEIBO_INT falls back to the Weibo type if
                            // the extra is missing.
                            int shareType = targetedShare.getIntExtra("com.draberen.extra.user.TYPE", Constants.SHARE_TYPE_WEIBO_INT);
                            switchToLongthLengthWeiboActivity(mExtraText, true, false,shareType);
                            ResolveInfoComparator.updateChosenPriority(mActivity, info);
                        }
                    });
                    actionItems.add(sendPic);
                    notesActionMenu.addActionItem(actionItems);
                    notesActionMenu.show();
                }else {
                    mActivity.startActivity(targetedShare);
                    ResolveInfoComparator.updateChosenPriority(mActivity, info);
                }
            } else if (isTwitterInfo(info) && isImageSizeLarger(targetedShare)) {
                showContentExceedDialog(targetedShare, info);
            }  else {
                mActivity.startActivity(targetedShare);
                ResolveInfoComparator.updateChosenPriority(mActivity, info);
            }
        } else {
            mActivity.startActivity(targetedShare);
            ResolveInfoComparator.updateChosenPriority(mActivity, info);
        }
        // The chooser is dismissed on every path, including when the follow-up menu or dialog is
        // shown. Both of those are created on mActivity, not on this dialog.
        dismiss();
    }
    /**
     * Hands the content to Convert2PicturePreviewActivity together with the Weibo and markdown
     * flags, the note id (default -1) and the share type.
     */
    private void switchToLongthLengthWeiboActivity(String content,boolean isSendWeiBo,boolean isMarkDown,int shareType) {
        Intent intent = new Intent();
        intent.putExtra("content", content);
        intent.putExtra("isWeibo", isSendWeiBo);
        intent.putExtra("markdown_tag", isMarkDown);
        intent.putExtra("notesid", mSrcIntent.getLongExtra("notesid", -1));
        intent.setClass(mActivity, Convert2PicturePreviewActivity.class);
        intent.putExtra("com.draberen.extra.user.TYPE", shareType);
        NotesUtil.startActivityWithAnimExtra(mActivity, intent);
    }
    /**
     * An entry counts as in-app Weibo or Twitter only if its label resource matches the app's
     * share string and it belongs to this app's own package.
     */
    private boolean isCustomizedIntent(ResolveInfo info) {
        return isWeiboInfo(info) || isTwitterInfo(info);
    }
    private boolean isWeiboInfo(ResolveInfo info) {
        return info.activityInfo.labelRes == R.string.share_note_weibo
                && info.activityInfo.packageName.equals(getContext().getPackageName());
    }
    private boolean isTwitterInfo(ResolveInfo info) {
        return info.activityInfo.labelRes == R.string.share_note_twitter
                && info.activityInfo.packageName.equals(getContext().getPackageName());
    }
    private void init(){
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mChooserPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }
            @Override
            public void onPageSelected(int i) {
                mIndicatorView.setState(mChooserPagerAdapter.getCount(), i);
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }
    /**
     * Anchors the dialog to the bottom of the screen, at full width and only as tall as its
     * content.
     */
    private void initWindow(){
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Reads only the image bounds (inJustDecodeBounds), so no pixel data is decoded. Returns true
     * when either side exceeds the Twitter maximum. The path extra is absent when no stream was
     * attached, and then the result is false.
     */
    private boolean isImageSizeLarger(Intent shareIntent) {
        if (shareIntent != null) {
            String filePath = shareIntent.getStringExtra("image_FileName");
            if (!TextUtils.isEmpty(filePath)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(Uri.decode(filePath), options);
                if (options.outWidth > Constants.TWITTER_IMAGE_MAX_WIDTH
                        || options.outHeight > Constants.TWITTER_IMAGE_MAX_HEIGHT) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The dialog is built only once, so its confirm button keeps the intent and entry from the
     * first call. Later calls just show that same dialog again.
     */
    private void showContentExceedDialog(final Intent shareIntent, final ResolveInfo info) {
        if (mContentExceedDialog == null) {
            mContentExceedDialog = new AlertDialog.Builder(mActivity, 5)
                    .setTitle(R.string.share_exceed_dialog_title_txt)
                    .setMessage(R.string.share_exceed_dialog_content_txt)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            mContentExceedDialog.dismiss();
                        }
                    }).setPositiveButton(R.string.share_exceed_button_confirm_txt,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            mActivity.startActivity(shareIntent);
                            ResolveInfoComparator.updateChosenPriority(mActivity, info);
                        }
                    }).create();
        }

        mContentExceedDialog.show();
    }

    /**
     * Builds the intent used only for the package-manager query. It keeps the same action and
     * type, adds the text only if non-empty, and adds the stream list for ACTION_SEND_MULTIPLE or
     * the single stream otherwise. The source intent must have an action and extras, since both
     * are dereferenced directly.
     */
    private static Intent chooserIntent(Intent srcIntent) {
        String type = srcIntent.getType();
        String extraText = srcIntent.getStringExtra(Intent.EXTRA_TEXT);
        Uri extraStream = (Uri) srcIntent.getExtras().getParcelable(Intent.EXTRA_STREAM);
        ArrayList<Uri> uris = srcIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        Intent targetedShare = new Intent(srcIntent.getAction());
        targetedShare.setType(type);
        if(! TextUtils.isEmpty(extraText)){
            targetedShare.putExtra(Intent.EXTRA_TEXT, extraText);
        }

        if (srcIntent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            if (uris != null && !uris.isEmpty()) {
                targetedShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
        } else {
            if (extraStream != null) {
                targetedShare.putExtra(Intent.EXTRA_STREAM, extraStream);
            }
        }

        targetedShare.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        return targetedShare;
    }

    /**
     * Serves the prebuilt GridViews as pages. Pages are added to and removed from the pager on
     * demand but never recreated, so each GridView keeps its adapter and click listener.
     */
    private final class ChooserPagerAdapter extends PagerAdapter {
        private List<GridView> mGridList;
        public ChooserPagerAdapter(List<GridView> gridList){
            mGridList = gridList;
        }
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }
        @Override
        public Object instantiateItem(View parent,int position) {
            ((ViewPager)parent).addView(mGridList.get(position));
            return mGridList.get(position);
        }
        @Override
        public int getCount() {
            return mGridList != null ? mGridList.size() : 0;
        }
        @Override
        public int getItemPosition(Object object) {
            // Pages are matched by reference in mGridList, and a page that is present reports its
            // own index.
            int index = mGridList.indexOf(object);
            if (index == -1) {
                // page no longer present
                return -2;
            }
            return index;
        }
    }
    /**
     * Adapter for one page's entries. mTwitterName holds the Twitter share label, which bindView
     * uses to choose a bundled icon.
     */
    private class GridViewAdapter extends BaseAdapter {
        private List<ResolveInfo> mResolveInfos;
        private String mTwitterName;
        private LayoutInflater mInflater;
        public GridViewAdapter(Context context, List<ResolveInfo> resolveInfos) {
            this.mResolveInfos = resolveInfos;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mTwitterName = context.getResources().getString(R.string.share_note_twitter);
        }
        public List<ResolveInfo> getResolveInfos() {
            return mResolveInfos;
        }
        @Override
        public int getCount() {
            return mResolveInfos == null ? 0 : mResolveInfos.size();
        }
        @Override
        public Object getItem(int i) {
            return mResolveInfos.get(i);
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a ViewHolder is attached once when the row is inflated, and the
            // row is rebound on every call.
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.chooser_dialog_grid_item, parent, false);
                ViewHolder holder = new ViewHolder(view);
                view.setTag(holder);
            }
            bindView(view, position);
            return view;
        }
        private final void bindView(View view, int position) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.text.setMaxWidth(getContext().getResources().getDimensionPixelSize(R.dimen.text_max_length_portrait));
            CharSequence label = mResolveInfos.get(position).loadLabel(getContext().getPackageManager());
            holder.text.setText(label);
            // The Twitter entry is recognised by its label text and gets the bundled icon. Every
            // other entry uses the icon the package manager loads.
            if(label.equals(mTwitterName)){
                holder.icon.setImageResource(R.drawable.share_twitter_icon);
            }else{
                holder.icon.setImageDrawable(mResolveInfos.get(position).loadIcon(getContext().getPackageManager()));
            }
        }
    }
    /**
     * Caches the label and icon views of one grid item so bindView avoids repeated findViewById
     * calls.
     */
    static class ViewHolder {
        public TextView text;
        public ImageView icon;
        public ViewHolder(View view) {
            this.text = (TextView) view.findViewById(R.id.icon_text);
            this.icon = (ImageView) view.findViewById(R.id.icon_image);
        }
    }
}
