/*
 * At each process start, sets up S, then AutoUpdate, then Trial, in that order.
 */
package fr.ixtedor.coffre;

import android.app.Application;

/** Initialise les services de l'appli au démarrage. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        S.init(this);
        AutoUpdate.init(this);
        Trial.init(this);
    }
}
