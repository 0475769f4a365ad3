/*
 * Declares an empty final class with no fields or methods.
 */
package at.garlavia.tshop;

public final class TabShopApplication_ComponentTreeDeps {
}
