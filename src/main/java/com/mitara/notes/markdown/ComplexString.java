package com.mitara.notes.markdown;

import java.util.ArrayList;

/**
 * One parsed line of text: its bold runs in the order they were added, plus two strings set by the
 * caller.
 */
public class ComplexString {
    /**
     * Never null; getBoldSpecs hands out this same list, so changes the caller makes to it change
     * this object.
     */
    private ArrayList<BoldSpec> boldSpecs = new ArrayList<BoldSpec>();
    /**
     * Stays null until setWidthSpanString is called, as does contentString until its own setter
     * runs.
     */
    private String widthSpanString;
    private String contentString;

    /**
     * @return the boldSpecs
     */
    public ArrayList<BoldSpec> getBoldSpecs() {
        return boldSpecs;
    }

    /**
     * @param boldSpec
     *            the boldSpec to add
     */
    public void addBoldSpec(BoldSpec boldSpec) {
        boldSpecs.add(boldSpec);
    }

    /**
     * @return the widthSpanString
     */
    public String getWidthSpanString() {
        return widthSpanString;
    }

    /**
     * @param widthSpanString
     *            the widthSpanString to set
     */
    public void setWidthSpanString(String widthSpanString) {
        this.widthSpanString = widthSpanString;
    }

    /**
     * @return the contentString
     */
    public String getContentString() {
        return contentString;
    }

    /**
     * @param contentString
     *            the contentString to set
     */
    public void setContentString(String contentString) {
        this.contentString = contentString;
    }
}
