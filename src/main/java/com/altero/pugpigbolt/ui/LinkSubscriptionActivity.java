package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityLinkSubscriptionBinding;

public class LinkSubscriptionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLinkSubscriptionBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_link_subscription);
        binding.setTheme(App.getTheme());
    }
}
