package com.meltevel.applocklite.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots, numbered 0..8 row by row. A touch drag selects each cell it passes
 * once; on release the selected cells go to the listener. Cell positions depend only on the
 * view's width and height: the centre of a cell is ((col + 0.5) * width / 3, (row + 0.5) * height / 3).
 */
public class LockPatternView extends View
{
	public interface OnPatternListener
	{
		void onPatternDetected(List<Integer> cells);
	}

	// a touch selects a cell within this fraction of the cell size from its centre
	private static final float HIT_RADIUS = 0.35f;

	private final ArrayList<Integer> cells = new ArrayList<Integer>();
	private boolean drawing = false;
	private boolean pathVisible = true;
	private float touchX;
	private float touchY;
	private OnPatternListener listener;

	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context)
	{
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		dotPaint.setColor(0xFF9E9E9E);
		selectedPaint.setColor(0xFF2196F3);
		linePaint.setColor(0xFF2196F3);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener)
	{
		this.listener = listener;
	}

	// when off, neither the lines nor the selected dots are shown
	public void setPathVisible(boolean visible)
	{
		pathVisible = visible;
		invalidate();
	}

	public void clearPattern()
	{
		cells.clear();
		drawing = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// square: the smaller of the offered width and height
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
		{
			width = height;
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
		{
			height = width;
		}
		int side = Math.min(width, height);
		setMeasuredDimension(side, side);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				cells.clear();
				drawing = true;
				if (getParent() != null)
				{
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				addCellAt(event.getX(), event.getY());
				invalidate();
				return true;

			case MotionEvent.ACTION_MOVE:
				if (drawing)
				{
					for (int i = 0; i < event.getHistorySize(); i++)
					{
						addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
					}
					addCellAt(event.getX(), event.getY());
					invalidate();
				}
				return true;

			case MotionEvent.ACTION_UP:
				if (drawing)
				{
					addCellAt(event.getX(), event.getY());
					drawing = false;
					invalidate();
					// a release that touched no dot is not a pattern
					if (!cells.isEmpty() && listener != null)
					{
						listener.onPatternDetected(new ArrayList<Integer>(cells));
					}
				}
				return true;

			case MotionEvent.ACTION_CANCEL:
				clearPattern();
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void addCellAt(float x, float y)
	{
		touchX = x;
		touchY = y;

		float cellWidth = getWidth() / 3f;
		float cellHeight = getHeight() / 3f;
		if (cellWidth <= 0 || cellHeight <= 0 || x < 0 || y < 0)
		{
			return;
		}
		int col = (int) (x / cellWidth);
		int row = (int) (y / cellHeight);
		if (col > 2 || row > 2)
		{
			return;
		}

		float dx = x - (col + 0.5f) * cellWidth;
		float dy = y - (row + 0.5f) * cellHeight;
		float radius = Math.min(cellWidth, cellHeight) * HIT_RADIUS;
		if (dx * dx + dy * dy > radius * radius)
		{
			return;
		}

		int cell = row * 3 + col;
		if (!cells.contains(cell))
		{
			cells.add(cell);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		float cellWidth = getWidth() / 3f;
		float cellHeight = getHeight() / 3f;
		float dotRadius = Math.min(cellWidth, cellHeight) * 0.08f;

		if (pathVisible && !cells.isEmpty())
		{
			linePaint.setStrokeWidth(dotRadius);
			for (int i = 1; i < cells.size(); i++)
			{
				int from = cells.get(i - 1);
				int to = cells.get(i);
				canvas.drawLine((from % 3 + 0.5f) * cellWidth, (from / 3 + 0.5f) * cellHeight,
						(to % 3 + 0.5f) * cellWidth, (to / 3 + 0.5f) * cellHeight, linePaint);
			}
			// the line still being drawn follows the finger
			if (drawing)
			{
				int last = cells.get(cells.size() - 1);
				canvas.drawLine((last % 3 + 0.5f) * cellWidth, (last / 3 + 0.5f) * cellHeight,
						touchX, touchY, linePaint);
			}
		}

		for (int cell = 0; cell < 9; cell++)
		{
			float cx = (cell % 3 + 0.5f) * cellWidth;
			float cy = (cell / 3 + 0.5f) * cellHeight;
			if (pathVisible && cells.contains(cell))
			{
				canvas.drawCircle(cx, cy, dotRadius * 1.6f, selectedPaint);
			}
			else
			{
				canvas.drawCircle(cx, cy, dotRadius, dotPaint);
			}
		}
	}
}
