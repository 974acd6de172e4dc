package com.melrarel.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A square grid of dots that the user joins with one stroke. The cells are numbered row by row
 * from 0, so on a 3 x 3 grid the top row is 0, 1, 2 and the centre is 4.
 */
public class PatternView extends View {

	/**
	 * Colours of the drawn path: Correct while drawing or on success, Wrong after a failed check.
	 */
	public enum DisplayMode {
		Correct, Wrong
	}

	/**
	 * Receives the steps of a drawing.
	 */
	public interface OnPatternListener {

		/** A finger went down and a new pattern began. */
		void onPatternStart();

		/** The pattern was cleared by clearPattern. */
		void onPatternCleared();

		/** The finger reached a cell that was not yet in the pattern. */
		void onPatternCellAdded();

		/** The finger went up with at least one cell in the pattern. */
		void onPatternDetected();
	}

	private static final int COLOR_DOT = Color.WHITE;
	private static final int COLOR_CORRECT = Color.rgb(0x4C, 0xAF, 0x50);
	private static final int COLOR_WRONG = Color.rgb(0xF4, 0x43, 0x36);

	/** Dot radius and hit radius, as fractions of the smaller cell side. */
	private static final float DOT_RADIUS = 0.08f;
	private static final float SELECTED_RADIUS = 0.14f;
	private static final float HIT_RADIUS = 0.35f;

	private int mSize = 3;
	private boolean[] mSelected = new boolean[mSize * mSize];
	/** Cell indexes in drawing order. */
	private final List<Integer> mPattern = new ArrayList<Integer>();

	private boolean mPatternInProgress;
	private float mTouchX, mTouchY;

	private boolean mTactileFeedbackEnabled;
	private boolean mInStealthMode;
	private boolean mInErrorStealthMode;
	private DisplayMode mDisplayMode = DisplayMode.Correct;
	private OnPatternListener mListener;

	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Runnable mClearRunnable = new Runnable() {

		@Override
		public void run() {
			clearPattern();
		}
	};

	public PatternView(Context context) {
		this(context, null);
	}

	public PatternView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mDotPaint.setStyle(Paint.Style.FILL);
		mDotPaint.setColor(COLOR_DOT);

		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	/**
	 * Sets the grid to size x size cells and drops the current pattern.
	 */
	public void setSize(int size) {
		mSize = size;
		mSelected = new boolean[size * size];
		resetPattern();
	}

	public void setTactileFeedbackEnabled(boolean enabled) {
		mTactileFeedbackEnabled = enabled;
	}

	/**
	 * In stealth mode no path is drawn, only the plain dots.
	 */
	public void setInStealthMode(boolean inStealthMode) {
		mInStealthMode = inStealthMode;
		invalidate();
	}

