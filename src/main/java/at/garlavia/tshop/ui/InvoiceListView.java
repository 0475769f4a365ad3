/*
 * A ListView subclass whose constructors call an empty init hook; it adds no behaviour of its own.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class InvoiceListView extends ListView {

    public InvoiceListView(Context context) {
        this(context, null);
        init();
    }

    public InvoiceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {

    }
}
