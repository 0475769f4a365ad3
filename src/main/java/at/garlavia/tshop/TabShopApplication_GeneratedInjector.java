/*
 * Declares a single void method that accepts a TabShopApplication instance.
 */
package at.garlavia.tshop;

public interface TabShopApplication_GeneratedInjector {
  void injectTabShopApplication(TabShopApplication tabShopApplication);
}
