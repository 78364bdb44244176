package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityLinkSubscriptionBinding;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Links the reader's store purchase to an account of the sign-in service, by posting its receipt
 * with the account's credentials to the registerReceiptEndpoint.
 */
public class LinkSubscriptionActivity extends AppCompatActivity {
    private ActivityLinkSubscriptionBinding binding;
    private ArrayList<EditText> fields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_link_subscription);
        binding.setTheme(App.getTheme());
        fields = LoginActivity.addFields(binding.fields, LoginActivity.providerNamed(null));
        binding.link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> values = LoginActivity.values(fields, binding.error);
                if (values == null) {
                    return;
                }
                binding.link.setEnabled(false);
                App.getAuth().registerReceipt(values, new IRunnableWith<AuthError>() {
                    @Override
                    public void run(AuthError error) {
                        binding.link.setEnabled(true);
                        if (error == null) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            LoginActivity.showError(binding.error, error.message());
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(this, "/Account/AppStorePurchases", null, null);
    }
}
