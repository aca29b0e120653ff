/*
 * Declares checks of whether check capture is supported, optionally given a key.
 */
package com.lordevel.checkcapture;

import android.content.Context;

public interface CheckCaptureHelperI
{
  boolean isCheckCaptureSupported(Context context);

  boolean isCheckCaptureSupported(Context context, String key);
}
