/*
 * Declares an empty final class with no fields or methods.
 */
package at.garlavia.tshop.print;

public final class InvoiceImage$$ExternalSyntheticBackportWithForwarding0 {}
