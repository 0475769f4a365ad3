package at.garlavia.tshop.model;

import android.content.Context;

import at.garlavia.tshop.persist.CustomerAccountDataSource;
import at.garlavia.tshop.persist.CustomerAccountInvoicePositionDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * this class provides a list of customer accounts, i.e. customers with open positions
 */
public class CustomerAccounts {

    //singleton
    private static final CustomerAccounts instance = new CustomerAccounts();
    /**
     * ITEMS and ITEM_MAP are static and must hold the same accounts. Every add or remove has to
     * touch both.
     */
    public static final List<CustomerAccount> ITEMS = new ArrayList<CustomerAccount>();
    public static final Map<Integer, CustomerAccount> ITEM_MAP = new HashMap<Integer, CustomerAccount>();

    public static CustomerAccounts getInstance() {
        return instance;
    }

    private CustomerAccounts()
    {

    }

    //create a new user account and register it at database and in-memory collection
    public static void createNewCustomerAccount(Context context, int id, String customerName, String customerAddress, String customerPostalCode, String customerCity,
                                                 String customerPhone, String customerEmail, String customerNote, BigDecimal fBalance) {
        CustomerAccountDataSource dataSource = new CustomerAccountDataSource(context);
        dataSource.open();
        if(dataSource.isOpen()) {
            CustomerAccount account = dataSource.createCustomerAccount(context, id, customerName, customerAddress, customerPostalCode,
                    customerCity, customerPhone, customerEmail, customerNote, fBalance);
            ITEMS.add(account);
            ITEM_MAP.put(account.getId(), account);
        }
    }

    //return account instance by account id
    public CustomerAccount getCustomerAccount(int id)
    {
        // Returns null for ids not loaded into memory.
        return ITEM_MAP.get(id);
    }

    //refresh all user accounts from database scan
    public void loadAllCustomerAccounts(Context context) {
        CustomerAccountDataSource dataSource = new CustomerAccountDataSource(context);
        dataSource.open();
        if(dataSource.isOpen()) {
            List<CustomerAccount> initData = dataSource.getAllCustomerAccounts();
            for (CustomerAccount account : initData) {
                if(!ITEM_MAP.containsKey(account.getId()))
                {
                    ITEMS.add(account);
                    ITEM_MAP.put(account.getId(), account);
                }
            }
        }
    }

    //retrieve all user accounts from in-memory collection
    public List<CustomerAccount> getAllCustomerAccounts() {
        // Returns the live list itself. Changing it directly leaves ITEM_MAP out of step.
        return ITEMS;
    }

    //delete given account from database and collection
    public void deleteCustomerAccount(Context context, CustomerAccount account)
    {
        CustomerAccountDataSource dataSource = new CustomerAccountDataSource(context);
        dataSource.open();
        // If the database cannot be opened, neither the database nor memory is changed and no
        // error is reported.
        if(dataSource.isOpen()) {
            dataSource.deleteCustomerAccount(account);
            ITEMS.remove(account);
            ITEM_MAP.remove(account.getId());
        }
    }

    //update given user account in database
    public void updateCustomerAccount(Context context, CustomerAccount account)
    {
        CustomerAccountDataSource dataSource = new CustomerAccountDataSource(context);
        dataSource.open();
        if(dataSource.isOpen()) {
            dataSource.updateCustomerAccount(account);
        }
    }

    //delete all open customer account positions
    public void deleteAllCustomerAccountPositions(Context context, CustomerAccount account)
    {
        // The in-memory positions are cleared before the database is opened. If opening fails,
        // memory is empty while the stored positions remain.
        if(account != null) {
            //delete all positions of given account
            account.mOpenPositions.clear();

            CustomerAccountInvoicePositionDataSource dataSource = new CustomerAccountInvoicePositionDataSource(context);
            dataSource.open();
            if (dataSource.isOpen()) {
                dataSource.deleteAllPositions(account);
            }
        }
    }

}
