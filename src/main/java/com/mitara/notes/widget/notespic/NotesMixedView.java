/*
 * Shows a note as a vertical, drag-sortable list of text and image items. setContent parses a
 * content string into AttInfo items through NotesPicDragHelper and hands them to a
 * NotesPicDragAdapter; getContent and getContentWithImageDesEncode join the items back into one
 * string. The adapter's item list is the shared state: inserts, deletes, text edits and drops
 * change it in place and then refresh the adapter, and growth is first checked against a maximum
 * height and character count. The adapter and drag controller exist only after the first
 * setContent call. The view also infers from size changes whether the soft keyboard is up, scrolls
 * the focused editor into view, stretches the last row to fill empty space, and saves and restores
 * the focused row and cursor.
 */
package com.mitara.notes.widget.notespic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.mitara.notes.R;
import com.mitara.notes.dslv.DragSortItemView;
import com.mitara.notes.dslv.DragSortListView;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ReflectionUtils;
import com.mitara.notes.utils.ToolsUtil;
import com.mitara.notes.utils.Tracker;
import com.mitara.notes.widget.notespic.NotesPicDragHelper.Type;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represent mixed view (image and text)
 */
public class NotesMixedView extends DragSortListView
				implements AbsListView.RecyclerListener, DragSortListView.DropListener, DetailNoteEditText.OnPasteImageListener {

	/**
	 * Bundle keys written by saveInstanceState and read by stateRestored: the adapter position of
	 * the focused row and the selection end of its text editor.
	 */
	public static final String LASTFOCUSE = "lastFocuse";
	public static final String LASTSELECTION = "lastSelection";
	private Context mContext;
	private View mFooterView;
	private View mHeaderView;
	private Animation mDeleteAnimation;
	/**
	 * Starts in preview; setPreviewMode and setEditMode switch it, and setContent passes it to the
	 * adapter only when it creates the adapter.
	 */
	private NotesPicDragAdapter.Mode mMode = NotesPicDragAdapter.Mode.PREVIEW;
	private OnEditFocusChangeListener mEditFocusChangeListener;
	private OnEditViewClickListener mEditViewClickListener;
	private OnEditTextChangeListener mEditTextChangeListener;

	private NotesPicDragHelper mNotesPicDragHelper;
	private NotesPicDragController mNotesPicDragController;
	private NotesPicDragAdapter mAdapter;
	private TextView mTextCount;
	private View mDragFillupView;
	/**
	 * mMaxHeight is in pixels (max line count times line height); mMaxTextCount is a character
	 * limit; checkTooLongContent uses both.
	 */
	private int mMaxHeight, mMaxTextCount;
	private ContentExceedListener mContentExceedListener;
	/**
	 * Item layouts that are inflated once, never added to the list, and measured once in
	 * onMeasure; their editor and image views are handed to NotesPicDragHelper.
	 */
	private View mTextHelper;
	private View mImageHelper;

	/**
	 * Set when the view shrinks in onSizeChanged or a FocusSelector is set up, cleared when it
	 * grows again; it changes how layoutChildren, removeDetachedView and onMovedToScrapHeap
	 * behave.
	 */
	private boolean mIsIMShowing = false;
	private boolean mHasMeasureHelperView = false;

	private FocusSelector mFocusSelector;

	/**
	 * Recomputed as a side effect of each getContent or getContentWithImageDesEncode call; the
	 * getters return the values from the last such call.
	 */
	private int mTextCountNum; //for statistic
	private int mImgCountNum;  //for statistic

	/**
	 * The item whose delete animation is running, so clearDeleteImageAnim can remove it at once.
	 */
	private AttInfo mWantDeleteInfo;

	/**
	 * While true, dispatchTouchEvent consumes every touch event without passing it on.
	 */
	boolean mIgnoreTouchEvent = false;

	/**
	 * Wrapped by the PauseOnScrollListener built in initView, which forwards scroll events here.
	 */
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Dragging is turned off and the keyboard hidden as soon as the user scrolls or
			// flings, and dragging is allowed again only once scrolling goes idle.
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (mNotesPicDragController != null)
						mNotesPicDragController.setEnabledDrag(true);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					if (mNotesPicDragController != null)
						mNotesPicDragController.setEnabledDrag(false);
					NotesUtil.hideKeyBoardForce(NotesMixedView.this);
					break;
				default:
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}
			;


	public NotesMixedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Rows are laid out edge to edge, so the list's own divider is removed.
		setDivider(null);  // null to cancel listview divider line
		mContext = context;
		setItemsCanFocus(true);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with this list as parent but not attached, so they get layout params from the
		// list and can be measured in onMeasure without appearing as rows.
		mTextHelper = inflater.inflate(R.layout.detail_note_item_edittext, this, false);
		mImageHelper = inflater.inflate(R.layout.detail_note_item_image, this, false);

		TextView tv = (TextView) mTextHelper.findViewById(R.id.detail_note_editor);
		ImageView iv = (ImageView) mImageHelper.findViewById(R.id.detail_note_image);
		mNotesPicDragHelper = new NotesPicDragHelper(context, tv, iv);

		// init header
		mHeaderView = inflater.inflate(R.layout.detail_note_header, this, false);
		// init footer
		mFooterView = inflater.inflate(R.layout.detail_note_footer, this, false);

		mTextCount = (TextView) mHeaderView.findViewById(R.id.textview_count);

		mDragFillupView = mFooterView.findViewById(R.id.detail_note_footer_fill_up);
		// The footer filler repeats the paper-line drawable vertically; it is hidden during a drag
		// by myOnDragStart and removed from layout by myOnDragEnd.
		mDragFillupView.setBackground(new VerticalRepeatDrawable(mDragFillupView.getResources(),
						R.drawable.detail_note_paper_line_botttom));
		// Example: a max-line resource of 500 and a line height of 40 px give a height limit of
		// 20000 px.
		mMaxHeight = context.getResources().getInteger(R.integer.detail_note_content_max_line) * mNotesPicDragHelper.getLineHight();
		mMaxTextCount = context.getResources().getInteger(R.integer.detail_note_content_max_count);

		addHeaderView(mHeaderView);
		addFooterView(mFooterView);

		// A pause scroll the image loader
		boolean pauseOnScroll = false;
		// A pause fling the image loader
		boolean pauseOnFling = true;
		// A additional custom OnScrollListener
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Images keep loading during a slow touch scroll (pauseOnScroll false) but pause during a
		// fling (pauseOnFling true); mOnScrollListener still gets every event.
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader,
						pauseOnScroll, pauseOnFling, mOnScrollListener);
		imageLoader.resume();

		setOnScrollListener(listener);
		setRecyclerListener(this);

		// Runs for each text change in a text row; v is the row whose tag is its AttInfo.
		mEditTextChangeListener = new OnEditTextChangeListener() {
			@Override
			public void onTextChanged(CharSequence s, View v) {
				AttInfo info = (AttInfo) v.getTag();
				TextView editView = (TextView) v.findViewById(R.id.detail_note_editor);
				// Returning when the text already equals the stored src also stops the recursion
				// caused by setText below, which fires this listener again with the restored text.
				if (info == null || editView == null || info.getSrc().equals(s.toString())) {
					return;
				}
				int oldHeight = info.getHeight();
				if (TextUtils.isEmpty(s)) {
					info.setHeight(0);
				} else {
					// A line count of 0 means the editor has not laid out the text yet, so the
					// previous height is kept.
					if (editView.getLineCount() != 0) {
						info.setHeight(editView.getLineCount() * mNotesPicDragHelper.getLineHight());
					}
				}
				// Only the growth since the stored text is added to the total; a deletion gives a
				// negative value.
				int addedTextCount = s.length() - info.getTextCount();
				if (checkTooLongContent(info, addedTextCount)) {
					// Moves the cursor back by the rejected characters. Example: stored "abc",
					// user types "de" at the end, selection end 5, added 2, so the cursor lands at
					// 3, the end of the restored "abc". If s has no selection the index is
					// negative and the range check below skips it.
					int selectIndex = Selection.getSelectionEnd(s) - addedTextCount;
					info.setHeight(oldHeight);
					// Restoring the old text rejects the edit; the height was restored first so
					// the item stays consistent with its src.
					editView.setText(info.getSrc());
					if(!TextUtils.isEmpty(editView.getText()) && selectIndex >= 0 && selectIndex <= editView.getText().length()) {
						Selection.setSelection((Spannable) editView.getText(), selectIndex);
					}
				} else {
					// Accepted edits are written into the shared AttInfo, which is what getContent
					// later reads.
					info.setSrc(s.toString());
					updateTitleCount();
				}
			}
		};
	}

	public void onResume() {
		// Resume universalImageLoader
		ImageLoader.getInstance().resume();
	}

	/**
	 * Only cancels the controller's animation; image loading is paused by the scroll listener, not
	 * here.
	 */
	public void onPause() {
		if (mNotesPicDragController != null)
			mNotesPicDragController.clearAnimation();
	}

	public void setEditFocusChangeListener(OnEditFocusChangeListener editFocusChangeListener) {
		mEditFocusChangeListener = editFocusChangeListener;
	}

	public void setEditViewClickListener(
					OnEditViewClickListener editViewClickListener) {
		mEditViewClickListener = editViewClickListener;
	}

	/**
	 * Called around a drag: the footer and filler disappear and the header loses its paper
	 * background while a row is being dragged, and myOnDragEnd puts all three back.
	 */
	public void myOnDragStart() {
		mDragFillupView.setVisibility(View.INVISIBLE);
		mFooterView.setVisibility(View.INVISIBLE);
		mHeaderView.setBackground(null);

	}

	public void myOnDragEnd() {
		mDragFillupView.setVisibility(View.GONE);
		mFooterView.setVisibility(View.VISIBLE);
		mHeaderView.setBackgroundResource(R.drawable.note_paper_top);
	}

	@Override
	public void drop(int from, int to) {
		if (from != to) {
			List<AttInfo> items = mAdapter.getAttInfos();
			if (items != null) {
				AttInfo data = items.remove(from);
				items.add(to, data);
			}
			Tracker.onClick(R.string.data_tracker_detail_img_sort_rls, null);
		}
	}

	public void setContent(String content) {
		// On the first call the adapter, drag controller, touch handling and listeners are created
		// and wired; later calls only swap the parsed items. Listeners given to
		// setEditFocusChangeListener or setEditViewClickListener after the first call therefore
		// never reach the adapter.
		List<AttInfo> infos = mNotesPicDragHelper.parseContent(content);
		if (mAdapter == null) {
			mAdapter = new NotesPicDragAdapter(this, mContext, infos, mNotesPicDragHelper);
			mAdapter.setIsPreviewMode(mMode == NotesPicDragAdapter.Mode.PREVIEW);
			mNotesPicDragController = new NotesPicDragController(this, mAdapter, mNotesPicDragHelper);
			setFloatViewManager(mNotesPicDragController);
			setOnTouchListener(mNotesPicDragController);
			mAdapter.setEditFocusChangeListener(mEditFocusChangeListener);
			mAdapter.setEditViewClickListener(mEditViewClickListener);
			mAdapter.setEditTextChangeListener(mEditTextChangeListener);
			setAdapter(mAdapter);
			setDropListener(this);
		} else {
			mAdapter.swapDatas(infos);
		}
		// The header count is refreshed for both paths, since the new items can have a different
		// total.
		updateTitleCount();
	}

	public boolean isContainsImg() {
		List<String> imgFiles = getInsertImgs();
		return !imgFiles.isEmpty();
	}

	/**
	 * Returns the URIs of all images in the note.
	 */
	public List<String> getInsertImgs() {
		// Returns an empty list when setContent has not run yet.
		List<String> imgs = new ArrayList<>();
		if (mAdapter != null) {
			List<AttInfo> attInfos = mAdapter.getAttInfos();
			String img;
			String imgFileString;
			for (AttInfo info : attInfos) {
				if (info.getType() == Type.IMAGE) {
					img = info.getSrc();
					if (NotesUtil.isImageSaved(img)) {
						imgFileString = "file://" + ToolsUtil.getAttImageStorageFolder() + "/" + img;
					} else {
						imgFileString = img;
					}
					imgs.add(imgFileString);
				}
			}
		}
		return imgs;
	}

	/**
	 * Same walk as getContent, except image items are written with buildImageTagEncode instead of
	 * buildImageContent.
	 */
	public String getContentWithImageDesEncode() {
		mTextCountNum = 0;
		mImgCountNum = 0;
		if (mAdapter != null) {
			List<AttInfo> infos = mAdapter.getAttInfos();
			StringBuilder content = new StringBuilder();
			String info;
			// Text items contribute their src verbatim and image items a tag built by AttInfo,
			// concatenated in list order with no separator; text counts of all items are added and
			// images counted.
			for (AttInfo attInfo : infos) {
				info = attInfo.getSrc();
				if (attInfo.getType() == Type.IMAGE) {
					info = attInfo.buildImageTagEncode();
					mImgCountNum++;
				}
				mTextCountNum += attInfo.getTextCount();
				content.append(info);
			}
			return content.toString();
		}
		return "";
	}

	/**
	 * Builds the storable content string and, as a side effect, the counts returned by
	 * getTextCountNum and getImgCountNum.
	 */
	public String getContent() {
		mTextCountNum = 0;
		mImgCountNum = 0;
		if (mAdapter != null) {
			List<AttInfo> infos = mAdapter.getAttInfos();
			StringBuilder content = new StringBuilder();
			String info;
			for (AttInfo attInfo : infos) {
				info = attInfo.getSrc();
				if (attInfo.getType() == Type.IMAGE) {
					info = attInfo.buildImageContent();
					mImgCountNum++;
				}
				mTextCountNum += attInfo.getTextCount();
				content.append(info);
			}
			return content.toString();
		}
		return "";
	}

	public int getTextCountNum() {
		return mTextCountNum;
	}

	public int getImgCountNum() {
		return mImgCountNum;
	}

	/**
	 * Sums item heights and divides by the line height with integer division. Example: heights 120
	 * and 45 with a line height of 40 give 165 / 40 = 4 lines.
	 */
	public int getLineCount() {
		int height = 0;
		if (mAdapter == null || mNotesPicDragHelper == null) return 0;
		for (AttInfo info : mAdapter.getAttInfos()) {
			height += info.getHeight();
		}
		return height / mNotesPicDragHelper.getLineHight();
	}


	public void setPreviewMode() {
		mMode = NotesPicDragAdapter.Mode.PREVIEW;
		// Only rows currently on screen are switched here; rows bound later take the mode from the
		// adapter flag set below. Each screen child is a wrapper whose first child is the item
		// layout.
		for (int i = 0; i < getChildCount(); i++) {
			ViewGroup parent = (ViewGroup) getChildAt(i);
			View v = parent.getChildAt(0);
			DetailNoteEditText editView = (DetailNoteEditText) v.findViewById(R.id.detail_note_editor);
			DetailNoteImageLayout imageView = (DetailNoteImageLayout) v.findViewById(R.id.detail_note_image_layout);
			if (editView != null) {
				editView.setIsPreviewMode(true);
			} else if (imageView != null) {
				imageView.setIsPreviewMode(true);
			}
		}
		if (mAdapter != null)
			mAdapter.setIsPreviewMode(true);
	}

	public void setSearchHighLight(final String highLight) {
		// Posted so it runs after pending layout, when the rows for the current data are on
		// screen; only those rows are highlighted.
		post(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < getChildCount(); i++) {
					ViewGroup parent = (ViewGroup) getChildAt(i);
					View v = parent.getChildAt(0);
					DetailNoteEditText editView = (DetailNoteEditText) v.findViewById(R.id.detail_note_editor);
					if (editView != null) {
						editView.setHighLight(highLight);
					}
				}
			}
		});
	}

	public void setEditMode(boolean isNeedSetFocus) {
		mMode = NotesPicDragAdapter.Mode.NORMAL;
		// Unlike setPreviewMode, this searches from each screen child itself rather than its first
		// child; findViewById searches descendants, so the editor is found either way.
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			DetailNoteEditText editView = (DetailNoteEditText) v.findViewById(R.id.detail_note_editor);
			DetailNoteImageLayout imageView = (DetailNoteImageLayout) v.findViewById(R.id.detail_note_image_layout);
			if (editView != null) {
				editView.setIsPreviewMode(false);
			} else if (imageView != null) {
				imageView.setIsPreviewMode(false);
			}
		}
		if (mAdapter != null)
			mAdapter.setIsPreviewMode(false);
	}

	public boolean isDragMode() {
		return mAdapter == null ? false : mAdapter.isDragMode();
	}

	public boolean isDropAnimationRunning() {
		return mNotesPicDragController == null ? false : mNotesPicDragController.isDropAnimationRunning();
	}

	public void updateSelectionFirstCreate() {
		// Walks the screen rows from the bottom, so the last visible text editor gets the cursor
		// at its end and the focus; image rows are skipped.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View view = getChildAt(i);
			DetailNoteEditText editView = (DetailNoteEditText) view.findViewById(R.id.detail_note_editor);
			// judge this view is textview
			if (editView != null) {
				editView.setSelection(editView.getText().toString().length());
				editView.requestFocus();
				break;
			}
		}
	}

	/**
	 * Counterpart of getInfoPosition and getCursorPosition: the item index and cursor saved from
	 * them are applied back. Nothing happens when the item's row is not on screen, and an
	 * out-of-range cursor is logged and ignored.
	 */
	public void restoreFocusCursor(int infoPos, int cursorPos) {
		if (mAdapter == null || infoPos < 0 || infoPos >= mAdapter.getCount()) {
			return;
		}
		AttInfo info = mAdapter.getItem(infoPos);

		View view = findViewByAttInfo(info);
		if (view == null) {
			return;
		}

		// An image row's cursor is restored in its description field; any other row is treated as
		// a text row.
		if (view instanceof DetailNoteImageLayout) {
			DetailNoteImageDesEdit imageDescEdit = (DetailNoteImageDesEdit) view.findViewById(R.id.detail_note_image_describe);
			if (imageDescEdit != null) {
				int len = imageDescEdit.getText().length();
				if (cursorPos < 0 || cursorPos > len) {
					NotesDebug.d("invalid cursor position: " + cursorPos + " image description len:" + len);
					return;
				}
				imageDescEdit.setSelection(cursorPos);
				imageDescEdit.requestFocus();
			}
		} else {
			try {
				DetailNoteEditText edit = (DetailNoteEditText) view.findViewById(R.id.detail_note_editor);
				if (edit != null) {
					int len = edit.getText().length();
					if (cursorPos < 0 || cursorPos > len) {
						NotesDebug.d("invalid cursor position: " + cursorPos + " text len:" + len);
						return;
					}
					edit.setSelection(cursorPos);
					edit.requestFocus();
				}
			} catch (ClassCastException ce) {
				NotesDebug.e("Fail to change type, exception:" + ce.toString());
			}
		}
	}

	/**
	 * Returns the selection start of a text editor or an image description field, and -1 for null
	 * or any other view.
	 */
	public int getCursorPosition(View focusedView) {
		if (focusedView == null) {
			return -1;
		}
		int cursorPos = -1;
		if (focusedView instanceof DetailNoteEditText) {
			cursorPos = ((DetailNoteEditText) focusedView).getSelectionStart();
		} else if (focusedView instanceof DetailNoteImageDesEdit) {
			cursorPos = ((DetailNoteImageDesEdit) focusedView).getSelectionStart();
		}
		return cursorPos;
	}

	public int getInfoPosition(View focusedView) {
		int position = -1;
		AttInfo info = null;
		if (focusedView == null || mAdapter == null) {
			return -1;
		}
		// The AttInfo tag sits on the text editor's direct parent, but for other views, such as an
		// image description, on the grandparent.
		ViewParent parentView = focusedView.getParent();
		if (parentView != null) {
			if (focusedView instanceof DetailNoteEditText) {
				info = (AttInfo) ((ViewGroup) parentView).getTag();
			} else if (parentView.getParent() != null) {
				info = (AttInfo) ((ViewGroup) parentView.getParent()).getTag();
			}
		}
		List<AttInfo> infoList = mAdapter.getAttInfos();
		if (info == null || infoList == null || infoList.isEmpty()) {
			return -1;
		} else {
			AttInfo infoTemp;
			// Matches by identity, not equals, so duplicate texts still map to the right index; -1
			// when the item is not in the list.
			for (int i = 0; i < mAdapter.getAttInfos().size(); i++) {
				infoTemp = infoList.get(i);
				if (info == infoTemp) {
					position = i;
					break;
				}
			}
		}
		return position;
	}

	/**
	 * Returns -1 for a missing bitmap or name, Integer.MAX_VALUE when there is no adapter or the
	 * image would exceed the height or character limit, and otherwise the new item's index in the
	 * list. A position of -1 means insert at the focused editor's cursor, or at the end when no
	 * editor has focus.
	 */
	public int insertImage(Bitmap bitmap, String saveImage, int position) {
		int updatePos = Integer.MAX_VALUE;
		if (bitmap == null || TextUtils.isEmpty(saveImage))
			return -1;
		NotesDebug.d("insert image : " + saveImage + " position " + position);
		AttInfo newInfo = mNotesPicDragHelper.createNewImageInfo(saveImage, bitmap.getWidth(), bitmap.getHeight());
		if (mAdapter != null && !checkTooLongContent(newInfo)) {
			updatePos = -1;
			// The focused row's cursor decides the split: at 0 the image goes before the text
			// item, at the end after it, and in between the text is cut in two around it. An empty
			// text has its cursor at 0, so the image goes before it.
			if (position == -1) {
				View editor = findFocusedEditor();
				if (editor != null) {
					View v = editor.findViewById(R.id.detail_note_editor_layout);
					TextView textView = (TextView) editor.findViewById(R.id.detail_note_editor);
					AttInfo attInfo = (AttInfo) v.getTag();
					int cursorPos = textView.getSelectionStart();
					int derivePosition = findAttInfoPos(attInfo);
					AttInfo info;
					// The focused row's item is not in the list, so the image is appended; it gets
					// extra top padding when the last item is not text, keeping two images apart.
					if (derivePosition < 0) {
						info = mAdapter.getItem(mAdapter.getCount() - 1);
						if (info != null && info.getType() != Type.TEXT) {
							newInfo.setPaddingTop(mNotesPicDragHelper.getImagePaddingLineTop());
						}
						mAdapter.getAttInfos().add(newInfo);
						updatePos = mAdapter.getCount();  //should make record scroll to sth
					} else if (cursorPos == 0) {
						updatePos = derivePosition;
						mAdapter.getAttInfos().add(updatePos, newInfo);
						// When the image would become the first item, an empty text item is put in
						// front of it. Example: [T] with the cursor at the start of T becomes ["",
						// IMG, T].
						if(updatePos == 0) {
							AttInfo textInfo = mNotesPicDragHelper.createNewTextInfo("");
							mAdapter.getAttInfos().add(0, textInfo);
							updatePos = 0;
						} else if (derivePosition >= 1) {
							info = mAdapter.getItem(derivePosition - 1);
							if (info != null && info.getType() != Type.TEXT) {
								newInfo.setPaddingTop(mNotesPicDragHelper.getImagePaddingLineTop());
							}
						}
					} else if (cursorPos == textView.getText().length()) {
						updatePos = derivePosition + 1;  // should make record scroll to sth
						mAdapter.getAttInfos().add(updatePos, newInfo);
					} else if (cursorPos > 0) {
						// Example: "hello world" with the cursor at 5 is replaced by "hello", the
						// image and " world", and the image ends up at derivePosition + 1.
						updatePos = derivePosition + 1;  // should make record scroll to sth
						List<AttInfo> info1s = new ArrayList<>();
						String before = textView.getText().subSequence(0, cursorPos).toString();
						String after = textView.getText().subSequence(cursorPos, textView.getText().length()).toString();
						info1s.add(mNotesPicDragHelper.createNewTextInfo(before));
						info1s.add(newInfo);
						info1s.add(mNotesPicDragHelper.createNewTextInfo(after));

						mAdapter.getAttInfos().remove(derivePosition);
						mAdapter.getAttInfos().addAll(derivePosition, info1s);
					}
				} else {
					AttInfo info = mAdapter.getItem(mAdapter.getCount() - 1);
					if (info != null && info.getType() != Type.TEXT) {
						newInfo.setPaddingTop(mNotesPicDragHelper.getImagePaddingLineTop());
					}
					mAdapter.getAttInfos().add(newInfo);
					updatePos = mAdapter.getCount();  //should make record scroll to sth
				}
			} else {
				// An explicit position is taken as the index at which to insert, with the item
				// before it at position - 1; if that item is an image, an empty text item is
				// inserted first so two images are never adjacent.
				int relativeInfoPos = position - 1;
				AttInfo info = mAdapter.getItem(relativeInfoPos);
				if (info != null && info.getType() == Type.IMAGE) {
					AttInfo textInfo = mNotesPicDragHelper.createNewTextInfo("");
					mAdapter.getAttInfos().add(position, textInfo);
					position += 1;
				}
				updatePos = position;
				mAdapter.getAttInfos().add(position, newInfo);
			}
			mAdapter.notifyDataSetChanged();
			// Converted to a list position including headers, then the new row is scrolled to the
			// top through the shared FocusSelector after the adapter change is laid out.
			updatePos += getHeaderViewsCount();
			// this will make this view at the bottom of screen,so we need make item to scroll to some offset
			if (updatePos >= 0) {
				if (mFocusSelector == null) {
					mFocusSelector = new FocusSelector();
				}
				post(mFocusSelector.setup(updatePos, 0));
			}

			// The return value is the data index, looked up again because the split and padding
			// branches shift indices.
			updatePos = mAdapter.getAttInfos().indexOf(newInfo);
		}
		return updatePos;
	}

	/**
	 * With playAnim the row must be on screen, otherwise false is returned and nothing is removed;
	 * the item is removed when the animation ends. True means the removal was done or scheduled.
	 */
	public boolean deleteImage(final AttInfo oldInfo, boolean playAnim) {
		boolean remove = false;
		if (oldInfo == null) {
			return false;
		}
		int pos = findAttInfoPos(oldInfo);
		if (pos >= 0) {
			if (playAnim) {
				View v = findViewByAttInfo(oldInfo);
				if (v == null) {
					return false;
				}
				mWantDeleteInfo = oldInfo;
				DetailNoteImageLayout detailNoteImageLayout = (DetailNoteImageLayout) v;
				mDeleteAnimation = detailNoteImageLayout.playDeleteAnimation(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						removeInfo(oldInfo);
						mWantDeleteInfo = null;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
			} else {
				removeInfo(oldInfo);
			}
			remove = true;
		}
		return remove;
	}

	private void removeInfo(AttInfo oldInfo) {
		// The position is looked up again because the list can change while a delete animation
		// runs.
		int pos = findAttInfoPos(oldInfo);
		View focusView = ((Activity) mContext).getCurrentFocus();
		if (pos >= 0) {
			List<AttInfo> infos = mAdapter.getAttInfos();
			// An image at the start or end has only one neighbour, so it is just removed and its
			// file deleted.
			if (pos == 0 || pos >= mAdapter.getCount() - 1) {
				infos.remove(pos);
				mAdapter.notifyDataSetChanged();
				NotesUtil.deleteImageFile(getContext(), oldInfo.getSrc());
			} else {
				AttInfo preInfo = mAdapter.getItem(pos - 1);
				AttInfo afterInfo = mAdapter.getItem(pos + 1);
				String preText = preInfo.getSrc();
				// Between two text items the image is removed and the texts merged into the first
				// one; otherwise only the image goes.
				if (preInfo.getType() != Type.TEXT || afterInfo.getType() != Type.TEXT) {
					infos.remove(pos);
				} else {
					// Merging adds a newline only when needed: "abc" and "def" become "abc\ndef",
					// "abc\n" and "def" also become "abc\ndef", and an empty first text becomes
					// "def".
					if (!TextUtils.isEmpty(preText)
									&& preText.charAt(preText.length() - 1) == '\n') {
						preInfo.setSrc(preText + afterInfo.getSrc());
					} else if(TextUtils.isEmpty(preText)) { 
						preInfo.setSrc(afterInfo.getSrc());
					} else {
						preText = preText + "\n";
						preInfo.setSrc(preText + afterInfo.getSrc());
					}
					preInfo.setHeight(preInfo.getHeight() + afterInfo.getHeight());
					// Removed twice at the same index: the first call takes the image, then the
					// following text item shifts into that index and is taken too.
					infos.remove(pos);
					infos.remove(pos);
				}
				updateTitleCount();
				mAdapter.notifyDataSetChanged();
				NotesUtil.deleteImageFile(getContext(), oldInfo.getSrc());
			}
		}
	}

	private void setupViewFocusAfterDelImage(AttInfo preInfo, AttInfo afterInfo, String preText) {
		// After two texts are merged, the cursor goes to the join point in the first text;
		// otherwise to the start of the text after the image. Only rows on screen are found.
		if (preInfo.getType() == Type.TEXT && afterInfo.getType() == Type.TEXT) {
			View view = findViewByAttInfo(preInfo);
			if (view != null) {
				DetailNoteEditText editText = (DetailNoteEditText) view.findViewById(R.id.detail_note_editor);
				if (editText != null) {
					editText.setSelection(TextUtils.isEmpty(preText) ? 0 : preText.length());
					editText.requestFocus();
					editText.setCursorVisible(true);
				}
			}
		} else {
			View view = findViewByAttInfo(afterInfo);
			if (view != null) {
				DetailNoteEditText editText = (DetailNoteEditText) view.findViewById(R.id.detail_note_editor);
				if (editText != null) {
					editText.setSelection(0);
					editText.requestFocus();
					editText.setCursorVisible(true);
				}
			}
		}
	}

	public View findViewByAttInfo(AttInfo info) {
		for (int i = 0; i < getChildCount(); i++) {
			// Each screen child is a wrapper whose first child carries the AttInfo tag; matched by
			// identity and null when the item's row is not on screen.
			View v = ((ViewGroup) getChildAt(i)).getChildAt(0);
			if (v.getTag() == info) {
				return v;
			}
		}
		return null;
	}

	public boolean isDeleteImageAnimRunning() {
		return mDeleteAnimation != null && !mDeleteAnimation.hasEnded();
	}

	public void clearDeleteImageAnim() {
		// Removes the pending item right away, then cancels the animation. If cancelling fires
		// onAnimationEnd, its removeInfo call finds no position and does nothing. mDeleteAnimation
		// must already be set.
		removeInfo(mWantDeleteInfo);
		mDeleteAnimation.cancel();
	}

	public boolean updateImage(Bitmap bitmap, AttInfo oldInfo, String newSaveImage) {
		boolean update = false;
		if (bitmap == null || oldInfo == null || TextUtils.isEmpty(newSaveImage)) {
			return update;
		}
		if (mAdapter != null && oldInfo != null) {
			String url = oldInfo.getSrc();
			// The old file is deleted before the item is pointed at the new one; the helper then
			// sets the item's size from the new bitmap, and the adapter refresh rebinds the row.
			NotesUtil.deleteImageFile(getContext(), url);
			mNotesPicDragHelper.setImageInfoHeight(oldInfo, bitmap.getWidth(), bitmap.getHeight());
			oldInfo.setSrc(newSaveImage);
			oldInfo.setHeight(0);
			mAdapter.notifyDataSetChanged();
			update = true;
		}
		return update;
	}

	private int findAttInfoPos(AttInfo attInfo) {
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if (attInfo == mAdapter.getItem(i)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the whole screen row, not the editor, so insertImage can read the AttInfo tag from
	 * the row's editor layout.
	 */
	private View findFocusedEditor() {
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			TextView editText = (TextView) v.findViewById(R.id.detail_note_editor);
			if (editText == null) continue;
			if (editText.isFocused()) return v;
		}
		return null;
	}

	/**
	 * Returns the first item whose src equals the given string, or null when none does.
	 */
	private AttInfo findAttInfoByImgSrc(String src) {
		List<AttInfo> infos = mAdapter.getAttInfos();
		for (AttInfo attInfo : infos) {
			if (attInfo.getSrc().equals(src)) {
				return attInfo;
			}
		}
		return null;
	}

	/**
	 * Writes the summed text count of all items into the header's counter.
	 */
	void updateTitleCount() {
		if (mTextCount != null && mAdapter != null) {
			int count = 0;
			for (AttInfo info : mAdapter.getAttInfos()) {
				count += info.getTextCount();
			}
			mTextCount.setText(count + "");
		}
	}

	private boolean checkTooLongContent(AttInfo newInfo) {
		return checkTooLongContent(newInfo, 0);
	}

	/**
	 * Sums the heights of all other items plus newInfo's, and all text counts plus addedTextCount;
	 * newInfo's own text count is included only when it is already in the list. The character
	 * limit is reached at equality: with a limit of 100 and 98 characters, adding 2 is rejected.
	 * mContentExceedListener must be set before content can exceed.
	 */
	private boolean checkTooLongContent(AttInfo newInfo, int addedTextCount) {
		if (mAdapter != null) {
			int height = newInfo.getHeight();
			int textCount = addedTextCount;
			for (AttInfo info : mAdapter.getAttInfos()) {
				if (info != newInfo)
					height += info.getHeight();
				textCount += info.getTextCount();
			}
			if (height > mMaxHeight || textCount >= mMaxTextCount) {
				mContentExceedListener.onContentExceed();
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public void setmContentExceedListener(ContentExceedListener contentExceedListener) {
		mContentExceedListener = contentExceedListener;
	}

	public interface OnEditTextChangeListener {
		void onTextChanged(CharSequence s, View v);
	}

	public interface OnEditFocusChangeListener {
		void onEditFocusChange(View v, boolean hasFocus);
	}

	public interface ContentExceedListener {
		void onContentExceed();
	}


	public interface OnEditViewClickListener {
		void onEditViewClick(View v);

		void onEditViewLongClick(DetailNoteEditText v);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The helper views are measured once, with the list's width spec minus its horizontal
		// padding; the height is exact only when their layout params give a fixed height,
		// otherwise unspecified.
		if (!mHasMeasureHelperView) {
			ViewGroup.LayoutParams p = mTextHelper.getLayoutParams();
			if (p == null) {
				// Default size for the new item
				p = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			int childWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec,
							getPaddingLeft() + getPaddingRight(), p.width);
			int lpHeight = p.height;
			int childHeightSpec;
			if (lpHeight > 0) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

			}
			mTextHelper.measure(childWidthSpec, childHeightSpec);

			mImageHelper.measure(childWidthSpec, childHeightSpec);
			mHasMeasureHelperView = true;
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Row heights are left alone while dragging or during the drop animation.
		if (mAdapter == null || mAdapter.isDragMode() || isDropAnimationRunning()) {
			return;
		}

		// for IM comes, LastView Height will leave any gap, should make it fit well
		int accumitemHeight = 0;
		int imHeight = 0;
		int cldCount = getChildCount();
		View v;
		boolean hasHeader = false;
		// Adds up the content height of rows (the first child inside each row's content) and the
		// full height of header and footer views, stopping once the list height is reached. A
		// non-row view at index 0 is the header, so the top of the note is showing; a non-row last
		// view while the keyboard is up gives imHeight.
		for (int i = 0; i < cldCount; i++) {
			v = getChildAt(i);

			if (v instanceof DragSortItemView) {
				DragSortItemView item = (DragSortItemView) v;
				ViewGroup group = (ViewGroup) item.getChildAt(0);
				accumitemHeight += group.getChildAt(0).getMeasuredHeight();
			} else {
				if (i == cldCount - 1 && mIsIMShowing) {
					imHeight = v.getMeasuredHeight();
				} else if (i == 0) {
					hasHeader = true;
				}
				accumitemHeight += v.getMeasuredHeight();
			}

			if (accumitemHeight >= this.getMeasuredHeight()) {
				break;
			}
		}

		boolean needReLayout = false;
		// Content shorter than the list: the bottom-most row is stretched to fill the gap and
		// every other row is reset to WRAP_CONTENT. Example: list 1000 px, accumulated 700 px,
		// last row content 200 px gives freeSpace 500 px, or 600 px with a 100 px footer while the
		// keyboard shows.
		if (hasHeader && accumitemHeight > 0 && accumitemHeight < this.getMeasuredHeight()) { // For IM comes or typing
			boolean hasFixBaseView = false;
			for (int i = cldCount - 1; i >= 0; i--) {
				v = getChildAt(i);
				if (v instanceof DragSortItemView) {
					DragSortItemView item = (DragSortItemView) v;
					ViewGroup group = (ViewGroup) item.getChildAt(0);
					int freeSpace = group.getChildAt(0).getMeasuredHeight() + this.getMeasuredHeight() - accumitemHeight;
					freeSpace += imHeight;
					if (hasFixBaseView) {
						if (group.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
							group.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
							group.requestLayout();
							needReLayout = true;
						}
						continue;
					}
					hasFixBaseView = true;
					if (group.getMeasuredHeight() < freeSpace) {
						group.getLayoutParams().height = freeSpace;
						group.requestLayout();
						needReLayout = true;
					}
				}
			}
			// Set only when it changes: a padding set while a row waits for its new height makes
			// the list rebind its rows, which takes the height back, and the layout never ends.
			if (getPaddingBottom() != 0) {
				setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), 0);
			}
		}else if (accumitemHeight >= this.getMeasuredHeight()) {
			for (int i = cldCount - 1; i >= 0; i--) {
				v = getChildAt(i);
				if (v instanceof DragSortItemView) {
					DragSortItemView item = (DragSortItemView) v;
					View group = item.getChildAt(0);
					if (group.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
						group.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
						group.requestLayout();
						needReLayout = true;
					}
				}
			}
			setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), (int) getResources().getDimension(R.dimen.detail_notes_list_view_margin_bottom));
		}

		// Below API 18, layoutChildren runs again straight away when any row's layout params
		// changed in this pass.
		if (needReLayout && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			layoutChildren();
		}
	}

	@Override
	protected void removeDetachedView(View child, boolean animate) {
		// Instead of detaching it, the focused row is given this list back as its parent through
		// the hidden View.assignParent method when it has none; any reflection failure is printed
		// and the row is left as it is.
		if (mIsIMShowing && child == getFocusedChild()) {  // keep the focused child attached while the IME is showing
			if (child.getParent() == null) {
				Method assignParent = ReflectionUtils.getMethod(
								"android.view.View",
								"assignParent",
								new Class[]{ViewParent.class});
				if (assignParent != null) {
					try {
						assignParent.setAccessible(true);
						assignParent.invoke(child, this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			super.removeDetachedView(child, animate);
		}
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// keep the current focus if a child already has it
		if (getFocusedChild() != null) {
			return true;
		} else {
			return super.requestFocus(direction, previouslyFocusedRect);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A smaller height is taken as the soft keyboard appearing, a larger one as it going away,
		// and the first size (old height 0) is passed to the superclass.
		if (oldh > h) {
			mIsIMShowing = true;
			// find the selected edittext position.
			int editPosition = -1;

			TextView editor;
			EditText imageDesc;
			View v;
			for (int cldViewCounter = 0, totalCldViewCntOnScreen = this.getChildCount(); cldViewCounter < totalCldViewCntOnScreen; cldViewCounter++) {
				v = getChildAt(cldViewCounter);
				editor = (TextView) v.findViewById(R.id.detail_note_editor);
				imageDesc = (EditText) v.findViewById(R.id.detail_note_image_describe);
				// For a text editor the edge to keep visible is the bottom of its focused rect in
				// list coordinates; for an image description it is the row's bottom.
				if (editor != null && editor.isFocused()) { //editor
					Rect rect = new Rect();
					v.getDrawingRect(rect);
					offsetDescendantRectToMyCoords(v, rect);
					Rect rect2 = new Rect();
					editor.getFocusedRect(rect2);
					Rect rect3 = new Rect(rect2);
					offsetDescendantRectToMyCoords(editor, rect3);
					editPosition = rect3.bottom;
				} else if (imageDesc != null && imageDesc.isFocused()) { //imgDesc
					editPosition = v.getBottom();
				} else {
					continue;
				}
				if (editPosition >= 0) {
					int position = getFirstVisiblePosition() + indexOfChild(v);
					int visibleHeight = h - getPaddingTop();
					// The row is moved up by as much as the edge falls below the new visible area.
					// Example: height 800, top padding 0, edge at 950 gives 150 hidden, so a row
					// with top 600 is placed at 450.
					int hiddenHeight = Math.max(0, editPosition - visibleHeight);
					// smaller top when hidden heigth larger.
					final int top = v.getTop() - hiddenHeight;
					if (mFocusSelector == null) {
						mFocusSelector = new FocusSelector();
					}
					post(mFocusSelector.setup(position, top));
					break;
				}
			}

		} else if (oldh == 0) {
			super.onSizeChanged(w, h, oldw, oldh);
		} else {
			mIsIMShowing = false;
		}
		updateScrollStarts();
	}

	public boolean IsIMShowing() {
		return mIsIMShowing;
	}

	@Override
	public void OnPasteImage() {
		// must make data in adapter update
		String content = getContent();
		setContent(content);
	}

	/**
	 * this method will dismiss actionmode
	 */
	public void dismissActionMenu() {
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			DetailNoteEditText editView = (DetailNoteEditText) v.findViewById(R.id.detail_note_editor);
			if (editView != null) {  //may be images
				editView.dismissActionMenu();
			}
		}
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		// Rows going to the recycler lose any height stretched by layoutChildren, so a reused row
		// starts at WRAP_CONTENT; focus is dropped only when the keyboard is hidden.
		if (view instanceof DragSortItemView) {
			DragSortItemView item = (DragSortItemView) view;
			View lastViewItem = item.getChildAt(0);
			if (lastViewItem.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
				lastViewItem.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				lastViewItem.requestLayout();
			}

			if (!mIsIMShowing && lastViewItem.isFocused()) { //no imm, we should clear focuse
				lastViewItem.clearFocus();
			}
		}
	}

	public void saveInstanceState(Bundle outState) {
		View focusedChild = getFocusedChild();
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);

			if (focusedChild == view) {
				// Stores the adapter position, headers included, of the focused row, plus the
				// selection end when that row has a text editor.
				outState.putInt(LASTFOCUSE, getFirstVisiblePosition() + i);

				DetailNoteEditText edit = (DetailNoteEditText) view.findViewById(R.id.detail_note_editor);
				if (edit != null) {  //edittext
					outState.putInt(LASTSELECTION, edit.getSelectionEnd());
				}
			}
		}
	}

	public void stateRestored(final Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		// Runs 300 ms later, once rows are laid out; nothing happens if the saved row is not on
		// screen then. A missing key gives -1, which yields an out-of-range index and no view. The
		// selection is applied and the keyboard shown only if it fits in the current text.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				final int focus = savedInstanceState.getInt(LASTFOCUSE, -1);
				View view = getChildAt(focus - getFirstVisiblePosition());
				if (view != null) {
					view.requestFocus();
					DetailNoteEditText edit = (DetailNoteEditText) view.findViewById(R.id.detail_note_editor);
					if (edit != null) {  //edittext
						final int lastSelection = savedInstanceState.getInt(LASTSELECTION, 0);
						if (edit.getText().length() >= lastSelection) {
							edit.setSelection(lastSelection);
							edit.requestFocus();

							InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
						}
					}
				}
			}
		}, 300);
	}

	/**
	 * One instance is reused by insertImage and onSizeChanged; a later setup before the posted run
	 * overwrites the earlier target, so only the latest position is applied. setup also marks the
	 * keyboard as showing.
	 */
	private class FocusSelector implements Runnable {
		private int mPosition;
		private int mPositionTop;

		public FocusSelector setup(int position, int top) {
			mIsIMShowing = true;
			mPosition = position;
			mPositionTop = top;
			return this;
		}

		@Override
		public void run() {
			setSelectionFromTop(mPosition, mPositionTop);
		}
	}

	@Override
	public void onRestoreInstanceState(final Parcelable state) {
		super.onRestoreInstanceState(state);

		final ViewTreeObserver observer = getViewTreeObserver();
		// For 200 ms after the normal restore, the saved list state is applied again before every
		// draw, then the listener is removed from the original observer if it is still alive, or
		// from the current one.
		final ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			// Re-applies the restored state before each draw until the listener is removed.
			@Override
			public boolean onPreDraw() {
				NotesMixedView.super.onRestoreInstanceState(state);
				return true;
			}
		};
		observer.addOnPreDrawListener(onPreDrawListener);

		postDelayed(new Runnable() {
			@Override
			public void run() { // Check the observer is attached to the View
				if (observer.isAlive()) {
					observer.removeOnPreDrawListener(onPreDrawListener);
				} else {
					// the original observer is no longer alive, use the current one
					getViewTreeObserver().removeOnPreDrawListener(onPreDrawListener);
				}
			}
		}, 200L);
	}

	public void blockLayoutRequests(boolean block) {
		// Assigns the inherited mBlockLayoutRequests flag directly.
		mBlockLayoutRequests = block;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mIgnoreTouchEvent) return true;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void setSelectionFromTop(int position, int y) {
		super.setSelectionFromTop(position, y);
		// When the superclass reports a drag state of 4, the same selection is also applied to the
		// list returned by getRelateListView.
		if (4 == getDragState()) {
			getRelateListView().setSelectionFromTop(position, y);
		}
	}
}
