/*
 * A title-less dialog that fills the screen with the fullscreen layout and hosts the game board.
 * On creation it adds the ad view and posts the board's layout a millisecond later. Back closes
 * the dialog, clears the activity's reference to it, sets the activity's screen state to 7 and
 * refreshes the category.
 */
package zenrorel.playhangman;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;

public class FullScreenDialog extends Dialog {

    FullScreenDialog(Activity activity, int style) {
        super(activity, style);

        // Window features must be requested before content is set, so this precedes
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fullscreen);

        Window window = this.getWindow();
        if (window == null) {
            return;
        }

        android.view.WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void
    onBackPressed() {
        dismiss();
        // Clearing the reference tells the activity that no game dialog is open any more.
        MainActivity.instance.gameDialog = null;

        MainActivity.screenState = 7;
        MainActivity.gameBoard.refreshCategory();
    }

    @Override
    protected void
    onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default cancel path and outside touches do not close it; Back still does, through
        // the override above.
        setCancelable(false);
        MainActivity.gameBoard.addAdView();
        // Deferring the layout lets it run after the dialog's creation has finished.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void
            run() {
                MainActivity.gameBoard.layoutGame();
            }
        }, 1);
    }
}
