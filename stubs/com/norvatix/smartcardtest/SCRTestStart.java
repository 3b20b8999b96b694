package com.norvatix.smartcardtest;

import android.content.res.Resources;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plugs the stand-in reader in, opens SCRTest under Robolectric, presses the buttons
 * named in -Dpress (view ids, in order) and prints the spinner's items and the six text views.
 * mvn -B -q test -Dtest=SCRTestStart [-Dpress=init,connect] [-Dgrant=false]
 */
@RunWith(RobolectricTestRunner.class)
public class SCRTestStart {

    @Test
    public void start() {
        ShadowCcidReader.plugIn();
        SCRTest activity = Robolectric.buildActivity(SCRTest.class).setup().get();
        Resources resources = activity.getResources();
        for (String id : System.getProperty("press", "init,connect,power,escape,apdu,pwroff").split(",")) {
            activity.findViewById(resources.getIdentifier(id, "id", activity.getPackageName())).performClick();
            ShadowLooper.idleMainLooper();
        }
        Spinner spinner = activity.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            System.out.println("spinner: " + spinner.getItemAtPosition(i));
        }
        for (int id : new int[] {R.id.text, R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5}) {
            System.out.println(resources.getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());
        }
    }
}
