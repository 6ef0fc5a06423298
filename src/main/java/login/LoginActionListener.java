package login;

/** Navigation between WrapperLoginActivity's screens, called by its fragments. */
public interface LoginActionListener {
    void goAccounts();

    void goEmail();

    void goCreateAccount();

    void goSignIn();

    void goRestore();

    void onExit();
}
