/*
 * A token-completion text field that renders each chosen Person as a chip. Each chip shows the
 * person's name, and their picture is loaded asynchronously through Universal Image Loader,
 * cropped to the token picture size and set as the text's left drawable. When the URL is null or
 * empty, a bundled default photo is used. Each chip also receives the array passed to setPersons,
 * so TokenLayout can restore the picture after the chip is deselected. That array should be set
 * before chips are built, because the index is computed when the chip is created.
 */
package com.taldavia.shield.client.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.ReportsFragment.Person;
import com.taldavia.shield.client.utils.ImageHelper;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.Arrays;

public class SearchFriendCompletionView extends TokenCompleteTextView {



    /**
     * Starts empty, so every lookup yields -1 until setPersons is called; setPersons may also
     * store null, which the tag step guards against.
     */
    private Person[] mPersons = new Person[0];
    public SearchFriendCompletionView(Context context) {
        super(context);
    }
    public SearchFriendCompletionView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object object) {

        // Only Person objects are expected here; any other type fails this cast with a
        // ClassCastException.
        Person person = (Person) object;

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing false keeps the inflated view unattached; the parent only supplies layout
        // parameters.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.layout_token, (ViewGroup) getParent(), false);
        final TextView tokenView = (TextView) view.findViewById(R.id.nameToken);
        // getDimension returns pixels as a float, and the cast drops the fraction.
        final int namePicHeight = (int) getResources().getDimension(R.dimen.token_picture_height);
        final int namePicWidth = (int) getResources().getDimension(R.dimen.token_picture_width);
        tokenView.setText(person.getName());

        // Both a null URL and an empty string fall through to the default photo branch.
        if (person.getPicUrl() != null && person.getPicUrl().length() > 0) {
            ImageLoader.getInstance().loadImage(person.getPicUrl(), MainApplication.getDisplayImageLoaderOptions(getContext()), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Runs when the load finishes, after the chip has been returned and possibly
                    // shown, which is why the TextView and sizes are captured as finals.
                    Bitmap bitmap = ImageHelper.getCroppedBitmap(loadedImage, namePicWidth, namePicHeight);
                    Drawable tokenImage = new BitmapDrawable(getResources(), bitmap);
                    tokenView.setCompoundDrawablesWithIntrinsicBounds(tokenImage, null, null, null);
                }
            });
        }
        else {
            // Same crop and placement as above, so chips without a picture stay the same size as
            // the others.
            ImageLoader.getInstance().loadImage("assets://default_user_photo.png",
                    MainApplication.getDisplayImageLoaderOptions(getContext()), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            Bitmap bitmap = ImageHelper.getCroppedBitmap(loadedImage, namePicWidth, namePicHeight);
                            Drawable tokenImage = new BitmapDrawable(getResources(), bitmap);
                            tokenView.setCompoundDrawablesWithIntrinsicBounds(tokenImage, null, null, null);
                        }
                    });
        }
        // The tag holds the person's index in mPersons, read back by TokenLayout
        view.setTag(mPersons != null ? Arrays.asList(mPersons).indexOf(object) : -1);
        ((TokenLayout) view).setPersons(mPersons);
        return view;
    }

    @Override
    protected Person defaultObject(String completionText) {

        //Allow you to make new tokens ot of things that were never in the completions list
        int index = completionText.indexOf('@');
        if (index == -1) {
            return new Person(completionText, completionText.replace(" ", "") + "@example.com",null);
        } else {
            return new Person(completionText.substring(0,index), completionText, null);
        }
    }

    /**
     * Chips created before this call keep the index and array they were given.
     */
    public void setPersons(Person[] persons) {
        this.mPersons = persons;
    }

}
