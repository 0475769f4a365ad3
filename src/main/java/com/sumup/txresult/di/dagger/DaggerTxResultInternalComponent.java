/*
 * Injects the transaction success and failed fragments through their fields, taking every outside
 * dependency from a parent TxResultComponent plus an Android Context. Callers get a Factory from
 * factory(), pass both objects to create(), then call one of the inject overloads on a fragment.
 * The component keeps only those two objects and a SoundPlayerModule. Each private provider method
 * builds a fresh object on every call, so use cases and view-model factories are never shared
 * between injections or between the two fragments.
 */
package com.sumup.txresult.di.dagger;

import static dagger.internal.Preconditions.checkNotNull;
import static dagger.internal.Preconditions.checkNotNullFromComponent;

import android.content.Context;

import com.sumup.txresult.api.AndroidTerminalTransactionSoundPlayer;
import com.sumup.txresult.api.di.dagger.SoundPlayerModule;
import com.sumup.txresult.api.di.dagger.SoundPlayerModule_ProvideTransactionSoundPlayerFactory;
import com.sumup.txresult.api.di.dagger.TxResultComponent;
import com.sumup.txresult.failed.TransactionFailedFragment;
import com.sumup.txresult.failed.TransactionFailedFragment_MembersInjector;
import com.sumup.txresult.failed.TransactionFailedViewModel;
import com.sumup.txresult.success.TransactionSuccessFragment;
import com.sumup.txresult.success.TransactionSuccessFragment_MembersInjector;
import com.sumup.txresult.success.TransactionSuccessViewModel;
import com.sumup.txresult.usecase.GetSuccessScreenTimeoutMillisUseCase;
import com.sumup.txresult.usecase.OpenDrawerIfNeededUseCase;
import com.sumup.txresult.usecase.PrintGiftCardsUseCase;
import com.sumup.txresult.usecase.PrintReceiptUseCase;
import com.sumup.txresult.usecase.SetupPrintingUseCase;

import java.util.Optional;

public final class DaggerTxResultInternalComponent {
  private DaggerTxResultInternalComponent() {}

  public static TxResultInternalComponent.Factory factory() {
    return new Factory();
  }
  public static final class TxResultInternalComponentImpl implements TxResultInternalComponent {
    private final TxResultInternalComponentImpl txResultInternalComponentImpl = this;

    private final TxResultComponent txResultComponent;

    private final Context context;

    /**
     * Created once per component in Factory.create and handed to the sound player provider each
     * time a fragment needs a player.
     */
    private final SoundPlayerModule soundPlayerModule;

    private TxResultInternalComponentImpl(SoundPlayerModule soundPlayerModuleParam,
        TxResultComponent txResultComponentParam, Context contextParam) {
      this.txResultComponent = txResultComponentParam;
      this.context = contextParam;
      this.soundPlayerModule = soundPlayerModuleParam;
    }

    /**
     * Reads the config provider and remote config from the parent at call time.
     * checkNotNullFromComponent throws NullPointerException if the parent returns null, so a
     * missing binding fails during injection rather than later inside the use case.
     */
    private GetSuccessScreenTimeoutMillisUseCase getSuccessScreenTimeoutMillisUseCase() {
      return new GetSuccessScreenTimeoutMillisUseCase(checkNotNullFromComponent(txResultComponent
              .configProvider()), checkNotNullFromComponent(txResultComponent.remoteConfig()));
    }

    private TransactionFailedFragment injectTransactionFailedFragment(
        TransactionFailedFragment instance) {
      // The failed fragment receives only a view-model factory and the sound player, with no
      // config provider or loyalty widget factory.
      TransactionFailedFragment_MembersInjector.injectViewModelFactory(instance, transactionFailedViewModelFactory());
      TransactionFailedFragment_MembersInjector.injectSoundPlayerOptional(instance, optionalOfAndroidTerminalTransactionSoundPlayer());
      return instance;
    }

    private TransactionSuccessFragment injectTransactionSuccessFragment(
        TransactionSuccessFragment instance) {
      // Building the view-model factory here constructs its whole use-case graph at injection
      // time, so any null returned by the parent surfaces during this call.
      TransactionSuccessFragment_MembersInjector.injectLoyaltyWidgetFactory(instance, checkNotNullFromComponent(txResultComponent.getLoyaltyWidgetFactory()));
      TransactionSuccessFragment_MembersInjector.injectViewModelFactory(instance, transactionSuccessViewModelFactory());
      TransactionSuccessFragment_MembersInjector.injectSoundPlayerOptional(instance, optionalOfAndroidTerminalTransactionSoundPlayer());
      TransactionSuccessFragment_MembersInjector.injectConfigProvider(instance, checkNotNullFromComponent(txResultComponent.configProvider()));
      return instance;
    }

