/*
 * Lets the user pick a country from a string-array resource and returns it to the caller as a
 * serializable "country" extra, or null when the user backs out. The items are sorted once into
 * mSections, which the pinned-header list, the letter-bar jump and the background search all
 * share. Tapping the search field runs an animation that slides the screen up over the title bar
 * and dims the list. Typing then swaps the pinned list for a plain ListView, which a
 * SearchCountryTask fills. mSearchMode records which of the two states the screen is in, and a
 * configuration-change broadcast, registered in onCreate and unregistered in onDestroy, finishes
 * the screen.
 */
package com.draberen.common.accounts.choosecountry;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberen.common.sync.R;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseCountryActivity extends Activity {

    /**
     * Duration in milliseconds of every animator in both the enter and the exit search animations.
     */
    private static final int SEARCH_MODE_ANIM_DURATION = 200;
    private static final String TAG = "ChooseCountry";

    private TextView mBack, mClearSearch, mSearchEditCancel;
    private LetterListView mLetterListView;
    private ListView mNormalList;
    private PinnedHeaderListView mAllCountryView;
    /**
     * Adapter over mSections for the pinned-header list; it also serves as that list's scroll
     * listener.
     */
    private SectionListAdapter mDapter;
    private View mTitleBar;
    private Button mCancel;
    private ImageView mBarShadow, mSearchBarShadow, mSearchBackground;
    private EditText mSearchEdit;

    private RelativeLayout mConversationRelative, mSectionLayout;
    private LinearLayout mSearchEditLayout;
    /**
     * Most recently started search; it is cancelled before the next one starts, so a cancelled
     * task's onPostExecute never replaces newer results.
     */
    private SearchCountryTask mSearchTask;

    /**
     * Full display width, used as the expanded width of the search field layout and as the base
     * for its collapsed width.
     */
    private int mScreenWidth;

    /**
     * Set when the enter animation is requested and cleared by the exit animation or an item
     * click; it decides what Back does and blocks a second enter animation.
     */
    private boolean mSearchMode;
    private ConfiguraionChangedReceiver mConfiguraionChangedReceiver;

    /**
     * 当前选择的国家
     */
    private SectionListItem mCountry;

    private TextView mTitle;

    // 当前listview中的国家的数据
    private List<SectionListItem> mSections = new ArrayList<SectionListItem>();

    /**
     * Built once and reused on every entry into search mode; its listener and animators are
     * attached only the first time.
     */
    private AnimatorSet mStartSearchAnimation;

    /**
     * 按钮监听事件
     */
    private View.OnClickListener mBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatch is by view id. Both the dimmed background and the cancel text hide the
            // keyboard first, then post the exit animation 100 ms later.
            int id = view.getId();
            if (id == R.id.back) {
                sendResultBack(null);
            } else if (id == R.id.clear_text) {
                // Clearing the text fires mSearchWatcher with an empty string, which calls
                // exitSearchMode.
                mSearchEdit.setText("");
                mLetterListView.setVisibility(View.GONE);
            } else if (id == R.id.search_key) {
                exeStartSearchAnimation();
            } else if (id == R.id.list_background) {
                hideIME(mSearchEdit);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exeExitSearchAnimation();
                    }
                }, 100);
            } else if (id == R.id.cancel_search) {
                hideIME(mSearchEdit);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exeExitSearchAnimation();
                    }
                }, 100);
            }
        }

    };

    /**
     * Created while the activity is constructed, so it posts to the main thread; every animation
     * start and delayed exit goes through it.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_choose_country);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;

        initAnimation();
        initView();

        // Placeholder until sendResultBack overwrites it with the chosen item or null.
        mCountry = new SectionListItem();
        mConfiguraionChangedReceiver = new ConfiguraionChangedReceiver();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // Must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(mConfiguraionChangedReceiver, mIntentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clear();
        unregisterReceiver(mConfiguraionChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In search mode, Back only leaves search; otherwise it finishes with a null country.
        if (mSearchMode) {
            exeExitSearchAnimation();
        } else {
            sendResultBack(null);
        }
    }

    /**
     * Drops the shared country list; nothing may read mSections after this runs in onDestroy.
     */
    private void clear() {
        if (mSections != null) {
            mSections.clear();
            mSections = null;
        }
    }

    private void initAnimation() {
        if (mStartSearchAnimation == null) {
            mStartSearchAnimation = new AnimatorSet();
        }
    }

    private void initView() {
        mConversationRelative = (RelativeLayout) findViewById(R.id.conversation_screen_relative);
        mSectionLayout = (RelativeLayout) findViewById(R.id.section_layout);
        mSearchEditLayout = (LinearLayout) findViewById(R.id.searchbar_edit_layout);

        mTitleBar = findViewById(R.id.choose_country);
        mBack = (TextView) mTitleBar.findViewById(R.id.back);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(mBtnListener);
        mTitle = (TextView) mTitleBar.findViewById(R.id.title);
        mTitle.setText(getString(R.string.editCountryName));
        mCancel = (Button) mTitleBar.findViewById(R.id.cancel);
        mCancel.setVisibility(View.GONE);
        mBarShadow = (ImageView) mTitleBar.findViewById(R.id.title_shadow);
        mBarShadow.setVisibility(View.GONE);
        mAllCountryView = (PinnedHeaderListView) findViewById(R.id.section_list_view);
        mSearchBarShadow = (ImageView) findViewById(R.id.search_bar_shadow);
        mSearchBarShadow.setVisibility(View.GONE);
        mSearchBackground = (ImageView) findViewById(R.id.list_background);
        mSearchBackground.setOnClickListener(mBtnListener);
        mSearchBackground.setVisibility(View.GONE);

        // Each array entry is parsed by SectionListItem's String constructor. Sorting must happen
        // before setVisibilityForHeaderView, because header flags compare neighbouring items.
        String[] countryInfos = getResources().getStringArray(R.array.countries_name_code);
        for (String src : countryInfos) {
            SectionListItem countryItem = new SectionListItem(src);
            mSections.add(countryItem);
        }
        Collections.sort(mSections);
        // 记录每一项在列表中的位置，并决定是否显示首字母标题
        setVisibilityForHeaderView(mSections);

        // The adapter receives the same mSections list that the letter lookup and the search read.
        mDapter = new SectionListAdapter(mSections, getLayoutInflater());
        mLetterListView = (LetterListView) findViewById(R.id.letter_bar);
        mLetterListView.setOnTouchingLetterChangedListener(new OnTouchLetterListViewListener());
        mAllCountryView.setAdapter(mDapter);
        mAllCountryView.setOnScrollListener(mDapter);
        mAllCountryView.setOnItemClickListener(mOnCountryItemClick);
        // The pinned header is inflated with the list as parent for layout params but is not
        // attached to it.
        mAllCountryView.setPinnedHeaderView(getLayoutInflater().inflate(
                R.layout.common_sections, mAllCountryView, false));

        mClearSearch = (TextView) findViewById(R.id.clear_text);
        mClearSearch.setOnClickListener(mBtnListener);
        mSearchEditCancel = (TextView) findViewById(R.id.cancel_search);
        mSearchEditCancel.setOnClickListener(mBtnListener);
        mSearchEdit = (EditText) findViewById(R.id.search_key);
        // Focus is cleared so the keyboard stays hidden until prepareSearchView(true) makes the
        // field focusable.
        mSearchEdit.clearFocus();
        mSearchEdit.addTextChangedListener(mSearchWatcher);
        mSearchEdit.setOnClickListener(mBtnListener);
        // The search-result list shares the item click handler with the pinned list.
        mNormalList = (ListView) findViewById(R.id.listview);
        mNormalList.setOnItemClickListener(mOnCountryItemClick);
    }

    /**
     * 开始触发进入搜索界面的动画
     */
    private void exeStartSearchAnimation() {

        if (!mSearchMode) {
            prepareSearchView(true);
            // 对总体的布局进行向上改变的动画
            mConversationRelative.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, mConversationRelative.getHeight()
                            + mTitleBar.getHeight()));
            // 向上翻页的变换
            ObjectAnimator oa = ObjectAnimator.ofFloat(mConversationRelative,
                    "translationY", -mTitleBar.getHeight());
            oa.setDuration(SEARCH_MODE_ANIM_DURATION);

            // 1. 背景逐渐变暗
            ObjectAnimator bgAplha = ObjectAnimator.ofFloat(mSearchBackground, "alpha", 0, 0.6F);
            bgAplha.setDuration(SEARCH_MODE_ANIM_DURATION);
            // 2. 逐渐缩小宽度
            ValueAnimator showAnimator = ValueAnimator.ofInt(mScreenWidth, mScreenWidth
                    - CommonUtil.dip2px(this, 60f));
            showAnimator.setDuration(SEARCH_MODE_ANIM_DURATION);
            showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int currentVal = (Integer) valueAnimator.getAnimatedValue();
                    mSearchEditLayout.setLayoutParams(new LinearLayout.LayoutParams(currentVal,
                            LinearLayout.LayoutParams.MATCH_PARENT));
                }

            });

            // 形成动画集合
            if (mStartSearchAnimation.getListeners() == null
                    || mStartSearchAnimation.getListeners().isEmpty()) {
                mStartSearchAnimation.setInterpolator(AnimationUtils.loadInterpolator(this,
                        android.R.anim.linear_interpolator));
                mStartSearchAnimation.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                        // At the start, the letter bar hides, the cancel text, dim background and
                        // shadow appear, and the keyboard is kept down while things move.
                        mLetterListView.setVisibility(View.GONE);
                        mSearchEditCancel.setVisibility(View.VISIBLE);
                        mSearchBackground.setVisibility(View.VISIBLE);
                        mSearchBarShadow.setVisibility(View.VISIBLE);
                        hideIME(mSearchEdit);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Posted, so the background becomes clickable and the keyboard opens only
                        // after the animation callback returns.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mSearchBackground.setClickable(true);
                                showIME(mSearchEdit);
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }
                });
                mStartSearchAnimation.play(showAnimator).with(oa).with(bgAplha);
            }
            // Posted to the handler, so the set starts on a later message, after the layout change
            // above has been requested.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mStartSearchAnimation.start();
                }
            });

            // Set before the animation runs, so repeated taps during it do not start it again.
            mSearchMode = true;
        }
    }

    /**
     * 准备搜索界面的属性
     * 
     * @param isToStart true:开始搜索 false:停止搜索
     */
    private void prepareSearchView(boolean isToStart) {

        // With true, the field can take focus and shows a cursor, and the background can be
        // clicked. With false, the field is cleared and unfocused.
        mSearchEditLayout.setEnabled(!isToStart);
        mSearchBackground.setClickable(isToStart);
        mSearchEdit.setFocusable(isToStart);
        mSearchEdit.setFocusableInTouchMode(isToStart);
        if (!isToStart) {
            // This empty text reaches afterTextChanged, which calls exitSearchMode and shows the
            // pinned list and letter bar again.
            mSearchEdit.setText("");
            mSearchEdit.clearFocus();
        } else {
            mSearchEdit.requestFocus();
        }
        mSearchEdit.setCursorVisible(isToStart);
    }

    /**
     * 退出搜索
     */
    private void exeExitSearchAnimation() {
        prepareSearchView(false);

        // The width grows from whatever it is now back to the full screen width.
        ValueAnimator hideAnimator = ValueAnimator.ofInt(mSearchEditLayout.getWidth(), mScreenWidth);
        hideAnimator.setDuration(SEARCH_MODE_ANIM_DURATION);
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int currentVal = (Integer) valueAnimator.getAnimatedValue();
                mSearchEditLayout.setLayoutParams(new LinearLayout.LayoutParams(currentVal,
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
        });

        ObjectAnimator oa = ObjectAnimator.ofFloat(mConversationRelative,
                "translationY", 0);
        oa.setDuration(SEARCH_MODE_ANIM_DURATION);

        // Unlike the enter set, a new set is built on every exit.
        final AnimatorSet endAnimSet = new AnimatorSet();
        endAnimSet.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.linear_interpolator));
        endAnimSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Once the slide back to 0 ends, the container returns to match-parent height,
                // undoing the extra height added on entry.
                mConversationRelative.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Search-only widgets are hidden in a posted message after the animation ends.
                // This also hides the background that exitSearchMode made visible.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mClearSearch.setVisibility(View.INVISIBLE);
                        mLetterListView.setVisibility(View.VISIBLE);
                        mSearchBarShadow.setVisibility(View.GONE);
                        mSearchBackground.setVisibility(View.GONE);
                        mSearchEditCancel.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }
        });

        // The background fades from 0.6 to 0 only when the search field is empty;
        // prepareSearchView(false) has already cleared it above.
        if (TextUtils.isEmpty(mSearchEdit.getText().toString())) {
            ObjectAnimator bgAplha = ObjectAnimator.ofFloat(mSearchBackground, "alpha", 0.6F, 0);
            bgAplha.setDuration(SEARCH_MODE_ANIM_DURATION);
            endAnimSet.play(hideAnimator).with(oa).with(bgAplha);
        } else {
            endAnimSet.play(hideAnimator).with(oa);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                endAnimSet.start();
            }
        });

        // Cleared immediately, before the posted animation runs.
        mSearchMode = false;
    }

    /**
     * 判断并记录每一项是否需要显示首字母标题
     * 
     * @param sections
     */
    private void setVisibilityForHeaderView(List<SectionListItem> sections) {
        // Records each item's index and flags a header for the first item and for any item whose
        // letter differs from the previous one. For letters A, A, B the flags are true, false,
        // true. Because the list is sorted, each letter's items are contiguous.
        int size = sections.size();
        for (int i = 0; i < size; i++) {
            sections.get(i).mPositionForListView = i;
            if (i == 0) {
                sections.get(i).mIsNeedShowHeader = true;
            } else {
                if (sections.get(i).mHeaderLetter.equals(sections.get(i - 1).mHeaderLetter)) {
                    // 如果同样则不显示
                    sections.get(i).mIsNeedShowHeader = false;
                } else {
                    sections.get(i).mIsNeedShowHeader = true;
                }
            }
        }
    }

    /**
     * 搜索出对应的字母所在位置
     * 
     * @param letter 首字母
     * @return 所在位置，找不到时为-1
     */
    private int parseLetterForPosition(String letter) {
        // Since the list is sorted, the first item with this letter is the start of that letter's
        // group. The scan is linear and returns -1 if no item has the letter.
        for (SectionListItem section : mSections) {
            if (section.mHeaderLetter.equals(letter)) {
                return section.mPositionForListView;
            }
        }
        return -1;
    }

    /**
     * 返回结果给之前的调用者
     */
    private void sendResultBack(SectionListItem listItem) {
        // A null item means the user cancelled; it is still stored and sent under the same key.
        mCountry = listItem;

        Intent intent = new Intent();
        Bundle data = new Bundle();
        data.putSerializable("country", mCountry);

        intent.putExtras(data);
        // Result code CHOOSE_COUNTRY_RESULT is used for both a chosen country and a cancel; only
        // the extra tells them apart.
        setResult(Constants.CHOOSE_COUNTRY_RESULT, intent);
        // The result is set before finish, so the caller receives it.
        finish();
    }

    // -----------------------------搜索----------------------------
    private TextWatcher mSearchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // A non-empty key shows the result list, cancels any earlier task and starts a new
            // one. An empty key restores the pinned list.
            String key = editable.toString();
            if (!TextUtils.isEmpty(key)) {
                startSearchMode();
                if (mSearchTask != null) {
                    mSearchTask.cancel(true);
                    mSearchTask = null;
                }

                mSearchTask = new SearchCountryTask();
                // 启动搜索
                mSearchTask.execute(key);
            } else {
                exitSearchMode();
            }
        }
    };

    private AdapterView.OnItemClickListener mOnCountryItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is reduced by the pinned list's header count, then checked against the
            // clicked view's item count before the item is read.
            int pos = position - mAllCountryView.getHeaderViewsCount();
            if (pos > -1 && pos < parent.getCount()) {
                // Cleared so the screen finishes without reverting to the exit animation state.
                mSearchMode = false;
                SectionListItem listItem = (SectionListItem) parent.getItemAtPosition(pos);
                sendResultBack(listItem);
            }
        }
    };

    private class OnTouchLetterListViewListener implements
            LetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(String letter) {
            // Jumps the pinned list to the first item of the touched letter.
            int position = parseLetterForPosition(letter);
            mAllCountryView.setSelection(position);
        }
    }

    /**
     * A null result, from an empty key, leaves the previous adapter in place; otherwise a fresh
     * adapter replaces it on each result.
     */
    private void updateSearchListView(List<SectionListItem> list) {
        if (list != null) {
            SearchListAdapter adapter = new SearchListAdapter(ChooseCountryActivity.this, getLayoutInflater(), list);
            mNormalList.setAdapter(adapter);
        }
    }

    /**
     * Matching runs in doInBackground against mSections; onPostExecute shows the result list on
     * the UI thread.
     */
    private class SearchCountryTask extends AsyncTask<String, Void, List<SectionListItem>> {

        @Override
        protected List<SectionListItem> doInBackground(String... args) {
            String src = args[0];
            if (src != null && src.length() > 0) {
                // The key is uppercased, so matching in searchCountry compares against uppercase
                // spellings.
                return searchCountry(src.toUpperCase());
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<SectionListItem> result) {
            super.onPostExecute(result);
            updateSearchListView(result);
        }
    }

    /**
     * 搜索国家的核心方法：中文环境下若查找串全为字母，则按拼音首字母及逐字拼音匹配；
     * 中文环境下的其他输入按国家名包含查找；非中文环境按国家名包含或拼写前缀查找。
     * 
     * @param src 大写的查找串
     * @return 匹配的国家，查找串为空时为null
     */
    private List<SectionListItem> searchCountry(String src) {

        List<SectionListItem> items = null;
        if (!TextUtils.isEmpty(src)) {
            items = new ArrayList<SectionListItem>();
            // With "zh" as the language, an all-letter key such as "ZG" goes to pinyin matching,
            // and any other key, such as one with Chinese characters or digits, is matched as a
            // substring of the name. Otherwise the uppercased name must contain the key, or the
            // spelling must start with it.
            if (CommonUtil.getLanguage().startsWith("zh") && src.matches("[A-Z]*")) {
                items = searchByAllLetters(src);
            } else if (CommonUtil.getLanguage().startsWith("zh")) {
                for (SectionListItem item : mSections) {
                    if (item.mCountryName.contains(src)) {
                        items.add(item);
                    }
                }
            } else {
                for (SectionListItem item : mSections) {
                    if (item.mCountryName.toUpperCase().contains(src)
                            || item.mSpell.startsWith(src)) {
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Search results replace the pinned list and letter bar, and the dim background hides so the
     * results are visible.
     */
    private void startSearchMode() {
        mClearSearch.setVisibility(View.VISIBLE);
        mSearchBackground.setVisibility(View.GONE);
        mLetterListView.setVisibility(View.GONE);
        mAllCountryView.setVisibility(View.GONE);
        mNormalList.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses startSearchMode; the background is hidden again later by the exit animation's end
     * callback.
     */
    private void exitSearchMode() {
        mClearSearch.setVisibility(View.GONE);
        mSearchBackground.setVisibility(View.VISIBLE);
        mLetterListView.setVisibility(View.VISIBLE);
        mAllCountryView.setVisibility(View.VISIBLE);
        mNormalList.setVisibility(View.GONE);
    }

    private void showIME(View v) {
        CommonUtil.showSoftInput(this, v);
    }

    private void hideIME(View v) {
        CommonUtil.hiddenSoftInput(this, v);
    }

    private class ConfiguraionChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any configuration change closes the screen without setting a result.
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                ChooseCountryActivity.this.finish();
            }
        }// End onReceive
    }

    /**
     * 使用拼写前缀或逐字拼音的混合搜索匹配，限制是搜索的国家名一定要按照顺序
     * 
     * @param src
     * @return 匹配的国家
     */
    private List<SectionListItem> searchByAllLetters(String src) {

        // An item matches if its spelling starts with the key or if the key matches its syllables
        // in order, as checked by isContainLettersByHanzi.
        List<SectionListItem> items = new ArrayList<SectionListItem>();
        for (SectionListItem item : mSections) {
            if (item.mSpell.startsWith(src) || isContainLettersByHanzi(item, src)) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * 按顺序将查找串与国家名每个字的拼音逐字匹配，
     * 匹配失败时回溯到与下一个字首字母相同的位置继续匹配。
     * 
     * @param item
     * @param src
     * @return 是否匹配
     */
    public static boolean isContainLettersByHanzi(SectionListItem item, String src) {

        boolean flag = false;
        // Splits the sort pinyin on spaces into one syllable per character. Each row of the char
        // array is replaced by the syllable's own characters, so syllables of any length fit.
        String[] hanzi = item.mSortPinyinName.split(" ");
        char pinyin[][] = new char[hanzi.length][10];
        for (int i = 0; i < hanzi.length; i++)
            pinyin[i] = hanzi[i].toCharArray();

        char search[] = src.toCharArray();
        int searchIndex = 0, wordIndex = 0, wordStart = 0;
        int searchLen = search.length;
        int pinyinLen = pinyin.length;
        // The search advances through key letters and syllables together. With syllables ZHONG
        // GUO, the key "ZG" matches Z in ZHONG; then G fails against H, moves to GUO, matches G
        // there, and returns true.
        while (searchIndex < searchLen && wordIndex < pinyinLen) {
            if (wordStart < pinyin[wordIndex].length
                    && search[searchIndex] == pinyin[wordIndex][wordStart]) {
                searchIndex++;
                wordStart++;
            } else {
                // A mismatch inside the last syllable ends the match as false.
                if (wordIndex == pinyinLen - 1) {
                    return flag;
                }
                wordIndex += 1;
                wordStart = 0;
                if (search[searchIndex] == pinyin[wordIndex][wordStart]) {
                    searchIndex++;
                    wordStart++;
                } else {
                    // Backtracks to the most recent key letter equal to the new syllable's first
                    // letter and continues as if it had matched there. With syllables AN NA and
                    // the key "ANA", the final A fails on N, the search steps back to N, and it
                    // goes on to match NA, returning true.
                    if (searchIndex > 0) {
                        searchIndex--;
                        while (searchIndex >= 0 && search[searchIndex] != pinyin[wordIndex][0])
                            searchIndex--;
                        // No earlier key letter starts this syllable, so the search restarts from
                        // the first key letter at the next syllable.
                        if (searchIndex < 0) {
                            searchIndex = 0;
                            wordIndex++;
                            wordStart = 0;
                        } else {
                            searchIndex++;
                            wordStart++;
                        }
                    }
                }
            }
        }
        // Returns true only if every key letter was consumed.
        if (searchIndex == searchLen)
            flag = true;
        return flag;
    }

}
