/*
 * Shows and edits one note as NotesActivity moves between its states. onStateEnter loads the note
 * when arriving from the list or start state, then switches the mixed view, key bar and title bar
 * between preview and edit. onStateExit from the editor saves through saveNote, which writes only
 * when the text or markdown flag differs from the baseline recorded at load or at the last save.
 * Pictures from shared intents, the gallery, the camera and the crop app all pass through
 * loadImage, and the queue of pending URIs survives an activity recreation through getImageUri.
 */
package com.mitara.notes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mitara.notes.data.NotesData;
import com.mitara.notes.data.NotesDatabaseUtil;
import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.data.SaveBitmapService;
import com.mitara.notes.data.TempFileProvider;
import com.mitara.notes.state.IState;
import com.mitara.notes.state.module.NotesStateMachine.STATES;
import com.mitara.notes.utils.BitmapWorkerTask;
import com.mitara.notes.utils.Constants;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ToolsUtil;
import com.mitara.notes.utils.UINotifyUtils;
import com.mitara.notes.widget.ChoosePictureBottomDialog;
import com.mitara.notes.widget.DetailNoteBackView;
import com.mitara.notes.widget.NotesTitleBar;
import com.mitara.notes.widget.notespic.AttInfo;
import com.mitara.notes.widget.notespic.DetailNoteEditText;
import com.mitara.notes.widget.notespic.MarkdownKeyBoardView;
import com.mitara.notes.widget.notespic.NotesMixedView;

import java.util.ArrayList;
import java.util.List;

/**
 * One note: read-only preview in DetailState, the mixed text and picture editor in
 * CreateOrEditState. Leaving the editor saves the note. In the preview the send button opens the
 * share menu, which takes the note from getNoteData and getShareContent.
 */
public class DetailFragment extends ShareCenterFragment<NotesData> {
    /**
     * Argument keys: the id of the note to open (missing or not above zero means a new note) and a
     * search term that is highlighted once and then removed from the arguments.
     */
    static final String KEY_NOTES_ID = "notes_id";
    static final String KEY_HIGHLIGHT = "highlight";

