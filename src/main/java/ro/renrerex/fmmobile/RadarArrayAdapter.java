/*
 * Renders each radar message as a list row. Labels are filled from Language, the distance is shown
 * in metres or kilometres, and icons show fixed versus mobile radar and the direction. The adapter
 * reads its own list reference, which RadarActivity replaces through setListItems before calling
 * notifyDataSetChanged. getCount, getItem and getItemId all use that reference, and each returns
 * 0, null or 0 when it is null.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import ro.renrerex.fmmobile.models.MesajRadar;

public class RadarArrayAdapter extends ArrayAdapter<MesajRadar> {
    private final Activity context;
    /**
     * The overridden accessors read this reference, not the list passed to the ArrayAdapter
     * constructor.
     */
    private List<MesajRadar> radars;

    public RadarArrayAdapter(Activity context, List<MesajRadar> list) {
        super(context, R.layout.radar_list_item, list);
        this.context = context;
        this.radars = list;
    }

    public void setListItems(List<MesajRadar> list) {
        this.radars = list;
    }

    @Override
    public int getCount() {
        return radars != null ? radars.size() : 0;
    }

    @Override
    public MesajRadar getItem(int i) {
        return radars != null ? radars.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Item ids come from the message's hashCode.
        return radars != null ? radars.get(i).hashCode() : 0;
    }

    private void setTextViewLanguage (int idTextView, int idText, View rowView) {
        ((TextView)rowView.findViewById(idTextView)).setText(Language.getString(this.context, idText));
    }

    private void setLanguage(View rowView) {
        setTextViewLanguage(R.id.DISTANTA_txt1, R.string.DISTANTA_txt1, rowView);
        setTextViewLanguage(R.id.DISTANTA_txt2, R.string.DISTANTA_txt2, rowView);
        setTextViewLanguage(R.id.NUMARINMATRICULAREEXPEDITOR_txt, R.string.NUMARINMATRICULAREEXPEDITOR_txt, rowView);
        setTextViewLanguage(R.id.DATA_txt, R.string.DATA_txt, rowView);
        setTextViewLanguage(R.id.TIPRADARID_txt, R.string.TIPRADARID_txt, rowView);
        setTextViewLanguage(R.id.TIPSENSRADARID_txt, R.string.TIPSENSRADARID_txt, rowView);
        setTextViewLanguage(R.id.DETAIL_txt, R.string.DETAIL_txt, rowView);
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale is; for example
     * 2.5 becomes "2.50".
     */
    static String twoDecimals(double toFormat) {
        return String.format(Locale.US, "%.2f", toFormat);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Each call inflates a new row and fills all of its fields.
        View rowView = inflater.inflate(R.layout.radar_list_item, null, true);
        try {
            setLanguage(rowView);

            String myLang = Language.setDefaultLocale(this.context);

            MesajRadar item = this.getItem(position);
            if (item != null) {
                TextView txDist = rowView.findViewById(R.id.DISTANTA);
                // A missing distance is shown as 1 m. Below 1000 the value is truncated to whole
                // metres, so 999.9 gives "999 m". From 1000 up it is divided by 1000 and shown
                // with two decimals, so 2500 gives "2.50 km".
                double distanta = 1;
                if (item.distanta != null) {
                    distanta = item.distanta;//in meters
                }

                if (distanta < 1000) {
                    String metri = ((int)distanta) + " m";
                    txDist.setText(metri);
                } else {
                    String kilometri = twoDecimals(distanta/1000) + " km";
                    txDist.setText(kilometri);
                }
                TextView txView = rowView.findViewById(R.id.NUMARINMATRICULAREEXPEDITOR);
                txView.setText(item.nrInmatriculareExpeditor);

                txView = rowView.findViewById(R.id.DATA);
                String dateFormat = Utils.getDateLongFormat(myLang);
                txView.setText(Utils.dateToString(item.data, dateFormat));

                txView = rowView.findViewById(R.id.DETAIL);
                txView.setText(item.adresa);

                ImageView imgViewMobil = rowView.findViewById(R.id.radar_mobil);
                ImageView imgViewFix = rowView.findViewById(R.id.radar_fix);
                // TIP_RADAR_FIX shows only the fixed icon, and any other type shows only the
                // mobile one. Likewise SENS_RADAR_OPUS shows only the left arrow, and any other
                // direction shows only the right one.
                if (item.tipRadarID == MesajRadar.TIP_RADAR_FIX) {
                    imgViewMobil.setVisibility(View.GONE);
                    imgViewFix.setVisibility(View.VISIBLE);
                } else {
                    imgViewMobil.setVisibility(View.VISIBLE);
                    imgViewFix.setVisibility(View.GONE);
                }

                ImageView imgViewSensLeft = rowView.findViewById(R.id.radar_sens_left);
                ImageView imgViewSensRight = rowView.findViewById(R.id.radar_sens_right);
                if (item.sensRadarID == MesajRadar.SENS_RADAR_OPUS) {
                    imgViewSensLeft.setVisibility(View.VISIBLE);
                    imgViewSensRight.setVisibility(View.GONE);
                } else {
                    imgViewSensLeft.setVisibility(View.GONE);
                    imgViewSensRight.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception ex) {
            // Errors while filling a row are reported, and the row is still returned with whatever
            // was set before the failure.
            Utils.handleException(ex, this.context);
        }

        return rowView;
    }

}
