/*
 * Shows one page with an animated image, a title and a feature text, all taken from the Bundle
 * passed to newInstance. The three values are read in onCreate and written back in
 * onSaveInstanceState, so a recreated fragment reads them from saved state. They are bound to the
 * views in onViewCreated, and the frame animation runs between onResume and onPause.
 */
package com.obbemex.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbemex.promotionboard.R;

public class AnimatedImageFragment extends Fragment {

    /**
     * Bundle keys used by callers of newInstance and reused for saved state.
     */
    public static final String KEY_ID = "resource_id";
    public static final String KEY_TITLE = "resource_title";
    public static final String KEY_FEATURE_TEXT = "resource_feature_text";

    private int imgResId;
    private String title;
    private String featureText;

    private ImageView mImage;
    private TextView mTitle;
    private TextView mFeatureText;

    private AnimationDrawable mImageAnimation;

    /**
     * Callers fill the Bundle using the KEY_ constants.
     */
    public static AnimatedImageFragment newInstance(Bundle bundle) {
        AnimatedImageFragment fragment = new AnimatedImageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle;
        // Saved state takes precedence over arguments; both sources use the same keys.
        if (savedInstanceState == null) {
            bundle = getArguments();
        } else {
            bundle = savedInstanceState;
        }
        // A missing key yields 0 for the image resource and null for the strings.
        imgResId = bundle.getInt(KEY_ID);
        title = bundle.getString(KEY_TITLE);
        featureText = bundle.getString(KEY_FEATURE_TEXT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_ID, imgResId);
        outState.putString(KEY_TITLE, title);
        outState.putString(KEY_FEATURE_TEXT, featureText);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.standard_screen, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shortcuts.
        mImage = (ImageView) view.findViewById(R.id.image);
        mTitle = (TextView) view.findViewById(R.id.title);
        mFeatureText = (TextView) view.findViewById(R.id.feature_text);

        mImage.setImageResource(imgResId);
        // The cast requires the resource to be an animation drawable; any other drawable throws
        // ClassCastException here.
        mImageAnimation = (AnimationDrawable) mImage.getDrawable();

        mTitle.setText(title);
        mFeatureText.setText(featureText);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the animation each time the fragment becomes visible; onPause stops it again.
        mImageAnimation.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only an animation that exists and is running gets stopped.
        if ((mImageAnimation != null) && (mImageAnimation.isRunning())) {
            mImageAnimation.stop();
        }
    }

}
