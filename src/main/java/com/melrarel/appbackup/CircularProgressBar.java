package com.melrarel.appbackup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top to the progress (0-100) over a grey ring, with a title
 * and a subtitle drawn centred inside.
 */
public class CircularProgressBar extends View {

	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint subTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();

	private int progress;
	private String title = "";
	private String subTitle = "";

	public CircularProgressBar(Context context) {
		this(context, null);
	}

	/** Used when inflated from XML. */
	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;

		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeWidth(8 * density);
		backgroundPaint.setColor(Color.LTGRAY);

		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(8 * density);
		progressPaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));

		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTextSize(24 * density);
		titlePaint.setColor(Color.DKGRAY);

		subTitlePaint.setTextAlign(Paint.Align.CENTER);
		subTitlePaint.setTextSize(14 * density);
		subTitlePaint.setColor(Color.GRAY);
	}

	/** Sets the filled part of the ring, from 0 to 100; values outside are clamped. */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	/** Sets the larger text drawn in the centre. */
	public void setTitle(String title) {
		this.title = title == null ? "" : title;
		invalidate();
	}

	/** Sets the smaller text drawn below the title. */
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle == null ? "" : subTitle;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = progressPaint.getStrokeWidth();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(width, height) - stroke;
		float cx = getPaddingLeft() + width / 2;
		float cy = getPaddingTop() + height / 2;
		ring.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);

		canvas.drawArc(ring, 0, 360, false, backgroundPaint);
		canvas.drawArc(ring, -90, 360 * progress / 100f, false, progressPaint);

		// The title sits just above the centre line and the subtitle just below it.
		canvas.drawText(title, cx, cy - titlePaint.descent(), titlePaint);
		canvas.drawText(subTitle, cx, cy - subTitlePaint.ascent(), subTitlePaint);
	}
}
