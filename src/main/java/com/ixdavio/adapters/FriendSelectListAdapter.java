/*
 * Shows friends as rows with a checkbox and collects the keys of the checked ones in the public
 * users list. Each friend's receiveShare flag holds the choice. Binding a row copies the flag to
 * the checkbox and adds or removes the key. A checkbox click and a whole-row click both change the
 * flag, the box and the list together. As a result, users only covers friends whose rows were
 * bound or clicked.
 */
package com.ixdavio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixdavio.R;
import com.ixdavio.objects.Friend;

import java.util.ArrayList;
import java.util.List;

public class FriendSelectListAdapter extends ArrayAdapter<Friend> {

    private Context ctx;
    /**
     * Keys of the selected friends; the contains checks keep each key in the list at most once.
     */
    public ArrayList<String> users;
    public List<Friend> friends;


    public FriendSelectListAdapter(Context context, int resourceId) {
        this(context, resourceId, new ArrayList<Friend>());
    }

    public FriendSelectListAdapter(Context context, int resourceId, List<Friend> items) {
        super(context, resourceId, items);
        this.ctx = context;
        users = new ArrayList<>();
        // friends is the same list that was given to ArrayAdapter.
        friends = items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.item_friend_select, null);

        }

        final Friend friend = getItem(position);

        if (friend != null) {
            TextView name = v.findViewById(R.id.name);
            final CheckBox check = v.findViewById(R.id.check);

            if (friend.getPlacaTaxi() == null) {
                name.setText(friend.getName());
            } else {
                name.setText(friend.getName());
            }

            // By the time onClick runs, the checkbox has already toggled itself, so isChecked
            // gives the new state. Checked adds the key and sets receiveShare; unchecked removes
            // the key and clears receiveShare.
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!check.isChecked()) {
                        if (users.contains(friend.getKey())) {
                            users.remove(friend.getKey());
                            friend.setReceiveShare(false);
                        }
                    } else {
                        if (!users.contains(friend.getKey())) {
                            users.add(friend.getKey());
                            friend.setReceiveShare(true);
                        }
                    }
                }
            });

            // setChecked does not fire the checkbox's click listener, so the key list and
            // receiveShare are updated here directly.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (check.isChecked()) {
                        check.setChecked(false);
                        friend.setReceiveShare(false);

                        if (users.contains(friend.getKey()))
                            users.remove(friend.getKey());
                    } else {
                        check.setChecked(true);
                        friend.setReceiveShare(true);

                        if (!users.contains(friend.getKey()))
                            users.add(friend.getKey());
                    }
                }
            });

            // Runs on every bind, after the listeners are set, so a recycled checkbox shows this
            // friend's stored choice instead of the previous row's.
            if (friend.isReceiveShare()) {
                check.setChecked(true);
                if (!users.contains(friend.getKey())) {
                    users.add(friend.getKey());
                }
            } else {
                check.setChecked(false);

                if (users.contains(friend.getKey())) {
                    users.remove(friend.getKey());
                }
            }
        }
        return v;
    }
}
