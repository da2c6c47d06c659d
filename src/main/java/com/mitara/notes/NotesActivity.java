/*
 * Hosts the notes list and note detail fragments and moves between them through the inherited
 * state controller. onCreate builds both fragments and registers them as state listeners. It then
 * either reads the launch intent to choose list, detail or create state, or restores the saved
 * state and any image URIs still loading. parseIntent turns new-note, call-info, open-note and
 * share intents into flags, shared data and the detail fragment's notes_id argument, exposed
 * through the public getters until resetIntentData clears them. State changes and new intents are
 * ignored while a fragment transaction runs or the current state's fragment is hidden, and touches
 * are swallowed during animations.
 */
package com.mitara.notes;

import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.Toast;

import com.mitara.notes.share.ShareCenterActivity;
import com.mitara.notes.state.module.NotesStateMachine;
import com.mitara.notes.state.module.NotesStateMachine.STATES;
import com.mitara.notes.utils.Constants;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.ToolsUtil;
import com.mitara.notes.utils.Tracker;
import com.mitara.notes.utils.UINotifyUtils;
import com.mitara.notes.widget.NotesTitleBar;

import java.util.ArrayList;

/**
 * Notes Activity
 **/
public class NotesActivity extends ShareCenterActivity {

    public static final String TAG = "NotesActivity ";
    /**
     * Set by parseIntent for any intent that opens or creates a note; parseIntent never clears it,
     * only resetIntentData does.
     */
    private boolean mIsCreateIntent = false;
    /**
     * True only after a call-info intent, which also fills mCallInfoData.
     */
    private boolean mIsCallInfoIntent = false;

    /**
     * The status-bar click action is added to the receiver's filter only when ToolsUtil's device
     * check passes; the two storage actions are always added.
     */
    private static final String ACTION_STATUS_BAR_CLICKED = "android.intent.action.STATUS_BAR_CLICKED";
    private static final String ACTION_STORAGE_FULL = "android.intent.action.DEVICE_STORAGE_LOW";
    private static final String ACTION_STORAGE_OK = "android.intent.action.DEVICE_STORAGE_OK";

    /**
     * Bundle keys used by onSaveInstanceState and onCreate to carry the state name and loading
     * image URIs across recreation.
     */
    private static final String LAST_STATE = "last_state";
    private static final String LOADING_IMAGE_URIS = "loading_image_uris";
    private String mSendData;
    /**
     * Whether the application was still running when onNewIntent received an intent; the title bar
     * modes depend on it.
     */
    private boolean mIsRunningOnNewIntent = false;
    /**
     * Raised after onNewIntent handles an intent; changed afterwards only through
     * setIsNeedToExitSearch.
     */
    private boolean mIsNeedToExitSearch = false;
    /**
     * Kept in step with the storage broadcasts: while true, parseIntent falls back to the list and
     * setState turns any switch to editing into a switch to detail.
     */
    private boolean mIsStorageFull = false;
    /**
     * Shared image URIs from a send intent, or URIs restored from a saved bundle while images were
     * still loading.
     */
    private Uri[] mExtraStream;
    private NotesTitleBar mNotesTitleBar;
    /**
     * -1 until setDeleteNoteId stores a note id.
     */
    private long mDeleteNoteId = -1L;
    /**
     * First holds the call_info text, second the connectionsAdress array, both taken from the
     * intent.
     */
    private Pair<String, String[]> mCallInfoData;
    private FragmentHelper mHelper;

