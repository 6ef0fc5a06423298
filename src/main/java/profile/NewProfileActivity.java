/*
 * Builds the profile screen in onCreate from stored values: the photo from PreferencesTaxiMetro,
 * the name through PreferenceLeositesManager and the e-mail straight from the default preferences'
 * email key. A tap on the name opens an edit dialog that stores a non-empty name, updates the view
 * and then tells the listener. The logout button only forwards to the listener. The listener and
 * the button styling must both be set before onCreate runs.
 */
package profile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fentaza.leositesbase_lib.R;
import com.ixdavio.helpers.PreferencesTaxiMetro;

import de.hdodenhof.circleimageview.CircleImageView;
import objects.PreferenceLeositesManager;

/**
 * Profile screen of the signed-in user: photo (or the placeholder), name and e-mail from the
 * default preferences. Tapping the name changes it; the logout button asks the listener. The
 * row wrapperType (iconTypeView, typeView) stays hidden for a subclass to fill.
 */
public class NewProfileActivity extends AppCompatActivity {
    /**
     * Public so the host can set it; while it is null, name changes are still stored and logout
     * does nothing.
     */
    public ProfileActionListener listener;
    private int color = Color.BLACK;
    /**
     * The default 0 keeps the layout's own background on the logout button.
     */
    private int backgroundResource = 0;

    /**
     * Styles the logout button; call before super.onCreate.
     */
    public void setAtributo(int color, int backgroundResource) {
        this.color = color;
        this.backgroundResource = backgroundResource;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without a stored photo, the layout's placeholder stays.
        Bitmap photo = new PreferencesTaxiMetro(this).getImageUser();
        if (photo != null) ((CircleImageView) findViewById(R.id.circle_image)).setImageBitmap(photo);
        final TextView nameView = findViewById(R.id.name);
        final PreferenceLeositesManager pmm = new PreferenceLeositesManager(this);
        nameView.setText(pmm.getName());
        ((TextView) findViewById(R.id.email)).setText(PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""));
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefilled with the stored name rather than the view's text.
                final EditText edit = new EditText(NewProfileActivity.this);
                edit.setText(pmm.getName());
                final AlertDialog dialog = new AlertDialog.Builder(NewProfileActivity.this).setTitle(R.string.profile_change_name).setView(edit)
                        .setPositiveButton(R.string.button_ok, null).setNegativeButton(R.string.button_cancel, null).show();
                // Set after show() so an empty name keeps the dialog open.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        // Trimmed, so a name of only spaces counts as empty and the dialog stays
                        // open.
                        String name = edit.getText().toString().trim();
                        if (name.isEmpty()) {
                            Toast.makeText(NewProfileActivity.this, R.string.message_empty, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Stored before the listener runs, so changeName can read the new value
                        // from the preferences.
                        pmm.setName(name);
                        nameView.setText(name);
                        if (listener != null) listener.changeName();
                        dialog.dismiss();
                    }
                });
            }
        });
        Button logout = findViewById(R.id.logoutButton);
        // Only a non-zero resource replaces the layout background; the text colour is applied
        // either way, black by default.
        if (backgroundResource != 0) logout.setBackgroundResource(backgroundResource);
        logout.setTextColor(color);
        // The listener confirms before logging out.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onLogout();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts as back.
        onBackPressed();
        return true;
    }
}
