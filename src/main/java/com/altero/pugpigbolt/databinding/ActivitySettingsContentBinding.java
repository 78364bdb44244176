/*
 * Holds typed handles to a toolbar and a WebView plus a nullable BoltTheme. A subclass fills the
 * views from the mapped tree and implements setTheme, which feeds the toolbar's colours when
 * bindings run.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.webkit.WebView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivitySettingsContentBinding extends ViewDataBinding {
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final WebView webview;

  /**
   * Changes are announced under BR.theme; null until set, and a null theme leaves the toolbar
   * colours as they were.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected ActivitySettingsContentBinding(Object _bindingComponent, View _root, int _localFieldCount, Toolbar toolbar, WebView webview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbar = toolbar;
    this.webview = webview;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
