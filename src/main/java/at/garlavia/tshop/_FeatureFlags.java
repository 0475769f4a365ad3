/*
 * Empty interface; declares no members or constants.
 */
package at.garlavia.tshop;

public interface _FeatureFlags {
}
