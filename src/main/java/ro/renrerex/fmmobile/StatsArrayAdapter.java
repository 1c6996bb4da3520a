/*
 * Shows statuses three to a row as buttons and lets the user confirm one of them as the new status
 * of a task. getCount reports rows, and getView asks getItem(row, column) for up to three statuses
 * per row, then colours, enables and wires each button. A click opens a confirmation dialog with a
 * note field. Confirming passes the task id, the chosen status id, the location last given to
 * setLocation, the trimmed note and an all-of-client flag to the hosting StatsActivity. If the
 * context is anything else, nothing is sent.
 */
package ro.renrerex.fmmobile;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import ro.renrerex.fmmobile.models.Status;

public class StatsArrayAdapter extends ArrayAdapter<Status> {
    /**
     * Buttons per row; getCount divides by it and getItem multiplies by it, so it must match the
     * three buttons held in ViewHolder.
     */
    private final int STATS_PER_ROW = 3;
    private final Context _context;
    private List<Status> _statuses;
    /**
     * Read only when the user confirms, so the location current at that moment is sent; it stays
     * null if setLocation was never called.
     */
    private Location _location;
    private final long _taskID;
    /**
     * When true, the dialog shows two confirm buttons: one for this task only and one that passes
     * allOfClient as true.
     */
    private final boolean _hasRelatives;
    /**
     * Status the task has now; its button gets the statusTxtOn colour even when that status is
     * inactive.
     */
    private final int _statusID;

    /**
     * Caches the three buttons of an inflated row so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        Button button0;
        Button button1;
        Button button2;
    }

    public StatsArrayAdapter(Context context, List<Status> statuses, long taskID, int statusID, boolean hasRelatives) {
        super(context, R.layout.stats_list_item, statuses);
        _context = context;
        _statuses = statuses;
        _taskID = taskID;
        _hasRelatives = hasRelatives;
        _statusID = statusID;
    }

    /**
     * Swaps the list read by getCount and getItem; the list view is not refreshed here.
     */
    public void setListItems(List<Status> items) {
        _statuses = items;
    }

    public void setLocation(Location location) {
        _location = location;
    }

    @Override
    public int getCount() {
        // Rows are the ceiling of size / 3, e.g. 7 statuses give 7 / 3 = 2 plus 1 for the
        // remainder of 1, so 3 rows with one button on the last.
        int nr;
        if (_statuses != null && _statuses.size() > 0) {
            nr = _statuses.size() / STATS_PER_ROW;
            if (_statuses.size() % STATS_PER_ROW > 0)
                nr = nr + 1;
        }
        else
            nr = 0;
        return nr;
    }

