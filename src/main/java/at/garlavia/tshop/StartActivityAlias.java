/*
 * An empty class with no members or behaviour of its own.
 */
package at.garlavia.tshop;

public class StartActivityAlias {

}
