/*
 * Holds the title, text, markdown flag and picture paths of a page to share. The constructor
 * splits the paths into groups of at most MAX_CHECK_NUMBER, which UploadWrapper sends one per
 * existence-check request.
 */
package com.mitara.notes.share.webpage;

import java.util.ArrayList;
import java.util.List;

public class WebPage {
    private String mTitle;

    /**
     * Sent to the server as is inside the create request.
     */
    private int mMarkdown = 0;

    private String mTextContent;

    public static final int MAX_CHECK_NUMBER = 100;
    private ArrayList<String> mPictures;
    /**
     * Built once in the constructor; setPictures does not rebuild it.
     */
    private ArrayList<ArrayList<String>> mCheckList = new ArrayList<ArrayList<String>>();

    public WebPage(String title, String textContent, int markdown, ArrayList<String> imgArrayList) {
        this.mTitle = title;
        this.mTextContent = textContent;
        this.mMarkdown = markdown;
        this.mPictures = imgArrayList;
        // Up to 100 paths, including none, form a single group that is the caller's list itself
        // rather than a copy. A null list throws here.
        if (mPictures.size() <= MAX_CHECK_NUMBER) {
            this.mCheckList.add(mPictures);
        } else {
            // Number of full groups. Example: (250 - 250 % 100) / 100 = 2.
            int times = (mPictures.size() - mPictures.size() % MAX_CHECK_NUMBER) / MAX_CHECK_NUMBER;
            int endIndex = 0;
            for (int i = 0; i < times; i++) {
                List<String> subList = mPictures.subList(i * MAX_CHECK_NUMBER, (i + 1) * MAX_CHECK_NUMBER);
                // The sublist is copied because subList returns a view backed by mPictures.
                ArrayList<String> subIArrayList = new ArrayList<String>(subList);
                this.mCheckList.add(subIArrayList);
                endIndex = (i + 1) * MAX_CHECK_NUMBER;
            }

            // Adds the leftover tail. With 250 paths endIndex is 200, giving a last group of 50;
            // with 300 paths endIndex equals the size and no extra group is added.
            if (endIndex < mPictures.size()) {
                List<String> subList = mPictures.subList(endIndex, mPictures.size());
                ArrayList<String> subIArrayList = new ArrayList<String>(subList);
                this.mCheckList.add(subIArrayList);
            }

        }

    }

    public int getMarkdown() {
        return mMarkdown;
    }

    public void setMarkdown(int markdown) {
        this.mMarkdown = markdown;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getTextContent() {
        return mTextContent;
    }

    public void setTextContent(String mTextContent) {
        this.mTextContent = mTextContent;
    }

    public ArrayList<String> getPictures() {
        return mPictures;
    }

    public void setPictures(ArrayList<String> mPictures) {
        this.mPictures = mPictures;
    }

    /**
     * Returns the live list; UploadWrapper reads the group count and each group by index.
     */
    public ArrayList<ArrayList<String>> getCheckPicLists() {
        return mCheckList;
    }

}
