/*
 * Shows a flat list of Conformitate items two per row, each item as a coloured button. getCount
 * and getItem(line, column) map list rows onto the flat list in row-major order. getView binds
 * both buttons of a row. Tapping a button opens a dialog offering three statuses plus an
 * observations field. Picking a status resolves the matching Nomenclator through
 * indexStatusOfById, writes it into the item through updateStatus (which sets its modificat flag),
 * and repaints that button. Items are edited in place inside _types, so hasStatusModificat and
 * getListItems see every change made through the dialogs.
 */
package ro.renrerex.fmmobile;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import ro.renrerex.fmmobile.models.Conformitate;
import ro.renrerex.fmmobile.models.Nomenclator;

public class ComplianceArrayAdapter extends ArrayAdapter<Conformitate> {

    private static class ViewHolder {
        /**
         * Cached button views for the left (column 0) and right (column 1) item of one row.
         */
        Button  button0, button1;
    }

    /**
     * Used to build the status dialogs and to resolve colour resources.
     */
    private final Context _context;
    /**
     * Flat item list that getCount, getItem and getView read; item n sits in row n / 2, column n %
     * 2.
     */
    private List<Conformitate>  _types;
    /**
     * Status catalogue; the dialog handlers index into it by the position that indexStatusOfById
     * returns.
     */
    private List<Nomenclator>   _statuses;
    /**
     * Items per row, used by getCount and getItem.
     */
    private final int           COMPLIANCE_PER_ROW = 2; // numarul de verificari per linie din adaptor

    public ComplianceArrayAdapter(Context ctx, List<Conformitate> types, List<Nomenclator> statuses) {
        super(ctx, R.layout.compliance_list_item, types);

        _context = ctx;
        _types = types;
        _statuses = statuses;
    }

