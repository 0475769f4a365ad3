/*
 * Hilt entry point, installed in the activity component, for injecting dependencies into a
 * BusinessReportActivity.
 */
package at.garlavia.tshop;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface BusinessReportActivity_GeneratedInjector {
  /**
   * The generated activity component implements this method to inject the given activity instance.
   */
  void injectBusinessReportActivity(BusinessReportActivity businessReportActivity);
}
