/*
 * Typed handle to the web view layout: the WebView, its progress bar and the theme that subclasses
 * apply through setTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentWebviewBinding extends ViewDataBinding {
  @NonNull
  public final WebView webview;

  @NonNull
  public final ProgressBar webviewprogress;

  /**
   * Read by getTheme; subclasses assign it in setTheme before marking it dirty.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Holds the views it is given; the subclass supplies them in slot order.
   */
  protected FragmentWebviewBinding(Object _bindingComponent, View _root, int _localFieldCount, WebView webview, ProgressBar webviewprogress) {
    super(_bindingComponent, _root, _localFieldCount);
    this.webview = webview;
    this.webviewprogress = webviewprogress;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
