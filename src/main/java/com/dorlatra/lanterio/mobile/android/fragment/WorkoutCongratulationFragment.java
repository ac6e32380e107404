/*
 * Fills the screen in bindViews from Global: completion percentage, total time as mm:ss, and the
 * feedback and share-friend texts, each hidden when empty. loadContent fetches nothing and reports
 * the content loaded straight away. Share sends the stored share text, or a built sentence when
 * none is set.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

/**
 * Result of the workout just done, from the Global fields WorkoutPerformFragment writes before it
 * navigates here, with a Share button.
 */
public class WorkoutCongratulationFragment extends BaseFragment {

    public WorkoutCongratulationFragment() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.workout_congratulation;
    }

    @Override
    protected void initializeComponents() {
    }

    @Override
    protected boolean loadContent() {
        notifyContentLoaded();
        return true;
    }

    @Override
    protected void bindViews() {
        final Global global = Global.getInstance();
        // woTotalTime is taken as seconds and scaled to milliseconds for formatTime; the long
        // literal keeps the product from overflowing int. Example: 125 gives 125000, shown as
        // 02:05.
        final String time = AppHelper.formatTime(global.woTotalTime * 1000L);
        ((TextView) getView().findViewById(R.id.tvWoPercentage)).setText(global.woPercentage + "% of your workout completed");
        ((TextView) getView().findViewById(R.id.tvWoTotalTime)).setText("Total time : " + time);
        showText(R.id.tvFeedback, global.feedbackText);
        showText(R.id.tvShareFriend, global.shareFriendText);
        getView().findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server's share text is used when the share dialog offered one.
                String text = global.shareText;
                if (TextUtils.isEmpty(text)) {
                    text = "I just completed " + global.woPercentage + "% of my LanteRio workout in " + time + "!";
                }
                AppHelper.shareOnIntent(getActivity(), text);
            }
        });
    }

    // An empty text hides its view.
    private void showText(int id, String text) {
        TextView tv = (TextView) getView().findViewById(id);
        tv.setText(text);
        // A null text also counts as empty, so an unset Global field hides its view.
        tv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
