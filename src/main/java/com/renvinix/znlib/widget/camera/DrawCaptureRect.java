/*
 * A view that draws one stroked focus rectangle. It changes only through messages to its own
 * main-looper handler: message 1 sets the rectangle and resets the colour to white, and message 2
 * turns the same rectangle green.
 */
package com.renvinix.znlib.widget.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay that draws the focus box. Its handler (what AutoFocusManager posts to) takes message 1
 * with the box in screen pixels, drawn white, and message 2 when focus succeeded, drawn green.
 */
public class DrawCaptureRect extends View {

	private Paint paint = new Paint();
	private Rect area;
	/**
	 * Bound to the main looper, so a message posted from any thread is handled on the UI thread,
	 * where invalidate may be called.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Only message 1 replaces the rectangle. Message 2 only recolours the last one. Any
			// other code just redraws.
			if (msg.what == 1) {
				area = (Rect) msg.obj;
				paint.setColor(Color.WHITE);
			} else if (msg.what == 2) {
				paint.setColor(Color.GREEN);
			}
			invalidate();
		}
	};

	public DrawCaptureRect(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
	}

	/**
	 * Overrides View.getHandler so that callers get this handler, whether or not the view is
	 * attached.
	 */
	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws nothing until the first message 1 has set a rectangle.
		if (area != null) {
			canvas.drawRect(area, paint);
		}
	}
}