    private NotesMixedView mMixedView;
    private MarkdownKeyBoardView mMarkdownKeyBoard;
    private View mRootView;
    private View mHeaderView;
    private NotesData mNote;
    /**
     * Content and markdown flag as last loaded or saved; saveNote skips the write while both still
     * match.
     */
    private String mSavedContent;
    private int mSavedMarkdown;
    /**
     * True while the note has no row; saveNote clears it on the first real write, and a new note
     * that was never stored skips the preview and goes back to the list.
     */
    private boolean mIsNew = false;
    /**
     * Both are copied from the activity in loadData; together they decide whether back finishes
     * the activity and which title bar layout is used.
     */
    private boolean mIsFromCreate = false;
    private boolean mIsFromNewIntent = false;
    /**
     * Stays true from the start of the delete animation to its end and is read through
     * isDeleteAnimRunning.
     */
    private boolean mIsDeleteAnimRunning = false;
    /**
     * Built on the first overflow and reused afterwards; the isShowing check keeps repeated
     * overflows from stacking several dialogs.
     */
    private AlertDialog mExceedDialog;
    // pictures being decoded before they go into the note, in the order they were given
    private final List<Uri> mLoadingUris = new ArrayList<Uri>();
    // where the last picture went in the note's parts: the next one of the same batch follows it
    private int mInsertPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_detail, container, false);
        mMarkdownKeyBoard = (MarkdownKeyBoardView) mRootView.findViewById(R.id.markdown_keyboard_ref);
        mMixedView = (NotesMixedView) mRootView.findViewById(R.id.notes_mixed_view);
        mMixedView.setRelateListView((DetailNoteBackView) mRootView.findViewById(R.id.notes_mixed_back));
        mMixedView.setmContentExceedListener(new NotesMixedView.ContentExceedListener() {
            @Override
            public void onContentExceed() {
                if (mExceedDialog == null) {
                    mExceedDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.note_context_max_length_error_title)
                            .setMessage(R.string.note_context_max_length_error_message)
                            .setPositiveButton(android.R.string.ok, null).create();
                }
                if (!mExceedDialog.isShowing()) {
                    mExceedDialog.show();
                }
            }
        });
        mMixedView.setEditFocusChangeListener(new NotesMixedView.OnEditFocusChangeListener() {
            @Override
            public void onEditFocusChange(View v, boolean hasFocus) {
                // The key bar works on one text row at a time, so it is moved to whichever row
                // gains focus, and the previous row is unbound first.
                if (hasFocus) {
                    mMarkdownKeyBoard.unbindEditTextView();
                    mMarkdownKeyBoard.bindEditTextView((TextView) v);
                }
            }
        });
        mMixedView.setEditViewClickListener(new NotesMixedView.OnEditViewClickListener() {
            @Override
            public void onEditViewClick(View v) {
                // Tapping text in the preview opens the editor; in the editor this listener does
                // nothing.
                if (getNotesActivity().getCurrentNoteState() == STATES.DetailState) {
                    getNotesActivity().setState(STATES.CreateOrEditState);
                }
            }

            @Override
            public void onEditViewLongClick(DetailNoteEditText v) {
            }
        });
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title bar belongs to the activity, so its listeners are set once here and decide
        // what to do from the current state when clicked.
        NotesTitleBar titleBar = getTitleBar();
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        titleBar.setOnDelOrAddPicClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button has two jobs: add a picture in the editor, delete the note in the
                // preview.
                if (getNotesActivity().getCurrentNoteState() == STATES.CreateOrEditState) {
                    new ChoosePictureBottomDialog(getActivity(), Constants.REQUEST_CODE_CHOOSE_IMG, Constants.REQUEST_CODE_TAKE_IMG).show();
                } else {
                    confirmDelete();
                }
            }
        });
        titleBar.setOnSendOrFinishClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish leaves CreateOrEditState, and leaving that state saves the note; in the
                // preview the button opens the share menu with the note's pictures and markdown
                // flag.
                if (getNotesActivity().getCurrentNoteState() == STATES.CreateOrEditState) {
                    getNotesActivity().setState(STATES.DetailState);
                } else {
                    buildActionDialog(mMixedView.getInsertImgs(), mNote.mMarkdown == 1).show();
                }
            }
        });
    }

    private NotesActivity getNotesActivity() {
        return (NotesActivity) getActivity();
    }

    private NotesTitleBar getTitleBar() {
        return (NotesTitleBar) getActivity().findViewById(R.id.title_bar);
    }

    public boolean isFromCreateIntent() {
        return mIsFromCreate;
    }

    /**
     * Reads the note named by the "notes_id" argument, or starts a new one from what the last
     * intent carried (shared text, a call), and shows it.
     */
    private void loadData() {
        NotesActivity activity = getNotesActivity();
        // -1 when the argument is absent; only ids above zero are looked up.
        long id = getArguments().getLong(KEY_NOTES_ID, -1L);
        mIsFromCreate = activity.isCreateFromIntent();
        mIsFromNewIntent = activity.isRunningOnNewIntent();
        mNote = null;
        if (id > 0) {
            // A missing row leaves mNote null, so an id that no longer exists falls through to a
            // new note.
            Cursor cursor = activity.getContentResolver().query(NotesProvider.CONTENT_URI_NOTES,
                    ListFragment.PROJECTION, "_id = ?", new String[] { String.valueOf(id) }, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first matching row is used.
                    mNote = new NotesData(cursor);
                }
                cursor.close();
            }
        }
        // shared pictures, or those still loading when the activity was recreated
        Uri[] streams = activity.getExtraStream();
        if (mNote == null) {
            mNote = new NotesData();
            // Shared text, if any, becomes the body; otherwise the note starts empty.
            mNote.mDetail = activity.getSendDataString() == null ? "" : activity.getSendDataString();
            mNote.mMarkdown = NotesUtil.isMarkdownEnabled() ? 1 : 0;
            Pair<String, String[]> callInfo = activity.getCallInfoData();
            // A note made for a call stores the current time and the numbers joined with "%", so
            // {"123", "456"} becomes "123%456"; a null array stores null.
            if (activity.isCreateCallInfoFromIntent() && callInfo != null) {
                mNote.mCallTime = System.currentTimeMillis();
                mNote.mCallName = callInfo.first;
                mNote.mCallNumber = callInfo.second == null ? null : TextUtils.join("%", callInfo.second);
            }
        }
        // saveNote and onStateEnter both branch on this flag.
        mIsNew = mNote.mId == -1;
        activity.resetIntentData();
        mMixedView.setContent(mNote.mDetail);
        // The baseline is read back from the view rather than copied from mDetail, so it is in the
        // same encoding saveNote compares against; a note that is only opened and closed is not
        // rewritten.
        mSavedContent = mMixedView.getContentWithImageDesEncode();
        mSavedMarkdown = mNote.mMarkdown;
        bindHeader();
        // Pending URIs from an earlier note are dropped; the streams form a new batch with the
        // first at the cursor and the rest after it.
        mLoadingUris.clear();
        if (streams != null) {
            for (int i = 0; i < streams.length; i++) {
                loadImage(streams[i], null, i == 0);
            }
        }
        final String highlight = getArguments().getString(KEY_HIGHLIGHT);
        // Removed so that a later reload of the same fragment does not highlight the term again.
        getArguments().remove(KEY_HIGHLIGHT);
        if (!TextUtils.isEmpty(highlight)) {
            // the rows exist once the shown fragment is laid out
            mMixedView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so the highlight runs for a single draw only; returning true
                    // lets that draw go ahead.
                    mMixedView.getViewTreeObserver().removeOnPreDrawListener(this);
                    mMixedView.setSearchHighLight(highlight);
                    return true;
                }
            });
        }
    }

    private void bindHeader() {
        // The header view is fetched once and kept; each later note rebinds the same view.
        if (mHeaderView == null) {
            // position 0 of the wrapped adapter is the header NotesMixedView added
            mHeaderView = mMixedView.getAdapter().getView(0, null, mMixedView);
        }
        // A new note has no time yet (0), so the header shows the current time.
        long time = mNote.mTime == 0 ? System.currentTimeMillis() : mNote.mTime;
        ((TextView) mHeaderView.findViewById(R.id.textview_time)).setText(NotesUtil.buildTime(time));
        ((TextView) mHeaderView.findViewById(R.id.textview_ago)).setText(
                NotesUtil.buildAgoText(getActivity(), time));
        TextView callInfo = (TextView) mHeaderView.findViewById(R.id.textview_call_info);
        // Call info is shown only for notes made from a call, which have a non-zero mCallTime.
        callInfo.setVisibility(mNote.mCallTime != 0 ? View.VISIBLE : View.GONE);
        if (mNote.mCallTime != 0) {
            callInfo.setText(NotesUtil.getCallInfo(mNote, false, callInfo));
        }
        CheckBox fav = (CheckBox) mHeaderView.findViewById(R.id.checkbox_fav);
        // The listener is cleared before setChecked, so binding a note is not taken as a user
        // change that writes to the database.
        fav.setOnCheckedChangeListener(null);
        fav.setChecked(mNote.mFav == 1);
        fav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mNote.mFav = isChecked ? 1 : 0;
                // Only a stored note is written at once; a new note keeps the flag in mNote until
                // saveNote inserts it with the favorite column.
                if (mNote.mId != -1) {
                    ContentValues values = new ContentValues(1);
                    values.put("favorite", mNote.mFav);
                    NotesDatabaseUtil.updateNote(getActivity(), mNote.mId, values);
                }
            }
        });
        CheckBox markdown = (CheckBox) mHeaderView.findViewById(R.id.markdown_switch);
        markdown.setVisibility(NotesUtil.isMarkdownEnabled() ? View.VISIBLE : View.GONE);
        // Cleared for the same reason as the favorite box. The new flag is only kept in mNote, and
        // saveNote writes it because it differs from mSavedMarkdown.
        markdown.setOnCheckedChangeListener(null);
        markdown.setChecked(mNote.mMarkdown == 1);
        markdown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mNote.mMarkdown = isChecked ? 1 : 0;
                mMarkdownKeyBoard.updateButtonsStatus(isChecked);
            }
        });
        mMarkdownKeyBoard.bindCheckBox(markdown);
        mMarkdownKeyBoard.updateButtonsStatus(mNote.mMarkdown == 1);
    }

    /**
     * Stores the editor's content when it changed: a new note is inserted, an old one is updated
     * and moved to the top. SaveBitmapService then copies the note's pictures.
     */
    private void saveNote() {
        if (mNote == null) {
            return;
        }
        final String detail = mMixedView.getContentWithImageDesEncode();
        // A new note is stored only if its text is not blank or it came from a call; a stored note
        // only if its text or markdown flag changed. For example, a new note of "  " with no call
        // is dropped.
        if (mIsNew ? TextUtils.isEmpty(detail.trim()) && mNote.mCallTime == 0
                : detail.equals(mSavedContent) && mNote.mMarkdown == mSavedMarkdown) {
            return;
        }
        // The baseline is updated before the write is queued, so a second call with the same
        // content returns early.
        mIsNew = false;
        mSavedContent = detail;
        mSavedMarkdown = mNote.mMarkdown;
        mNote.mDetail = detail;
        // The same time goes into the header data and the modify_time column.
        mNote.mTime = System.currentTimeMillis();
        final ContentValues values = new ContentValues();
        values.put("detail", detail);
        // The title is built from the text after the picture spans are removed.
        values.put("title", NotesUtil.formatTitle(NotesUtil.deleteImageSpanString(detail)));
        values.put("modify_time", mNote.mTime);
        values.put("favorite", mNote.mFav);
        values.put("markdown", mNote.mMarkdown);
        values.put("call_timestamp", mNote.mCallTime);
        values.put("call_search_number", mNote.mCallNumber);
        values.put("call_search_name", mNote.mCallName);
        // The runnable captures this note object and the application context instead of reading
        // fragment fields, so it does not depend on which note the fragment shows when it runs.
        final NotesData note = mNote;
        final Context context = getActivity().getApplicationContext();
        NotesDatabaseUtil.updateData(new Runnable() {
            @Override
            public void run() {
                // The first save inserts a row and stores its id in the note object, so any later
                // save of the same object updates that row.
                if (note.mId == -1) {
                    Uri uri = context.getContentResolver().insert(NotesProvider.CONTENT_URI_NOTES, values);
                    note.mId = ContentUris.parseId(uri);
                } else {
                    context.getContentResolver().update(NotesProvider.CONTENT_URI_NOTES, values,
                            "_id = ?", new String[] { String.valueOf(note.mId) });
                    NotesDatabaseUtil.updatePositionToMax(context, note);
                }
                note.mPos = NotesDatabaseUtil.getMaxPos(context, null);
                // The service gets the note id, which exists only after the insert, so it is
                // started last.
                Intent intent = new Intent(context, SaveBitmapService.class);
                intent.putExtra(SaveBitmapService.INTENT_EXTRAS_NOTES_ID, note.mId);
                context.startService(intent);
            }
        });
    }

    private void confirmDelete() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.delete_dialog_confirm)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteNote();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Plays the delete animation, soft-deletes the note and returns to the list.
     */
    private void deleteNote() {
        // Set before the animation starts so isDeleteAnimRunning reports it at once; it is cleared
        // in onAnimationEnd.
        mIsDeleteAnimRunning = true;
        getTitleBar().startDeleteTitleAnimation();
        AnimatorSet set = new AnimatorSet();
        // Fades the page out while sliding it down by half its height; a page 1600 px tall moves
        // 800 px.
        set.playTogether(ObjectAnimator.ofFloat(mRootView, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(mRootView, View.TRANSLATION_Y, 0f,
                        mRootView.getHeight() / 2f));
        set.setDuration(getResources().getInteger(R.integer.transit_duration));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mIsDeleteAnimRunning = false;
                // A new note has no row, so nothing is written. A stored note is marked deleted
                // and dirty instead of being removed, and its id is passed to the activity. The
                // list state is entered in both cases.
                if (mNote.mId != -1) {
                    ContentValues values = new ContentValues(2);
                    values.put("deleted", 1);
                    values.put("dirty", 1);
                    NotesDatabaseUtil.updateNote(getActivity(), mNote.mId, values);
                    getNotesActivity().setDeleteNoteId(mNote.mId);
                }
                getNotesActivity().setState(STATES.NotesListState);
            }
        });
        set.start();
    }

    public void refreshData() {
        if (getNotesActivity().getCurrentNoteState() == STATES.CreateOrEditState) {
            // Editor changes are saved first, because loadData replaces mNote and the baseline.
            saveNote();
        }
        loadData();
    }

    public boolean isDeleteAnimRunning() {
        return mIsDeleteAnimRunning;
    }

    public boolean isDeleteImageAnimRunning() {
        return mMixedView != null && mMixedView.isDeleteImageAnimRunning();
    }

    /**
     * A note opened by another app's intent closes the activity on back; otherwise back is left
     * to NotesActivity (editor to preview, preview to list).
     */
    public boolean handleBackPressed() {
        if (mIsFromCreate && !mIsFromNewIntent) {
            // Saved before finishing; saveNote returns early when nothing changed.
            saveNote();
            getActivity().finish();
            return true;
        }
        return false;
    }

    public void scrollToTop() {
        if (mMixedView != null) {
            mMixedView.setSelection(0);
        }
    }

    /**
     * Results of the gallery (REQUEST_CODE_CHOOSE_IMG: one picture, or several as ClipData), the
     * camera (REQUEST_CODE_TAKE_IMG: the scrap file with the vendor camera, else the catch file)
     * and the crop or edit app (REQUEST_CODE_CROP_IMG: the scrap file replaces
     * TempFileProvider.sOldPicInfo's picture).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null activity means the fragment is detached, and loading a picture needs the
        // activity's resolver and resources.
        if (resultCode != Activity.RESULT_OK || getActivity() == null) {
            return;
        }
        if (requestCode == Constants.REQUEST_CODE_CHOOSE_IMG && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                // Each clip item is its own picture: the first goes at the cursor, the others
                // follow in order.
                for (int i = 0; i < clip.getItemCount(); i++) {
                    loadImage(clip.getItemAt(i).getUri(), null, i == 0);
                }
            } else if (data.getData() != null) {
                loadImage(data.getData(), null, true);
            }
        } else if (requestCode == Constants.REQUEST_CODE_TAKE_IMG) {
            Uri uri = ToolsUtil.isSmartisan()
                    ? TempFileProvider.renameScrapFile(".jpg", null, getActivity())
                    : TempFileProvider.renameCatchFile(".jpg", null, getActivity());
            // The renamed file is loaded as a batch of one picture.
            loadImage(uri, null, true);
        } else if (requestCode == Constants.REQUEST_CODE_CROP_IMG && TempFileProvider.sOldPicInfo != null) {
            // the crop or edit app wrote PNG for a PNG picture, else JPEG
            String extension = "png".equalsIgnoreCase(TempFileProvider.sOldPicExtention) ? ".png" : ".jpg";
            AttInfo oldInfo = TempFileProvider.sOldPicInfo;
            // Cleared before loading, so a later crop result with no new source picture fails the
            // check above and does not replace the same picture again.
            TempFileProvider.sOldPicInfo = null;
            // The cropped file replaces the old picture in place instead of being inserted.
            loadImage(TempFileProvider.renameScrapFile(extension, null, getActivity()), oldInfo, true);
        }
    }

    /**
     * Decodes the picture off the main thread, then puts it in place of oldInfo's picture, or
     * inserts it: the first of a batch at the cursor, the others each after the one before. The
     * pictures are decoded one after another, in the order given. Sound and video are refused.
     */
    private void loadImage(final Uri uri, final AttInfo oldInfo, final boolean first) {
        if (uri == null) {
            return;
        }
        String type = getActivity().getContentResolver().getType(uri);
        // A picker can return sound or video; these are refused with a toast and never queued.
        if (NotesUtil.isAudioType(type) || NotesUtil.isVideoType(type)) {
            UINotifyUtils.showToast(NotesUtil.isAudioType(type) ? R.string.can_not_add_audio
                    : R.string.can_not_add_vedio);
            return;
        }
        // Queued before decoding and removed in onPostExecute, so isImageLoading stays true while
        // any picture of the batch is still decoding.
        mLoadingUris.add(uri);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        BitmapWorkerTask task = new BitmapWorkerTask(getActivity(), dm.widthPixels, dm.heightPixels) {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Removed before the superclass handles the result, whatever the decode produced.
                mLoadingUris.remove(uri);
                super.onPostExecute(bitmap);
            }
        };
        task.setOnCreateBitmapListener(new BitmapWorkerTask.OnCreateBitmapListener() {
            @Override
            public void onCreateBitmap(Bitmap bitmap) {
                if (oldInfo != null) {
                    mMixedView.updateImage(bitmap, oldInfo, uri.toString());
                } else {
                    // -1, for the first of a batch or after a refused insert, asks for the cursor
                    // position; otherwise the picture goes right after the last one. If the first
                    // went in at 4, the second asks for 5.
                    int position = mMixedView.insertImage(bitmap, uri.toString(),
                            first || mInsertPosition < 0 ? -1 : mInsertPosition + 1);
                    // MAX_VALUE: refused as too long
                    mInsertPosition = position == Integer.MAX_VALUE ? -1 : position;
                }
            }
        });
        task.execute(uri);
    }

    /** Pictures still being decoded, kept by NotesActivity across a recreation. */
    public boolean isImageLoading() {
        return !mLoadingUris.isEmpty();
    }

    /**
     * A copy of the pending URIs in queue order; later changes to the list do not affect it.
     */
    public Uri[] getImageUri() {
        return mLoadingUris.toArray(new Uri[mLoadingUris.size()]);
    }

    public NotesData getNoteData() {
        // mNote is refreshed from the view so the share menu sees the text as currently shown,
        // including unsaved edits.
        mNote.mDetail = mMixedView.getContent();
        mNote.mContainsImg = mMixedView.isContainsImg();
        mNote.mLineCount = mMixedView.getLineCount();
        return mNote;
    }

    public String getShareContent() {
        // Text only: picture spans are removed for sharing.
        return NotesUtil.deleteImageSpanString(mMixedView.getContent());
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Stored in the inherited mTransactionAnimation as well as returned.
        mTransactionAnimation = FragmentHelper.createAnimator(this, nextAnim);
        return mTransactionAnimation;
    }

    @Override
    public void onStateEnter(IState iState) {
        super.onStateEnter(iState);
        STATES state = STATES.valueOf(iState.getName());
        // Only the preview and editor states matter here, and without a view there is nothing to
        // bind.
        if (getView() == null || (state != STATES.DetailState && state != STATES.CreateOrEditState)) {
            return;
        }
        NotesActivity activity = getNotesActivity();
        STATES previous = activity.getPreviousNotesState();
        // The note is loaded and the fragment slid in only when arriving from the list or start
        // state; moving between preview and editor keeps the loaded note.
        if (previous == STATES.NotesListState || previous == STATES.NotesInitState) {
            loadData();
            FragmentHelper.switchFragment(getFragmentManager(), this, R.id.slide_in_from_right,
                    R.id.slide_out_to_left);
        }
        boolean fromIntent = mIsFromCreate && !mIsFromNewIntent;
        if (state == STATES.DetailState) {
            // If the editor's exit stored nothing, the note is still new and has nothing to
            // preview, so the list is shown instead.
            if (mIsNew) {
                activity.setState(STATES.NotesListState);
                return;
            }
            mMixedView.setPreviewMode();
            mMarkdownKeyBoard.setVisibility(View.GONE);
            getTitleBar().setNotesDetailViewMode(fromIntent, previous != STATES.NotesListState);
        } else {
            mMixedView.setEditMode(true);
            mMarkdownKeyBoard.setVisibility(NotesUtil.isMarkdownEnabled() ? View.VISIBLE : View.GONE);
            getTitleBar().setNotesDetailEditMode(fromIntent, previous == STATES.DetailState);
            if (mIsNew) {
                // Posted so the cursor is placed after the current message, once edit mode has
                // been applied.
                mMixedView.post(new Runnable() {
                    @Override
                    public void run() {
                        mMixedView.updateSelectionFirstCreate();
                    }
                });
            }
        }
    }

    @Override
    public void onStateExit(IState iState) {
        super.onStateExit(iState);
        // Leaving the editor saves, whatever state comes next.
        if (getView() != null && STATES.CreateOrEditState.name().equals(iState.getName())) {
            saveNote();
            NotesUtil.hideKeyBoardForce(mMixedView);
            // the editor view is reused for the next note, whose text must not reach the keys
            mMarkdownKeyBoard.unbindEditTextView();
        }
    }
}
