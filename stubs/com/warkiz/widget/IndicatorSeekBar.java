package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for a seek bar library that no registry here serves: a plain SeekBar whose changes
 * reach the listener interface b_2.
 */
public class IndicatorSeekBar extends SeekBar {

    public interface b_2 {
        /** Each change of progress. */
        void a(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUser);

        /** Tracking stopped. */
        void a(IndicatorSeekBar seekBar);

        /** Tracking started, at this position. */
        void a(IndicatorSeekBar seekBar, int position);

        /** Tracking started, at this position and its text. */
        void a(IndicatorSeekBar seekBar, int position, String text, boolean fromUser);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekChangeListener(final b_2 listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progressFloat is always the whole-number progress, unlike the library, which can
                // report fractional progress.
                listener.a(IndicatorSeekBar.this, progress, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                int position = getProgress();
                listener.a(IndicatorSeekBar.this, position);
                // Reached only when tracking starts, with the position's digits as its text, not
                // at each later change of position.
                listener.a(IndicatorSeekBar.this, position, String.valueOf(position), true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.a(IndicatorSeekBar.this);
            }
        });
    }
}
