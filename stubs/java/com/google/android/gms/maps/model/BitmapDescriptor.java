// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps): a marker's image.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapDescriptor {

    private final int _resourceId;
    private final Bitmap _bitmap;
    private final float _hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        _resourceId = resourceId;
        _bitmap = bitmap;
        _hue = hue;
    }

    /**
     * The image the map draws: the given bitmap, the decoded resource, or a round pin of the hue.
     */
    public Bitmap getBitmap(Context context) {
        if (_bitmap != null) return _bitmap;
        if (_resourceId != 0) {
            Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), _resourceId);
            if (decoded != null) return decoded;
        }
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        Bitmap pin = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[]{_hue, 1f, 1f}));
        new Canvas(pin).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return pin;
    }
}
