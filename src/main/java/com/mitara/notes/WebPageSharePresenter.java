/*
 * Contract for sharing a note as a web page, publishing or cancelling it.
 */
package com.mitara.notes;

public interface WebPageSharePresenter {
    void shareWebPage(long noteId);

    void publishUrl();

    void cancelUrl();

    void cancelUploadWork();
}
