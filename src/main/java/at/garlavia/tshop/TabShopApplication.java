/*
 * Application class that gives WorkManager a configuration whose worker factory is the
 * Hilt-injected HiltWorkerFactory, so that workers can receive injected dependencies.
 */
package at.garlavia.tshop;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.work.Configuration;

import dagger.hilt.android.HiltAndroidApp;

import javax.inject.Inject;

/**
 * The application: Hilt's root (without the Gradle plugin the base class is named in the annotation and
 * Hilt_TabShopApplication is extended directly) and WorkManager's configuration, initialised on demand.
 */
@HiltAndroidApp(Application.class)
public class TabShopApplication extends Hilt_TabShopApplication implements Configuration.Provider {
    /**
     * Filled in by Hilt when the application is created, which has to happen before WorkManager
     * asks for the configuration.
     */
    @Inject HiltWorkerFactory workerFactory;

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setWorkerFactory(workerFactory).build();
    }
}
