/*
 * Shows an image scaled to fill the view fully while keeping its aspect ratio. It crops the
 * overflow, keeping the top edge and centring horizontally. The image matrix is recomputed when
 * the frame is set and again after layout, so it follows the view's current padded size.
 */
package com.ralrodex.birdlasser.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TopCropImageView extends AppCompatImageView {
  public TopCropImageView(Context context) {
    super(context);
    // Matrix scale type is needed in every constructor; otherwise the custom matrix from
    // updateImageMatrix would be ignored.
    setScaleType(ScaleType.MATRIX);
  }

  public TopCropImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setScaleType(ScaleType.MATRIX);
  }

  public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setScaleType(ScaleType.MATRIX);
  }

  private void updateImageMatrix() {
    Matrix matrix = getImageMatrix();
    int drawableWidth = 0;
    int drawableHeight = 0;
    if (getDrawable() != null) {
      drawableWidth = getDrawable().getIntrinsicWidth();
      drawableHeight = getDrawable().getIntrinsicHeight();
    }

    int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
    float scale;
    // Compares aspect ratios by cross-multiplying. A drawable wider than the view is scaled to fit
    // the view's height, otherwise to fit its width, so the image always covers the view.
    if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
      scale = (float) viewHeight / (float) drawableHeight;
    } else {
      scale = (float) viewWidth / (float) drawableWidth;
    }

    // The part of the drawable that fits is found in drawable pixels. For a 200x100 drawable in a
    // 100x100 view, scale is 1, dx is 50 and dy is 0, so the source is (50,0,150,100). For a
    // 100x200 drawable it is the top 100 rows.
    float remainingWidth = viewWidth / scale;
    float remainingHeight = viewHeight / scale;
    float dx = (drawableWidth - remainingWidth) * 0.5f;
    float dy = (drawableHeight - remainingHeight) * 0; // align to the top, (use 0.5 for center)
    RectF src = new RectF(dx, dy, remainingWidth + dx, remainingHeight + dy);
    RectF dst = new RectF(0, 0, viewWidth, viewHeight);
    matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
    setImageMatrix(matrix);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    this.updateImageMatrix();
  }

  @Override
  protected boolean setFrame(int l, int t, int r, int b) {
    // Called before super.setFrame, so this pass still uses the old size; the onLayout pass then
    // recomputes the matrix with the final size.
    this.updateImageMatrix();
    return super.setFrame(l, t, r, b);
  }
}
