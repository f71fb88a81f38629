package com.raltania.claptofindphone.AppContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltania.claptofindphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

    @Test
    public void showsSavedSettings() throws Exception {
        prefs.edit().putBoolean("running", true).putBoolean(PrefKeys.detectKey, false)
                .putBoolean(PrefKeys.alarmKey, true).putInt("claps", 3).commit();

        Starter starter = (Starter) StartApp.launch();

        assertEquals("On", ((TextView) starter.findViewById(R.id.tvonoff)).getText().toString());
        assertEquals(R.drawable.lll_on,
                shadowOf(starter.findViewById(R.id.open).getBackground()).getCreatedFromResId());
        assertFalse(((CheckBox) starter.findViewById(R.id.radioButton1)).isChecked());
        assertTrue(((CheckBox) starter.findViewById(R.id.radioButton2)).isChecked());
        for (int id : new int[]{R.id.esf, R.id.ujy, R.id.ntd, R.id.bvrs}) {
            assertEquals(View.GONE, starter.findViewById(id).getVisibility());
        }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                ((SeekBar) starter.findViewById(R.id.ujy)).getMax());
        assertEquals(2, ((SeekBar) starter.findViewById(R.id.claps)).getProgress());
        assertEquals("Not sensitive",
                ((TextView) starter.findViewById(R.id.clapsinfo)).getText().toString());
        assertEquals(View.INVISIBLE, starter.findViewById(R.id.radioButton3).getVisibility());
    }
}
