/*
 * Stand-in for the AnyMote firmware-update screen (sensortag.MainActivity, which writes a new
 * firmware image to the unit): the app ships no firmware image, so this plain stand-in only tells
 * which unit needs an update.
 */
package sensortag;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Opened when an AnyMote Home unit (its Bluetooth MAC address in the "mac" extra) reports older
 * firmware than the latest known version: tells the user which unit needs a firmware update.
 * The update image itself is not shipped with the app, so nothing is written to the unit.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mac = getIntent().getStringExtra("mac");
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setText("Firmware update required");
        root.addView(title);

        TextView message = new TextView(this);
        message.setPadding(0, pad, 0, pad);
        message.setText("The AnyMote Home unit " + (mac == null ? "" : mac + " ")
                + "runs an older firmware than the latest one. Update it before using it with this app.");
        root.addView(message);

        Button close = new Button(this);
        close.setText("OK");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close);
        setContentView(root);
    }
}
