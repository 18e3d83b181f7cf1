/*
 * Text view whose lines sit on dark bands. draw computes a box for each line from the current
 * Layout, widens it horizontally, and only then hands over to the normal drawing.
 */
package obrilix.bible.turnethshuna;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class SeasonIndxc extends AppCompatTextView {
	public SeasonIndxc(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	// Draws a translucent black box behind every text line before the text itself.
	@Override
	public void draw(Canvas canvas) {
		Layout layout = getLayout();
		// The layout is null before the view has been laid out; in that case only the text is
		// drawn.
		if (layout != null) {
			int lineCount = layout.getLineCount();
			Rect r = new Rect();
			float spacing;
			Paint mPaint = new Paint();
			mPaint.setColor(Color.BLACK);
			// An alpha of 200 out of 255 leaves the box slightly see-through.
			mPaint.setAlpha(200);
			for (int i = 0; i < lineCount; i++) {
				r.top = getLayout().getLineTop(i);
				// Each box extends 10 pixels beyond the text on both the left and the right.
				r.left = (int) (getLayout().getLineLeft(i) - 10);
				r.right = ((int) (getLayout().getLineRight(i))) + 10;
				// The added line spacing is cut from the bottom of every line except the last, so
				// the boxes do not fill the gaps between lines.
				spacing = i + 1 == lineCount ? 0
						: getLayout().getSpacingAdd();
				r.bottom = (int) (getLayout().getLineBottom(i) - spacing);
				canvas.drawRect(r, mPaint);
			}
		}
		// Called last so the text is painted over the boxes.
		super.draw(canvas);
	}
}
