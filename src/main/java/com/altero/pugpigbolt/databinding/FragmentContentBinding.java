/*
 * Holds typed handles to a WebView, a loading ProgressBar and two FrameLayout containers, one for
 * paywall content and one for adverts, plus a nullable BoltTheme. A subclass supplies the views
 * from the mapped tree and implements setTheme, whose value later colours the root background.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentContentBinding extends ViewDataBinding {
  @NonNull
  public final WebView webview;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final FrameLayout paywallContainer;

  @NonNull
  public final FrameLayout advertContainer;

  /**
   * Announced under BR.theme when changed; null until set, in which case the root keeps its
   * current background.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected FragmentContentBinding(Object _bindingComponent, View _root, int _localFieldCount, WebView webview, ProgressBar loadingIndicator, FrameLayout paywallContainer, FrameLayout advertContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.webview = webview;
    this.loadingIndicator = loadingIndicator;
    this.paywallContainer = paywallContainer;
    this.advertContainer = advertContainer;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
