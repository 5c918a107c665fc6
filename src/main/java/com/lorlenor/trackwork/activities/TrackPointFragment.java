package com.lorlenor.trackwork.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dialog for naming a track point and attaching a photo. The host activity must implement
 * Listener, because OK casts getActivity() to it.
 */
public class TrackPointFragment extends DialogFragment {

    public static final String TAG = "TrackPointFragment";
    public static final String EXTRA_NAME = "EXTRA_NAME";
    public static final String EXTRA_PHOTO = "EXTRA_PHOTO";
    public static final String EXTRA_INDEX = "EXTRA_INDEX";
    private static final String STATE_CAMERA_PHOTO = "STATE_CAMERA_PHOTO";

    private static final int REQUEST_CAMERA_IMAGE = 1;
    private static final int REQUEST_GALLERY_IMAGE = 2;

    private EditText mNameEditText;
    private ImageView mImageView;
    private String mTrkptName;
    private String mTrkptImage;
    private String mCamaraImage;
    private int mIndex;

    // Use this interface to callback to activity which started this fragment.
    public interface Listener {
        public void processTrackPoint(String name, String photo, int index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        // -1 marks a point not yet in the list and stays when no arguments are passed. If
        // arguments exist but lack EXTRA_INDEX, getInt yields 0 instead.
        mIndex = -1;
        if (bundle != null) {
            mTrkptName = bundle.getString(EXTRA_NAME);     // name to show or edit
            mTrkptImage = bundle.getString(EXTRA_PHOTO);   // photo file if exists
            mIndex = bundle.getInt(EXTRA_INDEX);        // location in list of points
        }
        // A chosen photo and the camera's file outlive the host recreating the dialog.
        if (savedInstanceState != null) {
            mTrkptImage = savedInstanceState.getString(EXTRA_PHOTO);
            mCamaraImage = savedInstanceState.getString(STATE_CAMERA_PHOTO);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_PHOTO, mTrkptImage);
        outState.putString(STATE_CAMERA_PHOTO, mCamaraImage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_track_point, container);
        mNameEditText = (EditText) view.findViewById(R.id.nameEditText);

        // A null name means a new point. Edited points get no Done handler or automatic keyboard.
        if (mTrkptName == null) { // add new waypoint. position keyboard when fragment opens.
            // The focus and keyboard request is posted with a 100 ms delay instead of running now,
            // so it runs after the view is attached.
            mNameEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNameEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mNameEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);

            mNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    // Only Done is consumed. Returning false for other actions leaves them to the
                    // default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });
        } else {  // edit waypoint
            mNameEditText.setText(mTrkptName);
        }

        // Camera button. Set up the onClick method.
        ImageButton cameraButton = (ImageButton) view.findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Check that a camera app is available
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    // The timestamp has one-second resolution, and createTempFile adds a unique
                    // part, e.g. IMG_yyyyMMdd_HHmmss_<unique>.jpg, so two shots in the same second
                    // get different files.
                    try {
                        // Create an image file name
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        String imageFileName = "IMG_" + timeStamp + "_";
                        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
                        // Kept for onActivityResult, which reads the photo from this path rather
                        // than from the result intent.
                        mCamaraImage = photoFile.getAbsolutePath();   // save file
                    } catch (IOException ex) {
                        Log.e(TAG, getResources().getString(R.string.message_photo_error), ex);
                        Toast.makeText(getActivity(), R.string.message_photo_error, Toast.LENGTH_LONG).show();
                        // The camera is not started when no file could be created.
                        return;
                    }

                    // The camera writes the full-size image into this file.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(intent, REQUEST_CAMERA_IMAGE);
                }
            }
        });

        // Gallery button. Set up the onClick method.
        ImageButton galleryButton = (ImageButton) view.findViewById(R.id.galleryButton);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  // use media content provider
                startActivityForResult(intent, REQUEST_GALLERY_IMAGE);
            }
        });

        // image file
        mImageView = (ImageView) view.findViewById(R.id.imageView);
        if (mTrkptImage != null) {
            // When decoding returns null, the image view is left empty.
            Bitmap bitmap = TrackUtils.decodeAndRotateBitmap(mTrkptImage);
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            }
        }

        // Cancel button. Set up the onClick method.
        ImageButton cancelButton = (ImageButton) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();  // just dismiss the dialog
            }
        });

        // Ok button. Set up the onClick method.
        ImageButton okButton = (ImageButton) view.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Use the listener to send responses to the activity that
                // initiated this fragment. It's up to them to do something.
                mTrkptName = mNameEditText.getText().toString();
                // ClassCastException if the host does not implement Listener. The image is null
                // when no photo was chosen.
                Listener activity = (Listener) getActivity();
                activity.processTrackPoint(mTrkptName, mTrkptImage, mIndex);
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled camera or gallery pick leaves mTrkptImage unchanged, so the earlier photo is
        // kept.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA_IMAGE) {
                // Uses the path created before the camera was launched.
                mTrkptImage = mCamaraImage;  // saved full resolution file from camera from onClick
                Bitmap bitmap = TrackUtils.decodeAndRotateBitmap(mTrkptImage);
                if (bitmap != null)
                    mImageView.setImageBitmap(bitmap);
            } else if (requestCode == REQUEST_GALLERY_IMAGE) {
                // The gallery result is converted to a full file path, or null for a photo that
                // has no file.
                mTrkptImage = TrackUtils.getPhotoFromGallery(getActivity(), data);   // get saved file full path from media content provider
                Bitmap bitmap = TrackUtils.decodeAndRotateBitmap(mTrkptImage);
                if (bitmap != null)
                    mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
