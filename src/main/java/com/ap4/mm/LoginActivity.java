/*
 * Signs a user in through one of three paths and then opens the dashboard. The password form posts
 * username and password via User.login, parses the reply into a User with Gson, stores it and the
 * credentials in AP4Mobile, and calls startApp. The Google path picks an account with
 * AccountPicker, receives it in onActivityResult and hands it to GoogleSSO. The other SSO path is
 * offered only when a resource flag is set and a validity check succeeds. Every path shows the
 * shared loading dialog first and closes it in its callback, and the handler-based paths treat
 * message code 1 as success.
 */
package com.ap4.mm;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.User;
import com.ap4.mm.sso.GoogleSSO;
import com.ap4.mm.sso.SamsungKnoxSSO;
import com.google.android.gms.common.AccountPicker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class LoginActivity extends AccountAuthenticatorActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they only
     * need to differ from each other.
     */
    private static int PERMISSION_ACCOUNT = 10;
    private static int PROMPT_ACCOUNT = 5;
    /**
     * Google account chosen in the picker, kept so a later PERMISSION_ACCOUNT result can retry the
     * Google login with it.
     */
    private Account account;
    private LoadingDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // One dialog instance serves every login path; finish and onDestroy cancel it so it is not
        // left on a closing window.
        dialog = new LoadingDialog(this);

        // Importing all assests like buttons, text fields
        final EditText txtEmail = (EditText) findViewById(R.id.entryLogin);
        final EditText txtPass = (EditText) findViewById(R.id.entryPassword);

        // Both fields start with the login values AP4Mobile has stored for this context.
        txtEmail.setText(AP4Mobile.getInstance().getUsernameForLogin(this));
        txtPass.setText(AP4Mobile.getInstance().getPasswordForLogin(this));
        // The default typeface is set so the password field uses the normal font rather than one
        // its input type may pick, and the transformation then masks the characters.
        txtPass.setTypeface(Typeface.DEFAULT);
        txtPass.setTransformationMethod(new PasswordTransformationMethod());

        TextView registerScreen = (TextView) findViewById(R.id.link_to_register);
        TextView registerScreen1 = (TextView) findViewById(R.id.link_to_register1);
        // Both register links open RegisterActivity and finish this screen, so Back from
        // registration does not land here.
        registerScreen1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(i);
                finish();
            }
        });

        registerScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(i);
                finish();
            }
        });

        final Button btnEnter = (Button) findViewById(R.id.enter);
        final Button btnEnterGoogle = (Button) findViewById(R.id.enterGoogle);

        // Hide the Google login button when Google SSO is disabled
        if (!this.getResources().getBoolean(R.bool.sso_google)) {
            btnEnterGoogle.setVisibility(View.GONE);
        }

        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = txtEmail.getText().toString();
                String password = txtPass.getText().toString();

                // Only exactly empty strings are refused; a value made of spaces is sent to the
                // server as typed.
                if (email.equals("")) {
                    Toast.makeText(LoginActivity.this, getString(R.string.task_msg_fill_all_fields), Toast.LENGTH_SHORT).show();
                } else if (password.equals("")) {
                    Toast.makeText(LoginActivity.this, getString(R.string.task_msg_fill_all_fields), Toast.LENGTH_SHORT).show();
                } else {
                    loginNormalAccount(email, password);
                }
            }
        });

        btnEnterGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The picker is limited to accounts of type com.google and always prompts,
                    // even when only one account exists; its result comes back to onActivityResult
                    // under PROMPT_ACCOUNT.
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
                    startActivityForResult(intent, PROMPT_ACCOUNT);
                } catch (ActivityNotFoundException ex) {
                    // Thrown when no installed app can handle the picker intent, which the message
                    // ties to Google Play services.
                    Toast.makeText(getApplicationContext(), getString(R.string.undefinedGooglePlayServices), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Capture Enter button press
        txtPass.setOnKeyListener(new View.OnKeyListener() {
            // Enter on the password field runs the same validation as the button through
            // performClick; only key-down of Enter is consumed, so key-up and other keys keep
            // their default handling.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on click
                    btnEnter.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // With the SSO flag on, the loading dialog stays up while isSingleSignOnValid checks the
        // device; the reply arrives as a Message on this Handler, which is built on the main
        // thread, so handleMessage can touch views.
        if (this.getResources().getBoolean(R.bool.sso_centrify)) {
            LoadingDialog.showDialog(dialog);
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The dialog is closed for every reply; only code 1 offers SSO, and any other
                    // code changes nothing else on the screen.
                    LoadingDialog.dismissDialog(dialog);

                    // A screen that has been left can no longer show the dialog.
                    if (msg.what == 1 && !isFinishing()) { //ok
                        String title = getResources().getString(R.string.login_sso_title);

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(LoginActivity.this, R.style.Theme_IAPTheme));

                            builder.setTitle(title)
                            .setView(getLayoutInflater().inflate(R.layout.dialog_knox_layout, null))
                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    // Accepting the prompt starts SSO login right away.
                                    loginCentrifyAccount();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });

                            builder.show();

                            // The SSO button is revealed as well, so a user who answers no can
                            // still start SSO login later from the form.
                            findViewById(R.id.enter_login_sso).setVisibility(View.VISIBLE);
                            Button enter_sso = (Button) findViewById(R.id.enter_sso);
                            enter_sso.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loginCentrifyAccount();
                                }
                            });
                    }
                }
            };
            SamsungKnoxSSO.isSingleSignOnValid(LoginActivity.this, handler);
        }

        // Keeps the soft keyboard hidden when the screen first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Credentials are sent as a JSON object with username and password keys.
     */
    private void loginNormalAccount(final String email, final String password) {
        LoadingDialog.showDialog(dialog);
        try {
            final JSONObject obj = new JSONObject();
            obj.put("username", email);
            obj.put("password", password);
            User.login(this, obj, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Gson gson = new Gson();
                    Type collectionType = new TypeToken<User>() {
                    }.getType();
                    // Gson maps the reply JSON onto a User, which is then stored as the current
                    // user.
                    User user = gson.fromJson(response.toString(), collectionType);
                    AP4Mobile.getInstance().setUserInfo(user);

                    // The same email and password are saved as an account of type
                    // com.ap4.mm.authentication before the dashboard opens.
                    AP4Mobile.getInstance().addAccount(LoginActivity.this, "com.ap4.mm.authentication", email, password);
                    startApp();
                    LoadingDialog.dismissDialog(dialog);
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Closing the dialog and showing the error toast are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LoadingDialog.dismissDialog(dialog);
                            Toast.makeText(LoginActivity.this, getString(R.string.error_login), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Message codes from GoogleSSO: 0 only closes the dialog, 1 opens the app, 2 shows the Google
     * SSO error, and any other value goes to showMessageError as an error code.
     */
    private void loginGoogleAccount(Account account) {
        LoadingDialog.showDialog(dialog);
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LoadingDialog.dismissDialog(dialog);
                if (msg.what != 0) {
                    if (msg.what == 1) { //ok
                        startApp();
                    } else if (msg.what == 2) {
                        Toast.makeText(LoginActivity.this, getString(R.string.error_sso_google), Toast.LENGTH_LONG).show();
                    } else {
                        AP4Mobile.getInstance().showMessageError(LoginActivity.this, msg.what);
                    }
                }
            }
        };

        GoogleSSO sso = GoogleSSO.getSingletonObject(this, account);
        sso.login(handler);
    }

    /**
     * Same flow as the Google path but without a silent code 0: 1 opens the app, 2 shows the
     * generic SSO error, and every other code, 0 included, goes to showMessageError.
     */
    private void loginCentrifyAccount() {
        LoadingDialog.showDialog(dialog);
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LoadingDialog.dismissDialog(dialog);
                if (msg.what == 1) { //ok
                    startApp();
                } else if (msg.what == 2) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_sso), Toast.LENGTH_SHORT).show();
                } else {
                    AP4Mobile.getInstance().showMessageError(LoginActivity.this, msg.what);
                }
            }
        };

        SamsungKnoxSSO sso = SamsungKnoxSSO.getSingletonObject(this);
        sso.login(handler);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // A PERMISSION_ACCOUNT result retries the Google login with the account kept from the
        // earlier pick; results that are not RESULT_OK do nothing.
        if (requestCode == PERMISSION_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                loginGoogleAccount(account);
            }
        } else if (requestCode == PROMPT_ACCOUNT) {
            if (resultCode == RESULT_OK) {

                // The picker returns only a name, so the matching Account object is looked up
                // among the device's com.google accounts. The first account is the default and the
                // loop replaces it on each name match; with accounts a@x and b@x and b@x chosen,
                // account ends as b@x.
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.google");
                account = accounts[0];
                for (int i = 0; i < accounts.length; i++) {
                    if (accounts[i].name.equals(accountName)) {
                        account = accounts[i];
                    }
                }

                loginGoogleAccount(account);
            }
        }
    }

    public void startApp() {
        // A blocked user gets the blocked dialog and stays on this screen.
        if (User.isUserBlocked()) {
            User.showDialogUserBlocked(this);
        } else {
            // The isTablet resource picks the tablet or phone dashboard; CLEAR_TOP closes any
            // activities above a dashboard already running in the task.
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                Intent myIntent = new Intent(getApplicationContext(), com.ap4.mm.tablet.MainDashBoardActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
            } else {
                Intent myIntent = new Intent(getApplicationContext(), MainDashBoardActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
            }
            // Login is closed in both cases, so Back from the dashboard does not return here.
            finish(); //finish activity login
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LoadingDialog.cancelDialog(dialog);
    }

    @Override
    public void finish() {
        // Cancelled before the window goes away, on every finish call, including those from
        // startApp and onBackPressed.
        LoadingDialog.cancelDialog(dialog);

        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Default Back handling runs first, then IntroActivity is started with CLEAR_TOP so the
        // user returns to the intro screen instead of whatever lay below login.
        super.onBackPressed();

        Intent myIntent = new Intent(getApplicationContext(), IntroActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();
    }
}
