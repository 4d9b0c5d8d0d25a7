/*
 * Draws the image as a circle or a rounded rectangle by painting it through a BitmapShader instead
 * of letting ImageView draw it. onMeasure squares the view in circle mode and sets the radius, and
 * onSizeChanged builds the rectangle. onDraw rebuilds the shader from the current drawable on
 * every pass before filling the shape. Type and corner radius survive recreation through a Bundle
 * that wraps ImageView's own saved state.
 */
package com.syvarix.skywing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.syvarix.skywing.R;

/**
 * 继承自ImageView的圆形或圆角图片
 */
public class RoundImageView extends ImageView {

	private BitmapShader mShader;
	private Matrix mMatrix;
	private Paint mPaint;
	private int mType;
	private RectF mRoundRect;
	private int mBoardradius;
	private int radius;
	private int measuredSize;

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMatrix = new Matrix();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundImageView);
		// The radius attribute is read in pixels, defaulting to 10 dp converted for this screen;
		// type defaults to circle.
		mBoardradius = a.getDimensionPixelSize(
				R.styleable.RoundImageView_borderRadius,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						10f, getResources().getDisplayMetrics()));
		mType = a.getInt(R.styleable.RoundImageView_type, TYPE_CIRCLE);
		a.recycle();
	}

	private Bitmap toBitmap(Drawable drawable) {
		// A BitmapDrawable's bitmap is used as is; any other drawable is rendered once at its
		// intrinsic size.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	private void updateShader() {
		Drawable drawable = getDrawable();
		if (null == drawable) {
			return;
		}

		Bitmap bmp = toBitmap(drawable);
		// 初始化shader
		mShader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// Circle: scales so the shorter side equals the diameter, e.g. a 200x300 bitmap in a 100
		// px view gets 0.5 and becomes 100x150; the shader is not translated, so the shape shows
		// the image from its top-left corner.
		float scale = 1.0f;
		if (mType == TYPE_CIRCLE) {
			int bSize = Math.min(bmp.getWidth(), bmp.getHeight());
			scale = measuredSize * 1.0f / bSize;

		} else if (mType == TYPE_ROUND) {
			// 如果图片的宽或者高与view的宽高不匹配，计算出需要缩放的比例；缩放后的图片的宽高，一定要大于我们view的宽高；
			// 所以我们这里取大值；
			Log.e("TAG", "" + bmp.getWidth() + "" + bmp.getHeight());

			// Round: the larger ratio makes the image cover both sides, e.g. a 150x200 bitmap in a
			// 300x200 view gets max(2, 1) = 2 and becomes 300x400.
			if (bmp.getWidth() != getWidth() || bmp.getHeight() != getHeight()) {
				scale = Math.max(getWidth() * 1.0f / bmp.getWidth(),
						getHeight() * 1.0f / bmp.getHeight());
			}

		}

		mMatrix.setScale(scale, scale);
		mShader.setLocalMatrix(mMatrix);
		mPaint.setShader(mShader);
	}

	public int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.e("TAG", "onDraw");
		if (getDrawable() == null) {
			return;
		}
		updateShader();
		if (mType == TYPE_ROUND) {
			canvas.drawRoundRect(mRoundRect, mBoardradius, mBoardradius, mPaint);
		} else {
			// radius is set only in onMeasure's circle branch, centring the circle in the square
			// view.
			canvas.drawCircle(radius, radius, radius, mPaint);

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mType == TYPE_CIRCLE) {
			// 因为type是CIRCLE，强制宽高相等，否则会变成椭圆；
			measuredSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
			radius = measuredSize / 2;

			// Overriding the measured size here is what keeps the view square.
			setMeasuredDimension(measuredSize, measuredSize);

		}
	}

	private static final String STATE_INSTANCE = "state_instance";// 基类状态对象的Key值
	private static final String STATE_TYPE = "state_type";// 记录type对象的key值
	private static final String STATE_BORDER_RADIUS = "state_border_radius";

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle from onSaveInstanceState is unpacked; any other state goes straight to
		// ImageView.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// 将Parcel数据恢复
			super.onRestoreInstanceState(bundle
					.getParcelable(STATE_INSTANCE));
			// 恢复type
			mType = bundle.getInt(STATE_TYPE);
			mBoardradius = bundle.getInt(STATE_BORDER_RADIUS);
		} else {
			super.onRestoreInstanceState(state);
		}

	}

	private static final int TYPE_CIRCLE = 0;
	private static final int TYPE_ROUND = 1;

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// 把父类的状态保存到Bundle中，在onRestoreInstanceState()中恢复
		bundle.putParcelable(STATE_INSTANCE, super.onSaveInstanceState());
		bundle.putInt(STATE_TYPE, mType);
		bundle.putInt(STATE_BORDER_RADIUS, mBoardradius);
		return bundle;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Built for either type, since setType may turn a circle round without a size change.
		mRoundRect = new RectF(0f, 0f, w, h);
	}

	/**
	 * Takes dp and stores pixels, redrawing only when the pixel value changes.
	 */
	public void setBorderRadius(int borderRadius) {
		int pxVal = dpToPx(borderRadius);
		if (this.mBoardradius != pxVal) {
			this.mBoardradius = pxVal;
			invalidate();
		}
	}

	public void setType(int type) {
		if (mType != type) {
			mType = type;
			// Unknown type values fall back to circle.
			if (mType != TYPE_ROUND && mType != TYPE_CIRCLE) {
				mType = TYPE_CIRCLE;
			}
			requestLayout();// 可能会引起尺寸变化，直接requestLayout
		}

	}

}