    /**
     * A status-bar click scrolls the visible fragment to the top, the list fragment taking
     * priority. The storage actions update mIsStorageFull and the list fragment's storage state.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_STATUS_BAR_CLICKED.equals(intent.getAction())) {
                if (mHelper != null) {
                    if (mHelper.getListFragment() != null
                            && !mHelper.getListFragment().isHidden()) {
                        mHelper.getListFragment().scrollToTop();
                    } else if (mHelper.getDetailFragment() != null
                            && !mHelper.getDetailFragment().isHidden()) {
                        mHelper.getDetailFragment().scrollToTop();
                    }
                }
            } else if (intent.getAction().equals(ACTION_STORAGE_FULL)) {
                NotesDebug.d("STORAGE_FULL");
                mIsStorageFull = true;
                if(mHelper != null && mHelper.getListFragment() != null) {
                    mHelper.getListFragment().setStorageState(true);
                }
                // When storage runs low during editing, the user is warned and sent back to the
                // list.
                if (getCurrentNoteState() == STATES.CreateOrEditState) {
                    UINotifyUtils.showToast(R.string.storage_warning_title);
                    setState(STATES.NotesListState);
                }
            } else if (intent.getAction().equals(ACTION_STORAGE_OK)) {
                NotesDebug.d("STORAGE_OK");
                mIsStorageFull = false;
                if (mHelper != null && mHelper.getListFragment() != null) {
                    mHelper.getListFragment().setStorageState(false);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        NotesDebug.d("NotesActivity onCreate  ");
        // The fragments must exist before they are registered as state listeners, and registration
        // comes before any setState so both see the first transition.
        mHelper = new FragmentHelper(getFragmentManager());
        STATES lastState;
        mHelper.instanceFragment();
        mNotesStateController.registerStateChangeListener(mHelper.getListFragment());
        mNotesStateController.registerStateChangeListener(mHelper.getDetailFragment());
        if (savedInstanceState == null) {
            // For a create or open-note intent parseIntent has already switched to the detail
            // fragment, so only the list and init states need the list shown here.
            lastState = parseIntent(getIntent(), true);
            if (lastState == STATES.NotesListState || lastState == STATES.NotesInitState) {
                // NotesList
                setState(STATES.NotesListState);
                mHelper.showList();
            }
        } else {
            // Runs before the state is restored so mExtraStream already holds the URIs saved while
            // images were loading.
            getLoadingImageUri(savedInstanceState);
            // Any restored state other than the list shows the detail fragment.
            lastState = Enum.valueOf(STATES.class, savedInstanceState.getString(LAST_STATE));
            setState(lastState);
            if (lastState == STATES.NotesListState) {
                // NotesList
                mHelper.showList();
            } else {
                // NotesDetail
                mHelper.showDetail();
            }
        }

        initTitleView(lastState);

        IntentFilter filter = new IntentFilter();
        if (ToolsUtil.isSmartisan()) {
            filter.addAction(ACTION_STATUS_BAR_CLICKED);
        }
        filter.addAction(ACTION_STORAGE_FULL);
        filter.addAction(ACTION_STORAGE_OK);
        // Unregistered in onDestroy.
        registerReceiver(mBroadcastReceiver, filter);

    }

    /**
     * The title bar is looked up once and then reused. For DetailState the creation flag is true
     * when either the detail fragment or this activity reports a create intent, and is passed as
     * true only if the intent did not arrive while the app was running. States not listed leave
     * the title bar unchanged.
     */
    private void initTitleView(STATES lastState) {
        if (mNotesTitleBar == null) {
            mNotesTitleBar = (NotesTitleBar) findViewById(R.id.title_bar);
        }
        boolean isFromCreate = mHelper.getDetailFragment().isFromCreateIntent();
        switch (lastState) {
            case NotesInitState:
            case NotesListState:
                mNotesTitleBar.setNotesListMode();
                break;
            case CreateOrEditState:
                mNotesTitleBar.initNotesDetailEditMode(mIsRunningOnNewIntent, isFromCreate);
                break;
            case DetailState:
                boolean isCreateIntent = isFromCreate ? isFromCreate : mIsCreateIntent;
                mNotesTitleBar
                        .setNotesDetailViewMode(isCreateIntent && !mIsRunningOnNewIntent, false);
                break;
            default:
                break;
        }
    }

