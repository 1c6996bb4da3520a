// Stand-in for petrov.kristiyan.colorpicker.ColorPicker (ColorPicker library): a dialog with a palette
// of colour swatches in rows of the given number of columns. A tap on a swatch closes the dialog and
// gives its position and colour to the fast-choose listener; Cancel calls the listener's onCancel.
// The default colour's swatch has a frame; each swatch's content description is its colour, "#RRGGBB".
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPicker {

    public interface OnFastChooseColorListener {
        void setOnFastChooseColorListener(int position, int color);

        void onCancel();
    }

    private static final int[] PALETTE = {
            Color.BLACK, 0xFF616161, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0,
            0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688,
            0xFF4CAF50, 0xFF8BC34A, 0xFFFFC107, 0xFFFF9800, 0xFF795548};

    private final Activity _activity;
    private OnFastChooseColorListener _listener;
    private int _columns = 5;
    private int _defaultColor = Color.TRANSPARENT;
    private String _title;
    private AlertDialog _dialog;

    public ColorPicker(Activity activity) {
        _activity = activity;
    }

    public ColorPicker setOnFastChooseColorListener(OnFastChooseColorListener listener) {
        _listener = listener;
        return this;
    }

    public ColorPicker setColumns(int columns) {
        _columns = columns;
        return this;
    }

    public ColorPicker setDefaultColorButton(int color) {
        _defaultColor = color;
        return this;
    }

    public ColorPicker setTitle(String title) {
        _title = title;
        return this;
    }

    public void show() {
        float density = _activity.getResources().getDisplayMetrics().density;
        int size = Math.round(48 * density);
        int margin = Math.round(4 * density);
        LinearLayout palette = new LinearLayout(_activity);
        palette.setOrientation(LinearLayout.VERTICAL);
        palette.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        LinearLayout row = null;
        for (int i = 0; i < PALETTE.length; i++) {
            if (i % _columns == 0) {
                row = new LinearLayout(_activity);
                palette.addView(row);
            }
            final int position = i;
            final int color = PALETTE[i];
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(color);
            if (color == _defaultColor) swatch.setStroke(margin, Color.GRAY);
            View button = new View(_activity);
            button.setBackground(swatch);
            button.setContentDescription(String.format("#%06X", color & 0xFFFFFF));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    if (_listener != null) _listener.setOnFastChooseColorListener(position, color);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(button, params);
        }
        _dialog = new AlertDialog.Builder(_activity)
                .setTitle(_title)
                .setView(palette)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (_listener != null) _listener.onCancel();
                    }
                })
                .show();
    }

    public void dismissDialog() {
        if (_dialog != null) _dialog.dismiss();
    }
}
