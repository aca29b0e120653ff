package com.lordevel.checkcapture;

import android.content.Context;

/**
 * Capability check for check capture, with an overload that also takes a key.
 */
public abstract interface CheckCaptureHelperI
{
  public abstract boolean isCheckCaptureSupported(Context context);

  public abstract boolean isCheckCaptureSupported(Context context, String key);
}
