package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityImageGalleryBinding;
import com.altero.pugpigbolt.databinding.FragmentGalleryImageBinding;
import com.altero.pugpigbolt.util.IRunnableWith;

import okhttp3.Response;

/**
 * Shows an image of a story full screen. A story page's images open here when tapped, once
 * enableImageViewingForWebView has run in it.
 */
public class ImageGalleryActivity extends AppCompatActivity {
    public static final String URL = "URL";

    public static void start(Activity activity, String url) {
        activity.startActivity(new Intent(activity, ImageGalleryActivity.class).putExtra(URL, url));
    }

    /**
     * Makes each image of the page open the gallery through the page's bridge.
     */
    public static void enableImageViewingForWebView(WebView webView) {
        webView.evaluateJavascript("if (window.pugpigBridgeService) { Array.prototype.forEach.call(document.images, function (img) {"
                + " img.addEventListener('click', function () { window.pugpigBridgeService.openImageGallery(img.src); }); }); }", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityImageGalleryBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_image_gallery);
        binding.setTheme(App.getTheme());
        if (savedInstanceState == null) {
            ImageFragment fragment = new ImageFragment();
            Bundle args = new Bundle();
            args.putString(URL, getIntent().getStringExtra(URL));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.gallery_container, fragment).commit();
        }
    }

    /**
     * One image, fetched from the content server through the downloader and its cache.
     */
    public static class ImageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final FragmentGalleryImageBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_gallery_image, container, false);
            binding.setTheme(App.getTheme());
            String url = App.getURLWriter().sourceURL(getArguments().getString(URL));
            App.getDownloader().asyncResponse(url, new IRunnableWith<Response>() {
                @Override
                public void run(Response response) {
                    final Bitmap bitmap = response != null && response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                    if (response != null) {
                        response.close();
                    }
                    binding.getRoot().post(new Runnable() {
                        @Override
                        public void run() {
                            binding.progress.setVisibility(View.GONE);
                            binding.image.setImageBitmap(bitmap);
                        }
                    });
                }
            });
            return binding.getRoot();
        }
    }
}
