/*
 * Screen for composing a text post to Weibo or Twitter, optionally with pictures, choosing the
 * posting account and handing the result to the share center. onCreate reads the intent to choose
 * between a post that starts with one image (mIsLongWeibo) and a plain text post, fills the editor
 * and binds a UserManager to the share type. onResume checks login state and may start a login.
 * Pictures arrive through onActivityResult into mNinePicData, and updateNinePicLayout recomputes
 * mIsLongWeibo from that list. The send click checks network, login and length, builds a
 * ShareContent and finishes, while onStop writes the editor text back to the note row that
 * getItemText read it from.
 */
package com.mitara.notes.share;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mitara.notes.R;
import com.mitara.notes.data.NotesDatabaseUtil;
import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.data.TempFileProvider;
import com.mitara.notes.share.weibo.AccessTokenKeeper;
import com.mitara.notes.share.weibo.model.UserBean;
import com.mitara.notes.utils.BitmapWorkerTask;
import com.mitara.notes.utils.Constants;
import com.mitara.notes.utils.DeviceStatusUtil;
import com.mitara.notes.utils.LogTag;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.widget.ChoosePictureBottomDialog;
import com.mitara.notes.widget.NinePicLayout;
import com.mitara.notes.widget.galleryview.ViewPagerActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/*
 * sina weibo share with image
 */
