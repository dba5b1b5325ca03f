// Stand-in for the Flutter embedding's FlutterActivity (the host engine, which no registry here
// serves): it creates an engine when the activity is created, lets the subclass configure it, and
// lets the subclass clean it up when the activity is destroyed. No Dart code runs.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        super.onDestroy();
    }

    /**
     * Empty here; Flutter's version registers the app's generated plugins on the engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine whose messenger the Dart side talks through. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
