/*
 * Fragment that lists the signed-in user's friends, shares an invitation and opens a map screen
 * for a tapped friend. In onViewCreated it registers itself in four static listener fields of
 * FirebaseManager. It then shows the invite dialog for a pending uid, asks FirebaseManager to
 * check for new friends, or prompts for sign-in. A load opens the progress dialog, clears items
 * and requests the friend list. onFriendList records the count and requests each friend by uid,
 * and each onFriend adds one friend until the count is reached, which closes the progress dialog.
 * Field updates go to the adapter, and onDestroy clears the static listeners.
 */
package com.ixdavio.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.ixdavio.R;
import com.ixdavio.adapters.FriendListAdapter;
import com.ixdavio.db.FirebaseManager;
import com.ixdavio.db.FirebaseManagerCheckNewFriendsListener;
import com.ixdavio.db.FirebaseManagerFriendListener;
import com.ixdavio.db.FirebaseManagerFriendsListener;
import com.ixdavio.db.FirebaseManagerUpdateFriendListener;
import com.ixdavio.objects.Friend;

import java.util.ArrayList;

import objects.PreferenceLeositesManager;

public class BaseFriendsFragment extends Fragment implements
        FirebaseManagerFriendListener,
        FirebaseManagerFriendsListener,
        FirebaseManagerUpdateFriendListener,
        FirebaseManagerCheckNewFriendsListener {

    private ListView listView;
    private FriendListAdapter adapter;
    /**
     * Friends in arrival order; duplicates are filtered with contains(), so this depends on
     * Friend's equals.
     */
    private ArrayList<Friend> items;
    private Button button;
    /**
     * Null whenever no dialog is tracked; openProgress creates one only when this is null, so
     * repeated loads share one dialog.
     */
    private ProgressDialog progressDialog;

    private static final String TAG = "BaseFriendsFragment";

    /**
     * A non-null uid shows the invite dialog on first display. The two classes go in the
     * arguments, so a fragment rebuilt from its arguments alone has them again; onViewCreated
     * reads them back.
     */
    public static BaseFriendsFragment newInstance(String uid, String name, boolean isFragment, Class<?> mapSharedClass, Class<?> signInClass) {
        Bundle args = new Bundle();
        args.putString("UID", uid);
        args.putString("NAME", name);
        args.putBoolean("Is_Fragment",isFragment);
        args.putSerializable("MAP_SHARED_CLASS", mapSharedClass);
        args.putSerializable("SIGN_IN_CLASS", signInClass);
        BaseFriendsFragment fragment = new BaseFriendsFragment();
        fragment.setArguments(args);
        // The instance survives configuration changes, so fields such as alertDisplay keep their
        // values while the view is recreated.
        fragment.setRetainInstance(true);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    /**
     * Read from the arguments in onViewCreated; they are the targets of the sign-in and map
     * intents.
     */
    private Class<?> signInClass, mapSharedClass;

    /**
     * Child count of the latest friend-list snapshot; onFriend compares items.size() against it.
     */
    private long totalFriends;
    private PreferenceLeositesManager pmm;
    /**
     * Because the instance is retained, the sign-in prompt shows at most once per fragment
     * instance, even across view recreation.
     */
    private boolean alertDisplay = true;
    /**
     * When false, cancelling the sign-in prompt finishes the host activity.
     */
    private boolean isFragment = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain the listView and addFriends ids looked up in onViewCreated.
        return inflater.inflate(R.layout.fragment_friends_base, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These fields are static, so only the fragment whose view was created last receives
        // callbacks; onDestroy nulls them again.
        FirebaseManager.friendListener = this;
        FirebaseManager.friendsListener = this;
        FirebaseManager.updateFriendListener = this;
        FirebaseManager.checkNewFriendsListener = this;

        pmm = new PreferenceLeositesManager(getActivity());
        items = new ArrayList<>();

        listView = view.findViewById(R.id.listView);
        button = view.findViewById(R.id.addFriends);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pmm.isAuthenticated()) {
                    String id = "friend.send.invitation";
                    // The string is looked up by name at runtime, and getString throws
                    // Resources.NotFoundException if it is missing. Format arguments are the name,
                    // the Firebase user ID and the URL-encoded name; for example, "A B" becomes
                    // "A%20B".
                    String text = String.format(getString(getResources().getIdentifier(id, "string", getActivity().getPackageName())), pmm.getName(), pmm.getFirebaseUserID(), Uri.encode(pmm.getName()));
                    Log.e(TAG, text);
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Taximetro GPS");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_by)));
                } else {
                    dialogSignIn();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // adapter is assigned in onFriend or onFriendList, so taps can only reach here
                // once the list has been filled.
                final Friend friend = adapter.getItem(position);
                if (friend != null) {
                    Intent intent = new Intent(getActivity(), mapSharedClass);
                    intent.putExtra("uid", friend.getKey());
                    intent.putExtra("name", friend.getName());
                    intent.putExtra("placa", friend.getPlacaTaxi());
                    intent.putExtra("note", friend.getNote());
                    intent.putExtra("latitude", friend.getLatitude());
                    intent.putExtra("longitude", friend.getLongitude());
                    intent.putExtra("shared", friend.isShared());
                    startActivity(intent);
                }
            }
        });

        // Assumes the fragment came from newInstance; without arguments, getArguments() returns
        // null and these calls throw.
        isFragment = getArguments().getBoolean("Is_Fragment");
        mapSharedClass = (Class<?>) getArguments().getSerializable("MAP_SHARED_CLASS");
        signInClass = (Class<?>) getArguments().getSerializable("SIGN_IN_CLASS");

        if (pmm.isAuthenticated()) {
            // A non-null UID means an invite is pending; both dialog buttons null it, so a later
            // view recreation does not show the invite again.
            if (getArguments().getString("UID") != null) {
                dialog(getArguments().getString("UID"), getArguments().getString("NAME"));
            } else {
                FirebaseManager.checkNewFriends();
                items.clear();
            }
        } else {
            // alertDisplay is set to false right after the prompt, so it is not shown again for
            // this instance.
            if (alertDisplay) {
                dialogSignIn();
                alertDisplay = false;
            }
        }
    }

    @Override
    public void onFriend(Friend friend) {
        // A friend already listed is not re-added or re-subscribed, but the completion check below
        // still runs. Each new friend is subscribed by uid, and the adapter is rebuilt over the
        // whole list.
        if (!items.contains(friend)) {
            items.add(friend);
            FirebaseManager.changesUserByUID(friend.getKey());
            adapter = new FriendListAdapter(getActivity(), R.layout.item_friend, items);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
        }
        // With totalFriends 3, the dialog closes when the third distinct friend arrives; a
        // repeated friend does not raise the size.
        if (items.size() >= totalFriends) {
            closeProgress();
        }
    }

    @Override
    public void onFriendList(DataSnapshot dataSnapshot) {
        // Stored before any per-friend request so that onFriend has a target to compare against.
        totalFriends = dataSnapshot.getChildrenCount();
        if (totalFriends > 0) {
            for (DataSnapshot d : dataSnapshot.getChildren()) {
                FirebaseManager.getUserByUID(d.getKey());
            }
        } else { //No tiene amigos ningun usuario
            // No getUserByUID request is made in this branch, so the progress dialog is closed
            // here and the empty list is hidden.
            items.clear();
            adapter = new FriendListAdapter(getActivity(), R.layout.item_friend, items);
            listView.setAdapter(adapter);
            listView.setVisibility(View.GONE);
            closeProgress();
        }
    }

    @Override
    public void onDeleteFriend() {
        // Same loading sequence as onCheckNewFriends: show progress, clear items, then request the
        // list again.
        openProgress();
        items.clear();
        FirebaseManager.getListFriends();
    }

    @Override
    public void onCancel() {
        closeProgress();
    }

    @Override
    public void onFriendConnect(String uid, boolean con) {
        // Update callbacks delegate by uid to whichever adapter onFriend or onFriendList assigned
        // last.
        adapter.updateFriendShare(uid, con);
    }

    @Override
    public void onFriendTaxi(String uid, String taxi) {
        adapter.updateFriendPlacaTaxi(uid, taxi);
    }

    @Override
    public void onFriendLatitude(String uid, double latitude) {
        adapter.updateFriendLatitude(uid, latitude);
    }

    @Override
    public void onFriendLongitude(String uid, double longitude) {
        adapter.updateFriendLongitude(uid, longitude);
    }

    @Override
    public void onFriendsSharing(String uid, String sharing) {
        adapter.updateFriendUsersShare(uid, sharing);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy----------------------------------------------------");
        // Nulling the static fields stops FirebaseManager from calling into this destroyed
        // fragment.
        FirebaseManager.friendListener = null;
        FirebaseManager.friendsListener = null;
        FirebaseManager.updateFriendListener = null;
        FirebaseManager.checkNewFriendsListener = null;
        super.onDestroy();
    }

    /**
     * Cannot be dismissed without choosing. Both buttons clear the pending UID and NAME and reload
     * the list; only OK calls addFriend first.
     */
    public void dialog(final String uid, String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("");
        builder.setCancelable(false);
        String id = "dialog.invite.friend.description";
        builder.setMessage(String.format(getString(getResources().getIdentifier(id, "string", getActivity().getPackageName())), name));
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The friend is added before the list is requested.
                FirebaseManager.addFriend(uid);
                openProgress();
                FirebaseManager.getListFriends();
                items.clear();
                getArguments().putString("UID", null);
                getArguments().putString("NAME", null);
            }
        });
        builder.setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getArguments().putString("UID", null);
                getArguments().putString("NAME", null);
                openProgress();
                FirebaseManager.getListFriends();
                items.clear();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The positive button opens signInClass with LOGGED set to 0.
     */
    public void dialogSignIn() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_signIn_title);
        builder.setMessage(R.string.dialog_signIn_message);
        builder.setPositiveButton(R.string.button_signIn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), signInClass);
                intent.putExtra("LOGGED", 0);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getArguments().putString("UID", null);
                getArguments().putString("NAME", null);
                // isFragment false means this fragment is the whole screen, so cancelling leaves
                // it.
                if (!isFragment) {
                    getActivity().finish();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void openProgress() {
        // getString throws IllegalStateException when the fragment is not attached to a context;
        // that case is ignored and no dialog is shown.
        try {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.friend_search_title), getString(R.string.friend_search_message), true);
                // Back can dismiss the dialog, but progressDialog stays non-null, so later
                // openProgress calls show nothing until closeProgress runs.
                progressDialog.setCancelable(true);
            }
        } catch (IllegalStateException ignored) {

        }
    }

    /**
     * Safe to call repeatedly; after the first call the field is null and later calls do nothing.
     */
    public void closeProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onCheckNewFriends() {
        openProgress();
        FirebaseManager.getListFriends();
        items.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Deliberately saves no state.
    }
}