    private OpenDrawerIfNeededUseCase openDrawerIfNeededUseCase() {
      return new OpenDrawerIfNeededUseCase(context, checkNotNullFromComponent(txResultComponent.printerApi()));
    }

    /**
     * Asks the module with the stored context on every call, so each injected fragment gets its
     * own Optional from the provider.
     */
    private Optional<AndroidTerminalTransactionSoundPlayer> optionalOfAndroidTerminalTransactionSoundPlayer(
        ) {
      return SoundPlayerModule_ProvideTransactionSoundPlayerFactory.provideTransactionSoundPlayer(soundPlayerModule, context);
    }

    private PrintGiftCardsUseCase printGiftCardsUseCase() {
      return new PrintGiftCardsUseCase(checkNotNullFromComponent(txResultComponent.printerApi()));
    }

    private PrintReceiptUseCase printReceiptUseCase() {
      return new PrintReceiptUseCase(context, checkNotNullFromComponent(txResultComponent.printerApi()), checkNotNullFromComponent(txResultComponent.permissionUtils()), checkNotNullFromComponent(txResultComponent.getEventBus()), checkNotNullFromComponent(txResultComponent.coroutinesDispatcherProvider()));
    }

    /**
     * Calls printReceiptUseCase() itself, so the receipt use case inside SetupPrintingUseCase is a
     * separate instance from the one passed directly to the success view-model factory.
     */
    private SetupPrintingUseCase setupPrintingUseCase() {
      return new SetupPrintingUseCase(checkNotNullFromComponent(txResultComponent.printerApi()), printReceiptUseCase(), checkNotNullFromComponent(txResultComponent.coroutinesDispatcherProvider()));
    }

    private TransactionFailedViewModel.TransactionFailedViewModelFactory transactionFailedViewModelFactory(
        ) {
      return new TransactionFailedViewModel.TransactionFailedViewModelFactory(checkNotNullFromComponent(txResultComponent.txResultApi()), checkNotNullFromComponent(txResultComponent.coffeeshopApi()));
    }

    private TransactionSuccessViewModel.TransactionSuccessViewModelFactory transactionSuccessViewModelFactory() {
      // Passes sixteen constructor arguments by position, so a change to the factory's constructor
      // needs a matching change here. printerApi() is requested five times per build, once for
      // each use case instance that takes it, including both receipt use cases.
      return new TransactionSuccessViewModel.TransactionSuccessViewModelFactory(checkNotNullFromComponent(txResultComponent.txResultApi()), setupPrintingUseCase(), printReceiptUseCase(), printGiftCardsUseCase(), checkNotNullFromComponent(txResultComponent.failureReasonStringMapper()), getSuccessScreenTimeoutMillisUseCase(), checkNotNullFromComponent(txResultComponent.receiptQrCodeAvailableUseCase()), checkNotNullFromComponent(txResultComponent.logNoOriginalReceiptPrintedEventUseCase()), checkNotNullFromComponent(txResultComponent.getUserDetailsProvider()), checkNotNullFromComponent(txResultComponent.currentSaleProvider()), checkNotNullFromComponent(txResultComponent.getResourceProvider()), checkNotNullFromComponent(txResultComponent.isLoyaltyOnCheckoutSuccessScreenEnabledUseCase()), checkNotNullFromComponent(txResultComponent.getLoyaltySchemeUseCase()), checkNotNullFromComponent(txResultComponent.getLoyaltySignUpUrlUseCase()), checkNotNullFromComponent(txResultComponent.coffeeshopApi()), openDrawerIfNeededUseCase());
    }

    @Override
    public void inject(TransactionSuccessFragment target) {
      // The injector's return value is discarded because the target is filled in place.
      injectTransactionSuccessFragment(target);
    }

    @Override
    public void inject(TransactionFailedFragment target) {
      injectTransactionFailedFragment(target);
    }
  }

  public static final class Factory implements TxResultInternalComponent.Factory {
    private Factory() {
    }

    @Override
    public TxResultInternalComponent create(Context context,
        TxResultComponent txResultComponent) {
      // Both checks run before construction, so a null argument throws NullPointerException here
      // rather than during a later inject call.
      checkNotNull(context);
      checkNotNull(txResultComponent);
      // A new SoundPlayerModule is made for every component, and the constructor takes module,
      // parent and context in an order that differs from create's parameters.
      return new TxResultInternalComponentImpl(new SoundPlayerModule(), txResultComponent, context);
    }
  }
}
