package com.taldavia.shield.client.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.BaseFragment;
import com.taldavia.shield.client.fragments.ReportsFragment.Person;
import com.taldavia.shield.client.models.FriendContacts;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.requestbodies.BodySearchFriendRequest;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.Utils;
import com.taldavia.shield.client.views.SearchFriendCompletionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the e-mail addresses of the friends to add and sends them to the server, which sends a
 * friend request to each registered address and an invitation to the others. MainActivity shows
 * the result and refreshes the friends screen.
 */
public class AddFriendDialogFragment extends android.support.v4.app.DialogFragment {

    public static final String TAG = AddFriendDialogFragment.class.getSimpleName();

    private SearchFriendCompletionView mSearchView;

    public static AddFriendDialogFragment newInstance() {
        return new AddFriendDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_friend_dialog, null);
        mSearchView = (SearchFriendCompletionView) view.findViewById(R.id.searchAddFriend);

        // The send button gets its listener in onStart, so a wrong address keeps the dialog open.
        AlertDialog.Builder builder = BaseFragment.getAlertDialog(
                getActivity(),
                getString(R.string.add_friend_title),
                null,
                true,
                R.string.add_friend_send,
                null,
                R.string.cancel,
                null,
                null);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendFriendRequest();
                }
            });
        }
    }

    /**
     * Sends every address in the field, the text after the last chip included. The addresses,
     * joined, are the name MainActivity shows when the server names no friend in its reply.
     */
    private void sendFriendRequest() {
        mSearchView.performCompletion();

        List<FriendContacts> contacts = new ArrayList<>();
        StringBuilder displayName = new StringBuilder();
        for (Object object : mSearchView.getObjects()) {
            Person person = (Person) object;
            if (!Utils.isValidEmail(person.getEmail())) {
                mSearchView.setError(getString(R.string.email_invalid));
                return;
            }
            contacts.add(new FriendContacts(person.getEmail(), person.getName(), null));
            if (displayName.length() > 0) {
                displayName.append(", ");
            }
            displayName.append(person.getEmail());
        }

        if (contacts.isEmpty()) {
            mSearchView.setError(getString(R.string.no_email));
        } else if (!Utils.isNetworkAvailable(getActivity())) {
            Utils.showNoNetworkDialog(getActivity());
        } else {
            ServerRequests.searchFriend(getActivity(), new BodySearchFriendRequest(contacts, "true", "true"),
                    Constants.FRAGMENT_FRIENDS_SEARCH, displayName.toString());

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            dismiss();
        }
    }
}
