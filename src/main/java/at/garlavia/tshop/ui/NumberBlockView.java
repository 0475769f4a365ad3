/*
 * A GridView showing the command buttons from CmdButtonAdapter. Click listeners are passed
 * straight through to that adapter.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class NumberBlockView extends GridView {

    CmdButtonAdapter adapter;

    public NumberBlockView(Context context) {
        this(context, null);
        init();
    }

    public NumberBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * The column count equals the adapter's item count, which places every button in a single row.
     */
    protected void init() {

        adapter = new CmdButtonAdapter(getContext());
        setNumColumns(adapter.getCount());
        setAdapter(adapter);
    }

    /**
     * Depends on init having created the adapter; both constructors call init before this can be
     * reached.
     */
    public void addOnClickListener(View.OnClickListener listener) {
        adapter.addOnClickListener(listener);
    }

    public void removeOnClickListener(View.OnClickListener listener) {
        adapter.removeOnClickListener(listener);
    }


}
