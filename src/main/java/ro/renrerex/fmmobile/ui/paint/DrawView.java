/*
 * Collects finger strokes: a touch-down starts a Path with its own Paint, and moves and the lift
 * extend that Path. onDraw paints every stroke on screen, and save renders the same strokes onto a
 * new white bitmap. The two lists are filled and cleared together, so index i in one always
 * belongs to index i in the other.
 */
package ro.renrerex.fmmobile.ui.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature pad: every finger stroke is kept as a Path with the colour chosen when it began.
 */
public class DrawView extends View {

    private static final float STROKE_WIDTH = 6f;

    /**
     * Runs parallel to _paints, and drawPaths reads both lists at the same index, so any change
     * must add or remove items in pairs.
     */
    private final List<Path> _paths = new ArrayList<>();
    private final List<Paint> _paints = new ArrayList<>();
    private int _color = Color.BLACK;
    private int _height;
    private int _width;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Size of the bitmap that save returns; height first, then width.
     */
    public void init(int height, int width) {
        _height = height;
        _width = width;
    }

    /**
     * Colour of the strokes drawn from now on.
     */
    public void setColor(int color) {
        _color = color;
    }

    /**
     * Removes every stroke.
     */
    public void clean() {
        _paths.clear();
        _paints.clear();
        invalidate();
    }

    public boolean hasDrawing() {
        return !_paths.isEmpty();
    }

    /**
     * Returns a new bitmap (white background) holding the strokes; the caller recycles it.
     */
    public Bitmap save() {
        // A size set by init wins; otherwise the view's own size is used, with 1 as the floor
        // because createBitmap rejects a zero side. For example, before layout getWidth() is 0, so
        // the bitmap is 1 pixel wide.
        int width = _width > 0 ? _width : Math.max(getWidth(), 1);
        int height = _height > 0 ? _height : Math.max(getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        drawPaths(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPaths(canvas);
    }

    private void drawPaths(Canvas canvas) {
        for (int i = 0; i < _paths.size(); i++) {
            canvas.drawPath(_paths.get(i), _paints.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each stroke gets a fresh Paint, so a later setColor does not recolour strokes
                // already drawn.
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(_color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(STROKE_WIDTH);
                Path path = new Path();
                path.moveTo(x, y);
                // a tap alone leaves a dot
                path.lineTo(x + 0.1f, y);
                _paths.add(path);
                _paints.add(paint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Skips a move or lift that arrives when no stroke exists, for example after clean
                // was called in the middle of a gesture.
                if (!_paths.isEmpty()) {
                    _paths.get(_paths.size() - 1).lineTo(x, y);
                }
                break;
            default:
                // Other actions, such as cancel, are not consumed and cause no redraw; returning
                // true for the down event is what lets the view receive the moves that follow.
                return false;
        }

        invalidate();
        return true;
    }
}
