/*
 * Lets the user pick a display name, a measurement unit and a gender, then saves them and moves on
 * to SettingsDataActivity. onCreate builds the views, fills the unit label from UnitHelper and
 * fills the name and gender labels from the profile named by ProfileHelper. The three labels are
 * the screen's working state. The name dialog and the two wheel popups write into them, and
 * actionSave later turns their text back into a unit code and Profile fields. Nothing is stored
 * until Next is pressed.
 */
package com.selmemex.everlast.splash;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.everlast.been.Profile;
import com.selmemex.everlast.database.DatabaseProvider_public;
import com.selmemex.everlast.helper.ProfileHelper;
import com.selmemex.everlast.helper.UnitHelper;
import com.selmemex.everlast.helper.WheelHelper;
import com.selmemex.harperfit.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

// Activity: setting measure unit
public class SettingsUnitActivity extends Activity {

    // Widget
    private TextView text_name;
    /**
     * text_unit and text_gender, like text_name, hold the current choices; actionSave reads their
     * shown text, so the label strings themselves are what gets saved.
     */
    private TextView text_unit;
    private TextView text_gender;
    /**
     * Both popups stay null until their row is first tapped, then are kept and shown again on
     * later taps; the matching wheel fields are assigned at the same moment.
     */
    private PopupWindow mPopupWindow_unit;
    private PopupWindow mPopupWindow_gender;
    private WheelView wheel_unit;
    private WheelView wheel_gender;
    // Value
    private String[] array_unit;
    /**
     * Index 0 is Male and 1 is Female, while stored gender codes use 0 for Female, so wheel
     * positions are not the stored codes; saving maps by label text instead.
     */
    private String[] array_gender;
    // Adapter
    private ArrayWheelAdapter<String> adapter_unit;
    private ArrayWheelAdapter<String> adapter_gender;

