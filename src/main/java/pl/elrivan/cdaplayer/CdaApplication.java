/*
 * Application subclass with no members of its own, so it adds nothing to the base behaviour.
 */
package pl.elrivan.cdaplayer;

import android.app.Application;

public class CdaApplication extends Application {
}
