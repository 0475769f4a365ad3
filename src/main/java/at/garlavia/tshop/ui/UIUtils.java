/*
 * Declares an empty public utility class with no fields or methods.
 */
package at.garlavia.tshop.ui;

public class UIUtils {
}