    // Click event listener
    private View.OnClickListener myOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
            case R.id.button_next:
                // actionClickNext calls finish(), which only marks the activity to close, so
                // actionSave still runs right after on this instance with the current labels; the
                // next screen is started before the save happens.
                actionClickNext();
                actionSave();
                break;
            case R.id.button_back:
                finish();
                break;
            case R.id.layout_name:
                actionClickName();
                break;
            case R.id.layout_unit:
                actionClickUnit();
                break;
            case R.id.layout_gender:
                actionClickGender();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_unit);

        // initUI must run first: it fills the arrays and the label fields that initMeasure and
        // initProfile write into, which would otherwise still be null.
        initUI();
        initMeasure();
        initProfile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void actionClickName() {

        // Create a input dialog
        final EditText inputServer = new EditText(this);
        new AlertDialog.Builder(this).setTitle(R.string.Enter_your_name).setView(inputServer)
                .setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = inputServer.getEditableText().toString();
                        // An empty entry leaves the label unchanged and only shows a toast; any
                        // other text, even spaces only, becomes the new name.
                        if (!name.equals("")) {
                            text_name.setText(name);
                        } else {
                            Toast.makeText(SettingsUnitActivity.this, R.string.name_can_not_be_empty,
                                    Toast.LENGTH_SHORT).show();
                        }

                        // Both dialog buttons hide the soft keyboard opened for the EditText,
                        // using its window token.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(inputServer.getWindowToken(), 0);
                        }
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(inputServer.getWindowToken(), 0);
                        }
                    }
                }).show();
    }

    private void actionClickUnit() {

        // The popup, its wheel, adapter and commit listener are built once; later taps only show
        // the same window again.
        if (mPopupWindow_unit == null) {
            View popupView = getLayoutInflater().inflate(R.layout.dialog_wheel_one, null);
            mPopupWindow_unit = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);

            mPopupWindow_unit.setTouchable(true);
            mPopupWindow_unit.setOutsideTouchable(true);
            // An empty bitmap drawable gives the window a background without drawing anything,
            // which PopupWindow needs for outside touches to dismiss it.
            mPopupWindow_unit.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

            wheel_unit = (WheelView) popupView.findViewById(R.id.wheel_wheel);
            adapter_unit = new ArrayWheelAdapter<String>(this, array_unit);
            wheel_unit.setViewAdapter(adapter_unit);

            Button button_commit = (Button) popupView.findViewById(R.id.button_one_wheel_commit);
            button_commit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Commit copies the entry at the wheel's current index into the label and
                    // closes the popup; nothing is saved until Next.
                    String unit = array_unit[wheel_unit.getCurrentItem()];
                    text_unit.setText(unit);
                    mPopupWindow_unit.dismiss();
                }
            });

            mPopupWindow_unit.showAtLocation((View) findViewById(R.id.layout_main), Gravity.BOTTOM, 0, 0);
        } else {
            mPopupWindow_unit.showAtLocation((View) findViewById(R.id.layout_main), Gravity.BOTTOM, 0, 0);
        }

        // Each time the popup opens, the label's current text is handed to WheelHelper with the
        // array and wheel so the wheel can start on the shown choice.
        String unit = text_unit.getText().toString();
        if (unit != null) {
            WheelHelper.setWheelCurrentItem(unit, array_unit, wheel_unit);
        }
    }

    private void actionClickGender() {

        // Built the same way as the unit popup, from the same wheel layout, but over array_gender
        // and writing into text_gender.
        if (mPopupWindow_gender == null) {
            View popupView = getLayoutInflater().inflate(R.layout.dialog_wheel_one, null);
            mPopupWindow_gender = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);

            mPopupWindow_gender.setTouchable(true);
            mPopupWindow_gender.setOutsideTouchable(true);
            mPopupWindow_gender.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

            wheel_gender = (WheelView) popupView.findViewById(R.id.wheel_wheel);
            adapter_gender = new ArrayWheelAdapter<String>(this, array_gender);
            wheel_gender.setViewAdapter(adapter_gender);

            Button button_commit = (Button) popupView.findViewById(R.id.button_one_wheel_commit);
            button_commit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String gender = array_gender[wheel_gender.getCurrentItem()];
                    text_gender.setText(gender);
                    mPopupWindow_gender.dismiss();
                }
            });

            mPopupWindow_gender.showAtLocation((View) findViewById(R.id.layout_main), Gravity.BOTTOM, 0, 0);
        } else {
            mPopupWindow_gender.showAtLocation((View) findViewById(R.id.layout_main), Gravity.BOTTOM, 0, 0);
        }

        String gender = text_gender.getText().toString();
        if (gender != null) {
            WheelHelper.setWheelCurrentItem(gender, array_gender, wheel_gender);
        }
    }

    private void actionClickNext() {

        // Starts the data screen and closes this one, so Back from there does not return here.
        Intent intent = new Intent(SettingsUnitActivity.this, SettingsDataActivity.class);
        startActivity(intent);
        finish();
    }

    private void actionSave() {

        // Unit
        String unitStr = text_unit.getText().toString();
        // Any label other than Metric, including Imperial, saves as 1; for example Metric gives 0,
        // matching initMeasure.
        int unit = 0;
        if (unitStr.equals(getString(R.string.Metric))) {
            unit = 0;
        } else {
            unit = 1;
        }
        UnitHelper.saveUnit(this, unit);
        // Profile
        String name = text_name.getText().toString();
        // The placeholder text means no name was entered, so it is stored as an empty name, which
        // initProfile shows again as the placeholder.
        if (name.equals(getString(R.string.Set_name))) {
            name = "";
        }
        // Looks up an existing profile by that name to keep its other fields; if none exists, a
        // new one gets fixed defaults: empty language, zero height and weight, and begin and end
        // values of 7 and 21.
        Profile profile = DatabaseProvider_public.queryProfile(this, name);

        if (profile == null) {
            profile = new Profile();
            profile.setLanguage("");
            profile.setHeight(0);
            profile.setWeight(0);
            profile.setDatetimeBegin(7);
            profile.setDatetimeEnd(21);
        }

        profile.setName(name);
        // Gender
        String gender = text_gender.getText().toString();
        // Female saves as 0 and anything else as 1, matching initProfile, which shows 0 as Female
        // and any other value as Male.
        if (gender.equals(getString(R.string.Female))) {
            profile.setGender(0);
        } else {
            profile.setGender(1);
        }

        // Save
        Profile temp = DatabaseProvider_public.queryProfile(this, profile.getName());
        // The profile is looked up again by its final name to choose between insert and update;
        // the update is keyed by that same name.
        if (temp == null) {
            DatabaseProvider_public.insertProfile(this, profile);
        } else {
            DatabaseProvider_public.updateProfile(this, profile.getName(), profile);
        }
        // The saved name becomes the current profile, which initProfile loads the next time this
        // screen opens.
        ProfileHelper.saveCurrentUseProfileName(this, profile.getName());
    }

    private void initArray() {

        // Unit
        array_unit = new String[2];
        // These are localized resource strings; their order is the wheel order, and actionSave and
        // initMeasure compare against the same texts.
        array_unit[0] = getString(R.string.Metric);
        array_unit[1] = getString(R.string.Imperial);
        // Gender
        array_gender = new String[2];
        array_gender[0] = getString(R.string.Male);
        array_gender[1] = getString(R.string.Female);
    }

    private void initMeasure() {

        // Unit code 0 shows Metric; any other value shows Imperial.
        int unit = UnitHelper.getUnit(this);
        if (unit == 0) {
            text_unit.setText(getString(R.string.Metric));
        } else {
            text_unit.setText(getString(R.string.Imperial));
        }
    }

    private void initProfile() {

        String usingName = ProfileHelper.getCurrentUseProfileName(this);
        // With no stored profile for the current name, the labels fall back to the name
        // placeholder and Male.
        Profile profile = DatabaseProvider_public.queryProfile(this, usingName);

        if (profile != null) {

            // Name
            String name = profile.getName();
            // An empty stored name shows the placeholder, which actionSave turns back into an
            // empty name.
            if (name.equals("")) {
                text_name.setText(getString(R.string.Set_name));
            } else {
                text_name.setText(name);
            }

            // Gender
            int gender = profile.getGender();
            if (gender == 0) {
                text_gender.setText(getString(R.string.Female));
            } else {
                text_gender.setText(getString(R.string.Male));
            }
        } else {
            text_name.setText(getString(R.string.Set_name));
            text_gender.setText(getString(R.string.Male));
        }
    }

    private void initUI() {

        // Arrays are built first so they exist before any popup adapter reads them.
        initArray();

        // Create custom font.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts"
                + File.separator + "EurostileExtended-Roman-DTC.ttf");

        TextView text_title = (TextView) findViewById(R.id.text_title);
        text_title.setTypeface(face);

        TextView text_enter_data = (TextView) findViewById(R.id.text_enter_data);
        text_enter_data.setTypeface(face);

        TextView text_label_name = (TextView) findViewById(R.id.text_label_name);
        text_label_name.setTypeface(face);

        text_name = (TextView) findViewById(R.id.text_name);
        text_name.setTypeface(face);

        TextView text_label_unit = (TextView) findViewById(R.id.text_label_unit);
        text_label_unit.setTypeface(face);

        text_unit = (TextView) findViewById(R.id.text_unit);
        text_unit.setTypeface(face);

        TextView text_label_gender = (TextView) findViewById(R.id.text_label_gender);
        text_label_gender.setTypeface(face);

        text_gender = (TextView) findViewById(R.id.text_gender);
        text_gender.setTypeface(face);

        // Taps anywhere on the row layouts, not just on the value labels, open the editors through
        // the shared listener.
        View view_name = findViewById(R.id.layout_name);
        view_name.setOnClickListener(myOnClickListener);

        View view_unit = findViewById(R.id.layout_unit);
        view_unit.setOnClickListener(myOnClickListener);

        View view_gender = findViewById(R.id.layout_gender);
        view_gender.setOnClickListener(myOnClickListener);

        // Back and Next are TextViews acting as buttons; both route through myOnClickListener.
        TextView button_back = (TextView) findViewById(R.id.button_back);
        button_back.setTypeface(face);
        button_back.setOnClickListener(myOnClickListener);

        TextView button_next = (TextView) findViewById(R.id.button_next);
        button_next.setTypeface(face);
        button_next.setOnClickListener(myOnClickListener);
    }

}
