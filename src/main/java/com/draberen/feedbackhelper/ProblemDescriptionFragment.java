/*
 * Builds the feedback form and gathers everything into one ComplainReport. Chosen screenshots are
 * kept as uri strings in mScreenShots, which the grid adapter reads directly. A picture arrives
 * through an ACTION_GET_CONTENT pick; onActivityResult passes its uri to addPicture, which checks
 * its type, duplicates and readability before storing it and refreshing the grid. The uri list is
 * carried across recreation in the saved state bundle. Submitting checks for a network and asks
 * for confirmation, then starts ReliableUploader with the report and closes the activity.
 */
package com.draberen.feedbackhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.draberen.feedbackhelper.upload.ReliableUploader;
import com.draberen.feedbackhelper.utils.ComplainReport;
import com.draberen.feedbackhelper.utils.LineSpaceCursorDrawable;
import com.draberen.feedbackhelper.utils.PopInfoDialogController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The problem description: what went wrong, a contact e-mail and up to MAX_PICTURES screenshots from the gallery
 * (a long press on the add button tells what they are for). Submit hands the report to ReliableUploader.
 */
public class ProblemDescriptionFragment extends Fragment {

    /**
     * Counted in characters of the description text.
     */
    public static final int MAX_DESCRIPTION = 500;
    public static final int MAX_PICTURES = 4;
    private static final int REQUEST_PICK_PICTURE = 1;
    /**
     * Target for the longer side of a thumbnail. Because the sample size is a whole divisor,
     * decoded thumbnails land near this size rather than exactly on it.
     */
    private static final int THUMBNAIL_SIZE = 200;
    private static final String STATE_SCREEN_SHOTS = "screen_shots";