public class ShareActivity extends ShareCenterActivity implements
        View.OnClickListener, UserManager.OnUserChangeListener {
    private static final String TAG = "ShareActivity";
    private static final boolean DEBUG = true;
    /**
     * TAKE_IMG and CHOOSE_IMG are the request codes given to ChoosePictureBottomDialog and matched
     * in onActivityResult, and MANAGER_USER is the code for the account manager screen; they must
     * stay distinct from each other and from 256, the code used for the picture pager.
     */
    private static final int TAKE_IMG = 2;
    private static final int CHOOSE_IMG = 1;
    private static final int MANAGER_USER = 3;
    private UserManager mUserManager;
    /**
     * Compared against NotesUtil.getStringLength rather than String.length, both in the live
     * counter and in the send check.
     */
    public static final int WEIBO_MAX_LENGTH = 140;
    private List<UserBean> mUserBeans;
    private UserBean mCurrentUser;
    private ImageButton mChooseButton;
    /**
     * Starts from the is_long_weibo extra, then is reset by updateNinePicLayout to whether any
     * picture is attached; it also decides whether the send button may be enabled with empty text
     * and whether onStop saves the draft.
     */
    private boolean mIsLongWeibo;
    private NinePicLayout mWeiboLayout;
    /**
     * The list of attached pictures that gets sent; the NinePicLayout is refreshed from it and
     * does not hold the list used for sending.
     */
    private List<Uri> mNinePicData;
    private ImageView mThumbView;
    private String mNormalWeboContent;
    private ChoosePictureBottomDialog mChoosePictureBottomDialog;
    private LinearLayout shareScreenConten;
    private LayoutInflater mLayoutInflater;
    private PopupWindow popupWindow;
    private View popupView;
    private ListView mAccountListview;
    private String imageFileName;
    private EditText mEdit;
    private TextView mTextNum;
    private InputMethodManager mInputMethodManager;
    private Context mContext;
    private Button mSend;
    /**
     * Row id in NotesProvider.CONTENT_URI_NOTES used by getItemText and saveItem; stays 0 when
     * neither extra is present.
     */
    private long mID = 0;
    public String[] mProjection = new String[] {
            "_id", "weibo_text"
    };
    private String mShareWebPageText;
    private TextView mCurrentUserName;
    private BImageView mProfileImage;
    /**
     * Number of accounts just before the account manager opens, so the MANAGER_USER result can
     * tell that every account was removed.
     */
    private int mBeforeManagerCount = 0;
    /**
     * Set when the account manager is launched so the next onResume that finds no usable login
     * skips its automatic login prompt once; that onResume clears it.
     */
    private boolean isManagerFlag = false;
    /**
     * Weibo unless onCreate finds the Twitter type in the intent; the UserManager and every login
     * and share call use this value.
     */
    private ShareSNSCenter.SHARE_TYPE mShareType = ShareSNSCenter.SHARE_TYPE.WEIBO;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sinaweibo_share);
        mContext = this;
        mNinePicData = new ArrayList<Uri>();
        Intent intent = getIntent();
        // The note's id: "id" from the picture preview, "notesid" from the share menu and the
        // chooser. getItemText and saveItem keep a long weibo's draft in that note.
        mID = intent.getLongExtra("id", intent.getLongExtra("notesid", 0));
        // The launching intent must carry extras, because getExtras returns null when it has none.
        mShareWebPageText = intent.getExtras().getString("share_weibo_webpage");
        mIsLongWeibo = intent.getBooleanExtra("is_long_weibo", false);

        // For a long post the image arrives URI-encoded in image_FileName; decoding it before
        // Uri.parse makes it the first attached picture. A plain post instead takes its starting
        // text from normal_weibo_content.
        if (mIsLongWeibo) {
            imageFileName = intent.getStringExtra("image_FileName");
            imageFileName = Uri.decode(imageFileName);
            mNinePicData.add(Uri.parse(imageFileName));
        } else {
            mNormalWeboContent = intent.getStringExtra("normal_weibo_content");
        }
        mWeiboLayout = (NinePicLayout) findViewById(R.id.ninePicRelativeLayout);
        // Tapping a thumbnail opens the pager with every picture string and the tapped index; it
        // returns the edited list under request code 256.
        mWeiboLayout.setOnNinePicClickListener(new NinePicLayout.OnNinePicClickListener() {

            @Override
            public void onNinePicClick(List<String> uris, int id) {
                Intent selectImgIntent;
                if (DEBUG)
                    NotesDebug.d("SelestUri ID: " + id);
                selectImgIntent = new Intent(ShareActivity.this,
                        ViewPagerActivity.class);
                selectImgIntent.putStringArrayListExtra("nine_pic",
                        (ArrayList<String>)uris);
                selectImgIntent.putExtra("select_id", id);
                startActivityForResult(selectImgIntent, 256);
            }

        });

        mThumbView = (ImageView) findViewById(R.id.weibosdk_ivImage);
        mChooseButton = (ImageButton) findViewById(R.id.chooseImgButton);
        mChooseButton.setOnClickListener(this);
        Button close = (Button) findViewById(R.id.weibosdk_btnClose);
        close.setOnClickListener(this);
        mSend = (Button) findViewById(R.id.weibosdk_btnSend);
        mSend.setOnClickListener(this);
        mTextNum = (TextView) findViewById(R.id.weibosdk_tv_text_limit);
        mCurrentUserName = (TextView) findViewById(R.id.share_screen_name);
        mProfileImage = (BImageView) findViewById(R.id.share_profile_image);
        shareScreenConten = (LinearLayout) findViewById(R.id.share_account_content);
        shareScreenConten.setOnClickListener(this);
        mEdit = (EditText) findViewById(R.id.weibosdk_etEdit);
        // A plain post puts the cursor after the passed text, so normal_weibo_content must be
        // non-null here; a long post restores the draft saved in the note row.
        if (!mIsLongWeibo) {
            mEdit.setText(mNormalWeboContent);
            mEdit.setSelection(mNormalWeboContent.length());
        } else {
            mEdit.setText(getItemText());
        }

        // A non-empty share_weibo_webpage text replaces whichever text was set just above.
        if (!TextUtils.isEmpty(mShareWebPageText)) {
            mEdit.setText(mShareWebPageText);
            mEdit.setSelection(mShareWebPageText.length());
        }

        // The watcher is added after the starting text is set, so it does not see that text; the
        // direct updateNumberView call after it sets the counter and send button for the initial
        // content.
        mEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                if (s != null) {
                    updateNumberView(s.toString());
                }
            }
        });
        updateNumberView(mEdit.getText().toString());
        // SHARE_TYPE_WEIBO_INT = weibo, SHARE_TYPE_TWITTER_INT = twitter
        Intent intent2 = getIntent();
        int type = intent2.getIntExtra("com.draberen.extra.user.TYPE", Constants.SHARE_TYPE_WEIBO_INT);

        // Any type other than SHARE_TYPE_TWITTER_INT, including a missing extra (default
        // SHARE_TYPE_WEIBO_INT), keeps the Weibo share type.
        if (type == Constants.SHARE_TYPE_TWITTER_INT) {
            mShareType = ShareSNSCenter.SHARE_TYPE.TWITTER;
        }
        // Built only after the share type is final, because the manager is tied to that type;
        // registering this activity routes account changes to onUserChanged.
        mUserManager = new UserManager(getApplicationContext(), mShareType);
        mUserManager.setOnUserChangeListener(this);
        mUserBeans = mUserManager.getUsers();
        updateCurrentUserName();
        // A long post shows its image as a thumbnail through BitmapWorkerTask, scaled to the
        // thumbnail dimension minus 50 and minus 60 pixels, and removes the grid with GONE. A
        // plain post leaves the grid INVISIBLE, so it keeps its layout space, and removes the
        // thumbnail.
        if (mIsLongWeibo) {
            BitmapWorkerTask mBitmapWorkerTask = new BitmapWorkerTask(
                    mThumbView, mContext);
            mBitmapWorkerTask
                    .setBitmapScalWH(
                            getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.sinaweibo_share_image_thumbnail_size) - 50,
                            getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.sinaweibo_share_image_thumbnail_size) - 60);
            mBitmapWorkerTask.execute(Uri.parse(imageFileName));
            mWeiboLayout.setVisibility(View.GONE);
        } else {
            mWeiboLayout.setVisibility(View.INVISIBLE);
            mThumbView.setVisibility(View.GONE);
        }
        mLayoutInflater = LayoutInflater.from(this);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The dialog receives CHOOSE_IMG and TAKE_IMG so its picker and camera results come back
        // under the codes that onActivityResult handles.
        mChoosePictureBottomDialog = new ChoosePictureBottomDialog (this, CHOOSE_IMG, TAKE_IMG); 
        IntentFilter filter;
        filter = new IntentFilter();
        // Registered here and unregistered in onDestroy; the two calls must stay paired across the
        // activity lifetime.
        filter.addAction("action_keyguard_to_dismiss");
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * With no current account the header is left as it is. An account with no screen name yet
     * triggers a profile fetch instead of showing a blank name, and the header is filled in on a
     * later call once the name is present.
     */
    private void updateCurrentUserName() {
        mCurrentUser = mUserManager.getCurrentUser();
        if(mCurrentUser != null) {
            if (TextUtils.isEmpty(mCurrentUser.screenName)) {
                mUserManager.fetchUserBeanProfile(mCurrentUser);
            } else {
                mCurrentUserName.setText(mCurrentUser.screenName);
                mProfileImage.setURL(mCurrentUser.profileImageUrl);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard of whatever view holds focus so it does not stay open when the screen
        // is left.
        View view = getCurrentFocus();
        if (view != null)
            NotesUtil.hideKeyBoardForce(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume because the account manager or a login may have changed the
        // accounts while this screen was hidden.
        mUserBeans = mUserManager.getUsers();
        if (isNotNeedLogIn()) {
            mEdit.requestFocus();
        } else {
            // Coming back from the account manager skips the login prompt once. Otherwise a login
            // starts, and a failed login closes the screen, since nothing can be sent without an
            // account.
            if (!isManagerFlag) {
                doLogin(mShareType, new ShareSNSCenter.LoginCallback() {
                    @Override
                    public void onLoginFinished(boolean isSuccess) {
                        if (!isSuccess) {
                            updateCurrentUserName();
                            NotesDebug.d("onLoginFinished" + isSuccess);
                            ShareActivity.this.finish();
                        }
                    }
                });
            }
            isManagerFlag = false;
        }
        // Runs on every resume so the header matches the current account after a login or an
        // account change.
        updateCurrentUserName();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        // Detaching the listener stops UserManager callbacks into a destroyed activity.
        if (mUserManager != null) {
            mUserManager.setOnUserChangeListener(null);
            mUserManager = null;
        }
    }

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When this broadcast arrives the soft keyboard is shown again for the focused view,
            // if any; SHOW_IMPLICIT marks it as not explicitly requested by the user.
            if (intent.getAction().equals("action_keyguard_to_dismiss")) {
                View v = getCurrentFocus();
                NotesDebug.d("mBroadcastReceiver_onReceiver");
                if (v != null) {
                    NotesDebug.d("mBroadcastReceiver_onReceiver_showKeyboard");
                    mInputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    };

    /**
     * Send is enabled for any non-empty text, or with no text at all while pictures are attached.
     * The counter stays blank up to 130 and then shows the remaining length in red: a length of
     * 135 shows 5, and 150 shows -10.
     */
    private void updateNumberView(String text) {
        int len = NotesUtil.getStringLength(text);
        mSend.setEnabled(mIsLongWeibo || len > 0);
        if (len > (WEIBO_MAX_LENGTH -10)) {
            len = WEIBO_MAX_LENGTH - len;
            mTextNum.setTextColor(Color.RED);
            mTextNum.setText(String.valueOf(len));
        } else {
            mTextNum.setText("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code, so the picture list and
        // account state stay as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_IMG:
                    // The picker returns the chosen picture URI in the result data; it is added to
                    // both the list and the grid before the grid is refreshed.
                    mNinePicData.add(data.getData());
                    mWeiboLayout.addImgUri(data.getData());
                    LogTag.d(TAG, "SELECT_IMAGE: " + data.getData().toString());
                    updateNinePicLayout();
                    break;
                case TAKE_IMG:
                    // The camera result carries no data, so the picture is taken from the scrap
                    // file the camera wrote, renamed to a .jpg URI by TempFileProvider.
                    Uri uri = TempFileProvider.renameScrapFile ( ".jpg", null, this );
                    mNinePicData.add(uri);
                    mWeiboLayout.addImgUri(uri);
                    LogTag.d(TAG, "SELECT_IMAGE: " + uri.toString());
                    updateNinePicLayout();
                    break;
                case MANAGER_USER:
                    int currentCount = mUserManager.getUsers().size();
                    // Closes only when accounts existed before the manager opened and none remain;
                    // opening it with zero accounts and returning with zero does not close the
                    // screen.
                    if (mBeforeManagerCount > 0 && currentCount == 0) {
                        finish();
                }
                break;
                case 256:
                    // The pager's list replaces the attached pictures wholesale, so removals and
                    // reordering made there carry over.
                    mNinePicData.clear();
                    List<String> newStrings = data.getStringArrayListExtra("nine_pic");
                    for (String string : newStrings) {
                        mNinePicData.add(Uri.parse(string));
                        if (DEBUG)
                            NotesDebug.d("File_2_Send: " + string);
                    }
                    updateNinePicLayout();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removing the last picture in the pager clears mIsLongWeibo, which also stops onStop from
     * saving the draft.
     */
    private void updateNinePicLayout() {
        mWeiboLayout.updateChildViews(mNinePicData);
        if (!mNinePicData.isEmpty()) {
            mIsLongWeibo = true;
            mWeiboLayout.setVisibility(View.VISIBLE);
        } else {
            mIsLongWeibo = false;
            mWeiboLayout.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The account area, picture button, close and send ids are distinct, so at most one branch
        // acts per click.
        if (id == R.id.share_account_content) {
            showAccountPopup(mCurrentUserName);
        }
        if (id == R.id.chooseImgButton) {
            mChoosePictureBottomDialog.show();
        }
        if (id == R.id.weibosdk_btnClose) {
            // Closing returns RESULT_CANCELED and shares nothing.
            NotesUtil.hideKeyBoardForce(mEdit);
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.weibosdk_btnSend) {
            // Checks run in order: network, then login, then length, then empty content, and the
            // first failure stops the send.
            if (!DeviceStatusUtil.checkNet(this)) {
                Toast.makeText(this, R.string.toast_net_error, Toast.LENGTH_SHORT).show(); 
                return;
            }
            // Weibo also needs a stored refresh token, not just a login. After starting the login
            // the send is abandoned, and the user must tap send again.
            if (!isLogin(mShareType)
                    || (mShareType == ShareSNSCenter.SHARE_TYPE.WEIBO && !AccessTokenKeeper
                            .isContainsRefreshToken(mContext
                                    .getApplicationContext()))) {
                doLogin(mShareType, new ShareSNSCenter.LoginCallback() {
                    @Override
                    public void onLoginFinished(boolean isSuccess) {
                    }
                });
                LogTag.d(TAG, "start longin");
                return;
            }

            LogTag.d(TAG, "start share");
            String text = mEdit.getText().toString();
            // len is the excess over the limit: a length of 150 gives 10 and is rejected, while
            // exactly 140 gives 0 and goes through.
            int len = NotesUtil.getStringLength(text) - WEIBO_MAX_LENGTH;
            if (len > 0) {
                Toast.makeText(this,
                        R.string.sinaweibo_share_text_limit_exceeded,
                        Toast.LENGTH_LONG).show();
            } else {
                // Empty text is rejected only when there are no pictures; with pictures attached
                // the default share text is sent instead.
                if (mNinePicData.isEmpty() && TextUtils.isEmpty(text)) {
                    Toast.makeText(this,
                            R.string.share_to_weibo_content_null_error,
                            Toast.LENGTH_SHORT).show();
                } else {
                    ShareSNSCenter.ShareContent content = new ShareSNSCenter.ShareContent();
                    
                    content.setNotesId(""+mID);
                    if (TextUtils.isEmpty(text)) {
                        content.setTextContent(getResources().getString(R.string.sinaweibo_share_default_text));
                    } else {
                        content.setTextContent(text);
                    }
                    // Only the first picture is decoded into a Bitmap, after its URI is resolved
                    // to a file path by NotesUtil.getRealPath and URI-decoded.
                    if (mIsLongWeibo) {
                        if (!mNinePicData.isEmpty()) {
                            List<Bitmap> picBitmaps = new ArrayList<Bitmap>();
                            String text2SHare = NotesUtil.getRealPath(mNinePicData.get(0), getApplicationContext());
                            text2SHare = Uri.decode(text2SHare);
                            if (DEBUG) {
                                NotesDebug.d("File to Share : " + text2SHare+String.valueOf(mNinePicData.get(0)));
                            }
                            if (DEBUG)
                                NotesDebug.d("File to Share : " + text2SHare);
                            picBitmaps.add(BitmapFactory.decodeFile(text2SHare));
                            content.setPicContents(picBitmaps);
                        }
                        List<String> picPaths = new ArrayList<String>();
                        // The path list carries every attached picture.
                        for (Uri picUri : mNinePicData) {
                            picPaths.add(picUri.toString());
                        }
                        content.setPicPathStrings(picPaths);
                    }
                    // The share is handed off before the screen finishes with RESULT_OK, so the
                    // caller learns only that it was submitted.
                    share(mShareType, content);
                    NotesUtil.hideKeyBoardForce(mEdit);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }
    /**
     * True only when at least one account exists and either the type is Twitter or a Weibo refresh
     * token is stored; an empty or null account list always means a login is needed.
     */
    private boolean isNotNeedLogIn() {
        boolean isLogIn = false;
        if (mUserBeans != null && !mUserBeans.isEmpty()) {
            if ( (mShareType == ShareSNSCenter.SHARE_TYPE.TWITTER)
                    || (mShareType == ShareSNSCenter.SHARE_TYPE.WEIBO && AccessTokenKeeper
                                .isContainsRefreshToken(mContext
                                        .getApplicationContext()))) {
                isLogIn = true;
            }
        }
        return isLogIn;
    }

    private void saveItem() {
        // The text is read here on the calling thread, and the Runnable given to
        // NotesDatabaseUtil.updateData only writes that captured copy into the weibo_text column
        // of the row whose _id is mID.
        final String text = mEdit.getEditableText().toString();
        NotesDatabaseUtil.updateData(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();

                cv.put("weibo_text", text);
                ShareActivity.this.getContentResolver().update(
                        NotesProvider.CONTENT_URI_NOTES, cv, "_id =" + mID,
                        null);
            }
        });
    }

    /**
     * Returns weibo_text from the first row whose _id is mID, and an empty string when the cursor
     * is null or no row matches. The finally block closes the cursor even on the early return from
     * inside the loop.
     */
    private synchronized String getItemText() {
        Cursor cursor = getContentResolver().query(
                NotesProvider.CONTENT_URI_NOTES, mProjection, "_id =" + mID,
                null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    return cursor.getString(cursor
                            .getColumnIndex("weibo_text"));
                }
            } finally {
                cursor.close();
            }
        }
        return "";
    }

    private void showAccountPopup(View parent) {
        // Without a usable login this starts a login with no callback instead of showing the list.
        if (!isNotNeedLogIn()) {
            doLogin(mShareType, null);
        } else {
            // The popup and its adapter are built once and reused, while the window settings and
            // item listener are applied again on every show.
            if (popupWindow == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                popupView = layoutInflater.inflate(
                        R.layout.sinaweibo_account_manager_popup, null);
                mAccountListview = (ListView) popupView
                        .findViewById(R.id.sina_account_list);
                mAccountListview.setDividerHeight(0);
                ShareAccountPopupAdapter groupAdapter = new ShareAccountPopupAdapter();
                mAccountListview.setAdapter(groupAdapter);
                popupWindow = new PopupWindow(popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            // Setting a background drawable, together with outside-touchable and focusable, lets a
            // touch outside the popup dismiss it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            int locationY = (int) getResources().getDimension(
                    R.dimen.sinaweibo_share_popup_location_y);
            popupWindow
                    .showAtLocation(parent, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, locationY);
            mAccountListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                        int position, long itemId) {
                    // The list has one row more than there are accounts, and that last row opens
                    // the account manager: with two accounts, rows 0 and 1 pick an account and row
                    // 2 opens the manager.
                    if (position == mUserBeans.size()) {
                        if(popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        // start Manager activity.
                        Intent intent = new Intent(ShareActivity.this,
                                AccountManagerActivity.class);
                        // The manager gets the same type extra key that onCreate reads, so it
                        // lists accounts of this share type.
                        if(mShareType == ShareSNSCenter.SHARE_TYPE.WEIBO)
                            intent.putExtra("com.draberen.extra.user.TYPE", Constants.SHARE_TYPE_WEIBO_INT);
                        else
                            intent.putExtra("com.draberen.extra.user.TYPE", Constants.SHARE_TYPE_TWITTER_INT);
                        if (mUserBeans != null) {
                            mBeforeManagerCount = mUserBeans.size();
                        }
                        isManagerFlag = true;
                        NotesUtil.startActivityForResultWithPopUPAnim(mContext, intent, MANAGER_USER);
                    } else {
                        mCurrentUserName.setText(mUserBeans.get(position).screenName);
                        mProfileImage.setURL(mUserBeans.get(position).profileImageUrl);
                        // The chosen account's lastUseTime is stamped before sorting; the sorted
                        // list is then handed to UserManager and written to the profile.
                        mCurrentUser = mUserBeans.get(position);
                        mCurrentUser.lastUseTime = Calendar.getInstance()
                                .getTimeInMillis();
                        Collections.sort(mUserBeans);
                        // The account manager, if it was opened, took the listener and let it go.
                        mUserManager.setOnUserChangeListener(ShareActivity.this);
                        mUserManager.setUsers(mUserBeans);
                        mUserManager.saveUserBeans2Profile(mUserBeans);
                        if(popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        
                        
                    }
                }
            });
        }
    }
     
    @Override
    protected void onStart() {
        super.onStart();
        // A shared static flag that is set while this screen is started and cleared in onStop.
        NotesUtil.sIsShareActivityRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        NotesUtil.sIsShareActivityRunning = false;
        // Saves a long post's draft on every stop, so reopening the note restores it through
        // getItemText.
        if (mIsLongWeibo) {
            saveItem();
        }
    }

    @Override
    public void onUserChanged() {
        updateCurrentUserName();
        mUserManager.updateCurrentUser();
    }

    /**
     * Backs the account popup list: one row per account, then one extra row that opens the account
     * manager.
     */
    class ShareAccountPopupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The extra row at the end is the account manager entry.
            return mUserBeans.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return mUserBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // The first account uses the top item layout and later accounts the middle one; both
            // are filled by the shared code below, while the manager row returns early with a
            // fixed label and icon.
            if (position == 0) {
                view = mLayoutInflater.inflate(
                        R.layout.sinaweibo_share_accountmanage_top_item, null);
            } else if (position == mUserBeans.size()) {
                view = mLayoutInflater.inflate(
                        R.layout.sinaweibo_share_accountmanage_bottem_item,
                        null);
                TextView screenName = (TextView) view
                        .findViewById(R.id.weibo_account_screen_name);
                screenName.setText(getResources().getString(
                        R.string.sinaweibo_account_manager));
                BImageView profileIv = (BImageView) view
                        .findViewById(R.id.weibo_account_profile);
                profileIv
                        .setBackgroundResource(R.drawable.sinaweibo_account_setting);
                return view;
            } else {
                view = mLayoutInflater
                        .inflate(
                                R.layout.sinaweibo_share_accountmanage_middle_item,
                                null);
            }
            TextView screenName = (TextView) view
                    .findViewById(R.id.weibo_account_screen_name);
            BImageView profileIv = (BImageView) view
                    .findViewById(R.id.weibo_account_profile);
            ImageView selectedIv = (ImageView) view
                    .findViewById(R.id.weibo_account_selected);
            UserBean user = mUserBeans.get(position);
            screenName.setText(user.screenName);
            profileIv.setURL(user.profileImageUrl);
            profileIv.setCorners(4);
            // The check mark is visible only on the row whose UID equals the current account's
            // UID.
            if (user.UID.equals(mCurrentUser.UID)) {
                selectedIv.setVisibility(View.VISIBLE);
            } else {
                selectedIv.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

}
