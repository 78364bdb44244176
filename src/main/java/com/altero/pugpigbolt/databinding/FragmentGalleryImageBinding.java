/*
 * Holds typed handles to an ImageView and a ProgressBar plus a nullable BoltTheme. A subclass
 * supplies the views from the mapped tree and implements setTheme to store the theme and request a
 * rebind.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentGalleryImageBinding extends ViewDataBinding {
  @NonNull
  public final ImageView image;

  @NonNull
  public final ProgressBar progress;

  /**
   * Announced under BR.theme on change; null until setTheme is called.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected FragmentGalleryImageBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView image, ProgressBar progress) {
    super(_bindingComponent, _root, _localFieldCount);
    this.image = image;
    this.progress = progress;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