    /**
     * Parses the incoming intent, prepares the detail fragment arguments and
     * returns the state the activity should be in.
     */
    private STATES parseIntent(Intent intent, boolean isRestoreFromStack) {
        // With storage low, no intent is parsed: the flags and shared data stay untouched and the
        // list state is returned.
        if (mIsStorageFull) {
            UINotifyUtils.showToast(R.string.storage_warning_title);
            return STATES.NotesListState;
        }

        STATES state;
        long id = -1L;

        String action = intent.getAction();

        // Returned unchanged unless a create or open-note intent is found below.
        state = getCurrentNoteState();

        Uri data = intent.getData();
        // The branches are tried in order, so the data string wins over extras and action. The
        // tracker label index records the source: 3 for a new note, 4 for call info, 2 for shared
        // streams and 1 for shared text. This requires the label array to have at least five
        // entries.
        if (data != null && data.toString().equals("NewNotes")) {
            // create new note and redirect create page
            mIsCreateIntent = true;
            String[] createNewitemRls = getResources().getStringArray(
                    R.array.data_tracker_create_new_item_rls);
            String createNewitem = createNewitemRls[3];
            Tracker.onClick(R.string.data_tracker_create_new_rls, createNewitem);
        } else if (intent.getBooleanExtra("showEditMode", false)) {
            String callInfo = intent.getStringExtra("call_info");
            String[] connections = intent.getStringArrayExtra("connectionsAdress");
            // create new note and redirect edit page
            mIsCreateIntent = true;
            mIsCallInfoIntent = true;
            mCallInfoData = new Pair<String, String[]>(callInfo, connections);
            String[] createNewitemRls = getResources().getStringArray(
                    R.array.data_tracker_create_new_item_rls);
            String createNewitem = createNewitemRls[4];
            Tracker.onClick(R.string.data_tracker_create_new_rls, createNewitem);
        } else if (data != null && data.toString().equals("Notes")) {
            mIsCreateIntent = true;
            // The note id travels in the action string, so a non-numeric action throws
            // NumberFormatException here.
            id = Integer.parseInt(action);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            Bundle bundle = intent.getExtras();
            // Without an EXTRA_STREAM list no flag or tracker event is set, and the intent is
            // treated as a plain launch.
            ArrayList<Uri> imageUris = bundle.getParcelableArrayList(Intent.EXTRA_STREAM);
            // create new note and redirect edit page
            if (imageUris != null) {
                mExtraStream = new Uri[imageUris.size()];
                imageUris.toArray(mExtraStream);
                mIsCreateIntent = true;
                String[] createNewitemRls = getResources().getStringArray(
                        R.array.data_tracker_create_new_item_rls);
                String createNewitem = createNewitemRls[2];
                Tracker.onClick(R.string.data_tracker_create_new_rls, createNewitem);
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            // create new note and redirect edit page
            mIsCreateIntent = true;
            mSendData = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Text is kept even when a stream is attached; the stream only decides which tracker
            // label is used.
            Uri streamUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
            if (streamUri != null) {
                mExtraStream = new Uri[1];
                mExtraStream[0] = streamUri;
                String[] createNewitemRls = getResources().getStringArray(
                        R.array.data_tracker_create_new_item_rls);
                String createNewitem = createNewitemRls[2];
                Tracker.onClick(R.string.data_tracker_create_new_rls, createNewitem);
            } else {
                String[] createNewitemRls = getResources().getStringArray(
                        R.array.data_tracker_create_new_item_rls);
                String createNewitem = createNewitemRls[1];
                Tracker.onClick(R.string.data_tracker_create_new_rls, createNewitem);
            }
        }
         // Opening an existing note (id > 0) goes through setState and its guards. Creating a note
         // sets CreateOrEditState on the controller directly, bypassing the guards and the
         // low-storage redirect. notes_id is -1 for a new note.
         if (mIsCreateIntent) {
            STATES currentState = getCurrentNoteState();
            Bundle bundle = mHelper.getDetailFragment().getArguments();
            if(id > 0) {
                state = STATES.DetailState;
                setState(state);
            } else {
                state = STATES.CreateOrEditState;
                mNotesStateController.setState(state);
            }
            bundle.putLong("notes_id", id);
            // An intent arriving while detail or edit is already shown only refreshes the
            // fragment. A launch from onCreate, or one from the list, hides the list and shows the
            // detail fragment.
            if ((currentState == STATES.DetailState || currentState == STATES.CreateOrEditState)
                    && !isRestoreFromStack) {
                mHelper.getDetailFragment().refreshData();
            } else {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.id.detail_note_scale, 0);
                transaction.hide(mHelper.getListFragment());
                transaction.show(mHelper.getDetailFragment()).commit();
            }
        }
        return state;
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Ignored intents leave every flag unchanged.
        if (isCanCreateNewNotes(intent)) {
            // whether the application was still running when this intent arrived
            mIsRunningOnNewIntent = !((NotesApplication)getApplication()).applicationHasStop();
            // parse intent and init fragments arguments
            if (!mHelper.getDetailFragment().isDeleteAnimRunning() && !isTransactionRunning() && isStateCorrect()) {
                STATES state = parseIntent(intent, false);
                initTitleView(state);
                mIsNeedToExitSearch = true;
            }
        }
    }

