/*
 * Replaces the e-mail screen's buttons with a single restore button. A valid address from email(),
 * which also remembers it, starts Firebase's password reset request under the progress dialog.
 * done() then ends it with a message chosen from the outcome. The screen stays open after success,
 * unlike the create account screen.
 */
package login;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.fentaza.leositesbase_lib.R;

/** Restore password screen: Firebase sends the password reset e-mail to the given address. */
public class LoginRestoreFragment extends LoginEmailFragment {

    @Override
    protected int layout() {
        return R.layout.fragment_login_restore;
    }

    @Override
    protected int title() {
        return R.string.restorePassTittle;
    }

    @Override
    protected void bind(View view) {
        button(view, R.id.restoreBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or malformed address stops here with the field's error.
                String email = email();
                if (email == null) return;
                showProgress();
                // The listener is scoped to the activity, so it is dropped if the activity stops
                // first.
                FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            done(R.string.send_email_restore_pass);
                        } else if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                            done(R.string.login_invalid_user);
                        } else if (task.getException() instanceof FirebaseNetworkException) {
                            done(R.string.error_internet);
                        } else {
                            done(R.string.error_general);
                        }
                    }
                });
            }
        });
    }
}
