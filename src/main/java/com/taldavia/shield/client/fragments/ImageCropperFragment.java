/*
 * Crops an image, given as a URI string, to a fixed square and hands the stored result back to the
 * listener. newInstance packs the URI and a request code into arguments, and onCreate reads them
 * back. onViewCreated loads the image into CropImageView with a fixed 20:20 ratio. Save stores the
 * cropped bitmap under the source's file name and reports it through onFragmentInteraction before
 * leaving. Cancel just leaves. The toolbar stays hidden from onStart until onStop.
 */
package com.taldavia.shield.client.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdador.android.GMBaseActivity;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.utils.ImageHelper;
import com.theartofdev.edmodo.cropper.CropImageView;

public class ImageCropperFragment extends BaseFragment {
    private static final String TAG = ImageCropperFragment.class.getSimpleName();

    private static final String PARAM_IMAGE_URI = "image_uri";
    private static final String PARAM_REQUEST_CODE = "request_code";

    /**
     * Keys under which the aspect ratio pair is saved in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";

    private CropImageView mCropImageView;
    private Uri mImageUri;
    private Button mCancelButton, mSaveButton;
    private int mRequestCode;

    /**
     * Instance variables for customizable attributes
     */
    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

    /* Default values */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 20;


    public static ImageCropperFragment newInstance(String uri, int requestCode) {
        ImageCropperFragment fragment = new ImageCropperFragment();
        Bundle args = new Bundle();
        args.putString(ImageCropperFragment.PARAM_IMAGE_URI, uri);
        args.putInt(ImageCropperFragment.PARAM_REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(ASPECT_RATIO_X, mAspectRatioX);
        savedInstanceState.putInt(ASPECT_RATIO_Y, mAspectRatioY);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
            mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // newInstance always puts a URI string, so parsing here relies on the fragment being
            // made through it.
            mImageUri = Uri.parse(args.getString(PARAM_IMAGE_URI));
            mRequestCode = args.getInt(ImageCropperFragment.PARAM_REQUEST_CODE);
        }
    }

    @Override
    public void onFragmentVisible() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_cropper, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCropImageView = (CropImageView) view.findViewById(R.id.cropImageViewCropper);
        mCancelButton = (Button) view.findViewById(R.id.buttonCancelCropper);
        mSaveButton = (Button) view.findViewById(R.id.buttonSaveCropper);

        mCropImageView.setImageUri(mImageUri);

        mCancelButton.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);
        // 20:20 is a 1:1 ratio, and with the fixed flag the crop frame stays square while the user
        // resizes it.
        mCropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
        mCropImageView.setFixedAspectRatio(true);
        // FIT_CENTER shows the whole image inside the view so any part of it can be cropped.
        mCropImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mCropImageView.buildDrawingCache(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The toolbar is hidden while the cropper is shown and restored in onStop.
        hideToolbar(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        showToolbar(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCancelCropper:
                // Cancel leaves without calling the listener, so the caller gets no result.
                mFragmentManager.popBackStack();
                break;
            case R.id.buttonSaveCropper:
                try {
                    // The file name comes from the source URI and the cropped bitmap is stored
                    // under it. The stored URI and name then go to the listener with code 2 and
                    // the caller's request code.
                    String fileName = ImageHelper.getFileName(mActivity, mImageUri);
                    final Uri selectedImageUri = ImageHelper.storeImage(mActivity, mCropImageView.getCroppedImage(), fileName);
                    mListener.onFragmentInteraction(2, mRequestCode, selectedImageUri, fileName);
                    // The fragment leaves only after storing and the callback succeed.
                    mFragmentManager.popBackStack();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    GMBaseActivity.showToast(mActivity.getApplicationContext(), getString(R.string.imagecropper_exception), Toast.LENGTH_LONG, true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy.");
    }
}