	/**
	 * In error stealth mode no path is drawn while the display mode is Wrong.
	 */
	public void setInErrorStealthMode(boolean inErrorStealthMode) {
		mInErrorStealthMode = inErrorStealthMode;
		invalidate();
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	/**
	 * Resets the view for a new showing: no pattern and the Correct display mode.
	 */
	public void onShow() {
		resetPattern();
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mDisplayMode = displayMode;
		invalidate();
	}

	/**
	 * The cell indexes in drawing order joined by "-", for example "0-1-2-5". Empty when no cell
	 * was drawn.
	 */
	public String getPatternString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mPattern.size(); i++) {
			if (i > 0) {
				sb.append('-');
			}
			sb.append(mPattern.get(i));
		}
		return sb.toString();
	}

	/**
	 * Clears the pattern now and tells the listener.
	 */
	public void clearPattern() {
		resetPattern();
		if (mListener != null) {
			mListener.onPatternCleared();
		}
	}

	/**
	 * Clears the pattern after the given delay in milliseconds. A newer call replaces a pending
	 * one.
	 */
	public void clearPattern(long millis) {
		removeCallbacks(mClearRunnable);
		postDelayed(mClearRunnable, millis);
	}

	/**
	 * Drops a clear still pending from clearPattern(long).
	 */
	public void cancelClearDelay() {
		removeCallbacks(mClearRunnable);
	}

	private void resetPattern() {
		mPattern.clear();
		for (int i = 0; i < mSelected.length; i++) {
			mSelected[i] = false;
		}
		mPatternInProgress = false;
		mDisplayMode = DisplayMode.Correct;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			resetPattern();
			mPatternInProgress = true;
			if (mListener != null) {
				mListener.onPatternStart();
			}
			handleMove(event.getX(), event.getY());
			return true;

		case MotionEvent.ACTION_MOVE:
			if (mPatternInProgress) {
				for (int i = 0; i < event.getHistorySize(); i++) {
					handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				handleMove(event.getX(), event.getY());
			}
			return true;

		case MotionEvent.ACTION_UP:
			if (mPatternInProgress) {
				handleMove(event.getX(), event.getY());
				mPatternInProgress = false;
				invalidate();
				if (!mPattern.isEmpty() && mListener != null) {
					mListener.onPatternDetected();
				}
			}
			return true;

		case MotionEvent.ACTION_CANCEL:
			if (mPatternInProgress) {
				clearPattern();
			}
			return true;

		default:
			return false;
		}
	}

	/**
	 * Records the finger position and adds the cell under it, if any, when it is not yet in the
	 * pattern.
	 */
	private void handleMove(float x, float y) {
		mTouchX = x;
		mTouchY = y;

		int cell = hitCell(x, y);
		if (cell >= 0 && !mSelected[cell]) {
			mSelected[cell] = true;
			mPattern.add(cell);
			if (mTactileFeedbackEnabled) {
				performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
			if (mListener != null) {
				mListener.onPatternCellAdded();
			}
		}
		invalidate();
	}

	/**
	 * The index of the cell whose centre lies within the hit radius of the point, or -1.
	 */
	private int hitCell(float x, float y) {
		float cellWidth = getWidth() / (float) mSize;
		float cellHeight = getHeight() / (float) mSize;
		if (cellWidth <= 0 || cellHeight <= 0) {
			return -1;
		}

		int column = (int) (x / cellWidth);
		int row = (int) (y / cellHeight);
		if (x < 0 || y < 0 || column >= mSize || row >= mSize) {
			return -1;
		}

		float dx = x - centerX(column);
		float dy = y - centerY(row);
		float radius = Math.min(cellWidth, cellHeight) * HIT_RADIUS;
		if (dx * dx + dy * dy > radius * radius) {
			return -1;
		}
		return row * mSize + column;
	}

	private float centerX(int column) {
		float cellWidth = getWidth() / (float) mSize;
		return column * cellWidth + cellWidth / 2f;
	}

	private float centerY(int row) {
		float cellHeight = getHeight() / (float) mSize;
		return row * cellHeight + cellHeight / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float side = Math.min(getWidth(), getHeight()) / (float) mSize;
		boolean hidePath = mInStealthMode
				|| (mDisplayMode == DisplayMode.Wrong && mInErrorStealthMode);
		int pathColor = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

		// plain dots
		for (int row = 0; row < mSize; row++) {
			for (int column = 0; column < mSize; column++) {
				canvas.drawCircle(centerX(column), centerY(row), side * DOT_RADIUS, mDotPaint);
			}
		}

		if (hidePath || mPattern.isEmpty()) {
			return;
		}

		mPathPaint.setColor(pathColor);
		mPathPaint.setStrokeWidth(side * DOT_RADIUS);

		// lines between the drawn cells, then to the finger while drawing
		float lastX = 0, lastY = 0;
		for (int i = 0; i < mPattern.size(); i++) {
			int cell = mPattern.get(i);
			float cx = centerX(cell % mSize);
			float cy = centerY(cell / mSize);
			if (i > 0) {
				canvas.drawLine(lastX, lastY, cx, cy, mPathPaint);
			}
			lastX = cx;
			lastY = cy;
		}
		if (mPatternInProgress) {
			canvas.drawLine(lastX, lastY, mTouchX, mTouchY, mPathPaint);
		}

		// rings around the drawn cells
		for (int cell : mPattern) {
			canvas.drawCircle(centerX(cell % mSize), centerY(cell / mSize),
					side * SELECTED_RADIUS, mPathPaint);
		}
	}
}
