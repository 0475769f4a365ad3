/*
 * Keeps the running totals of one Z report: sale count, refund count and refund sum, net, tax and
 * gross totals, and per-tax and per-payment-code sums. registerInvoice adds an invoice's amounts
 * and refundInvoice subtracts them, so refunding a registered invoice brings the amount totals and
 * per-key sums back to their earlier values. reset starts the next report by clearing all counters
 * and raising the report number, and resetZCounter restarts numbering at 1. save writes the state
 * as a JSON string through a ZReportDataSource, and load reads that same layout back.
 */
package at.garlavia.tshop.model;

import at.garlavia.tshop.persist.ZReportDataSource;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZReport {
    private int zReportNumber;
    private int transactionCount;
	private int numberRefunds;	
	
	private BigDecimal refund;
	/**
	 * Keyed by the invoice's checkout type code; values are gross totals per code and can go
	 * negative after refunds.
	 */
	private Map<Integer, BigDecimal> sumPayTypes;
	/**
	 * Keyed by tax name as given by each invoice's tax sums.
	 */
	private Map<String, BigDecimal> sumTaxes;
	
	private BigDecimal netTotal;
	private BigDecimal taxTotal;
	private BigDecimal total;
    
    /**
     * Starts at report number 1 with all sums zero and both maps empty; being protected, it can
     * only be called from subclasses or this package.
     */
    protected ZReport() {
        zReportNumber = 1;
        transactionCount = 0;
        numberRefunds = 0;
        refund = BigDecimal.ZERO;
        sumPayTypes = new HashMap<>();
        sumTaxes = new HashMap<>();
        netTotal = BigDecimal.ZERO;
        taxTotal = BigDecimal.ZERO;
        total = BigDecimal.ZERO;
    }
    
	/**
	 * Counts the invoice as one transaction and adds its gross, net and tax to the totals.
	 */
	public void registerInvoice(Invoice newInvoice) {
		transactionCount++;
		
		total = total.add(newInvoice.getTotal());
		netTotal = netTotal.add(newInvoice.getSubtotal());
		taxTotal = taxTotal.add(newInvoice.getTax());
		
		Dictionary<String, BigDecimal> sumTaxesInvoice = newInvoice.getTaxSums();
		Enumeration<String> sumTaxesEnum = sumTaxesInvoice.keys();
		
		// Merges the invoice's per-tax sums: an existing name gets the amount added, a new name
		// takes the amount as is. Example: stored A=10 with invoice A=3 and B=2 gives A=13, B=2.
		while (sumTaxesEnum.hasMoreElements()) {
            String taxName = sumTaxesEnum.nextElement();
            BigDecimal taxAmount = sumTaxesInvoice.get(taxName);
            if (sumTaxes.containsKey(taxName)) {
               BigDecimal taxAmountOld = sumTaxes.get(taxName);
               taxAmount = taxAmountOld.add(taxAmount);   
            }
            sumTaxes.put(taxName, taxAmount);      
        }
		
		// The whole invoice total is booked under its checkout type, so one invoice counts toward
		// exactly one payment code.
		BigDecimal payTypeAmount = newInvoice.getTotal();
		Integer payCode = newInvoice.getCheckoutType();
		if (sumPayTypes.containsKey(payCode)) {
			payTypeAmount = sumPayTypes.get(payCode).add(payTypeAmount);
		}
		sumPayTypes.put(payCode, payTypeAmount);
	}
	
	/**
	 * Takes a refunded invoice's amounts out of the totals while counting the refund and adding
	 * its gross to refund; transactionCount is left unchanged.
	 */
	public void refundInvoice(Invoice refundedInvoice) {
		total = total.subtract( refundedInvoice.getTotal() );
		netTotal = netTotal.subtract( refundedInvoice.getSubtotal() );
		taxTotal = taxTotal.subtract( refundedInvoice.getTax() );
		
		numberRefunds++;
		refund = refund.add( refundedInvoice.getTotal() );
		
		Dictionary<String, BigDecimal> sumTaxesInvoice = refundedInvoice.getTaxSums();
		Enumeration<String> sumTaxesEnum = sumTaxesInvoice.keys();
		
		while (sumTaxesEnum.hasMoreElements()) {
            String taxName = sumTaxesEnum.nextElement();
            BigDecimal taxAmount = sumTaxesInvoice.get(taxName);
            // A tax name not yet present is stored negated, so the refund still lowers that tax's
            // sum. Example: stored A=10 with refund A=3 and B=2 gives A=7, B=-2.
            if (sumTaxes.containsKey(taxName)) {
               BigDecimal taxAmountOld = sumTaxes.get(taxName);
               taxAmount = taxAmountOld.subtract(taxAmount);   
            } else {
            	taxAmount = taxAmount.negate();
            }
            sumTaxes.put(taxName, taxAmount);      
        }
		
		BigDecimal payTypeAmount = refundedInvoice.getTotal();
		Integer payCode = refundedInvoice.getCheckoutType();
		// Same rule for payment codes: a code seen for the first time starts at the negated refund
		// total.
		if (sumPayTypes.containsKey(payCode)) {
			payTypeAmount = sumPayTypes.get(payCode).subtract(payTypeAmount);
		} else {
			payTypeAmount = payTypeAmount.negate();
		}
		sumPayTypes.put(payCode, payTypeAmount);
	}
	
	public int getzReportNumber() {
		return zReportNumber;
	}

	public int getTransactionCount() {
		return transactionCount;
	}

	public int getNumberRefunds() {
		return numberRefunds;
	}

	public BigDecimal getRefund() {
		return refund;
	}
	/**
	 * Returns the map field itself, which load replaces with a new map, so a map fetched before
	 * load won't show the loaded values.
	 */
	public Map<Integer, BigDecimal> getSumPayTypes() {
		return sumPayTypes;
	}

	public Map<String, BigDecimal> getSumTaxes() {
		return sumTaxes;
	}

	public BigDecimal getNetTotal() {
		return netTotal;
	}
	
	public BigDecimal getTaxTotal() {
		return taxTotal;
	}
	
	public BigDecimal getTotal() {
		return total;
	}

	/**
	 * Closes the current report: clears counters, totals and both maps and moves to the next
	 * report number; the maps are cleared in place, so references taken from the getters see them
	 * empty.
	 */
	public void reset() {
		transactionCount = 0;
        zReportNumber++;
        
        netTotal = BigDecimal.ZERO;
		total = BigDecimal.ZERO;
        taxTotal = BigDecimal.ZERO;
        
        refund = BigDecimal.ZERO;
        numberRefunds = 0;
        
        sumTaxes.clear();
        sumPayTypes.clear();
    }
	
	/**
	 * reset runs first because it increments the number; only after it is the number set back to
	 * 1.
	 */
	public void resetZCounter() {
		reset();
		zReportNumber = 1;
	}
	
	public ZReport(String s) {
	}
	
    /**
     * Counts are stored as decimal strings and amounts as BigDecimal values; each tax and payment
     * sum becomes its own one-key object inside an array, with the payment code written as a
     * string key.
     */
    public void save(ZReportDataSource dataSource) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("reportNr", Integer.toString(getzReportNumber()));
        json.put("transactionCount", Integer.toString(getTransactionCount()));
        json.put("nrRefunds", Integer.toString(getNumberRefunds()));
        json.put("refunds", getRefund());
        
        json.put("netTotal", getNetTotal());
        json.put("taxTotal", getTaxTotal());
        json.put("total", getTotal());
        
        JSONArray taxList = new JSONArray();
        Set<Entry<String, BigDecimal>> taxEntrySet = getSumTaxes().entrySet();
        for (Entry<String, BigDecimal> nextTax : taxEntrySet) {
            JSONObject nextTaxObj = new JSONObject();
            nextTaxObj.put(nextTax.getKey(), nextTax.getValue());
            taxList.put(nextTaxObj);
        }
        json.put("taxSums", taxList);
        
        JSONArray paymentList = new JSONArray();
        Set<Entry<Integer, BigDecimal>> paymentEntrySet = getSumPayTypes().entrySet();
        for (Entry<Integer, BigDecimal> nextPayment : paymentEntrySet) {
            JSONObject nextPaymentObj = new JSONObject();
            nextPaymentObj.put(Integer.toString(nextPayment.getKey()), nextPayment.getValue());
            paymentList.put(nextPaymentObj);
        }
        json.put("paymentSums", paymentList);
        
        dataSource.saveZReport(json.toString());
    }
    
    /**
     * Leaves the state untouched when the source is null or its trimmed length is 0 or 1;
     * otherwise every field is overwritten from the JSON.
     */
    public void load(ZReportDataSource dataSource) throws JSONException {
        String source = dataSource.getZReport();        
        if(source != null
                && source.trim().length() > 1) {
            JSONObject json = new JSONObject(source);
            zReportNumber = json.getInt("reportNr");
            transactionCount = json.getInt("transactionCount");
            numberRefunds = json.getInt("nrRefunds");
            
            refund = new BigDecimal(json.getString("refunds"));
            netTotal = new BigDecimal(json.getString("netTotal"));
            taxTotal = new BigDecimal(json.getString("taxTotal"));
            total = new BigDecimal(json.getString("total"));
            
            sumPayTypes = new HashMap<Integer, BigDecimal>();
            JSONArray paymentSums = json.getJSONArray("paymentSums");
            for(int i=0; i < paymentSums.length(); i++) {
                JSONObject nextPayment = (JSONObject) paymentSums.get(i);
                // Each array element holds one key, so its first key is the payment code, which
                // must parse as an integer.
                String code = nextPayment.keys().next();
                Integer codeInt = Integer.parseInt(code);
                // This total is a local variable that shadows the field, so the overall total read
                // above is kept.
                BigDecimal total = new BigDecimal(nextPayment.getString(code));
                sumPayTypes.put(codeInt, total);
            }
            
            sumTaxes = new HashMap<String, BigDecimal>();
            JSONArray taxSums = json.getJSONArray("taxSums");
            for(int i=0; i < taxSums.length(); i++) {
                JSONObject nextTax = (JSONObject) taxSums.get(i);
                // The single key of each element is the tax name.
                String key = nextTax.keys().next();
                BigDecimal total = new BigDecimal(nextTax.getString(key));
                sumTaxes.put(key, total);
            }
        }
    }
}
