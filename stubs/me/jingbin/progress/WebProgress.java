// Stand-in for WebProgress (me.jingbin.progress, not served by any registry): a thin bar across
// the top of a web view, as wide as the page's load progress.
package me.jingbin.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WebProgress extends View {
    private final Paint paint = new Paint();
    private int progress;

    public WebProgress(Context context) {
        this(context, null);
    }

    public WebProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.parseColor("#3F51B5"));
    }

    /** Shows the bar. */
    public void show() {
        setVisibility(VISIBLE);
    }

    /** Hides the bar. */
    public void hide() {
        setVisibility(GONE);
    }

    /** 0..100 (clamped); below 100 the bar shows, at 100 the page is loaded and it hides. */
    public void setWebProgress(int newProgress) {
        progress = Math.max(0, Math.min(100, newProgress));
        setVisibility(progress < 100 ? VISIBLE : GONE);
        invalidate();
    }

    /** A colour string as Color.parseColor reads it, e.g. "#FF4081". */
    public void setColor(String color) {
        paint.setColor(Color.parseColor(color));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
