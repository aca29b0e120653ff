package com.lordevel.checkcapture;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordevel.checkcapture.core.CaptureViewHelper;
import com.lordevel.checkcapture.core.CaptureViewRendererI;

import org.opencv.core.Scalar;
import org.opencv.core.Size;

/**
 * Shows the overlay bitmaps, guidance icons and guidance text inside the parent view. Every view
 * change is posted to mParentView, so it runs on that view's UI thread.
 */
public class CaptureViewRenderer
  implements CaptureViewRendererI
{
  private Bitmap mNormalBitmap = null;
  private Bitmap mContrastErrorBitmap = null;
  private Size mViewSize = new Size(0.0D, 0.0D);
  private ImageView iconBeingToasted;
  private View mParentView;

  public CaptureViewRenderer(ViewParent parent, int width, int height)
  {
    // The parent passed in must be a View, or this cast throws ClassCastException.
    this.mParentView = ((View)parent);
    this.mViewSize = new Size(width, height);
  }

  public void createOverlays(boolean requireTilt)
  {
    // The old bitmaps may still be on screen, so they are recycled on the UI thread only after the
    // new overlay has replaced them; calling this again still keeps no two pairs alive for long.
    final Bitmap oldNormalBitmap = this.mNormalBitmap;
    final Bitmap oldContrastErrorBitmap = this.mContrastErrorBitmap;
    createOverlays((int)this.mViewSize.width, (int)this.mViewSize.height, requireTilt);
    showNormalOverlay();
    this.mParentView.post(new Runnable()
    {
      public void run() {
        if (oldNormalBitmap != null) oldNormalBitmap.recycle();
        if (oldContrastErrorBitmap != null) oldContrastErrorBitmap.recycle();
      }
    });
  }

  private void createOverlays(int width, int height, boolean requireTilt) {
    // Both overlays have the view's size and differ only in the colour scalar.
    this.mNormalBitmap = CaptureViewHelper.makeOverlayBitmap(width, height, requireTilt, new Scalar(0.0D, 0.0D, 0.0D));
    this.mContrastErrorBitmap = CaptureViewHelper.makeOverlayBitmap(width, height, requireTilt, new Scalar(255.0D, 0.0D, 0.0D));
  }

  public void showGuidanceIcon(int iconType)
  {
    toastIconOnOtherThread(iconType);
  }

  public void showContrastErrorOverlay() {
    setOverlayBitmapOnOtherThread(this.mContrastErrorBitmap, R.id.overlay);
  }

  public void showNormalOverlay() {
    setOverlayBitmapOnOtherThread(this.mNormalBitmap, R.id.overlay);
  }

  private void toastIconOnOtherThread(final int iconType) {
    // The worker thread only posts to the view, so all icon and text changes still happen on the
    // UI thread. The view is taken now, as release() may clear mParentView before the thread runs.
    final View parentView = this.mParentView;
    new Thread()
    {
      public void run() {
        parentView.post(new Runnable()
        {
          public void run() {
            // release() clears mParentView, and a runnable posted before that can still run
            // afterwards.
            if (CaptureViewRenderer.this.mParentView == null) {
              return;
            }
            // -1 means no icon is shown for this guidance type
            int iconId = -1;
            switch (iconType)
            {
            case 1:
              iconId = R.id.guidance_icon_lighting;
              break;
            case 2:
              iconId = R.id.guidance_icon_contrast;
              break;
            case 7:
              iconId = R.id.guidance_icon_steady;
              break;
            default:
              break;
            }

            // Clears the previous icon, text and contrast overlay before showing a new one, so at
            // most one icon is visible at a time.
            if (CaptureViewRenderer.this.iconBeingToasted != null) {
              CaptureViewRenderer.this.setViewVisibility(CaptureViewRenderer.this.iconBeingToasted, false);
              CaptureViewRenderer.this.setFullGuidanceText(0);
              CaptureViewRenderer.this.showNormalOverlay();
              CaptureViewRenderer.this.iconBeingToasted = null;
            }

            if (iconId != -1) {
              ImageView imageView = (ImageView)CaptureViewRenderer.this.mParentView.findViewById(iconId);
              CaptureViewRenderer.this.setViewVisibility(imageView, true);
              // Only the contrast guidance type also swaps in the error overlay.
              if (iconType == 2) {
                CaptureViewRenderer.this.showContrastErrorOverlay();
              }
              CaptureViewRenderer.this.iconBeingToasted = imageView;
            }
            // Text is set for every type, including the ones with no icon.
            CaptureViewRenderer.this.setFullGuidanceText(iconType);
          }
        });
      }

    }
    .start();
  }

  private void setViewVisibility(ImageView view, boolean visible)
  {
    // INVISIBLE keeps the icon's layout space.
    view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

    view.invalidate();
  }

  private void setOverlayBitmapOnOtherThread(final Bitmap bitmap, final int imageViewId) {
    this.mParentView.post(new Runnable()
    {
      public void run() {
        // release() clears mParentView, and a runnable posted before that can still run
        // afterwards.
        if (CaptureViewRenderer.this.mParentView == null) {
          return;
        }
        ImageView imageView = (ImageView)CaptureViewRenderer.this.mParentView.findViewById(imageViewId);
        // After freeBitmapMemory() the bitmap is null, or recycled if this was posted before, so
        // the overlay is hidden instead of showing a recycled bitmap, and shown again with the next.
        if (bitmap == null || bitmap.isRecycled())
          imageView.setVisibility(View.INVISIBLE);
        else {
          imageView.setImageBitmap(bitmap);
          imageView.setVisibility(View.VISIBLE);
        }
        imageView.invalidate();
      }
    });
  }

  public void setFullGuidanceText(int guidanceType)
  {
    int textId = R.string.guide_default;
    // The text view is found under the parent of mParentView, not under mParentView itself.
    TextView textView = (TextView)((View)this.mParentView.getParent()).findViewById(R.id.guidance_text_view);

    switch (guidanceType)
    {
    // Type 0 and any unknown type show the default text.
    case 0:
    default:
      textId = R.string.guide_default;
      break;
    case 1:
      textId = R.string.guide_lighting;
      break;
    case 2:
      textId = R.string.guide_contrast;
      break;
    case 3:
      textId = R.string.guide_tilt_back;
      break;
    case 4:
      textId = R.string.guide_tilt_forward;
      break;
    case 5:
      textId = R.string.guide_move_closer;
      break;
    case 6:
      textId = R.string.guide_move_back;
      break;
    case 7:
      textId = R.string.guide_steady;
      break;
    case 8:
      textId = R.string.guide_focus;
    }

    textView.setText(textId);
  }

  public void freeBitmapMemory()
  {
    if (this.mNormalBitmap != null) {
      // Nulling after recycle makes a second call do nothing, and later show calls then hide the
      // overlay.
      this.mNormalBitmap.recycle();
      this.mNormalBitmap = null;
    }
    if (this.mContrastErrorBitmap != null) {
      this.mContrastErrorBitmap.recycle();
      this.mContrastErrorBitmap = null;
    }
  }

  public void release()
  {
    freeBitmapMemory();

    this.iconBeingToasted = null;
    // Must run before mParentView is cleared, because it walks that view tree.
    unbindDrawables(this.mParentView);
    this.mParentView = null;
    System.gc();
  }

  // Detaches background drawables and removes child views recursively so the view tree can be collected
  private void unbindDrawables(View view)
  {
    if ((view != null) && (view.getBackground() != null)) {
      view.getBackground().setCallback(null);
    }
    // AdapterView is skipped because its removeAllViews() throws UnsupportedOperationException.
    if ((view == null) || (!(view instanceof ViewGroup)) || ((view instanceof AdapterView)))
      return;
    for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
      unbindDrawables(((ViewGroup)view).getChildAt(i));
    }
    ((ViewGroup)view).removeAllViews();
  }
}
