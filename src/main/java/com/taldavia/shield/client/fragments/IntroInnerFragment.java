/*
 * Shows one page of titled text: newInstance packs a position, header, title and content into
 * arguments, and onCreate reads them. The title and content views are filled in onViewCreated.
 * Their visibility can be set at any time: the setters store a flag that onViewCreated applies, or
 * update the view at once if it exists.
 */
package com.taldavia.shield.client.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavia.shield.client.R;

public class IntroInnerFragment extends BaseFragment {
    private static final String TAG = IntroInnerFragment.class.getSimpleName();

    private static final String KEY_POSITION = "position";
    private static final String KEY_HEADER = "header";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "content";

    private int mPosition;
    private String mHeader;
    private String mTitle;
    private String mContent;
    /**
     * Default to visible; the setters may change them before the view exists.
     */
    private boolean mIsTitleVisible = true;
    private boolean mIsContentVisible = true;

    private TextView mTextTitle;
    private TextView mTextContent;

    public IntroInnerFragment() {

    }

    public static IntroInnerFragment newInstance(int position, String header, String title, String content) {
        IntroInnerFragment fragment = new IntroInnerFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        args.putString(KEY_HEADER, header);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fields fall back to 0 and empty strings; if arguments exist but a
        // key is missing, getString gives null.
        mPosition = args != null ? args.getInt(KEY_POSITION) : 0;
        mHeader = args != null ? args.getString(KEY_HEADER) : "";
        mTitle = args != null ? args.getString(KEY_TITLE) : "";
        mContent = args != null ? args.getString(KEY_CONTENT) : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inner_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTextTitle = (TextView) view.findViewById(R.id.textTitleInnerIntro);
        mTextContent = (TextView) view.findViewById(R.id.textContentInnerInto);

        // Applies flags set before the view existed; INVISIBLE keeps the view's space so the
        // layout does not shift.
        mTextTitle.setVisibility(mIsTitleVisible ? View.VISIBLE : View.INVISIBLE);
        mTextContent.setVisibility(mIsContentVisible ? View.VISIBLE : View.INVISIBLE);

        mTextTitle.setText(mTitle);
        mTextContent.setText(mContent);
    }

    @Override
    protected void onFragmentVisible() {

    }

    /**
     * Returns the position given to newInstance, so callers can tell pages apart.
     */
    public int getPosition() {
        return mPosition;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The flag is stored so a view created later picks it up; the null check covers calls made
     * before onViewCreated.
     */
    public void setTitleVisible(boolean isVisible) {
        mIsTitleVisible = isVisible;
        if(mTextTitle != null) {
            mTextTitle.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setContentVisible(boolean isVisible) {
        // Same pattern as setTitleVisible, for the content text.
        mIsContentVisible = isVisible;
        if(mTextContent != null) {
            mTextContent.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
