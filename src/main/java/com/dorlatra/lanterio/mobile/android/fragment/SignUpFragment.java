package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.adapters.SpinnerAdapter;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.application.SignUpActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;

import java.util.ArrayList;
import java.util.Map;

/**
 * One step of the sign-up wizard. It inflates its stage's layout, fills the stage's choices and
 * answers SignUpActivity's getters; the activity reads the form views itself.
 */
public class SignUpFragment extends Fragment implements View.OnClickListener {

    private static final int MIN_FEET = 4, HEIGHTS = 48, MIN_KGS = 30, WEIGHTS = 171;
    /**
     * Values of the ticked goals (STAGE3) or challenges (STAGE4). The fragment outlives its view on
     * the back stack, so the ticks come back after a pop.
     */
    private ArrayList<String> selected = new ArrayList<>();

    public SignUpFragment() {

    }

    public SignUpFragment(SignUpActivity.SIGNUPSTAGE stage) {
        // Kept in the arguments, so a fragment re-created through the no-arg constructor keeps it.
        Bundle b = new Bundle();
        b.putSerializable("stage", stage);
        setArguments(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SignUpActivity.SIGNUPSTAGE stage = (SignUpActivity.SIGNUPSTAGE) getArguments().getSerializable("stage");
        View v = inflater.inflate(stage.getLayoutID(), container, false);
        Global global = Global.getInstance();
        switch (stage) {
            case STAGE0:
                v.findViewById(R.id.signupButton).setOnClickListener(this);
                v.findViewById(R.id.tvLoginNow).setOnClickListener(this);
                break;
            case STAGE2: {
                // Row 0 of each spinner is a placeholder, which SignUpActivity refuses.
                ArrayList<String> heights = new ArrayList<>();
                heights.add("Select Height");
                for (int i = 0; i < HEIGHTS; i++) {
                    heights.add((MIN_FEET + i / 12) + "' " + (i % 12) + "\"");
                }
                ((Spinner) v.findViewById(R.id.heightSpinner)).setAdapter(new SpinnerAdapter(getActivity(), heights, R.layout.simple_spinner_item, "signup"));
                ArrayList<String> weights = new ArrayList<>();
                weights.add("Select Weight");
                for (int i = 0; i < WEIGHTS; i++) {
                    weights.add((MIN_KGS + i) + " kgs");
                }
                ((Spinner) v.findViewById(R.id.weightSpinner)).setAdapter(new SpinnerAdapter(getActivity(), weights, R.layout.simple_spinner_item, "signup"));
                break;
            }
            case STAGE3:
                addOptions((LinearLayout) v.findViewById(R.id.llOptions), global.goalOptions);
                break;
            case STAGE4:
                addOptions((LinearLayout) v.findViewById(R.id.llOptions), global.challengeOptions);
                break;
            case STAGE5:
                ((TextView) v.findViewById(R.id.tvBmi)).setText("Your BMI : " + global.bmi);
                ((TextView) v.findViewById(R.id.tvFitnessSummary)).setText(global.fitnessSummary);
                // tvLoginNow goes to the login screen through handleSignup, as on STAGE0.
                v.findViewById(R.id.tvLoginNow).setOnClickListener(this);
                v.findViewById(R.id.btnSelectPlans).setOnClickListener(this);
                break;
        }
        return v;
    }

    /**
     * One check box per option (value -> text); ticking adds the value to the selection.
     */
    private void addOptions(LinearLayout llOptions, Map<String, String> options) {
        if (options == null) {
            return;
        }
        for (Map.Entry<String, String> option : options.entrySet()) {
            final String value = option.getKey();
            CheckBox cb = new CheckBox(getActivity());
            cb.setText(option.getValue());
            cb.setTextColor(Color.parseColor("#545454"));
            cb.setChecked(selected.contains(value));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selected.add(value);
                    } else {
                        selected.remove(value);
                    }
                }
            });
            llOptions.addView(cb);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSelectPlans) {
            openPlans();
        } else {
            ((SignUpActivity) getActivity()).handleSignup(v.getId());
        }
    }

    /**
     * Opens BaseActivity on the plans. The new account is signed in by BaseActivity's own login,
     * run with the credentials SignUpActivity kept after registering, as soon as it is created.
     */
    private void openPlans() {
        final Global global = Global.getInstance();
        final Application app = getActivity().getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof BaseActivity) {
                    app.unregisterActivityLifecycleCallbacks(this);
                    ((BaseActivity) activity).authenticate(global.username, global.password);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        global.loadPlans = "plans";
        startActivity(new Intent(getActivity(), BaseActivity.class));
    }

    /**
     * "feet!@#inches" of the height row at the given position (1 and up).
     */
    public String getSelectedHeight(int spinnerPosition) {
        int i = spinnerPosition - 1;
        return (MIN_FEET + i / 12) + "!@#" + (i % 12);
    }

    /**
     * Kilograms of the weight row at the given position (1 and up).
     */
    public String getSelectedWeight(int pos) {
        return String.valueOf(MIN_KGS + pos - 1);
    }

    /**
     * The ticked goal values joined by commas.
     */
    public String getOptions() {
        return TextUtils.join(",", selected);
    }

    public String getChallengeOptions() {
        return getOptions();
    }
}
