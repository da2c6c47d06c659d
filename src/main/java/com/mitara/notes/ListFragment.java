/*
 * Shows the notes list inside NotesActivity. refresh queries the notes provider for undeleted
 * notes, or for a search match when the header holds text, and hands the cursor to the inner
 * adapter. A content observer registered in onActivityCreated calls refresh on every provider
 * change, and onDestroyView unregisters it. A long-press drag sends the stored pos values of the
 * source and target rows to the provider, kept within the favourite or non-favourite group. A
 * horizontal swipe exposes the row's delete and favourite buttons. When the state machine enters
 * the list state, the fragment switches itself in through FragmentHelper and resets the title bar.
 */
package com.mitara.notes;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.mitara.notes.data.NotesData;
import com.mitara.notes.data.NotesDatabaseUtil;
import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.dslv.DragSortController;
import com.mitara.notes.dslv.DragSortCursorAdapter;
import com.mitara.notes.dslv.DragSortListView;
import com.mitara.notes.hslv.HorizontalScrollListView;
import com.mitara.notes.state.IState;
import com.mitara.notes.state.module.NotesStateMachine.STATES;
import com.mitara.notes.state.module.StateMachineFragment;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ToolsUtil;
import com.mitara.notes.utils.Tracker;
import com.mitara.notes.utils.UINotifyUtils;
import com.mitara.notes.widget.ListNotesItemLayout;
import com.mitara.notes.widget.NotesTitleBar;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The notes list: favourites first, then newest position; swipe a row to delete it, long-press
 * to drag it within its group, type in the header to search.
 */
public class ListFragment extends StateMachineFragment {
    /**
     * Started by the title bar's more button; if no activity handles it, a toast is shown instead
     * of a crash.
     */
    public static final String ACTION_MORE_VIEW = "mitara.intent.action.more_view";
    /** Every column NotesData reads, plus the thumbnail and the text the search needs. */
    static final String[] PROJECTION = new String[] {
            "_id", "modify_time", "pos", "location", "weather", "favorite", "call_timestamp",
            "call_search_number", "call_search_name", "dirty", "deleted", "source_id", "title",
            "detail", "weibo_text", "thumb_pic", "markdown", "preset_tip"
    };
    /**
     * Favourites sort ahead of everything else, so refresh can count them by reading rows from the
     * start, and limitDropPosition can treat the first mFavCount rows as the favourite group.
     */
    static final String SORT_ORDER = "favorite DESC, pos DESC";

    /**
     * Set when the drag controller builds its float view and cleared on drop. While it is set,
     * isItemCanScroll refuses horizontal swipes, so a drag and a swipe never overlap. Being
     * static, isDragMode can read it without an instance.
     */
    private static boolean sIsDragMode = false;

    private HorizontalScrollListView mListView;
    private View mEmptyView;
    private EditText mSearchEdit;
    private View mSearchDelete;
    private NotesListAdapter mAdapter;
    /**
     * The trimmed search text. Empty means the plain list. It also goes to each row and to the
     * detail fragment as the text to highlight.
     */
    private String mSearchText = "";
    /**
     * Number of leading favourite rows in the current cursor, recounted by every refresh.
     */
    private int mFavCount;
    /**
     * Id of the row whose swipe started last, or -1 before any swipe; the delete button acts on
     * this id.
     */
    private long mScrolledNoteId = -1;
    private boolean mIsStorageFull = false;
    private boolean mIsRunningViewAnim = false;

