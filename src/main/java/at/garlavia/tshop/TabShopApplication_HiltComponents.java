/*
 * Declares the dependency-injection component tree for the app: SingletonC is the root, and each
 * child component is attached by a builder module that lists it as a subcomponent and binds its
 * Builder to the matching Hilt builder interface. The chain runs SingletonC to ActivityRetainedC
 * and ServiceC, ActivityRetainedC to ActivityC and ViewModelC, ActivityC to FragmentC and ViewC,
 * and FragmentC to ViewWithFragmentC. Hilt's component managers reach each builder through the
 * entry-point interfaces a parent implements, so a child can only be built once its parent exists.
 * Activities and the application are injected through the injector interfaces their components
 * implement.
 */
package at.garlavia.tshop;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import at.garlavia.tshop.checkout.SumUpCheckoutActivity_GeneratedInjector;

import com.sumup.loyalty.di.HiltLoyalty;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

/**
 * A collection of components and subcomponents that are managed by Hilt.
 */
public final class TabShopApplication_HiltComponents {
  /**
   * Only a holder for the nested component types; it is never instantiated.
   */
  private TabShopApplication_HiltComponents() {}

  /**
   * Listing ViewWithFragmentC as a subcomponent makes it a child of whichever component installs
   * this module, which is FragmentC; the binding lets code ask for the generic
   * ViewWithFragmentComponentBuilder and receive this Builder.
   */
  @Module(subcomponents = TabShopApplication_HiltComponents.ViewWithFragmentC.class)
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, so fragments get a component whose parent is their activity's
   * component and can see its bindings.
   */
  @Module(subcomponents = TabShopApplication_HiltComponents.FragmentC.class)
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, so views hosted by an activity get a child of ActivityC, not of any
   * fragment.
   */
  @Module(subcomponents = TabShopApplication_HiltComponents.ViewC.class)
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC rather than ActivityC, so view model components hang off the
   * retained scope and not off a single Activity instance.
   */
  @Module(subcomponents = TabShopApplication_HiltComponents.ViewModelC.class)
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so each ActivityC is created under the retained component and
   * needs that parent first.
   */
  @Module(subcomponents = TabShopApplication_HiltComponents.ActivityC.class)
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed in SingletonC; the retained component's builder is fetched from the singleton
   * component through its ActivityRetainedComponentBuilderEntryPoint.
   */
  @Module(subcomponents = TabShopApplication_HiltComponents.ActivityRetainedC.class)
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in SingletonC, so service components are direct children of the application
   * component; SingletonC carries both the jakarta and javax Singleton scopes, so bindings marked
   * with either can live there.
   */
  @Module(subcomponents = TabShopApplication_HiltComponents.ServiceC.class)
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  // ViewWithFragmentC

  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Leaf of the tree: installs no modules and declares no children, so it offers only what
     * FragmentC and its ancestors bind.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  // FragmentC

  @Subcomponent(modules = TabShopApplication_HiltComponents.ViewWithFragmentCBuilderModule.class)
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    /**
     * Besides the fragment scope, FragmentC exposes the default view model factories for fragments
     * and the builder for views tied to a fragment through the entry points it implements.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  // ViewC

  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * Installs no modules; views hosted directly by an activity see ActivityC's bindings and
     * nothing more.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  // ViewModelC

  @Subcomponent(modules = HiltWrapper_HiltViewModelFactory_ViewModelModule.class)
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    /**
     * HiltViewModelFactory reads the view model providers from this component through
     * ViewModelFactoriesEntryPoint; the wrapper module installed here supplies those providers.
     */
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  // ActivityC

  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          TabShopApplication_HiltComponents.FragmentCBuilderModule.class,
          TabShopApplication_HiltComponents.ViewCBuilderModule.class
      }
      )
  public abstract static class ActivityC implements BusinessReportActivity_GeneratedInjector,
      SettingsAppearanceActivity_GeneratedInjector, SumUpCheckoutActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    // Members injection for BusinessReportActivity, SettingsAppearanceActivity and
    // SumUpCheckoutActivity runs through this component, as it implements their injector
    // interfaces; its modules add activity bindings, the default view model factories and the
    // fragment and view builder modules.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  // ActivityRetainedC

  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          TabShopApplication_HiltComponents.ActivityCBuilderModule.class,
          TabShopApplication_HiltComponents.ViewModelCBuilderModule.class
      }
      )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Its lifecycle and saved-state modules give children the retained lifecycle and a
    // SavedStateHandle, and it exposes the ActivityC builder that the activity component manager
    // uses.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  // ServiceC

  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    /**
     * Installs no modules; a service sees only singleton bindings.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  // SingletonC

  @Component(
      modules = {
          ApplicationContextModule.class,
          HiltLoyalty.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          TabShopApplication_HiltComponents.ActivityRetainedCBuilderModule.class,
          TabShopApplication_HiltComponents.ServiceCBuilderModule.class
      }
      )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements TabShopApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent,
      GeneratedComponent {
  }
}
