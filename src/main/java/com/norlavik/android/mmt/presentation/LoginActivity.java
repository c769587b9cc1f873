/*
 * Signs the user in with an e-mail address and password, then opens ApplicationOverviewActivity
 * and finishes. When both an e-mail and a password are already stored, the form is skipped.
 * Otherwise the activity binds ToolkitService, validates the form on click, and performs the login
 * on a background thread through the bound service. Entered values live in static fields that the
 * click handler writes and the login task reads. A successful login writes them back to
 * SettingsStore. A settings fragment can be opened over the form from the options menu.
 */
package com.norlavik.android.mmt.presentation;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norlavik.android.mmt.R;
import com.norlavik.android.mmt.service.LocalBinder;
import com.norlavik.android.mmt.service.ToolkitService;
import com.norlavik.android.mmt.settings.SettingsStore;
import com.norlavik.locator.LoginResult;
import com.google.common.base.Strings;

import de.keyboardsurfer.android.widget.crouton.Style;

public final class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private ToolkitService toolkitService = null;
    private boolean serviceBound = false;
    /**
     * These fields are static, so every instance of the activity shares them and they outlive it;
     * onCreate reloads them from SettingsStore each time.
     */
    private static String apiKey;
    private static String email;
    private static String password;

    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;

    private CroutonHelper notifier;
    private SettingsFragment settingsFragment;
    private Menu optionsMenu;

    /**
     * Accepts the 8-4-4-4-12 grouping of a UUID written with digits and lowercase letters, for
     * example 123e4567-e89b-12d3-a456-426614174000. Any uppercase letter fails the match, and the
     * class admits every lowercase letter, not only a to f.
     */
    private static boolean isValidUuid(String apiKey) {
        return apiKey.matches("[[0-9][a-z]]{8}[-]{1}[[0-9][a-z]]{4}[-]{1}[[0-9][a-z]]{4}[-]{1}[[0-9][a-z]]{4}[-]{1}[[0-9][a-z]]{12}");
    }

    private static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        notifier = new CroutonHelper(this);

        // The API key is never read from the form; it comes only from settings, and onClick and
        // handleResult validate and save it.
        apiKey = SettingsStore.getApiKey(this);
        email = SettingsStore.getEmail(this);
        password = SettingsStore.getPassword(this);

        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        emailField = (EditText) findViewById(R.id.email);
        if (email != null) {
            emailField.setText(email);
        }
        passwordField = (EditText) findViewById(R.id.password);
        if (password != null) {
            passwordField.setText(password);
        }

        // Stored credentials skip the form entirely: the service is not bound and the overview
        // opens at once, so binding happens only when a login will be needed.
        if (email == null || password == null) {
            // bindService reports whether the bind was started, and this flag decides whether
            // onDestroy unbinds.
            serviceBound = bindService(new Intent(this, ToolkitService.class), serviceConnection, BIND_AUTO_CREATE);
            setFormEnabled(true);
        } else {
            setFormEnabled(false);
            openOverview();
        }

        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.app_name);

        View description = findViewById(R.id.login_description);
        description.setVisibility(View.VISIBLE);
        ((TextView) description.findViewById(R.id.description_title)).setText(R.string.login_title);
        ((TextView) description.findViewById(R.id.description_info_text)).setText(R.string.login_description);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            /**
             * Handle the creation of the optionsMenu if the LoginActivity is on top after
             * a back press. Ensure that the title is correctly set and the menu is set correctly
             */
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    getSupportActionBar().setTitle(R.string.app_name);
                    getMenuInflater().inflate(R.menu.login_menu, optionsMenu);
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                FragmentManager fragmentManager = getSupportFragmentManager();
                // If a settings entry is already on the back stack, popping to it with flag 0
                // leaves it on top, so no second copy is added.
                if (! fragmentManager.popBackStackImmediate("settings_fragment", 0)) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    settingsFragment = new SettingsFragment();
                    settingsFragment.setAttachCallback(notifier);
                    transaction.replace(android.R.id.content, settingsFragment, "settings_fragment");
                    transaction.addToBackStack("settings_fragment");
                    transaction.commit();
                }
                // The login menu is cleared while settings are shown, and the back stack listener
                // inflates it again once the stack is empty.
                optionsMenu.clear();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when bindService succeeded and no disconnect has been reported since.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The service is usable only from this point; a login started earlier ends as
            // REQUEST_FAILED.
            LoginActivity.this.toolkitService = (ToolkitService) binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Uses the static email and password that onClick has just validated, and handles the result
     * on the main thread.
     */
    private void performLogin() {

        new AsyncTask<Void, Void, LoginResult>() {
            @Override
            protected LoginResult doInBackground(Void... voids) {
                return requestLogin(voids);
            }

            @Override
            protected void onPostExecute(LoginResult loginResult) {
                handleResult(loginResult);
            }

            protected LoginResult requestLogin(Void... voids) {
                // Before the service has connected, the login fails as a request and may be retried.
                if (toolkitService == null) {
                    return LoginResult.REQUEST_FAILED;
                }
                return toolkitService.login(email, password);
            }

            protected void handleResult(LoginResult loginResult) {
                // LOGIN_FAILED and REQUEST_FAILED re-enable the form through showAuthError, while
                // LOGIN_SUCCESS leaves the activity.
                switch (loginResult) {
                    case LOGIN_SUCCESS:
                        SettingsStore.setEmail(LoginActivity.this, email);
                        SettingsStore.setUser(LoginActivity.this, email);
                        SettingsStore.setPassword(LoginActivity.this, password);

                        // A null or empty API key is not saved, so a key that validation cleared
                        // leaves the stored one unchanged and selects no application.
                        if (!Strings.isNullOrEmpty(apiKey)) {
                            SettingsStore.setApiKey(LoginActivity.this, apiKey);
                            toolkitService.selectApplication(apiKey);
                        }

                        openOverview();
                        break;
                    case LOGIN_FAILED:
                        showAuthError("Credentials are not correct");
                        break;
                    case REQUEST_FAILED:
                        showAuthError("Unable to login");
                        break;
                }
            }
        }.execute();
    }

    private void openOverview() {
        Intent overview = new Intent(getApplicationContext(), ApplicationOverviewActivity.class);
        startActivity(overview);
        finish();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.login_button) {
            // Errors are collected rather than returned at the first one. For example, an invalid
            // e-mail with an empty password shows "No valid e-mail entered" and "No valid password
            // entered" on two lines.
            String errorMsg = "";

            email = emailField.getText().toString();
            password = passwordField.getText().toString();

            if (!isValidEmail(email)) {
                errorMsg += "No valid e-mail entered\n";
                email = "";
            }
            // A missing API key is allowed; only a non-empty key is checked.
            if (!Strings.isNullOrEmpty(apiKey) && !isValidUuid(apiKey)) {
                errorMsg += "No valid API Key entered\n";
                apiKey = "";
            }
            if (password == null || password.equals("")) {
                errorMsg += "No valid password entered";
                password = "";
            }
            if (!errorMsg.equals("")) {
                notifier.showMessage(errorMsg, Style.ALERT);
                return;
            }

            // The form stays disabled, with the progress views shown, until handleResult either
            // opens the overview or calls showAuthError.
            setFormEnabled(false);

            performLogin();
        }
    }

    public void showAuthError(String error) {
        notifier.showMessage("Authentication failed:\n" + error, Style.ALERT);
        setFormEnabled(true);
    }

    /**
     * The input fields and login button are enabled together, and the progress bar and text are
     * visible exactly while they are disabled.
     */
    private void setFormEnabled(boolean enable) {

        findViewById(R.id.email).setEnabled(enable);
        findViewById(R.id.password).setEnabled(enable);
        findViewById(R.id.login_button).setEnabled(enable);

        if (enable) {
            findViewById(R.id.startupactivity_progressbar).setVisibility(View.GONE);
            findViewById(R.id.startupactivity_progresstext).setVisibility(View.GONE);
        } else {
            findViewById(R.id.startupactivity_progressbar).setVisibility(View.VISIBLE);
            findViewById(R.id.startupactivity_progresstext).setVisibility(View.VISIBLE);
        }
    }
}
