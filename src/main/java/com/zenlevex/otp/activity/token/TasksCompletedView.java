package com.zenlevex.otp.activity.token;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 倒计时圆环: shows the share of the interval left; setProgress may be called from any thread.
 */
public class TasksCompletedView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private volatile int current;
	private volatile int total = 1;

	public TasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setProgress(int current, int total) {
		this.current = current;
		this.total = Math.max(total, 1);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(getWidth(), getHeight()) / 12f;
		paint.setStrokeWidth(stroke);
		oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		canvas.drawArc(oval, -90, 360f * current / total, false, paint);
	}
}
