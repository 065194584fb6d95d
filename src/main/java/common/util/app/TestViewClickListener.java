package common.util.app;

import android.view.View;

import com.example.myapplication.GameH5Activity;

/** Hides the splash, as the game's mpload call does once the game has loaded. */
public class TestViewClickListener implements View.OnClickListener {
    private final GameH5Activity activity;

    public TestViewClickListener(GameH5Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // INVISIBLE keeps the splash's layout space, unlike GONE.
        GameH5Activity.getImageView(activity).setVisibility(View.INVISIBLE);
    }
}
