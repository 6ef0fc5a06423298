package objects;

/** The signed-in account that the login code hands to its host. */
public class AccountUser {
    public String userId;
    public String fullName;
    public String email;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