    private EditText mDescriptionView;
    private EditText mEmailView;
    /**
     * Every change to this list must be followed by notifyDataSetChanged, because the grid adapter
     * reads it directly.
     */
    private final ArrayList<String> mScreenShots = new ArrayList<String>();
    private ScreenShotAdapter mAdapter;
    private PopInfoDialogController mInfoDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<String> saved = savedInstanceState.getStringArrayList(STATE_SCREEN_SHOTS);
            if (saved != null) {
                mScreenShots.addAll(saved);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A copy goes into the bundle, so later changes to the live list do not alter the saved
        // state.
        outState.putStringArrayList(STATE_SCREEN_SHOTS, new ArrayList<String>(mScreenShots));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_problem_description, container, false);
        mDescriptionView = (EditText) root.findViewById(R.id.et_problem_description);
        mDescriptionView.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(MAX_DESCRIPTION) {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                            int dstart, int dend) {
                        // LengthFilter returns null when the whole input fits. Any non-null value
                        // means the input was cut, so the toast appears only when typing or
                        // pasting reaches the limit.
                        CharSequence kept = super.filter(source, start, end, dest, dstart, dend);
                        if (kept != null) {
                            toast(getString(R.string.feedback_description_limit, MAX_DESCRIPTION));
                        }
                        return kept;
                    }
                }
        });
        mEmailView = (EditText) root.findViewById(R.id.feedback_user_info_email);
        // setTextCursorDrawable exists only from API level 29, so older devices keep the default
        // cursor.
        if (Build.VERSION.SDK_INT >= 29) {
            mEmailView.setTextCursorDrawable(new LineSpaceCursorDrawable(getResources()));
        }
        mAdapter = new ScreenShotAdapter(inflater);
        ((GridView) root.findViewById(R.id.gd_problem_screen_shots)).setAdapter(mAdapter);
        View addView = root.findViewById(R.id.bug2go_addpic);
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPicture();
            }
        });
        addView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The dialog controller is built on the first long press and reused after that.
                if (mInfoDialog == null) {
                    mInfoDialog = new PopInfoDialogController(getActivity());
                    mInfoDialog.setupDialog(getString(R.string.problem_description_image_introduction));
                }
                mInfoDialog.showDialog();
                // Returning true consumes the long press, so the add button's click does not also
                // fire.
                return true;
            }
        });
        root.findViewById(R.id.feedback_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return root;
    }

    private void toast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    private void pickPicture() {
        // The picture limit is checked here, before the picker opens.
        if (mScreenShots.size() >= MAX_PICTURES) {
            toast(getString(R.string.feedback_add_pic_limit, MAX_PICTURES));
            return;
        }
        try {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                    REQUEST_PICK_PICTURE);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles ACTION_GET_CONTENT for images.
            toast(getString(R.string.feedback_add_err_pic));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or a result without a uri, is ignored without any message.
        if (requestCode == REQUEST_PICK_PICTURE && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            addPicture(data.getData());
        }
    }

    private void addPicture(Uri uri) {
        ContentResolver resolver = getActivity().getContentResolver();
        // The provider's type is tried first. When it has none, the uri's file extension decides;
        // for example, a uri ending in ".png" maps to image/png.
        String type = resolver.getType(uri);
        if (type == null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }
        if (type == null || !type.startsWith("image/")) {
            toast(getString(R.string.feedback_add_pic_err_type));
        } else if (mScreenShots.contains(uri.toString())) {
            toast(getString(R.string.problem_description_select_same_file));
        } else {
            try {
                // Opening and closing a stream proves the uri can be read before it is stored. An
                // IOException or SecurityException shows the error toast and adds nothing.
                resolver.openInputStream(uri).close();
                mScreenShots.add(uri.toString());
                mAdapter.notifyDataSetChanged();
            } catch (IOException | SecurityException e) {
                toast(getString(R.string.feedback_add_err_pic));
            }
        }
    }

    private void submit() {
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active connected network, nothing is sent and the form stays open.
        if (info == null || !info.isConnected()) {
            toast(getString(R.string.problem_network_toast));
            return;
        }
        // Only the positive button sends the report; the negative one just dismisses the dialog.
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setMessage(R.string.problem_description_dialog_info)
                .setNegativeButton(R.string.problem_description_dialog_cancel, null)
                .setPositiveButton(R.string.problem_description_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendReport();
                    }
                }).show();
    }

    private void sendReport() {
        FeedbackActivity activity = (FeedbackActivity) getActivity();
        // The uri list is copied, so the report no longer depends on the fragment's list once it
        // is handed over.
        ComplainReport report = new ComplainReport(mDescriptionView.getText().toString(),
                mEmailView.getText().toString(), new ArrayList<String>(mScreenShots),
                activity.getReportAppName(), activity.getReportPackageName());
        // The upload runs in the service, which is why the activity can finish right after
        // starting it.
        activity.startService(new Intent(activity, ReliableUploader.class)
                .putExtra(ReliableUploader.EXTRA_REPORT, report));
        toast(getString(R.string.feedback_uploading_report));
        activity.finish();
    }

    /** The picture scaled down to about THUMBNAIL_SIZE pixels, or null if it cannot be read. */
    private Bitmap loadThumbnail(String uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // The first pass reads only the picture's size; the second decodes it with the sample
            // size derived from that size. Example: 1080 by 1920 gives 1920 / 200 = 9, which the
            // decoder rounds down to the power of two 8, producing 135 by 240.
            options.inJustDecodeBounds = true;
            decode(uri, options);
            options.inJustDecodeBounds = false;
            // Math.max(1, ...) keeps small pictures at full size; for example, 150 / 200 is 0,
            // which becomes 1.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
            return decode(uri, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private Bitmap decode(String uri, BitmapFactory.Options options) throws IOException {
        InputStream in = getActivity().getContentResolver().openInputStream(Uri.parse(uri));
        // The stream is closed in finally whether decoding succeeds or throws.
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Reads the fragment's mScreenShots directly, so the grid and the report always use the same
     * list.
     */
    private class ScreenShotAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        ScreenShotAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mScreenShots.size();
        }

        @Override
        public Object getItem(int position) {
            return mScreenShots.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : mInflater.inflate(R.layout.grid_view_item, parent, false);
            ((ImageView) view.findViewById(R.id.grid_item)).setImageBitmap(loadThumbnail(mScreenShots.get(position)));
            // The listener is replaced on each bind, so a recycled cell deletes the position it is
            // showing now.
            view.findViewById(R.id.grid_del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing by index shifts every later item down by one. notifyDataSetChanged
                    // rebinds the cells so each listener gets its new position.
                    mScreenShots.remove(position);
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
