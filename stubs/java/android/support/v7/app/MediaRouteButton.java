/*
 * Stand-in for the support library's MediaRouteButton (android.support.v7.app, mediarouter-v7,
 * which Maven Central does not serve): the button that opens the route chooser; here a plain view.
 */
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
