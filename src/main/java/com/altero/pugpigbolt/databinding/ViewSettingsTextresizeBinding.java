/*
 * Typed handle to the text-resize settings row: a title, smaller and larger buttons around a size
 * label, and the theme the owner passes in.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ViewSettingsTextresizeBinding extends ViewDataBinding {
  @NonNull
  public final TextView title;

  @NonNull
  public final Button smaller;

  @NonNull
  public final TextView size;

  @NonNull
  public final Button larger;

  /**
   * The last theme from setTheme, possibly null.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The views are stored in the order title, smaller, size, larger, matching the subclass's slots
   * 1 to 4.
   */
  protected ViewSettingsTextresizeBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView title, Button smaller, TextView size, Button larger) {
    super(_bindingComponent, _root, _localFieldCount);
    this.title = title;
    this.smaller = smaller;
    this.size = size;
    this.larger = larger;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
