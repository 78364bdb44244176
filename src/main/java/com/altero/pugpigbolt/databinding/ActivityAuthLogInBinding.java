/*
 * Exposes the sign-in layout's field container, error text, sign-in and sign-out buttons and the
 * help and forgotten links as final fields, and holds the theme variable. The views come from the
 * subclass constructor, and setTheme is left to that subclass. getTheme returns null until a theme
 * is set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityAuthLogInBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout fields;

  @NonNull
  public final TextView error;

  @NonNull
  public final Button signin;

  @NonNull
  public final Button signout;

  @NonNull
  public final TextView helpLink;

  @NonNull
  public final TextView forgottenLink;

  @Bindable
  protected BoltTheme mTheme;

  protected ActivityAuthLogInBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout fields, TextView error, Button signin, Button signout, TextView helpLink, TextView forgottenLink) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fields = fields;
    this.error = error;
    this.signin = signin;
    this.signout = signout;
    this.helpLink = helpLink;
    this.forgottenLink = forgottenLink;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
