/*
 * A chip layout that shows a clear icon while selected and puts the person's picture back when
 * deselected. It depends on SearchFriendCompletionView tagging it with an Integer index and
 * handing it the persons array. On deselect it reads the index, looks up the picture URL or falls
 * back to the default photo, then reloads and crops the image asynchronously.
 */
package com.taldavia.shield.client.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.ReportsFragment.Person;
import com.taldavia.shield.client.utils.ImageHelper;

public class TokenLayout extends LinearLayout {

    /**
     * With the empty default, any index is out of range, so deselecting before setPersons returns
     * early.
     */
    private Person[] mPersons = new Person[0];
    public static final String TAG = TokenLayout.class.getSimpleName();

    public TokenLayout(Context context) {
        super(context);
    }

    public TokenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TokenLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TokenLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setSelected(boolean sel) {
        // Calling super first updates the selected state before the listeners below check
        // isSelected.
        super.setSelected(sel);

        // The layout must contain a TextView with id nameToken; its left drawable is the only one
        // replaced.
        TextView v = (TextView) findViewById(R.id.nameToken);
        if (sel) {
            // Only the left slot is set; zeros clear the other three.
            v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clear_black_18dp, 0, 0, 0);
        } else {
            final int namePicHeight = (int) getResources().getDimension(R.dimen.token_picture_height);
            final int namePicWidth = (int) getResources().getDimension(R.dimen.token_picture_width);
            // The tag must be an Integer; a null or non-Integer tag throws here.
            int position = (int)getTag();
            String pic;
            // For example, index -1 for a person absent from the array returns early, so the clear
            // icon stays in place.
            if (position < 0 || position >= mPersons.length) return;
            pic =  mPersons[position].getPicUrl();
            final TextView tokenView = (TextView) findViewById(R.id.nameToken);

            if (mPersons[position].getPicUrl() != null && mPersons[position].getPicUrl().length() > 0) {
                // The picture is loaded again on each deselect and applied when the load finishes,
                // unless the chip is selected again by then.
                ImageLoader.getInstance().loadImage(pic, MainApplication.getDisplayImageLoaderOptions(getContext()), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Bitmap bitmap = ImageHelper.getCroppedBitmap(loadedImage, namePicWidth, namePicHeight);
                        Drawable tokenImage = new BitmapDrawable(getResources(), bitmap);
                        if (!isSelected()) tokenView.setCompoundDrawablesWithIntrinsicBounds(tokenImage, null, null, null);
                    }
                });
            }
            else {
                ImageLoader.getInstance().loadImage("assets://default_user_photo.png",
                        MainApplication.getDisplayImageLoaderOptions(getContext()), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                Bitmap bitmap = ImageHelper.getCroppedBitmap(loadedImage, namePicWidth, namePicHeight);
                                Drawable tokenImage = new BitmapDrawable(getResources(), bitmap);
                                if (!isSelected()) tokenView.setCompoundDrawablesWithIntrinsicBounds(tokenImage, null, null, null);
                            }
                        });
            }
        }
    }


    /**
     * The indexes stored in tags refer to this array, so it must be the same array the completion
     * view used.
     */
    public void setPersons(Person[] persons) {
        this.mPersons = persons;
    }
}
