// Stand-in for Flutter's FlutterActivity: creates an engine in onCreate, hands it to configureFlutterEngine,
// keeps the initial route (intent extra "route") and shows it in a plain view instead of a Flutter UI.
// Test hook: getFlutterEngine().getDartExecutor() plays the Dart side (see DartExecutor).
package io.flutter.embedding.android;

import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends ComponentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        TextView view = new TextView(this);
        view.setText(getInitialRoute());
        setContentView(view);
    }

    /** Subclasses register their channels here; the stand-in has no generated plugins of its own to add. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public String getInitialRoute() {
        String route = getIntent().getStringExtra(FlutterFragmentActivity.EXTRA_INITIAL_ROUTE);
        return route != null ? route : FlutterFragmentActivity.DEFAULT_INITIAL_ROUTE;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flutterEngine.destroy();
    }
}
