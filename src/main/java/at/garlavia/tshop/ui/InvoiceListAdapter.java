/*
 * Shows invoices as selectable cards in a RecyclerView, each with its number, date, a status icon,
 * the formatted total and the customer's last name. A cancelled invoice gets a red cancel icon;
 * any other status gets a green check. Tapping a card toggles its adapter position in a set of
 * selected positions. getSelectedItems maps those positions back to invoices. The selection is
 * keyed by index, not by invoice, so it always refers to whatever invoice currently sits at that
 * index in the list.
 */
package at.garlavia.tshop.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.utils.CurrencyNumberFormatter;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InvoiceListAdapter extends RecyclerView.Adapter<InvoiceListAdapter.ViewHolder> {

    /**
     * May be null. getItemCount then reports zero rows, and getSelectedItems returns an empty
     * list.
     */
    private List<Invoice> items;
    private Set<Integer> selectedPositions = new HashSet<>();

    public InvoiceListAdapter(List<Invoice> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the returned view to the parent
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invoice, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Invoice invoice = items.get(position);
        holder.invoiceTitle.setText(Long.toString(invoice.getInvoiceNr()));
        holder.invoiceSubtitle.setText(invoice.getDate().toString());

        // checkout status 12 marks a cancelled invoice
        if (invoice.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_STORNO) {
            holder.statusIcon.setImageResource(R.drawable.baseline_cancel_24);
            holder.statusIcon.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.holo_red_dark));
        } else {
            holder.statusIcon.setImageResource(R.drawable.baseline_check_circle_24);
            holder.statusIcon.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.holo_green_dark));
        }
        holder.invoiceTotal.setText(CurrencyNumberFormatter.format(invoice.getTotal()));

        // The checked state is set on every bind, so a recycled card never keeps the previous
        // row's selection.
        holder.cardView.setChecked(selectedPositions.contains(position));
        holder.cardView.setOnClickListener(v -> toggleSelection(position));

        // With no account the name is set to an empty string, so a recycled holder doesn't show
        // the previous invoice's customer.
        if( invoice.getCustomerAccount()!=null ) {
            holder.invoiceAccountName.setText(invoice.getCustomerAccount().getLastName());
        } else {
            holder.invoiceAccountName.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Adds the position when absent and removes it when present; tapping position 3 twice leaves
     * the set unchanged. notifyItemChanged rebinds only that card, which then reads its new
     * checked state.
     */
    private void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
    }

    /**
     * Walks the HashSet, so the result follows the set's iteration order, not list order.
     * Positions outside the list are skipped: with the set {1, 7} and five items, only item 1 is
     * returned.
     */
    public List<Invoice> getSelectedItems() {
        List<Invoice> selected = new ArrayList<>();
        if (items != null) {
            for (Integer pos : selectedPositions) {
                if (pos >= 0 && pos < items.size()) {
                    selected.add(items.get(pos));
                }
            }
        }
        return selected;
    }
    /**
     * Only empties the set and makes no notify call, so cards already on screen stay checked until
     * they are next bound.
     */
    public void clearSelection() {
        selectedPositions.clear();
    }

    /**
     * Looks each child view up once when the holder is created, so binding only sets values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public TextView invoiceTitle;
        public TextView invoiceSubtitle;
        public ImageView statusIcon;
        public TextView invoiceTotal;
        public TextView invoiceAccountName;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            invoiceTitle = itemView.findViewById(R.id.invoiceTitle);
            invoiceSubtitle = itemView.findViewById(R.id.invoiceSubtitle);
            statusIcon = itemView.findViewById(R.id.statusIcon);
            invoiceTotal = itemView.findViewById(R.id.invoiceTotal);
            invoiceAccountName = itemView.findViewById(R.id.invoiceAccountName);
        }
    }
}
