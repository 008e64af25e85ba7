/*
 * Robolectric tests that walk the first-run setup flow: the splash screen's routing, the name,
 * unit and gender screen, the height, weight and goal screen in metric and imperial, and the
 * manual screen. Each test builds the activity under test, clicks its rows, and fills in what
 * opens. The enter helper fills and confirms an input dialog, and the pick helper commits a wheel
 * popup. Results are checked through the next started activity, toasts, view texts, shared
 * preferences and the profile database. storeProfile seeds the database before the data screen is
 * built, so that the screen has a current profile to load.
 */
package com.selmemex.everlast.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selmemex.everlast.RoboHost;
import com.selmemex.everlast.been.Profile;
import com.selmemex.everlast.database.DatabaseProvider_public;
import com.selmemex.everlast.global.Global;
import com.selmemex.everlast.helper.ProfileHelper;
import com.selmemex.everlast.helper.UnitHelper;
import com.selmemex.everlast.main.MainActivity;
import com.selmemex.harperfit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * The application context, shared by the helpers and by every activity the tests build.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The splash test writes to this preferences file and expects the app to act on it, so this
     * name must match the file the app reads.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("KEY_EVER_LAST", Context.MODE_PRIVATE);

    private static String next(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call reads a
        // different start. If the activity started nothing, the call chain fails with a
        // NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the value into the open input dialog and confirms it. */
    private static void enter(String value) {
        // A click must have opened the dialog just before this call, or an older dialog is used.
        // The dialog's custom view must be the EditText.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets work posted by the click, such as the toast or a label
        // update, finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the open wheel popup to the item and commits it. */
    private static void pick(int item) {
        // The popup must already be open from a row click. setCurrentItem only moves the wheel,
        // and the commit button is what hands the value to the screen.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((WheelView) popup.getContentView().findViewById(R.id.wheel_wheel)).setCurrentItem(item);
        popup.getContentView().findViewById(R.id.button_one_wheel_commit).performClick();
    }

    /**
     * Stores a profile named Ann and marks it as the profile in use, so the data screens load
     * these height and weight values when they are created.
     */
    private Profile storeProfile(double height, double weight) {
        Profile profile = new Profile();
        profile.setName("Ann");
        profile.setHeight(height);
        profile.setWeight(weight);
        profile.setLanguage("");
        DatabaseProvider_public.insertProfile(context, profile);
        ProfileHelper.saveCurrentUseProfileName(context, "Ann");
        return profile;
    }

    @Test
    public void launcherOpensTheSetupOnANewStartAndTheMainScreenAfterIt() {
        // On a fresh start the preferences hold no startup flag, so the splash screen sends the
        // user to the unit screen and finishes itself.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(SettingsUnitActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());

        // commit writes synchronously, so the next splash screen reads the cleared flag and the
        // chosen language.
        prefs.edit().putBoolean("KEY_IS_NEW_START_UP", false)
                .putString("KEY_SELECT_LANGUAGE", Global.ARRAY_LANGUAGE[1]).commit();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(splash));
        // Language index 1 must give the "ru" locale, which the splash screen applies before it
        // starts the main screen.
        assertEquals("ru", context.getResources().getConfiguration().locale.getLanguage());
        RoboHost.registerBleService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Russian radio label shows that the locale reached the resources the main screen
        // uses.
        assertEquals("Прогресс", text(main, R.id.radio_progress));
    }

    @Test
    public void unitScreenStoresNameUnitAndGender() {
        SettingsUnitActivity activity = Robolectric.buildActivity(SettingsUnitActivity.class).setup().get();

        activity.findViewById(R.id.layout_name).performClick();
        // An empty name is refused: a toast appears and the label keeps its placeholder.
        enter("");
        assertEquals(activity.getString(R.string.name_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.Set_name), text(activity, R.id.text_name));
        activity.findViewById(R.id.layout_name).performClick();
        enter("Ann");
        activity.findViewById(R.id.layout_unit).performClick();
        pick(1);
        activity.findViewById(R.id.layout_gender).performClick();
        // Wheel item 1 on the gender wheel shows Female, but the gender is stored as 0.
        pick(1);
        assertEquals(activity.getString(R.string.Female), text(activity, R.id.text_gender));

        // The next button saves the name, unit and gender before it starts the data screen.
        activity.findViewById(R.id.button_next).performClick();

        assertEquals(SettingsDataActivity.class.getName(), next(activity));
        assertEquals(1, UnitHelper.getUnit(activity));
        assertEquals("Ann", ProfileHelper.getCurrentUseProfileName(activity));
        assertEquals(0, DatabaseProvider_public.queryProfile(activity, "Ann").getGender());
    }

    @Test
    public void unitScreenBackLeavesTheSetup() {
        SettingsUnitActivity activity = Robolectric.buildActivity(SettingsUnitActivity.class).setup().get();

        activity.findViewById(R.id.button_back).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void dataScreenKeepsValuesWithinTheLimitsAndStoresCmAndKg() {
        // A zero height and weight make both labels read "0.0" until a valid value is entered.
        storeProfile(0, 0);
        SettingsDataActivity activity = Robolectric.buildActivity(SettingsDataActivity.class).setup().get();

        // A lone dot, zero, an out-of-range 300 and an empty string are each refused with the
        // centimetre limit toast, and the height stays unchanged.
        for (String wrong : new String[]{".", "0", "300", ""}) {
            activity.findViewById(R.id.layout_height).performClick();
            enter(wrong);
            assertEquals(activity.getString(R.string.height_limit_cm), ShadowToast.getTextOfLatestToast());
            assertEquals("0.0", text(activity, R.id.text_height));
        }
        activity.findViewById(R.id.layout_height).performClick();
        enter("180");
        // The length field is recomputed from the height: 180 cm shows 75.
        assertEquals("75", text(activity, R.id.text_length));
        for (String wrong : new String[]{"300", "."}) {
            activity.findViewById(R.id.layout_weight).performClick();
            enter(wrong);
            assertEquals(activity.getString(R.string.weight_limit_kg), ShadowToast.getTextOfLatestToast());
            assertEquals("0.0", text(activity, R.id.text_weight));
        }
        activity.findViewById(R.id.layout_weight).performClick();
        enter("70,5");
        activity.findViewById(R.id.layout_goal).performClick();
        // Goal wheel item 12 gives 8000 steps.
        pick(12);
        assertEquals("8000", text(activity, R.id.text_goal));

        activity.findViewById(R.id.button_next).performClick();

        assertEquals(BluetoothActivity.class.getName(), next(activity));
        Profile profile = DatabaseProvider_public.queryProfile(activity, "Ann");
        assertEquals(180, profile.getHeight(), 0.001);
        assertEquals(70.5, profile.getWeight(), 0.001);
        assertEquals(8000, DatabaseProvider_public.queryGoal(activity, profile.getID()).getStep());
    }

    @Test
    public void dataScreenInImperialShowsFeetAndLbsAndStoresCmAndKg() {
        // Unit 1 (imperial) is saved before the screen is built, because the screen picks its
        // units when it is created.
        UnitHelper.saveUnit(context, 1);
        storeProfile(182.88, 100);
        SettingsDataActivity activity = Robolectric.buildActivity(SettingsDataActivity.class).setup().get();
        // 182.88 cm / 30.48 gives 6.00 feet, and 100 kg * 2.2046 gives 220.46 lbs.
        assertEquals("6.00", text(activity, R.id.text_height));
        assertEquals("220.46", text(activity, R.id.text_weight));
        assertEquals(activity.getString(R.string.feet), text(activity, R.id.text_height_unit));

        activity.findViewById(R.id.layout_height).performClick();
        // 10 feet is above the limit, so it is refused and the stored height stays 182.88 cm.
        enter("10");
        assertEquals(activity.getString(R.string.height_limit_feet), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.layout_weight).performClick();
        // 150 lbs is turned back into kilograms on save: 150 / 2.2046 ≈ 68.04 kg.
        enter("150");
        activity.findViewById(R.id.button_next).performClick();

        Profile profile = DatabaseProvider_public.queryProfile(activity, "Ann");
        assertEquals(182.88, profile.getHeight(), 0.001);
        assertEquals(150 / 2.2046, profile.getWeight(), 0.001);

        // A new instance is used because the previous screen already started another activity.
        activity = Robolectric.buildActivity(SettingsDataActivity.class).setup().get();
        activity.findViewById(R.id.button_back).performClick();
        assertEquals(SettingsUnitActivity.class.getName(), next(activity));
    }

    private static int imageOf(Activity activity, int id) {
        // Gives the drawable resource id that the image view was inflated from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void manualScreenShowsTheManualAndNextEndsTheSetup() {
        SettingsManualActivity activity = Robolectric.buildActivity(SettingsManualActivity.class).setup().get();
        assertEquals(R.drawable.image_user_manual_1, imageOf(activity, R.id.image_manual_1));
        assertEquals(R.drawable.image_user_manual_5_2, imageOf(activity, R.id.image_manual_6));

        // Going back returns to the Bluetooth screen without clearing the new-start flag, so the
        // setup runs again on the next launch.
        activity.findViewById(R.id.button_back).performClick();
        assertEquals(BluetoothActivity.class.getName(), next(activity));
        assertTrue(prefs.getBoolean("KEY_IS_NEW_START_UP", true));

        activity = Robolectric.buildActivity(SettingsManualActivity.class).setup().get();
        // Only the next button ends the setup: it stores the flag as false, so the splash screen
        // then routes to the main screen.
        activity.findViewById(R.id.button_next).performClick();
        assertEquals(MainActivity.class.getName(), next(activity));
        assertFalse(prefs.getBoolean("KEY_IS_NEW_START_UP", true));
    }

    @Test
    @Config(qualifiers = "ru")
    public void manualScreenUnderRussianShowsTheRussianManual() {
        SettingsManualActivity activity = Robolectric.buildActivity(SettingsManualActivity.class).setup().get();
        assertEquals(R.drawable.image_user_manual_1_ru, imageOf(activity, R.id.image_manual_1));
        assertEquals(R.drawable.image_user_manual_5_2_ru, imageOf(activity, R.id.image_manual_6));
    }
}
