package locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** Gives the activities a context whose resources follow the app's locale (the device default). */
public class LocaleContextWrapper {

    /**
     * Copies the configuration, so the base context's configuration is left unchanged. Only the
     * locale is replaced.
     */
    public static Context wrap(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        return base.createConfigurationContext(configuration);
    }
}
