/*
 * Supplies the twelve buttons of a numeric keypad (digits 1 to 9 and 0, the decimal point and
 * "C"), one per grid cell. Every button click is forwarded to all registered listeners in the
 * order they were added. Listeners tell the keys apart by the button's id, which is its index in
 * cmds, or by its text.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import at.garlavia.tshop.R;

import java.util.ArrayList;

public class CmdButtonAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Duplicates are allowed, so a listener added twice is called twice, and removing it drops
     * only its first entry.
     */
    private final ArrayList<View.OnClickListener> listener = new ArrayList<>();

    final String[] cmds = new String[]{
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ".", "C"
    };
    private final LayoutInflater inflater;

    public CmdButtonAdapter(Context context) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addOnClickListener(View.OnClickListener do_on_click) {
        this.listener.add(do_on_click);
    }

    public void removeOnClickListener(View.OnClickListener do_on_click) {
        this.listener.remove(do_on_click);
    }

    @Override
    public int getCount() {
        return cmds.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object exists; the key label is looked up in cmds by position in getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup vg) {
        Button button;

        if (view == null) {
            // Only freshly inflated buttons get this adapter as their click listener; recycled
            // buttons already have it.
            button = (Button) this.inflater.inflate(R.layout.nr_button_template, null);
            button.setOnClickListener(this);
        } else {
            button = (Button) view;
        }

        button.setText(this.cmds[pos]);
        // The id is the index in cmds, so "0" gets id 9, "." gets 10 and "C" gets 11.
        button.setId(pos);
        return button;
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < listener.size(); i++) {
            listener.get(i).onClick(view);
        }
    }

}
