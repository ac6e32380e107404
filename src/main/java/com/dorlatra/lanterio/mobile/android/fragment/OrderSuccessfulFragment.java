/*
 * Shows a dialog after a successful payment that leads the user either to the dashboard or to a
 * profile-completion screen. On creation it authenticates through the hosting BaseActivity with
 * credentials from the Global singleton and sends a screen message, and onResume sends an
 * analytics event. The two navigation handlers follow the same sequence: set
 * Global.isPlanPurchased, clear the activity's fragment stack, push a destination fragment,
 * recolour and retitle the action bar, then dismiss. Every handler casts getActivity() to
 * BaseActivity, so the host must be one.
 */
package com.dorlatra.lanterio.mobile.android.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanterio.app.R;
import com.dorlatra.lanterio.mobile.android.LGMViews.LGMTextView;
import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;
import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

public class OrderSuccessfulFragment extends DialogFragment {

    private static final String tag = "OrderSuccessfulFragment";
    private Global GLOBAL_INSTANCE;
    private Context context;
    private LGMTextView tvOrderSuccessfulHeader;
    private ImageView ivCancelDialog;
    private View vwSep;
    private LinearLayout llOrderSuccessful;
    private LGMTextView tvHowItWorks;
    private LGMTextView tvHowItWorksMessage;
    private LinearLayout llWhereTo;
    private LinearLayout llHomepage;
    private ImageView ivHomepage;
    private LGMTextView tvHomepage;
    private LinearLayout llCompleteProfile;
    private ImageView ivCompleteProfile;
    private LGMTextView tvCompleteProfile;

    public OrderSuccessfulFragment () {

    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to be called before the dialog is built, which is why it sits in onCreate
        // rather than in onCreateDialog or onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        GLOBAL_INSTANCE = Global.getInstance();
        // Back presses and outside touches will not close the dialog, so the only exits are the
        // cancel icon and the two navigation rows, each of which calls dismiss().
        setCancelable(false);
        // Cached here for the casts in onCreate and refreshed in onViewCreated once the view
        // exists.
        context = getActivity();
        ((BaseActivity) getActivity()).authenticate(GLOBAL_INSTANCE.username, GLOBAL_INSTANCE.password);
        ((BaseActivity) context).sendMessage("On", "Order successful screen", tag);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.order_successful, container, false);

        tvOrderSuccessfulHeader = (LGMTextView) v.findViewById(R.id.tvOrderSuccessfulHeader);
        ivCancelDialog = (ImageView) v.findViewById(R.id.ivCancelDialog);
        vwSep = (View) v.findViewById(R.id.vwSep);
        llOrderSuccessful = (LinearLayout) v.findViewById(R.id.llOrderSuccessful);
        tvHowItWorks = (LGMTextView) v.findViewById(R.id.tvHowItWorks);
        tvHowItWorksMessage = (LGMTextView) v.findViewById(R.id.tvHowItWorksMessage);
        llWhereTo = (LinearLayout) v.findViewById(R.id.llWhereTo);
        llHomepage = (LinearLayout) v.findViewById(R.id.llHomepage);
        ivHomepage = (ImageView) v.findViewById(R.id.ivHomepage);
        tvHomepage = (LGMTextView) v.findViewById(R.id.tvHomepage);
        llCompleteProfile = (LinearLayout) v.findViewById(R.id.llCompleteProfile);
        ivCompleteProfile = (ImageView) v.findViewById(R.id.ivCompleteProfile);
        tvCompleteProfile = (LGMTextView) v.findViewById(R.id.tvCompleteProfile);

        // The cancel icon only closes the dialog; it changes no Global state and does no
        // navigation.
        ivCancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        llHomepage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records the purchase in the shared Global singleton before the stack is cleared
                // and navigation begins.
                GLOBAL_INSTANCE.isPlanPurchased = true;
                ((BaseActivity) getActivity()).popAllFragments();
                // The dashboard is pushed onto a stack that popAllFragments has just cleared.
                DashboardFragment df = new DashboardFragment();
                ((BaseActivity) getActivity()).pushFragment(df);
                ((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#ffffff")), true, "Home");
                dismiss();
            }
        });

        llCompleteProfile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both flags are written before branching, so they are set whichever destination
                // is chosen below.
                GLOBAL_INSTANCE.isPlanPurchased = true;
                GLOBAL_INSTANCE.loadPlans = "home";
                ((BaseActivity) getActivity()).popAllFragments();

                // A non-empty planType wins over the availability flags. For example, "Workout"
                // leads to the workout profile and "diet+workout" or "coach" to the diet profile.
                // A non-empty value that matches none of the four leaves the stack cleared with
                // nothing pushed.
                if (GLOBAL_INSTANCE.planType != null && GLOBAL_INSTANCE.planType.length() > 0) {
                    if (GLOBAL_INSTANCE.planType.equalsIgnoreCase("diet") || GLOBAL_INSTANCE.planType.equalsIgnoreCase("diet+workout") || GLOBAL_INSTANCE.planType.equalsIgnoreCase("coach")) {
                        PlanCompleteDietProfileFragment pcdpf = new PlanCompleteDietProfileFragment();
                        ((BaseActivity) getActivity()).pushFragment(pcdpf);
                        ((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#89C539")), false, "Diet Profile");
                    }
                    else if(GLOBAL_INSTANCE.planType.equalsIgnoreCase("workout")) {
                        PlanCompleteWorkoutProfileFragment pcwpf = new PlanCompleteWorkoutProfileFragment();
                        ((BaseActivity) getActivity()).pushFragment(pcwpf);
                        ((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#F57711")), false, "Workout Profile");
                    }
                }
                else if(GLOBAL_INSTANCE.isDietAvailable) {
                    PlanCompleteDietProfileFragment pcdpf = new PlanCompleteDietProfileFragment();
                    ((BaseActivity) getActivity()).pushFragment(pcdpf);
                    ((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#89C539")), false, "Diet Profile");
                }
                else if(GLOBAL_INSTANCE.isWorkoutAvailable) {
                    PlanCompleteWorkoutProfileFragment pcwpf = new PlanCompleteWorkoutProfileFragment();
                    ((BaseActivity) getActivity()).pushFragment(pcwpf);
                    ((BaseActivity) getActivity()).getActionBarHelper().updateActionBarColor(new ColorDrawable(Color.parseColor("#F57711")), false, "Workout Profile");
                }
                else {
                    ((BaseActivity) getActivity()).loadHomeFragment();
                }

                // Runs after every branch, so the dialog always closes once navigation is done.
                dismiss();
            }
        });
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Delegates unchanged, so the style and theme set in onCreate decide the dialog's look.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume () {
        // Analytics are sent only while the fragment is attached to a live activity that has a
        // tracker, which avoids a null tracker or a finishing host.
        if (getActivity() != null && !getActivity().isFinishing() && ((BaseActivity) getActivity()).getAppTracker() != null)
            AppHelper.sendAnalytics(((BaseActivity) getActivity()).getAppTracker(), getClass().getName(), "LanteRio Programs", "On", "Order Successful screen");

        super.onResume();
    }
}