    public void setListItems(List<Conformitate> types){
        _types = types;
    }
    public List<Conformitate> getListItems(){
        return _types;
    }
    public void setListStatuses(List<Nomenclator> statuses){
        _statuses = statuses;
    }
    /**
     * Returns true only when an item with this tipConformitateId exists and its status actually
     * changes. Picking the status the item already has returns false and leaves its observations
     * unchanged, so text edited in the dialog is not saved in that case. The dialog handlers
     * ignore the return value.
     */
    public boolean updateStatus(int code, int statusId, String status, String observ){
        Conformitate compliance = findByTipConformitateId(code);
        if (compliance != null && compliance.getStatusId() != statusId) {
            compliance.statusId = statusId;
            compliance.status = status;
            compliance.observatii = observ;
            compliance.modificat = true;
            return true;
        }
        return false;
    }
    /**
     * True as soon as any item has modificat set; this class sets the flag only in updateStatus
     * and never clears it. Returns false for a null or empty list.
     */
    public boolean hasStatusModificat(){
        if (_types != null) {
            for (Conformitate obj : _types) {
                if (obj.modificat) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Linear scan that returns the first item with this id, so later duplicates are never found.
     * Returns null when the list is null or nothing matches.
     */
    public Conformitate findByTipConformitateId(int code){

        if (_types != null) {
            for (Conformitate item : _types) {
                if (item.tipConformitateId == code) {
                    return item;
                }
            }
        }
        return null;
    }
    /**
     * Returns -1 for a null, zero or negative id, or when no statuses are loaded. The dialog
     * handlers pass the result straight to _statuses.get, so each of the three status ids must be
     * present in _statuses.
     */
    public int indexStatusOfById(Integer code){
        if (code == null || code <= 0 || _statuses == null || _statuses.size() <= 0) {
            return -1;
        }

        for (int i = 0; i < _statuses.size(); i++){
            if (_statuses.get(i).id.equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Number of rows, not items: ceiling of size / COMPLIANCE_PER_ROW. For example, 5 items give 5
     * / 2 = 2 with remainder 1, so 3 rows.
     */
    @Override
    public int getCount() {
        if(!(_types != null && _types.size() > 0)) {
            return 0;
        }

        int count = _types.size() / COMPLIANCE_PER_ROW;
        if (_types.size() % COMPLIANCE_PER_ROW > 0)
            count++;
        return count;
    }

    /**
     * Overloads rather than overrides ArrayAdapter.getItem(int) and maps a row and column onto the
     * flat list. With 5 items, row 2 column 1 is index 2*2+1 = 5, which is out of range, so it
     * returns null and that button is hidden.
     */
    public Conformitate getItem(int line, int column) {
        if (_types.size() > line*COMPLIANCE_PER_ROW+column) {
            return _types.get(line*COMPLIANCE_PER_ROW+column);
        }
        return null;
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        View v = convertView;
        if(v == null) {
            holder = new ViewHolder();
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.compliance_list_item, parent, false);
            // The minimum height is in pixels and is set only when the row is first inflated.
            v.setMinimumHeight(175);

            holder.button0 = v.findViewById(R.id.btnCompliance0);
            holder.button1 = v.findViewById(R.id.btnCompliance1);

            // The holder is stored on the row view so a recycled convertView skips the
            // findViewById lookups.
            v.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Both items are final because the click listeners created below capture them.
        final Conformitate item0 = getItem(position, 0);
        final Conformitate item1 = getItem(position, 1);

        if (item0 != null) {
            // Visibility, colors, text, tag and listener are set on every bind because a recycled
            // row still carries the previous item's state, possibly hidden.
            holder.button0.setVisibility(View.VISIBLE);
            holder.button0.setBackgroundColor(item0.getColor());
            holder.button0.setTextColor(_context.getResources().getColor(R.color.colorTextTitle));
            holder.button0.setText(item0.tipConformitate);
            // The button tag carries the item's id, while the row view's own tag carries the
            // holder.
            holder.button0.setTag(item0.tipConformitateId);
            holder.button0.setOnClickListener(new View.OnClickListener() {
                /*menu tip conformitate*/
                public void onClick(View v){
                    // A new dialog is built on every tap; it shows this item's name and current
                    // observations.
                    final Dialog dlgStatus = new Dialog(_context);

                    dlgStatus.setTitle(Language.getString(_context, R.string.SelectStatus));
                    dlgStatus.setContentView(R.layout.compliance_dialog);
                    dlgStatus.show();

                    TextView txtTitle = dlgStatus.findViewById(R.id.txtComplianceTitle);
                    txtTitle.setText(item0.tipConformitate);

                    final EditText obs = dlgStatus.findViewById(R.id.txtComplianceObs);
                    obs.setText(item0.observatii);

                    Button btnOK = dlgStatus.findViewById(R.id.complianceOK);
                    // Highlights the button for the item's current status; the other two status
                    // buttons are painted as off.
                    btnOK.setBackgroundColor((item0.getStatusId() == Conformitate.COMPLIANCE_STATUS_OK) ? _context.getResources().getColor(R.color.statusTxtOn) : _context.getResources().getColor(R.color.statusTxtOff));
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v){

                            // Looks up the OK entry in the catalogue so that both the id and the
                            // description stored on the item come from _statuses.
                            Nomenclator status = _statuses.get(indexStatusOfById(Conformitate.COMPLIANCE_STATUS_OK));
                            updateStatus(item0.tipConformitateId, status.id, status.descriere, obs.getText().toString().trim());

                            // The colour is read again after updateStatus so this button is
                            // repainted at once, without rebinding the list.
                            holder.button0.setBackgroundColor(item0.getColor());
                            dlgStatus.dismiss();
                        }
                    });

                    Button btnPartial = dlgStatus.findViewById(R.id.compliancePartial);
                    btnPartial.setBackgroundColor((item0.getStatusId() == Conformitate.COMPLIANCE_STATUS_PARTIAL) ? _context.getResources().getColor(R.color.statusTxtOn) : _context.getResources().getColor(R.color.statusTxtOff));
                    btnPartial.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v){

                            Nomenclator status = _statuses.get(indexStatusOfById(Conformitate.COMPLIANCE_STATUS_PARTIAL));
                            updateStatus(item0.tipConformitateId, status.id, status.descriere, obs.getText().toString().trim());

                            holder.button0.setBackgroundColor(item0.getColor());
                            dlgStatus.dismiss();
                        }
                    });

                    Button btnNOK = dlgStatus.findViewById(R.id.complianceNOK);
                    btnNOK.setBackgroundColor((item0.getStatusId() == Conformitate.COMPLIANCE_STATUS_NOK) ? _context.getResources().getColor(R.color.statusTxtOn) : _context.getResources().getColor(R.color.statusTxtOff));
                    btnNOK.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v){
                            Nomenclator status = _statuses.get(indexStatusOfById(Conformitate.COMPLIANCE_STATUS_NOK));
                            updateStatus(item0.tipConformitateId, status.id, status.descriere, obs.getText().toString().trim());

                            holder.button0.setBackgroundColor(item0.getColor());
                            dlgStatus.dismiss();
                        }
                    });
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the empty slot's space, so the lone item of an
            // odd-sized last row keeps its column width.
            holder.button0.setVisibility(View.INVISIBLE);
            holder.button0.setTextColor(_context.getResources().getColor(R.color.statusTxtDisable));
        }

        // Mirrors the column 0 branch for the right-hand item. Each handler updates item1 and
        // repaints button1.
        if (item1 != null) {
            holder.button1.setVisibility(View.VISIBLE);
            holder.button1.setBackgroundColor(item1.getColor());
            holder.button1.setTextColor(_context.getResources().getColor(R.color.colorTextTitle));
            holder.button1.setText(item1.tipConformitate);
            holder.button1.setTag(item1.tipConformitateId);
            holder.button1.setOnClickListener(new View.OnClickListener() {
                /*menu tip conformitate*/
                public void onClick(View v){
                    final Dialog dlgStatus = new Dialog(_context);

                    dlgStatus.setTitle(Language.getString(_context, R.string.SelectStatus));
                    dlgStatus.setContentView(R.layout.compliance_dialog);
                    dlgStatus.show();

                    TextView txtTitle = dlgStatus.findViewById(R.id.txtComplianceTitle);
                    txtTitle.setText(item1.tipConformitate);

                    final EditText obs = dlgStatus.findViewById(R.id.txtComplianceObs);
                    obs.setText(item1.observatii);

                    Button btnOK = dlgStatus.findViewById(R.id.complianceOK);
                    btnOK.setBackgroundColor((item1.getStatusId() == Conformitate.COMPLIANCE_STATUS_OK) ? _context.getResources().getColor(R.color.statusTxtOn) : _context.getResources().getColor(R.color.statusTxtOff));
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v){

                            // Same lookup as in column 0, and the same precondition on
                            // indexStatusOfById applies.
                            Nomenclator status = _statuses.get(indexStatusOfById(Conformitate.COMPLIANCE_STATUS_OK));
                            updateStatus(item1.tipConformitateId, status.id, status.descriere, obs.getText().toString().trim());

                            holder.button1.setBackgroundColor(item1.getColor());
                            dlgStatus.dismiss();
                        }
                    });

                    Button btnPartial = dlgStatus.findViewById(R.id.compliancePartial);
                    btnPartial.setBackgroundColor((item1.getStatusId() == Conformitate.COMPLIANCE_STATUS_PARTIAL) ? _context.getResources().getColor(R.color.statusTxtOn) : _context.getResources().getColor(R.color.statusTxtOff));
                    btnPartial.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v){

                            Nomenclator status = _statuses.get(indexStatusOfById(Conformitate.COMPLIANCE_STATUS_PARTIAL));
                            updateStatus(item1.tipConformitateId, status.id, status.descriere, obs.getText().toString().trim());

                            holder.button1.setBackgroundColor(item1.getColor());
                            dlgStatus.dismiss();
                        }
                    });

                    Button btnNOK = dlgStatus.findViewById(R.id.complianceNOK);
                    btnNOK.setBackgroundColor((item1.getStatusId() == Conformitate.COMPLIANCE_STATUS_NOK) ? _context.getResources().getColor(R.color.statusTxtOn) : _context.getResources().getColor(R.color.statusTxtOff));
                    btnNOK.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v){
                            Nomenclator status = _statuses.get(indexStatusOfById(Conformitate.COMPLIANCE_STATUS_NOK));
                            updateStatus(item1.tipConformitateId, status.id, status.descriere, obs.getText().toString().trim());

                            holder.button1.setBackgroundColor(item1.getColor());
                            dlgStatus.dismiss();
                        }
                    });
                }
            });
        } else {
            // A recycled row whose right slot is now empty loses the previous item's button here.
            holder.button1.setVisibility(View.INVISIBLE);
            holder.button1.setTextColor(_context.getResources().getColor(R.color.statusTxtDisable));
        }

        return v;
    }
}
