/*
 * Shows the settings "about us" screen: title, app version, three joined introduction strings, and
 * buttons for back, user manual and the logo. The host activity must implement AboutUsListener,
 * which onAttach enforces, because a rightward swipe on the content area calls it to go to the
 * previous settings page. Back and manual navigation go through FragmentHelper using the same tags
 * that FragmentHelper.hideAllFragment looks up, so this screen is found under
 * "FRAGMENT_SETTINGS_ABOUT_US".
 */
package com.selmemex.everlast.main.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.everlast.helper.FragmentHelper;
import com.selmemex.everlast.main.ActivityFragment;
import com.selmemex.harperfit.R;

public class SettingsAboutUsFragment extends Fragment{

    /**
     * Fetched lazily on the first manual click and reused afterwards.
     */
    private FragmentManager fMgr;

    /**
     * The host activity, set in onAttach and used by the swipe listener.
     */
    private AboutUsListener mCallback;
    // Container Activity must implement this interface
    public interface AboutUsListener {
        public void showSettingsPreviousPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings_about_us, container, false);

        initUI(view);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time with a clear
            // message, rather than later during a swipe.
            mCallback = (AboutUsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AboutUsListener");
        }
    }

    /**
     * Action click User Manual
     */
    private void actionClickUserManual() {
        if (fMgr == null) {
            fMgr = getFragmentManager();
        }

        // The manual is added before this screen is removed, with each step committing its own
        // transaction, so the container is never left empty between them.
        Fragment fragment_manual = new SettingsManualFragment();
        FragmentHelper.addFragment(fMgr, fragment_manual, "FRAGMENT_SETTINGS_USER_MANUAL");

        // Looked up by tag rather than using this instance, so it only removes this screen when it
        // was added under "FRAGMENT_SETTINGS_ABOUT_US".
        Fragment fragment_about_us = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
        FragmentHelper.removeFragment(fMgr, fragment_about_us);

    }

    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.button_back:
                    // Removes this screen and then shows or recreates the settings screen.
                    FragmentHelper.actionBack(getActivity(), SettingsAboutUsFragment.this);
                    break;

                case R.id.button_manual:
                    actionClickUserManual();
                    break;

                case R.id.image_title_logo:
                    ActivityFragment.actionClickLogo(getActivity());
                    break;

                default:
                    break;
            }
        }
    };

    private View.OnTouchListener mySlideOnTouchListener = new View.OnTouchListener() {

        // X position of the last ACTION_DOWN, kept between touch events for the same gesture.
        float press_x;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_MOVE) {

                float move_x = event.getX();

                // A rightward drag of more than 200 pixels, for example from x=100 to x=320,
                // triggers the callback, and it fires again on every further move event past that
                // point.
                if ((move_x - press_x) > 200) {
                    mCallback.showSettingsPreviousPage();
                }

            } else if (action == MotionEvent.ACTION_DOWN) {
                press_x = event.getX();
            }

            // Consuming every event keeps later move events of the gesture coming to this
            // listener.
            return true;
        }
    };

    /**
     * Get About us content text
     */
    private String getAboutUsContent() {

        StringBuffer sb = new StringBuffer();
        // The three strings are joined with newlines between them and none after the last.
        sb.append(getString(R.string.about_us_content_1) + "\n")
                .append(getString(R.string.about_us_content_2) + "\n")
                .append(getString(R.string.about_us_content_3));

        return sb.toString();
    }

    /**
     * initUI
     */
    private void initUI(View view) {

        // The font is loaded from assets on each view creation and applied to the title, version
        // texts, manual button and introduction.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");

        TextView text_title = (TextView) view.findViewById(R.id.text_title);
        text_title.setTypeface(face);

        TextView text_version = (TextView) view.findViewById(R.id.text_version);
        text_version.setTypeface(face);

        TextView text_version_code = (TextView) view.findViewById(R.id.text_version_code);
        text_version_code.setTypeface(face);
        // Shown as "v " followed by the name from getVersionName.
        text_version_code.setText("v " + getVersionName());

        Button button_back = (Button) view.findViewById(R.id.button_back);
        button_back.setOnClickListener(myOnClickListener);

        Button button_manual = (Button) view.findViewById(R.id.button_manual);
        button_manual.setOnClickListener(myOnClickListener);
        button_manual.setTypeface(face);

        ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
        image_logo.setOnClickListener(myOnClickListener);

        TextView text_about_us_introduction = (TextView) view.findViewById(R.id.text_about_us_introduction);
        text_about_us_introduction.setTypeface(face);
        text_about_us_introduction.setText(getAboutUsContent());

        View view_content = view.findViewById(R.id.layout_content);
        // The swipe listener sits on the content layout, so drags elsewhere on the screen do not
        // trigger it.
        view_content.setOnTouchListener(mySlideOnTouchListener);
    }

    private String getVersionName() {

        String version = "";
        PackageManager pm = getActivity().getPackageManager();

        try {
            // Looks up this app's own package with flags 0; if the lookup fails, the stack trace
            // is printed and the version keeps its initial value.
            PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }
}
