/*
 * Holds the shared flow of the login e-mail screens. onViewCreated styles the toolbar, fills the
 * e-mail field from the remembered address and then calls bind, which subclasses replace along
 * with layout() and title(). email() validates and remembers the address, showProgress and done
 * bracket a network request, and button applies the styling set through setAtributos. The host
 * activity must implement LoginActionListener, which the default bind uses to move to the sign-in
 * or create account screen.
 */
package login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.fentaza.leositesbase_lib.R;

import util.Utils;

/**
 * E-mail entry screen: keeps the e-mail for the next screens (Utils.setLoginEmail) and opens the
 * sign-in or the create account screen. Base of the create account and restore screens, which share
 * its styling (setAtributos), toolbar and e-mail field.
 */
public class LoginEmailFragment extends Fragment {
    /**
     * Text colour for every button styled through button().
     */
    protected int color = Color.BLACK;
    /**
     * Background resource for styled buttons; the default 0 leaves them with no background.
     */
    protected int backgroundResource = 0;
    /**
     * Used for the toolbar title and back arrow only when toolbarBlanco is set.
     */
    protected int accentColor = 0;
    protected boolean toolbarBlanco = false;
    protected LoginActionListener actionListener;
    protected TextInputEditText emailView;
    /**
     * Set by showProgress, then dismissed and cleared by done.
     */
    private ProgressDialog progressDialog;

    /**
     * Call before the view is created, as for LoginSignInFragment.
     */
    public void setAtributos(int color, int backgroundResource, int accentColor, boolean toolbarBlanco) {
        this.color = color;
        this.backgroundResource = backgroundResource;
        this.accentColor = accentColor;
        this.toolbarBlanco = toolbarBlanco;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement LoginActionListener, or this cast throws when the screen
        // attaches.
        actionListener = (LoginActionListener) activity;
    }

    protected int layout() {
        return R.layout.fragment_login_email;
    }

    protected int title() {
        return R.string.login_email_title;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each layout chosen through layout() must hold the toolbar, emailView and the button ids
        // its bind looks up.
        return inflater.inflate(layout(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(title());
        Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.ic_back);
        // With toolbarBlanco the title and arrow take the accent colour; otherwise both are white.
        int tint = toolbarBlanco ? accentColor : Color.WHITE;
        toolbar.setTitleTextColor(tint);
        DrawableCompat.setTint(d, tint);
        toolbar.setNavigationIcon(d);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        emailView = view.findViewById(R.id.emailView);
        // Prefills the address kept by an earlier login screen, so an e-mail typed on one screen
        // appears on the next.
        if (Utils.getLoginEmail(getActivity()) != null) {
            emailView.setText(Utils.getLoginEmail(getActivity()));
        }
        // bind runs last, so a subclass's bind can already use emailView.
        bind(view);
    }

    protected void bind(View view) {
        button(view, R.id.buttonSignIn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // email() remembers a valid address before the sign-in screen opens; an invalid
                // one shows the field error and nothing opens.
                if (email() != null) actionListener.goSignIn();
            }
        });
        button(view, R.id.createAccount, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembered unchecked, even when empty, so the create screen starts with whatever
                // was typed; that screen validates on its own button.
                Utils.setLoginEmail(getActivity(), emailView.getText().toString().trim());
                actionListener.goCreateAccount();
            }
        });
    }

    protected void button(View view, int id, View.OnClickListener listener) {
        Button button = view.findViewById(id);
        // A resource id of 0 removes the background, which is the case when setAtributos was never
        // called.
        button.setBackgroundResource(backgroundResource);
        button.setTextColor(color);
        button.setOnClickListener(listener);
    }

    /**
     * The e-mail of the field, kept for the next screens; null, with the field's error, when empty
     * or badly formed.
     */
    protected String email() {
        String email = emailView.getText().toString().trim();
        // Empty is checked first, so a blank field gets its own message rather than the format
        // one.
        if (email.isEmpty()) {
            emailView.setError(getString(R.string.error_empty_email));
            return null;
        } else if (!Utils.isValidEmail(email)) {
            emailView.setError(getString(R.string.error_invalidate_email));
            return null;
        }
        // Only a valid address is remembered.
        Utils.setLoginEmail(getActivity(), email);
        return email;
    }

    protected void showProgress() {
        Utils.hideKeyboard(getActivity());
        // The dialog is indeterminate and can be cancelled by the user; the keyboard is hidden
        // first.
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.com_facebook_loading), true, true);
    }

    /**
     * Hides the progress and, while the screen is attached, shows the message.
     */
    protected void done(int message) {
        // When the screen is detached, no toast is shown and the dialog is not dismissed here; the
        // field is cleared either way.
        if (isAdded()) {
            if (progressDialog != null) progressDialog.dismiss();
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
        progressDialog = null;
    }
}
