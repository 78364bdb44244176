/*
 * Holds typed handles to a WebView page, a VideoView and an action button plus a nullable
 * BoltTheme. A subclass fills them from the mapped tree and implements setTheme to store the theme
 * and schedule a rebind.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentOnboardingBinding extends ViewDataBinding {
  @NonNull
  public final WebView page;

  @NonNull
  public final VideoView video;

  @NonNull
  public final Button action;

  /**
   * Announced under BR.theme whenever it changes; null until set.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected FragmentOnboardingBinding(Object _bindingComponent, View _root, int _localFieldCount, WebView page, VideoView video, Button action) {
    super(_bindingComponent, _root, _localFieldCount);
    this.page = page;
    this.video = video;
    this.action = action;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
