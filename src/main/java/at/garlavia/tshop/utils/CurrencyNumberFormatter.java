/*
 * Formats a money amount with the number format from the shop settings and appends the currency
 * symbol after a space.
 */
package at.garlavia.tshop.utils;

import at.garlavia.tshop.model.Model;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class CurrencyNumberFormatter {
    public static String format(BigDecimal value) {
        NumberFormat formatter = Model.getInstance().getSettings().getNumberFormatter();
        if (value != null) {
            return formatter.format(value) + " " + Model.getInstance().getSettings().getCurrencySymbol();
        } else {
            // A null amount gives an empty string rather than the symbol alone.
            return "";
        }
    }
}
