/*
 * Login screen that, once the wrapper reports a signed-in account, pulls the user's settings and
 * reconciles speedometer history between the local database and Firebase. getAllData starts the
 * requests and a progress dialog. checkHistory answers through onCheckHistory, which downloads,
 * uploads or asks the user which copy to keep before the screen finishes.
 */
package com.ixrivik.speedometer.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.ixrivik.speedometer.R;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.db.FirebaseManager;
import com.ixdavio.db.FirebaseManagerCheckHistoryListener;

import java.util.Map;

import login.LoginCompleteListener;
import login.WrapperLoginActivity;

import objects.AccountUser;

public class NewLoginActivity extends WrapperLoginActivity implements LoginCompleteListener, FirebaseManagerCheckHistoryListener {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The styling is passed before super.onCreate, so it is set before the wrapper's own
        // onCreate runs.
        setAtributos(Color.BLACK, R.drawable.button_yellow, "",ContextCompat.getColor(this,R.color.colorAccent),false);
        super.onCreate(savedInstanceState);
        // Static listener that receives the result of checkHistory; onDestroy clears it.
        FirebaseManager.checkHistoryListener = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (FirebaseManager.checkHistoryListener == this)
            FirebaseManager.checkHistoryListener = null;
    }

    @Override
    public void getAllData(AccountUser user) {
        // The progress dialog stays open until onCheckHistory or onCancel hides it; the other
        // requests are not waited for.
        showProgress();
        FirebaseManager.getIsKG();
        FirebaseManager.getWeight();
        FirebaseManager.checkHistory();
        FirebaseManager.saveName();
    }

    @Override
    public void onCancel() {
        hideProgress();
        finish();
    }

    @Override
    public void onCheckHistory(boolean isExist) {
        hideProgress();
        // There are three cases. Server history plus local entries asks the user to choose. Server
        // history with an empty local store downloads it. No server history uploads each local
        // sync entry, passing value then key. The dialog is skipped if the activity is already
        // finishing.
        if (isExist){
            if (DataBaseManager.getAllHistorySpeedometer().size()>0){
                if (!isFinishing()){
                    alertConflictMessage();
                }
            }else{
                FirebaseManager.getHistory();
                finish();
            }
        }else{
            Map<String, String> allSync = DataBaseManager.getAllHistorySync();
            for ( Map.Entry<String,String> entry : allSync.entrySet() ){
                FirebaseManager.addHistory(entry.getValue(), entry.getKey());
            }
            finish();
        }
    }

    public void alertConflictMessage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick one copy; both buttons close with RESULT_CANCELED.
        builder.setCancelable(false);
        builder.setTitle(R.string.history_conflict_title);
        builder.setMessage(R.string.history_conflict_message);
        builder.setPositiveButton(R.string.button_data_server, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keeps the server copy: local rows are wiped before the download so the two
                // copies do not mix.
                DataBaseManager.deleteAllHistory();
                FirebaseManager.getHistory();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        builder.setNegativeButton(R.string.button_data_local, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keeps the local copy: server history is deleted, then each local sync entry is
                // uploaded in its place.
                FirebaseManager.deleteHistory();
                Map<String, String> allSync = DataBaseManager.getAllHistorySync();
                for ( Map.Entry<String,String> entry : allSync.entrySet() ){
                    FirebaseManager.addHistory(entry.getValue(), entry.getKey());
                }

                setResult(RESULT_CANCELED);
                finish();
            }
        });

        builder.create().show();
    }

    private void showProgress() {
        // The last argument lets the back key cancel the dialog.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.com_facebook_loading), true, true);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
