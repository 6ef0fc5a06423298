package login;

import objects.AccountUser;

/** Told by the login screens when a sign-in is done and its preferences are written. */
public interface LoginCompleteListener {
    void getAllData(AccountUser user);
}
