/*
 * Single-method callback through which the account picker hands over the account that was chosen.
 */
package at.garlavia.tshop.ui;

import at.garlavia.tshop.model.CustomerAccount;

/**
 * Told when a customer account is picked in the CustomerAccountSelectorFragment.
 */
public interface CustomerAccountSelectedListener {
    void selected(CustomerAccount customerAccount);
}
