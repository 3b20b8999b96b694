package com.norvatix.smartcardtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SCRTestTest {

    @Test
    public void opensWithButtonsAndReaderName() {
        SCRTest activity = Robolectric.buildActivity(SCRTest.class).setup().get();
        for (int id : new int[] {R.id.init, R.id.connect, R.id.escape, R.id.power, R.id.apdu, R.id.pwroff}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("Reader Name", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
    }
}
