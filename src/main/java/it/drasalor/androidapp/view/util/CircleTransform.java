package it.drasalor.androidapp.view.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation for round avatars: crops the centre square of the image and masks it to
 * a circle. The area outside the circle is transparent.
 */
public class CircleTransform implements Transformation {

	/**
	 * Picasso requires the source to be recycled when a new bitmap is returned, so the source is
	 * not used after this call.
	 */
	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;

		Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
		// createBitmap may return the source itself when it is already square and uncropped.
		if (squaredBitmap != source) {
			source.recycle();
		}

		// ARGB_8888 keeps the corners transparent, whatever the source's config was.
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		paint.setAntiAlias(true);

		float radius = size / 2f;
		canvas.drawCircle(radius, radius, radius, paint);

		squaredBitmap.recycle();
		return bitmap;
	}

	/**
	 * Picasso caches transformed images under this key, so it must stay the same for every
	 * instance.
	 */
	@Override
	public String key() {
		return "circle";
	}
}
