package com.dorlatra.lanterio.mobile.android.LGMViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * Plays an animated GIF decoded with Movie, drawing the frame for the time since the first draw.
 */
public class LGMGifMovieView extends View {

	private Movie movie;

	private long movieStart;

	public LGMGifMovieView(Context context) {
		super(context);
		// Movie draws only on a software canvas.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * A null stream clears the view.
	 */
	public void setMovieStream(InputStream stream) {
		movie = (stream != null) ? Movie.decodeStream(stream) : null;
		movieStart = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (movie != null) {
			long now = SystemClock.uptimeMillis();
			if (movieStart == 0) {
				movieStart = now;
			}
			int duration = movie.duration();
			movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
			movie.draw(canvas, 0, 0);
			// Keeps drawing so the next frame follows.
			invalidate();
		}
	}
}