    /**
     * onChange runs on the handler of the thread that built the fragment. Every change requeries
     * through refresh.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            refresh();
        }
    };

    public static boolean isDragMode() {
        return sIsDragMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_list, container, false);
        mListView = (HorizontalScrollListView) root.findViewById(R.id.listview_notes);
        mEmptyView = root.findViewById(R.id.empty_note_view);
        // The view is inflated against the list only for its layout params and is attached as a
        // header, so list positions of notes start after the header count.
        View header = inflater.inflate(R.layout.list_fragment_search_view, mListView, false);
        mSearchEdit = (EditText) header.findViewById(R.id.edittext_search);
        mSearchDelete = header.findViewById(R.id.imageview_delete);
        mListView.addHeaderView(header);
        mAdapter = new NotesListAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        // Handle id 0 makes the whole row the drag handle, and drags begin on long press.
        NoteListDragSortController controller = new NoteListDragSortController(mListView, 0,
                DragSortController.ON_LONG_PRESS, DragSortController.FLING_REMOVE);
        controller.setRemoveEnabled(false);
        controller.setOnCreateFloatViewListener(new NoteListDragSortController.OnCreateFloatViewListener() {
            @Override
            public void onCreateFloatView() {
                sIsDragMode = true;
            }
        });
        mListView.setFloatViewManager(controller);
        mListView.setOnTouchListener(controller);
        mListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                sIsDragMode = false;
                // moveNote treats both positions as cursor positions and clamps the target before
                // using them.
                moveNote(from, to);
            }
        });
        mListView.setOnScrollStateChangeListener(mScrollStateListener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A header row reports a non-positive id, so only note rows open.
                if (id > 0) {
                    openNote(id);
                }
            }
        });

        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes whitespace-only text count as no search, while the delete button
                // below still follows the untrimmed length.
                mSearchText = s.toString().trim();
                mSearchDelete.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                refresh();
            }
        });
        mSearchDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which resets mSearchText and
                // refreshes.
                mSearchEdit.setText("");
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        NotesTitleBar titleBar = getTitleBar();
        titleBar.setOnAddClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNote();
            }
        });
        titleBar.setOnMoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    NotesUtil.startActivityWithAnimExtra(getActivity(), new Intent(ACTION_MORE_VIEW));
                } catch (ActivityNotFoundException e) {
                    UINotifyUtils.showToast(R.string.missing_app);
                }
            }
        });
        // Descendant URIs count too, so a change to any note under this URI triggers a refresh.
        getActivity().getContentResolver().registerContentObserver(
                NotesProvider.CONTENT_URI_NOTES, true, mObserver);
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        mAdapter.changeCursor(null);
    }

    private NotesActivity getNotesActivity() {
        return (NotesActivity) getActivity();
    }

    private NotesTitleBar getTitleBar() {
        return (NotesTitleBar) getActivity().findViewById(R.id.title_bar);
    }

    /**
     * Queries the notes again: the plain list, or the search result when the header holds text.
     */
    void refresh() {
        // The observer and the text watcher can fire before the view exists or after the fragment
        // detaches; both cases do nothing.
        if (mAdapter == null || getActivity() == null) {
            return;
        }
        Cursor cursor;
        if (TextUtils.isEmpty(mSearchText)) {
            cursor = getActivity().getContentResolver().query(NotesProvider.CONTENT_URI_NOTES,
                    PROJECTION, "deleted = 0", null, SORT_ORDER);
        } else {
            // The text is wrapped for a LIKE match on each of the three columns, e.g. "tea"
            // becomes "%tea%", passed three times.
            String arg = "%" + mSearchText + "%";
            cursor = getActivity().getContentResolver().query(NotesProvider.USER_SEARCH_URI,
                    PROJECTION, NotesUtil.createSearchSelection("detail", "call_search_number",
                            "call_search_name"), new String[] { arg, arg, arg }, SORT_ORDER);
        }
        mFavCount = 0;
        if (cursor != null) {
            // The cursor starts before the first row; the loop stops at the first non-favourite.
            // With favorite values 1, 1, 0, 1 the count is 2, because the sort order keeps
            // favourites first.
            while (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("favorite")) == 1) {
                mFavCount++;
            }
        }
        mAdapter.changeCursor(cursor);
        boolean empty = cursor == null || cursor.getCount() == 0;
        // The empty view appears only when there are no notes at all; an empty search result shows
        // just the header.
        mEmptyView.setVisibility(empty && TextUtils.isEmpty(mSearchText) ? View.VISIBLE : View.GONE);
    }

    /**
     * A drop is kept inside the dragged note's group: favourites hold the first mFavCount rows.
     */
    static int limitDropPosition(int from, int to, int favCount) {
        if (from < favCount) {
            return Math.min(to, favCount - 1);
        }
        return Math.max(to, favCount);
    }

    private void moveNote(int from, int to) {
        to = limitDropPosition(from, to, mFavCount);
        Cursor cursor = mAdapter.getCursor();
        // A drop clamped back onto its own row, or a position the cursor cannot reach, changes
        // nothing.
        if (from == to || cursor == null || !cursor.moveToPosition(from)) {
            return;
        }
        final ContentValues values = new ContentValues(2);
        // The provider gets the stored pos values of the two rows, not their cursor indexes.
        values.put(NotesProvider.FROM_POSITON, cursor.getInt(cursor.getColumnIndex("pos")));
        cursor.moveToPosition(to);
        values.put(NotesProvider.TO_FOSITION, cursor.getInt(cursor.getColumnIndex("pos")));
        // The update runs through NotesDatabaseUtil.updateData with the application context, not
        // the fragment's activity.
        final Context context = getActivity().getApplicationContext();
        NotesDatabaseUtil.updateData(new Runnable() {
            @Override
            public void run() {
                context.getContentResolver().update(NotesProvider.CONTENT_URI_UPDATE_POS, values,
                        null, null);
            }
        });
    }

    private void createNote() {
        if (mIsStorageFull) {
            UINotifyUtils.showToast(R.string.storage_warning_title);
            return;
        }
        String[] items = getResources().getStringArray(R.array.data_tracker_create_new_item_rls);
        Tracker.onClick(R.string.data_tracker_create_new_rls, items[0]);
        // Id -1 tells the detail fragment, entered in the create-or-edit state, that the note is
        // new.
        showNote(-1, STATES.CreateOrEditState);
    }

    private void openNote(long id) {
        showNote(id, STATES.DetailState);
    }

    private void showNote(long id, STATES state) {
        DetailFragment detail = (DetailFragment) getFragmentManager()
                .findFragmentByTag(FragmentHelper.TAG_DETAIL);
        // These go into the argument bundle FragmentHelper created empty, so the detail fragment
        // must already be added. The state change below makes it read them.
        detail.getArguments().putLong("notes_id", id);
        detail.getArguments().putString(DetailFragment.KEY_HIGHLIGHT, mSearchText);
        getNotesActivity().setState(state);
    }

    private void deleteScrolledNote() {
        // The id is copied now because another swipe can change mScrolledNoteId before the
        // animation ends.
        final long id = mScrolledNoteId;
        mIsRunningViewAnim = true;
        mListView.playDeleteItemAnimation(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsRunningViewAnim = false;
                ContentValues values = new ContentValues(2);
                // The note is only flagged deleted and dirty. Once the observer refreshes, the
                // "deleted = 0" selection hides it.
                values.put("deleted", 1);
                values.put("dirty", 1);
                NotesDatabaseUtil.updateNote(getActivity(), id, values);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Each row gets this listener in bindView. Favourite buttons carry their NotesData as the view
     * tag.
     */
    private View.OnClickListener mRowButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.button_delete) {
                deleteScrolledNote();
            } else if (v.getId() == R.id.imageview_fav) {
                NotesData note = (NotesData) v.getTag();
                ContentValues values = new ContentValues(1);
                // A value of 1 becomes 0 and any other value becomes 1. The refresh that follows
                // moves the row into its new group.
                values.put("favorite", note.mFav == 1 ? 0 : 1);
                NotesDatabaseUtil.updateNote(getActivity(), note.mId, values);
            }
        }
    };

    private ListNotesItemLayout getRow(int position) {
        // Children are indexed from the first visible position, so an off-screen row gives null.
        View child = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        return child == null ? null : (ListNotesItemLayout) child.findViewById(R.id.list_item);
    }

    private HorizontalScrollListView.ScrollStateListener mScrollStateListener =
            new HorizontalScrollListView.ScrollStateListener() {
        @Override
        public void onScrollStart(int itemIndex) {
            ListNotesItemLayout row = getRow(itemIndex);
            if (row != null) {
                mScrolledNoteId = row.getNotesData().mId;
                row.onScrollStart();
            }
        }

        @Override
        public void onScrolling() {
        }

        @Override
        public void onScrollStartToComplete() {
        }

        @Override
        public void onScrollCompleted() {
        }

        @Override
        public void onScrollRestored() {
            // Each visible row is told the swipe is undone, not just the one that was swiped.
            for (int i = 0; i < mListView.getChildCount(); i++) {
                ListNotesItemLayout row = (ListNotesItemLayout) mListView.getChildAt(i)
                        .findViewById(R.id.list_item);
                if (row != null) {
                    row.onScrollRestored();
                }
            }
        }

        @Override
        public boolean isItemCanScroll(int itemIndex) {
            // Header rows never swipe, and no row swipes during a drag.
            return !sIsDragMode && itemIndex >= mListView.getHeaderViewsCount();
        }
    };

    public void scrollToTop() {
        if (mListView != null) {
            mListView.setSelection(0);
        }
    }

    public void setStorageState(boolean full) {
        mIsStorageFull = full;
    }

    public boolean handleBackPressed() {
        // Back first closes an open swipe, then clears a search. Only when neither applies does it
        // return false so the activity handles it.
        if (mListView.restoreScrollState(true)) {
            return true;
        }
        if (mSearchEdit.length() > 0) {
            mSearchEdit.setText("");
            return true;
        }
        return false;
    }

    public boolean isRunningViewAnim() {
        return mIsRunningViewAnim;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // nextAnim is the R.id token given to setCustomAnimations in
        // FragmentHelper.switchFragment. The animator is also kept in the inherited
        // mTransactionAnimation.
        mTransactionAnimation = FragmentHelper.createAnimator(this, nextAnim);
        return mTransactionAnimation;
    }

    @Override
    public void onStateEnter(IState iState) {
        super.onStateEnter(iState);
        // Other states, and calls arriving before the view exists, are ignored.
        if (!STATES.NotesListState.name().equals(iState.getName()) || getView() == null) {
            return;
        }
        NotesActivity activity = getNotesActivity();
        // switchFragment does nothing when this fragment is already showing.
        FragmentHelper.switchFragment(getFragmentManager(), this, R.id.slide_in_from_left,
                R.id.slide_out_to_right);
        NotesTitleBar titleBar = getTitleBar();
        titleBar.setNotesListMode();
        STATES previous = activity.getPreviousNotesState();
        // The add button animates in only when returning from the detail or create-or-edit state.
        if (previous == STATES.DetailState || previous == STATES.CreateOrEditState) {
            titleBar.addButtonShowAnim();
        }
        if (activity.isNeedToExitSearch()) {
            activity.setIsNeedToExitSearch(false);
            mSearchEdit.setText("");
        }
        activity.setDeleteNoteId(-1L);
        refresh();
    }

    private class NotesListAdapter extends DragSortCursorAdapter {

        NotesListAdapter(Context context) {
            // The adapter starts without a cursor; refresh supplies each one.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.list_notes_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ListNotesItemLayout row = (ListNotesItemLayout) view;
            // The row fills its NotesData from the cursor, which is read back just below for the
            // thumbnail.
            row.bindCursor(cursor, mSearchText);
            row.setOnClickListener(mRowButtonListener);
            NotesData note = row.getNotesData();
            ImageView thumb = (ImageView) view.findViewById(R.id.notesThumbPics);
            if (!TextUtils.isEmpty(note.mThumbPic) && ImageLoader.getInstance().isInited()) {
                // A saved image name resolves to a file URI in the attachment folder; any other
                // value is handed to the loader as it is. No loading is attempted until the loader
                // is initialised.
                String uri = NotesUtil.isImageSaved(note.mThumbPic) ? "file://"
                        + ToolsUtil.getAttImageStorageFolder() + "/" + note.mThumbPic : note.mThumbPic;
                ImageLoader.getInstance().displayImage(uri, thumb);
            }
        }
    }
}
