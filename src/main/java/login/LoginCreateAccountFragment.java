/*
 * Reuses the e-mail screen's toolbar, e-mail field and styled buttons, with its own layout, title
 * and button wiring. A tap checks the e-mail through email(), which also remembers it, then checks
 * the password length and shows the progress. It then asks Firebase to create the account, and the
 * completion callback ends the progress through done() with a message chosen from the result.
 */
package login;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.fentaza.leositesbase_lib.R;

/**
 * Create account screen: creates the e-mail/password account in Firebase, sends the verification
 * e-mail and returns to the e-mail screen, whose sign-in accepts the account once verified.
 */
public class LoginCreateAccountFragment extends LoginEmailFragment {

    @Override
    protected int layout() {
        return R.layout.fragment_login_create_account;
    }

    @Override
    protected int title() {
        return R.string.login_create_account;
    }

    @Override
    protected void bind(View view) {
        TextInputEditText passwordView = view.findViewById(R.id.passwordView);
        // Overriding bind drops the base screen's sign-in and create buttons, so only this create
        // button is wired.
        button(view, R.id.createAccount, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = email();
                if (email == null) return;
                // At least seven characters: a six-character password stops here with the field's
                // error, and no request is made.
                if (passwordView.getText().length() < 7) {
                    passwordView.setError(getString(R.string.error_short_pass));
                    return;
                }
                showProgress();
                FirebaseAuth auth = FirebaseAuth.getInstance();
                auth.createUserWithEmailAndPassword(email, passwordView.getText().toString())
                        .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // The verification mail is sent without waiting for its
                                    // result, and the success message follows at once.
                                    task.getResult().getUser().sendEmailVerification();
                                    done(R.string.send_email_verify);
                                    // The callback can arrive after the screen is detached, when
                                    // getActivity() would be null; going back returns to the
                                    // e-mail screen.
                                    if (isAdded()) getActivity().onBackPressed();
                                } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                                    done(R.string.error_account_register2);
                                } else if (task.getException() instanceof FirebaseNetworkException) {
                                    done(R.string.error_internet);
                                } else {
                                    done(R.string.error_general_register);
                                }
                            }
                        });
            }
        });
    }
}
