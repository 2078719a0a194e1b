package dev.callavan.app;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/** The application: WorkManager initialises on first use, with the defaults. */
public class App extends Application implements Configuration.Provider {

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Nothing is customised, so workers get WorkManager's default executor and worker factory.
        return new Configuration.Builder().build();
    }
}
