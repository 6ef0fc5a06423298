package profile;

/** What the profile screen hands to the app: a name change already stored, and the logout request. */
public interface ProfileActionListener {
    void changeName();

    void onLogout();
}
