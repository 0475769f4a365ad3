/*
 * Hilt entry point installed in ActivityComponent, through which SumUpCheckoutActivity receives
 * its injected dependencies. OriginatingElement ties it to that activity.
 */
package at.garlavia.tshop.checkout;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = SumUpCheckoutActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface SumUpCheckoutActivity_GeneratedInjector {
  void injectSumUpCheckoutActivity(SumUpCheckoutActivity sumUpCheckoutActivity);
}
