/*
 * Finds this app's widget providers among all installed providers and asks them to redraw through
 * an explicit update broadcast. isActiveAnyWidget answers whether any such provider has a placed
 * instance, getValues records each provider's placed ids in the shared map, and update broadcasts
 * those ids to each provider. update only sends what getValues last stored, so getValues must run
 * first; on a fresh handler update sends nothing.
 */
package mic.app.gastosdiarios.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks this app's home screen widgets to redraw with the current data.
 */
public class WidgetHandler {

    private final Context context;
    private final Activity activity;
    private final AppWidgetManager manager;
    /**
     * Keyed by provider info and rebuilt by getValues; an entry can hold an empty id array when
     * the provider has no placed widgets.
     */
    private final Map<AppWidgetProviderInfo, int[]> widgets = new HashMap<>();

    public WidgetHandler(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        manager = AppWidgetManager.getInstance(context);
    }

    public boolean isActiveAnyWidget() {
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            // Only providers from this package count, and only when they have at least one placed
            // widget id.
            if (info.provider.getPackageName().equals(context.getPackageName())
                    && manager.getAppWidgetIds(info.provider).length > 0) {
                return true;
            }
        }
        return false;
    }

    // Collects the ids of the placed widgets of each provider.
    public void getValues() {
        // Cleared first so providers removed since the last call don't receive another broadcast.
        widgets.clear();
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            if (info.provider.getPackageName().equals(context.getPackageName())) {
                // Providers with zero placed widgets are stored too, so update still broadcasts to
                // them with an empty id array.
                widgets.put(info, manager.getAppWidgetIds(info.provider));
            }
        }
    }

    public void update() {
        for (Map.Entry<AppWidgetProviderInfo, int[]> entry : widgets.entrySet()) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Setting the component makes each broadcast explicit, reaching only that provider.
            intent.setComponent(entry.getKey().provider);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, entry.getValue());
            activity.sendBroadcast(intent);
        }
    }
}
