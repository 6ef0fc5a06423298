/*
 * Shows a list of Friend rows, each with a name, a colored status dot and a delete button. The
 * adapter keeps the same list it hands to ArrayAdapter. The update methods change a Friend in
 * place, found by key, and then call notifyDataSetChanged so that getView redraws. getView picks
 * the dot color from the friend's userShare JSON and shared flag. The delete button opens a
 * confirmation dialog that asks FirebaseManager to delete the friend by key.
 */
package com.ixdavio.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixdavio.R;
import com.ixdavio.db.FirebaseManager;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.objects.Friend;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FriendListAdapter extends ArrayAdapter<Friend> {

    private Context ctx;
    private List<Friend> items;


    /**
     * Starts with a new empty list, so rows appear only once friends are added to it.
     */
    public FriendListAdapter(Context context, int resourceId) {
        this(context, resourceId, new ArrayList<Friend>());
    }

    /**
     * items is kept as well as passed to super, so the update methods walk the very list the
     * adapter draws from.
     */
    public FriendListAdapter(Context context, int resourceId, List<Friend> items) {
        super(context, resourceId, items);
        this.ctx = context;
        this.items = items;
    }

    /**
     * Sets the flag on the first friend whose key matches, then refreshes. A null key or no match
     * changes nothing but still triggers a redraw. The other update methods below follow the same
     * pattern for their own field.
     */
    public void updateFriendShare(String key, boolean share) {
        if (key != null) {
            for (Friend friend: items) {
                if (friend.getKey().equals(key)) {
                    friend.setShared(share);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void updateFriendPlacaTaxi(String key, String placa) {
        if (key != null) {
            for (Friend friend: items) {
                if (friend.getKey().equals(key)) {
                    friend.setPlacaTaxi(placa);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void updateFriendLatitude(String key, double latitude) {
        if (key != null) {
            for (Friend friend: items) {
                if (friend.getKey().equals(key)) {
                    friend.setLatitude(latitude);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void updateFriendLongitude(String key, double longitude) {
        if (key != null) {
            for (Friend friend: items) {
                if (friend.getKey().equals(key)) {
                    friend.setLongitude(longitude);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void updateFriendUsersShare(String key, String users) {
        if (key != null) {
            for (Friend friend: items) {
                if (friend.getKey().equals(key)) {
                    friend.setUserShare(users);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A new row is inflated only when there is no recycled view. A reused view keeps its old
        // text and listeners, so the code below resets the name, the dot and the delete handler on
        // every bind.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.item_friend, null);

        }

        final Friend friend = getItem(position);

        if (friend != null) {
            final View status = v.findViewById(R.id.status);
            TextView name = v.findViewById(R.id.name);
            ImageView delete = v.findViewById(R.id.deleteFriend);

            // The dot is green only when userShare is a non-empty JSON string array that contains
            // this device's Firebase user ID and the friend is shared; every other case gives red.
            // Example: userShare ["a","b"] with user ID "b" and isShared true gives green, the
            // same with isShared false gives red, and null or "" gives red.
            if (friend.getUserShare() != null && !friend.getUserShare().equals("")) {
                // TypeToken keeps the generic ArrayList<String> type, so Gson builds a list of
                // strings.
                Type listType = new TypeToken<ArrayList<String>>() {}.getType();
                List<String> users = new Gson().fromJson(friend.getUserShare(), listType);
                if (users.contains(PreferencesTaxiMetro.getFirebaseUserID())) {
                    if (friend.isShared()) {
                        status.setBackgroundResource(R.drawable.circle_green);
                    } else {
                        status.setBackgroundResource(R.drawable.circle_red);
                    }

                    name.setText(friend.getName());
                } else {
                    name.setText(friend.getName());
                    status.setBackgroundResource(R.drawable.circle_red);
                }
            } else {
                name.setText(friend.getName());
                status.setBackgroundResource(R.drawable.circle_red);
            }


            // Set on every bind so that a recycled row deletes the friend it now shows, not the
            // one it showed before.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogDelete(friend);
                }
            });

        }
        return v;
    }

    /**
     * Deletion happens only on the positive button, through FirebaseManager by friend key. This
     * method does not remove the row from the adapter's list.
     */
    public void dialogDelete(final Friend friend) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_delete_friend_title);
        builder.setMessage(R.string.dialog_delete_friend_description);
        builder.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FirebaseManager.deleteFriend(friend.getKey());
            }
        });
        // The cancel handler is empty; the dialog button still dismisses the dialog.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }
}