	/**
	 * Overloads rather than overrides ArrayAdapter.getItem(int); row 2, column 1 maps to index 2 *
	 * 3 + 1 = 7, and any index past the end yields null, which getView uses to hide that button.
	 */
	public Status getItem(int posrow, int coldep) {
        int dep = posrow * STATS_PER_ROW + coldep;
        if (_statuses.size() > dep)
            return _statuses.get(dep);
        else
            return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Get current item for the row
        final ViewHolder holder;
        View listItem = convertView;

        // A null convertView means a fresh row is inflated and its holder stored as the tag;
        // otherwise the recycled row's holder is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            listItem = LayoutInflater.from(getContext()).inflate(R.layout.stats_list_item, parent, false);
            listItem.setMinimumHeight(120);

            holder.button0 = listItem.findViewById(R.id.btnStatus0);
            holder.button1 = listItem.findViewById(R.id.btnStatus1);
            holder.button2 = listItem.findViewById(R.id.btnStatus2);

            listItem.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // On the last row, trailing columns can be null when the count is not a multiple of three.
        final Status stat0 = getItem(position, 0);
        final Status stat1 = getItem(position, 1);
        final Status stat2 = getItem(position, 2);

        if (stat0 != null) {
            holder.button0.setVisibility(View.VISIBLE);
            // Colour priority is current status first, then active, then disabled.
            if (stat0.id == _statusID)
                holder.button0.setTextColor(_context.getResources().getColor(R.color.statusTxtOn));
            else if (stat0.getActiv())
                holder.button0.setTextColor(_context.getResources().getColor(R.color.statusTxtOff));
            else
                holder.button0.setTextColor(_context.getResources().getColor(R.color.statusTxtDisable));
            holder.button0.setText(stat0.descriere);
            holder.button0.setTag(stat0.id);
            // Inactive statuses cannot be clicked, though they stay visible.
            holder.button0.setEnabled(stat0.getActiv());
            // The listener is replaced on every bind so that a recycled button acts on this row's
            // status and not on the one it showed before.
            holder.button0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangeStatus(stat0);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the empty slot, so the remaining buttons stay in
            // their columns.
            holder.button0.setVisibility(View.INVISIBLE);
            holder.button0.setTextColor(_context.getResources().getColor(R.color.statusTxtOff));
        }

        if (stat1 != null) {
            holder.button1.setVisibility(View.VISIBLE);
            if (stat1.id == _statusID)
                holder.button1.setTextColor(_context.getResources().getColor(R.color.statusTxtOn));
            else if (stat1.getActiv())
                holder.button1.setTextColor(_context.getResources().getColor(R.color.statusTxtOff));
            else
                holder.button1.setTextColor(_context.getResources().getColor(R.color.statusTxtDisable));
            holder.button1.setText(stat1.descriere);
            holder.button1.setTag(stat1.id);
            holder.button1.setEnabled(stat1.getActiv());
            holder.button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangeStatus(stat1);
                }
            });
        } else {
            holder.button1.setVisibility(View.INVISIBLE);
        }

        if (stat2 != null) {
            holder.button2.setVisibility(View.VISIBLE);
            if (stat2.id == _statusID)
                holder.button2.setTextColor(_context.getResources().getColor(R.color.statusTxtOn));
            else if (stat2.getActiv())
                holder.button2.setTextColor(_context.getResources().getColor(R.color.statusTxtOff));
            else
                holder.button2.setTextColor(_context.getResources().getColor(R.color.statusTxtDisable));
            holder.button2.setText(stat2.descriere);
            holder.button2.setTag(stat2.id);
            holder.button2.setEnabled(stat2.getActiv());
            holder.button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangeStatus(stat2);
                }
            });
        } else {
            holder.button2.setVisibility(View.INVISIBLE);
        }

        return listItem;
    }

    /**
     * Reuses the compliance_dialog layout for the confirmation; the window is widened to full
     * width only after show().
     */
    private void ChangeStatus(final Status status) {

        final Dialog dialog = new Dialog(_context);
        dialog.setTitle(Language.getString(_context, R.string.ChangeStatus));
        dialog.setContentView(R.layout.compliance_dialog);
        dialog.show();
        final EditText obs;

        Window window = dialog.getWindow();
        if (window != null)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView title = dialog.findViewById(R.id.txtComplianceTitle);
        String mes = Language.getString(_context, R.string.ConfirmChangeStatus);
        // The ConfirmChangeStatus string is a format pattern that receives the status description.
        title.setText(String.format(mes, status.descriere));
        
        // The note is read and trimmed only when a confirm button is pressed, not when the dialog
        // opens.
        obs = dialog.findViewById(R.id.txtComplianceObs);

        Button btnYes = dialog.findViewById(R.id.complianceOK);
        if (!_hasRelatives)
            btnYes.setText(Language.getString(_context, R.string.Yes));
        else
            btnYes.setText(Language.getString(_context, R.string.YesJustOne));
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false applies the change to this task only.
                clickYesChangeStatus(status, obs.getText().toString().trim(), false);
                dialog.dismiss();
            }
        });

        Button btnPartial = dialog.findViewById(R.id.compliancePartial);
        // Without relatives, the second button is hidden and gets no listener.
        if (!_hasRelatives)
           btnPartial.setVisibility(View.INVISIBLE);
        else {
            btnPartial.setText(Language.getString(_context, R.string.YesAllThisClient));
            btnPartial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickYesChangeStatus(status, obs.getText().toString().trim(), true);
                    dialog.dismiss();
                }
            });
        }

        Button btnNo = dialog.findViewById(R.id.complianceNOK);
        btnNo.setText(Language.getString(_context, R.string.NoCancel));
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Forwards the request only when the adapter's context is a StatsActivity; otherwise the
     * confirmation is silently dropped.
     */
    private void clickYesChangeStatus(final Status status, final String obs, boolean allOfClient) {
        if (_context instanceof StatsActivity)
            ((StatsActivity)_context).runAsyncTaskStatUpd(_taskID, status.id, _location, obs, allOfClient);
    }

}
