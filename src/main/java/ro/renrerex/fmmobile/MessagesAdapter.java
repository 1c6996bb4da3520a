/*
 * Supplies list rows for driver messages. Each row shows the message text, its time as HH:mm when
 * one can be formatted, and bubble backgrounds and a text color chosen by the message direction.
 * Count and item lookups read the adapter's own list field, which setListItems can replace, and a
 * null list shows as empty.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ro.renrerex.fmmobile.models.MesajSofer;

public class MessagesAdapter extends ArrayAdapter<MesajSofer>
{
    /**
     * Read by getCount, getItem and getView instead of the list held by ArrayAdapter, so replacing
     * it changes what these methods return.
     */
    private List<MesajSofer> messages;
    private final Activity context;

    public MessagesAdapter(Activity context, List<MesajSofer> messages) {
        super(context, R.layout.messages_list_item, messages);
        this.context = context;
        this.messages = messages;
    }

    // setare
    public void setListItems(List<MesajSofer> items)   {
        // Only swaps the reference; the list stored by ArrayAdapter stays as it was passed to the
        // constructor.
        this.messages = items;
    }

    @Override
    public int getCount() {
        return (messages != null) ? messages.size() : 0;
    }

    @Override
    public MesajSofer getItem(int position) {
        return (messages != null) ? messages.get(position) : null;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated for every position, and the view argument offered for reuse is not
        // used.
        View rowView = inflater.inflate(R.layout.messages_list_item, null, true);

        MesajSofer item = getItem(position);
        if (item != null ) {
            // ...ITEM
            TextView textMessage= rowView.findViewById(R.id.txt_message_m);
            textMessage.setText(item.descriere);

            // hour
            TextView textView = rowView.findViewById(R.id.txt_message_hour);
            String stringHour = Utils.dateToString(item.data, "HH:mm");
            // An empty formatted time hides the hour view, so rows without a time take no space
            // for it.
            if (!Utils.isNullOrEmpty(stringHour)) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(stringHour);
            } else {
                textView.setVisibility(View.GONE);
            }

            LinearLayout lnTop = rowView.findViewById(R.id.mess_img_top);
            LinearLayout lnBottom = rowView.findViewById(R.id.mess_img_bottom);
            LinearLayout lnBottom2 = rowView.findViewById(R.id.mess_img_bottom2);
            LinearLayout lnMiddle = rowView.findViewById(R.id.mess_img_middle);

            // punem backgroundurile
            if (messages != null && messages.size() > 0) {
                    // Messages whose directiaID equals MESAJ_DIRECTIE_VEHICUL_CENTRU get the first
                    // drawable set with light text (#f0f0f0). Every other direction gets the
                    // alternate set with green text (#23B354).
                    if (item.directiaID == MesajSofer.MESAJ_DIRECTIE_VEHICUL_CENTRU) {
                        lnTop.setBackgroundResource(R.drawable.messanger_t);
                        lnBottom.setBackgroundResource(R.drawable.messanger_b);
                        lnBottom2.setBackgroundResource(R.drawable.messanger_b2);
                        lnMiddle.setBackgroundResource(R.drawable.messanger_m);
                        textMessage.setTextColor(Color.parseColor("#f0f0f0"));
                    }
                    else {
                        lnTop.setBackgroundResource(R.drawable.messanger_tw);
                        lnBottom.setBackgroundResource(R.drawable.messanger_bw);
                        lnBottom2.setBackgroundResource(R.drawable.messanger_b2w);
                        lnMiddle.setBackgroundResource(R.drawable.messanger_mw);
                        textMessage.setTextColor(Color.parseColor("#23B354"));
                    }
            }
        }
        return rowView;
    }
}
