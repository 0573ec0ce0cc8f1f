/*
 * Turns touches into an ordered list of cells on a 3x3 grid. A down clears the old pattern and
 * starts anew, moves add each dot the finger enters, and an up hands a copy of the finished
 * pattern to the listener. drawn mirrors pattern as a per-cell flag, so each cell is added at most
 * once. onDraw paints the lines, a trailing line to the finger while drawing, and the dots, all
 * red in Wrong mode; the view is kept square.
 */
package com.zenlevex.otp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 手势密码: a 3x3 grid the user draws a pattern on. It ignores touches while disabled.
 */
public class LockPatternView extends View {

	/** One point of the grid, row and column 0..2. */
	public static class Cell {
		/**
		 * The nine cells are built once and shared, so of() never allocates and cells can be
		 * compared by identity. A row or column outside 0..2 makes of() throw.
		 */
		private static final Cell[][] CELLS = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					CELLS[i][j] = new Cell(i, j);
				}
			}
		}
		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			return CELLS[row][column];
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	public enum DisplayMode {
		/**
		 * Only Wrong changes the drawing; Correct and Animate look the same in onDraw.
		 */
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * It holds at most nine cells, because drawn blocks repeats.
	 */
	private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
	private final boolean[][] drawn = new boolean[3][3];
	private OnPatternListener listener;
	private DisplayMode displayMode = DisplayMode.Correct;
	private boolean tactileFeedback;
	private boolean inProgress;
	private float touchX, touchY;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		listener = onPatternListener;
	}

	public void setTactileFeedbackEnabled(boolean enabled) {
		tactileFeedback = enabled;
	}

	public void setDisplayMode(DisplayMode mode) {
		displayMode = mode;
		invalidate();
	}

	public void clearPattern() {
		pattern.clear();
		for (boolean[] row : drawn) {
			java.util.Arrays.fill(row, false);
		}
		// Clearing also resets the mode, so a Wrong display lasts only until the next touch down.
		displayMode = DisplayMode.Correct;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The smaller side is used for both, so 600 by 800 measures as 600 by 600 and the cells
		// come out square.
		int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		setMeasuredDimension(size, size);
	}

	private float cellWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		return getPaddingLeft() + (column + 0.5f) * cellWidth();
	}

	private float centerY(int row) {
		return getPaddingTop() + (row + 0.5f) * cellHeight();
	}

	/** The cell whose dot (inner 70% of the cell) is under x,y, or null. */
	private Cell hitCell(float x, float y) {
		// The cast truncates toward zero, so a point a little left of or above the padding still
		// gives column or row 0; the dot test below then rejects it.
		int column = (int) ((x - getPaddingLeft()) / cellWidth());
		int row = (int) ((y - getPaddingTop()) / cellHeight());
		if (row < 0 || row > 2 || column < 0 || column > 2) {
			return null;
		}
		// With 200-pixel cells a hit must lie within 70 pixels of the centre on each axis, so a
		// finger can cross the gaps between dots without taking a cell.
		if (Math.abs(x - centerX(column)) > cellWidth() * 0.35f || Math.abs(y - centerY(row)) > cellHeight() * 0.35f) {
			return null;
		}
		return Cell.of(row, column);
	}

	private void addCell(Cell cell) {
		if (!pattern.isEmpty()) {
			// A cell passed over between two chosen ones is taken too.
			Cell last = pattern.get(pattern.size() - 1);
			int dRow = cell.row - last.row;
			int dColumn = cell.column - last.column;
			// Each step must be 0 or 2, which covers straight and diagonal jumps. From (0,0) to
			// (2,2) the middle is (1,1), while (0,0) to (1,2) has no middle.
			if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
				Cell middle = Cell.of(last.row + dRow / 2, last.column + dColumn / 2);
				if (!drawn[middle.row][middle.column]) {
					// The middle cell is added first, so the pattern keeps the order the finger
					// travelled.
					addCell(middle);
				}
			}
		}
		drawn[cell.row][cell.column] = true;
		pattern.add(cell);
		if (tactileFeedback) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		if (listener != null) {
			// Listeners get a read-only view of the live list, which keeps changing as cells are
			// added.
			listener.onPatternCellAdded(Collections.unmodifiableList(pattern));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the touch unconsumed while the view is disabled.
		if (!isEnabled()) {
			return false;
		}
		touchX = event.getX();
		touchY = event.getY();
		Cell cell = hitCell(touchX, touchY);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A down always starts over, even on a gap, and the pattern then begins at the
				// first dot the finger reaches.
				clearPattern();
				if (listener != null) {
					listener.onPatternCleared();
				}
				inProgress = true;
				if (listener != null) {
					listener.onPatternStart();
				}
				if (cell != null) {
					addCell(cell);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (inProgress && cell != null && !drawn[cell.row][cell.column]) {
					// A fast move can pass a dot between two events. Only the dot under this
					// event, plus any middle dot that addCell fills in, is taken.
					addCell(cell);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (inProgress && cell != null && !drawn[cell.row][cell.column]) {
					addCell(cell);
				}
				inProgress = false;
				if (!pattern.isEmpty() && listener != null) {
					// A copy is passed so the listener keeps this pattern after the next down
					// clears the list. An up that added no dots reports nothing.
					listener.onPatternDetected(new ArrayList<Cell>(pattern));
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				inProgress = false;
				clearPattern();
				if (listener != null) {
					listener.onPatternCleared();
				}
				break;
			default:
				// Other actions, such as a second finger's pointer events, are not consumed and
				// cause no redraw.
				return false;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The dot radius is 15% of the smaller cell side and the line width half of that, so
		// 200-pixel cells give radius 30 and width 15.
		float radius = Math.min(cellWidth(), cellHeight()) * 0.15f;
		int active = displayMode == DisplayMode.Wrong ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x1E, 0x88, 0xE5);
		paint.setStrokeWidth(radius / 2);
		paint.setColor(active);
		for (int i = 1; i < pattern.size(); i++) {
			Cell a = pattern.get(i - 1);
			Cell b = pattern.get(i);
			canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), paint);
		}
		if (inProgress && !pattern.isEmpty()) {
			Cell last = pattern.get(pattern.size() - 1);
			canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, paint);
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				// Dots are drawn after the lines so they sit on top of them.
				paint.setColor(drawn[row][column] ? active : Color.GRAY);
				canvas.drawCircle(centerX(column), centerY(row), radius, paint);
			}
		}
	}
}
