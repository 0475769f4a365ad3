/*
 * Declares the single method Hilt uses to inject dependencies into SettingsAppearanceActivity.
 */
package at.garlavia.tshop;

public interface SettingsAppearanceActivity_GeneratedInjector {
  void injectSettingsAppearanceActivity(
      SettingsAppearanceActivity settingsAppearanceActivity);
}
