/*
 * Shows a short toast with the courseware's name, id and channel, read from the activity's fields
 * at click time.
 */
package common.util.app;

import android.view.View;
import android.widget.Toast;

import com.example.myapplication.GameH5Activity;

/** Tells the courseware: its name, id and channel. */
public class TellMeClickListener implements View.OnClickListener {
    private final GameH5Activity activity;

    public TellMeClickListener(GameH5Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // With the test's values this reads "HuanLeJieShuZi (344, vivo)".
        String text = activity.coursewareName + " (" + activity.coursewareId + ", " + activity.channelCode + ")";
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
