/*
 * A bottom action menu with two entries, camera capture and gallery pick, each launching an
 * external activity for a result under the request code given to the constructor. The gallery path
 * builds a GET_CONTENT intent for images, and the camera path an IMAGE_CAPTURE intent with an
 * output Uri from TempFileProvider. Both go through NotesUtil.startActivityForResultWithPopUPAnim
 * and do nothing when the context is not an Activity.
 */
package com.mitara.notes.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.mitara.notes.R;
import com.mitara.notes.data.TempFileProvider;
import com.mitara.notes.utils.Constants;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

public class ChoosePictureBottomDialog extends NotesActionMenu {
    private int mGoCameraToken;
    private int mGoGalleryToken;


    public ChoosePictureBottomDialog(Context context, int mGoGalleryToken, int mGoCameraToken) {
        super(context);
        // The listeners read the token fields only when clicked, so assigning them after the items
        // are built is still in time.
        addActionItem(buildActionItems());
        this.mGoGalleryToken = mGoGalleryToken;
        this.mGoCameraToken = mGoCameraToken;
    }

    private List<ActionItem> buildActionItems() {
        List<ActionItem> mActionItems = new ArrayList<ActionItem>();
        mActionItems.add(new ActionItem(R.string.choose_picture_gocamera, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturePicture(mContext, mGoCameraToken);
            }
        }));

        mActionItems.add(new ActionItem(R.string.choose_pitture_go_gallery, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(mContext, mGoGalleryToken);
            }
        }));
        return mActionItems;
    }

    private void selectImage(Context context, int requestCode) {
        // On devices matched by ToolsUtil's device check, the picker is pinned to a fixed gallery
        // package; elsewhere the system chooses the handler.
        if(!ToolsUtil.isSmartisan()) {
            selectMediaByType(context, requestCode, "image/*", false, null);
        } else {
            selectMediaByType(context, requestCode, "image/*", false,
                    "com.android.gallery3d");
        }
    }

    /**
     * Skips the menu and opens the picker with the gallery token, as the gallery entry does.
     */
    public void goGalleryDirectly() {
        selectImage(mContext, mGoGalleryToken);

    }
    private void selectMediaByType(final Context context, int requestCode, String contentType, boolean localFilesOnly, String packageName) {
        if(context instanceof Activity) {
            Intent innerIntent = new Intent("android.intent.action.GET_CONTENT");
            innerIntent.setType(contentType);
            if (localFilesOnly) {
                innerIntent.putExtra("android.intent.extra.LOCAL_ONLY", true);
            }
            if (!TextUtils.isEmpty(packageName)) {
                innerIntent.setPackage(packageName);
            }
            // Multiple selection is requested only on matched devices that also pass the version
            // check, so the picker there may return several images.
            if(ToolsUtil.isSmartisan() && ToolsUtil.is1_4VersionOrLater()) {
                innerIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            }
            NotesUtil.startActivityForResultWithPopUPAnim(context, innerIntent, requestCode);
        }
    }

    private void capturePicture(Context context, int requestCode) {
        if (context instanceof Activity) {
            // EXTRA_OUTPUT asks the camera to write the full image to the given Uri; matched
            // devices use a fixed scrap Uri and the configured camera package, others a Uri from
            // getCatchFileUri.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (ToolsUtil.isSmartisan()) {
                intent.setPackage(Constants.CAMERA_PACKAGE_NAME);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,TempFileProvider.SCRAP_CONTENT_URI);
            } else {
                Uri uri = TempFileProvider.getCatchFileUri();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            NotesUtil.startActivityForResultWithPopUPAnim(context, intent, requestCode);
        }
    }
}
