package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAuthLogInBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Signs the reader in with a sign-in service of config.json's auth list (the one named by the
 * PROVIDER extra, else the first): a field for each of its parameters, and its help and
 * forgotten-password links where it has them. Signed in, it offers signing out instead.
 */
public class LoginActivity extends AppCompatActivity {
    public static final String PROVIDER = "PROVIDER";

    private ActivityAuthLogInBinding binding;
    private BoltConfig.AuthConfig provider;
    private ArrayList<EditText> fields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_auth_log_in);
        binding.setTheme(App.getTheme());
        provider = providerNamed(getIntent().getStringExtra(PROVIDER));
        fields = addFields(binding.fields, provider);
        linkTo(binding.helpLink, provider.showHelpLink, "help");
        linkTo(binding.forgottenLink, provider.showForgottenPasswordLink, "forgotten_password");
        binding.signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        binding.signout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getAuth().signOut();
                App.getAnalytics().trackLogout();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(this, "/Account/SignIn", null, null);
        boolean signedIn = App.getAuth().isAuthorisedByThirdParty();
        binding.fields.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        binding.signin.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        binding.signout.setVisibility(signedIn ? View.VISIBLE : View.GONE);
    }

    static BoltConfig.AuthConfig providerNamed(String key) {
        for (BoltConfig.AuthConfig each : App.getConfig().authProviders) {
            if (each.key.equals(key)) {
                return each;
            }
        }
        return App.getConfig().authProviders.get(0);
    }

    /** A field for each of the provider's parameters, tagged with the parameter's name. */
    static ArrayList<EditText> addFields(ViewGroup container, BoltConfig.AuthConfig provider) {
        ArrayList<EditText> fields = new ArrayList<>();
        for (int i = 0; i < provider.numberOfParameters(); i++) {
            EditText field = new EditText(container.getContext());
            field.setHint(provider.labelForParameter(i));
            field.setTag(provider.nameForParameter(i));
            switch (provider.typeForParameter(i)) {
                case password:
                    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                case email:
                    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                default:
                    field.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            container.addView(field);
            fields.add(field);
        }
        return fields;
    }

    /**
     * The fields' values by parameter name, or null after showing which one is empty.
     */
    static HashMap<String, String> values(ArrayList<EditText> fields, TextView error) {
        HashMap<String, String> values = new HashMap<>();
        for (EditText field : fields) {
            String value = field.getText().toString().trim();
            if (TextUtils.isEmpty(value)) {
                showError(error, error.getContext().getString(R.string.login_missing, field.getHint()));
                return null;
            }
            values.put((String) field.getTag(), value);
        }
        return values;
    }

    static void showError(TextView error, String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    private void linkTo(TextView link, boolean shown, final String path) {
        link.setVisibility(shown ? View.VISIBLE : View.GONE);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(UriUtils.getLaunchUriIntent(Uri.parse(URLUtils.URLWithString(path, provider.url).toExternalForm()), false));
            }
        });
    }

    private void signIn() {
        HashMap<String, String> values = values(fields, binding.error);
        if (values == null) {
            App.getAnalytics().trackLoginFailed(new AuthError(AuthError.SIGN_IN, binding.error.getText().toString()));
            return;
        }
        binding.signin.setEnabled(false);
        binding.error.setVisibility(View.GONE);
        App.getAuth().signIn(provider.key, values, new IRunnableWith<AuthError>() {
            @Override
            public void run(AuthError error) {
                binding.signin.setEnabled(true);
                if (error == null) {
                    App.getAnalytics().trackLogin();
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    showError(binding.error, error.message());
                    App.getAnalytics().trackLoginFailed(error);
                }
            }
        });
    }
}