    /**
     * Rejects only a NewNotes intent that arrives while a note is already being created or edited;
     * every other intent is accepted.
     */
    public boolean isCanCreateNewNotes(Intent intent) {
        String action = intent.getAction();
        STATES currentState = getCurrentNoteState();
        Uri data = intent.getData();
        // a new-note intent is ignored while already on the create/edit page
        if ((data != null && data.toString().equals("NewNotes") && currentState == STATES.CreateOrEditState)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A request with no app able to handle it shows a toast and does not crash.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.missing_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back first offers the event to the current fragment. If the fragment does not consume it,
     * detail returns to the list, editing returns to detail, and the list, when detached or not
     * consuming the event, falls through to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        DetailFragment df = mHelper.getDetailFragment();
        if (getCurrentNoteState() == STATES.DetailState) {

            if (!df.handleBackPressed()) {
                setState(STATES.NotesListState);
            }

        } else if (getCurrentNoteState() == STATES.CreateOrEditState) {
            if (!df.handleBackPressed()) {
                setState(STATES.DetailState);
            }
        } else if (getCurrentNoteState() == STATES.NotesListState) {
            ListFragment listFragment = mHelper.getListFragment();
            if (listFragment.isDetached()) {
                super.onBackPressed();
            } else if (!listFragment.handleBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // when detail fragment is running delete anim, should save state as list
        if (mHelper.getDetailFragment().isDeleteAnimRunning()) {
            outState.putString(LAST_STATE, STATES.NotesListState.toString());
        } else {
            outState.putString(LAST_STATE, mNotesStateController.getCurrentState().getName());
        }
        setLoadingImageUri(outState);
        NotesDebug.d(" last status is " + outState.get(LAST_STATE));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the receiver and listener registration made in onCreate before the controller is
        // shut down.
        unregisterReceiver(mBroadcastReceiver);
        mNotesStateController.unregisterStateChangeListener(mHelper.getListFragment());
        mNotesStateController.unregisterStateChangeListener(mHelper.getDetailFragment());
        mNotesStateController.quite();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        DetailFragment detailFragment = mHelper.getDetailFragment();
        if (getCurrentNoteState() != NotesStateMachine.STATES.NotesListState) {
            if (detailFragment.isDeleteAnimRunning() || detailFragment.isDeleteImageAnimRunning()
                    || detailFragment.isHidden()) {
                return true;
            }
        } else {

            ListFragment listFragment = mHelper.getListFragment();
            if (listFragment.isRunningViewAnim() || listFragment.isHidden()) {
                return true;
            }

        }
        return detailFragment.isTransactionRunning() ? true : super.dispatchTouchEvent(ev);
    }

    /**
     * For request codes REQUEST_CODE_CHOOSE_IMG, REQUEST_CODE_TAKE_IMG and REQUEST_CODE_CROP_IMG,
     * starts the activity through the fragment of the current state so that fragment receives the
     * result.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (requestCode == Constants.REQUEST_CODE_CHOOSE_IMG || requestCode == Constants.REQUEST_CODE_TAKE_IMG || requestCode == Constants.REQUEST_CODE_CROP_IMG) {
            STATES currentState = getCurrentNoteState();
            // In any other state, such as NotesInitState, an image request is neither routed nor
            // started.
            if(currentState == STATES.CreateOrEditState || currentState == STATES.DetailState) {
                DetailFragment curentDetailFragment = mHelper.getDetailFragment();
                curentDetailFragment.startActivityForResult(intent, requestCode, options);
            } else if(currentState == STATES.NotesListState){
                ListFragment curentListFragment = mHelper.getListFragment();
                curentListFragment.startActivityForResult(intent, requestCode, options);
            }
        } else {
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    public String getSendDataString() {
        return mSendData;
    }

    public boolean isCreateFromIntent() {
        return mIsCreateIntent;
    }

    public boolean isCreateCallInfoFromIntent() {
        return mIsCallInfoIntent;
    }

    public Pair<String, String[]> getCallInfoData() {
        return mCallInfoData;
    }

    public Uri[] getExtraStream() {
        return mExtraStream;
    }

    public boolean isRunningOnNewIntent() {
        return mIsRunningOnNewIntent;
    }

    public boolean isNeedToExitSearch() {
        return mIsNeedToExitSearch;
    }

    public void setIsNeedToExitSearch(boolean isNeedToExitSearch) {
        mIsNeedToExitSearch = isNeedToExitSearch;
    }

    /**
     * Clears everything parseIntent fills in; mIsNeedToExitSearch and mDeleteNoteId keep their
     * values.
     */
    public void resetIntentData() {
        mIsCreateIntent = false;
        mIsCallInfoIntent = false;
        mCallInfoData = null;
        mSendData = null;
        mIsRunningOnNewIntent = false;
        mExtraStream = null;
    }

    public STATES getCurrentNoteState() {
        return mNotesStateController.getCurrentNoteState();
    }

    public STATES getPreviousNotesState() {
        return mNotesStateController.getPreviousNotesState();
    }

    /**
     * set the activity state
     *
     * @see NotesStateMachine.STATES
     */
    public void setState(STATES target) {
        // A request is dropped during a fragment transaction or while the current state's fragment
        // is hidden. With storage low, entering editing is reversed at once to DetailState; that
        // nested call cannot recurse again because the target differs.
        if (!isTransactionRunning() && isStateCorrect()) {
            mNotesStateController.setState(target);

            if (mIsStorageFull && target == STATES.CreateOrEditState) {
                UINotifyUtils.showToast(R.string.storage_warning_title);
                setState(STATES.DetailState);
            }
        }
    }

    /**
     * Requires the fragment belonging to the current state to be visible: the list fragment for
     * NotesListState and the detail fragment for the detail and edit states. NotesInitState always
     * passes.
     */
    private boolean isStateCorrect() {
        boolean isOK = true;
        DetailFragment detailFragment = mHelper.getDetailFragment();
        ListFragment listFragment = mHelper.getListFragment();
        STATES state = getCurrentNoteState();
        if (state != STATES.NotesInitState) {
            if (state == STATES.NotesListState) {
                if (listFragment.isHidden()) {
                    isOK = false;
                }
            } else {
                if (detailFragment.isHidden()) {
                    isOK = false;
                }
            }
        }
        return isOK;
    }

    private boolean isTransactionRunning() {
        DetailFragment detailFragment = mHelper.getDetailFragment();
        ListFragment listFragment = mHelper.getListFragment();
        return listFragment.isTransactionRunning() || detailFragment.isTransactionRunning();
    }

    public long getDeleteNoteId() {
        return mDeleteNoteId;
    }

    public void setDeleteNoteId(long DeleteNoteId) {
        mDeleteNoteId = DeleteNoteId;
    }

    /**
     * URIs are stored only while the detail fragment is loading images and has at least one URI.
     * They are stored as strings, which getLoadingImageUri parses back.
     */
    private void setLoadingImageUri(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (mHelper == null) {
            return;
        }
        if (mHelper.getDetailFragment().isImageLoading()) {
            Uri[] extraStreams = mHelper.getDetailFragment().getImageUri();
            if (extraStreams != null && extraStreams.length > 0) {
                String[] extraStream = new String[extraStreams.length];
                for (int i = 0; i < extraStreams.length; i++) {
                    extraStream[i] = extraStreams[i].toString();
                }
                bundle.putCharSequenceArray(LOADING_IMAGE_URIS, extraStream);
            }
        }
    }

    private void getLoadingImageUri(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        CharSequence extraStream[] = bundle.getCharSequenceArray(LOADING_IMAGE_URIS);
        // A missing or empty array leaves mExtraStream as it was.
        if (extraStream != null && extraStream.length > 0) {
            mExtraStream = new Uri[extraStream.length];
            for (int i = 0; i < extraStream.length; i++) {
                mExtraStream[i] = Uri.parse(extraStream[i].toString());
            }
        }
    }
}
