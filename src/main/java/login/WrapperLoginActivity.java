/*
 * Shows one login screen at a time in R.id.container and switches screens when a fragment calls a
 * LoginActionListener method. Each switch builds a new fragment, passes it the stored styling (the
 * accounts screen gets only the package name) and records its tag. onBackPressed uses that tag:
 * the email screen returns to accounts; create-account, sign-in and restore return to email; and
 * accounts closes the activity after clearing the saved login email.
 */
package login;

import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.fentaza.leositesbase_lib.R;

import util.Utils;

/**
 * Hosts the login screens in R.id.container. currentTag records which screen is shown so that
 * onBackPressed can route to its parent.
 */
public class WrapperLoginActivity extends AppCompatActivity implements LoginActionListener {
    /**
     * Styling handed to every fragment created later; the first accounts screen from onCreate uses
     * these defaults.
     */
    private int color = Color.BLACK;
    private int backgroundResource = 0;
    private String packageNombre = "";
    private boolean toolbarBlanco;
    private int accentColor = 0;

    private String currentTag = "LoginAccountsFragment";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrapper_content);

        changeAccountsFragment();
    }

    /**
     * Only affects fragments created after this call; the screen already shown keeps its old
     * styling.
     */
    public void setAtributos(int color, int backgroundResource, String packageNombre, int accentColor, boolean toolbarBlanco) {
        this.color = color;
        this.backgroundResource = backgroundResource;
        this.packageNombre = packageNombre;
        this.toolbarBlanco = toolbarBlanco;
        this.accentColor = accentColor;
    }

    @Override
    public void goAccounts() {
        changeAccountsFragment();
    }

    @Override
    public void goEmail() {
        changeEmailFragment();
    }

    @Override
    public void goCreateAccount() {
        changeCreateAccountFragment();
    }

    @Override
    public void goSignIn() {
        signInFragment();
    }

    @Override
    public void goRestore() {
        recoverFragment();
    }

    @Override
    public void onExit() {
        // Clears the saved email and leaves through the default back handling, skipping the tag
        // routing.
        Utils.setLoginEmail(this, null);
        super.onBackPressed();
    }

    private void recoverFragment() {
        LoginRestoreFragment loginRestoreFragment = new LoginRestoreFragment();
        loginRestoreFragment.setAtributos(color, backgroundResource, accentColor, toolbarBlanco);
        currentTag = "LoginRestoreFragment";
        // Each screen switch is a replace without a back stack entry, so onBackPressed's routing
        // is the only back navigation. commitAllowingStateLoss lets the switch happen even after
        // the activity's state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, loginRestoreFragment).commitAllowingStateLoss();
    }

    private void signInFragment() {
        LoginSignInFragment loginSignInFragment = new LoginSignInFragment();
        loginSignInFragment.setAtributos(color, backgroundResource, accentColor, toolbarBlanco);
        currentTag = "LoginSignInFragment";
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, loginSignInFragment).commitAllowingStateLoss();
    }

    private void changeAccountsFragment() {
        LoginAccountsFragment loginAccountsFragment = new LoginAccountsFragment();
        loginAccountsFragment.packageName(packageNombre);
        currentTag = "LoginAccountsFragment";
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, loginAccountsFragment).commitAllowingStateLoss();
    }

    private void changeEmailFragment() {
        LoginEmailFragment loginEmailFragment = new LoginEmailFragment();
        loginEmailFragment.setAtributos(color, backgroundResource, accentColor, toolbarBlanco);
        currentTag = "LoginEmailFragment";
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, loginEmailFragment).commitAllowingStateLoss();
    }

    private void changeCreateAccountFragment() {
        LoginCreateAccountFragment loginCreateAccountFragment = new LoginCreateAccountFragment();
        loginCreateAccountFragment.setAtributos(color, backgroundResource, accentColor, toolbarBlanco);
        currentTag = "LoginCreateAccountFragment";
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, loginCreateAccountFragment).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Only the accounts screen exits the activity; any other tag is mapped to its parent
        // screen.
        if (currentTag.equals("LoginAccountsFragment")) {
            Utils.setLoginEmail(this, null);
            super.onBackPressed();
        } else {
            // A tag with no case here makes back do nothing.
            switch (currentTag) {
                case "LoginEmailFragment":
                    changeAccountsFragment();
                    break;
                case "LoginCreateAccountFragment":
                case "LoginSignInFragment":
                case "LoginRestoreFragment":
                    changeEmailFragment();
                    break;
            }
        }
    }
}
