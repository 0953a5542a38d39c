/*
 * Reads the device's remaining run time and brightness percent, and turns them into a fixed budget
 * of minutes times percent. The user picks a new run time on an hour picker and a ten-minute
 * picker. On confirmation, the brightness that spends the same budget over the chosen time is
 * written to indices 1 and 3. The read runs in initData and again each time the fragment is shown.
 * Its success callback sets con_value and both picker ranges, which calBright later relies on.
 * Until a read succeeds, con_value is 0, so calBright yields brightness 0. Changing the hour
 * resets the minute picker's range.
 */
package com.prirara.renvinix.fragment.leftmenu;

import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.prirara.renvinix.R;
import com.prirara.renvinix.application.AppApplication;
import com.prirara.renvinix.cmd.BrightWriteEndurance;
import com.prirara.renvinix.cmd.EnduranceRead;
import com.prirara.renvinix.data.Endurance;
import com.prirara.renvinix.data.Light;
import com.prirara.renvinix.dialog.CustomTextViewDialog;
import com.prirara.renvinix.fragment.BaseMagicFragment;
import com.renvinix.znlib.common.MyToast;

import java.util.ArrayList;
import java.util.List;

public class FragmentEndurance extends BaseLeftMenu {
    public static final int MIN_MIN = 0;
    public static final int MAX_MIN = 5;
    private NumberPickerView mHourPicker;
    private NumberPickerView mMinPicker;
    private Button onBtn;
    private Light light;
    private int surplus_hour;
    private int surplus_min;
    private int bright_per;
    private int con_value;

    @Override
    public View initFragmentView() {
        View endurance = getInflater().inflate(R.layout.fragment_endurance, null);
        mHourPicker = (NumberPickerView) endurance.findViewById(R.id.endurance_hour_numpicker);
        mMinPicker = (NumberPickerView) endurance.findViewById(R.id.endurance_minute_numpicker);
        onBtn = (Button) endurance.findViewById(R.id.endurance_on_btn);
        return endurance;
    }

    @Override
    public void initData() {
        super.initData();
        initEnduranceData();
    }

    @Override
    public void initEvent() {
        onBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bright is computed before the dialog opens, so the percentage in the message is
                // the same field value the callback writes on confirm.
                calBright();
                new CustomTextViewDialog(v.getContext()) {
                    @Override
                    public void callback() {
                        // One command carries the PwmModel and PwmBright settings for indices 1
                        // and 3. The success toast appears only when whiteData reports success.
                        whiteData(new BrightWriteEndurance()
                                        .PwmModel(1, 1)
                                        .PwmModel(3, 1)
                                        .PwmBright(1, bright)
                                        .PwmBright(3, bright)
                                        .toByte()
                                , new BaseMagicFragment.Callback() {
                                    @Override
                                    public void success() {
                                        MyToast.showShort(R.string.endurance_success);
                                    }
                                }
                        );
                    }
                }.setMessage(String.format(AppApplication.mApplicationContext.getString(R.string
                        .whether_to_determine_the_operation), bright)).show();

            }
        });
    }

    private void initEnduranceData() {
        List<byte[]> list = new ArrayList<>();
        EnduranceRead enduranceRead = new EnduranceRead();
        list.add(enduranceRead.toByte());
        // The fields and picker ranges change only inside success. If the read fails, the previous
        // values stay.
        whiteDataAndRead(list, new BaseMagicFragment.Callback() {
            @Override
            public void success() {
                surplus_hour = Endurance.getInstance().getHour();
                surplus_min = Endurance.getInstance().getMin();
                bright_per = Endurance.getInstance().getBriPercent();
                // Budget in percent-minutes. For example, 1 h 5 min at 30% gives 65 × 30 = 1950.
                con_value = (surplus_hour * 60 + surplus_min) * bright_per;
                // Integer division happens before the +0.5, so this is a plain truncation. It
                // gives the run time at 100% brightness, which is the shortest choice: 1950 / 100
                // = 19 minutes.
                int mmHourMin = (int)Math.floor(con_value / 100 + 0.5);
                // The run time at 1% brightness is the longest choice, so the upper bound is 1950
                // minutes.
                int mmHourMax = (int)Math.floor(con_value / 1 + 0.5);
                final int minHour = mmHourMin / 60;
                final int maxHour = mmHourMax / 60;
                // The minute parts are reduced to whole tens. With 19 and 1950 this gives minHour
                // 0, minMinActual 1, maxHour 32 and maxMinActual 3, which is 30 minutes.
                final int minMinActual = mmHourMin % 60 / 10;
                final int maxMinActual = mmHourMax % 60 / 10;
                // Both pickers shrink to the single value 0 first. That way the range still set on
                // each picker never needs more entries than the new displayed-values array that
                // setPicker installs.
                mHourPicker.setMinValue(MIN_MIN);
                mHourPicker.setMaxValue(MIN_MIN);
                mMinPicker.setMinValue(MIN_MIN);
                mMinPicker.setMaxValue(MIN_MIN);
                setPicker(mHourPicker, minHour, maxHour, false);

                // The hour picker starts on minHour. If a full hour is possible, minutes run from
                // minMinActual to 50. Otherwise minutes are capped by maxMinActual.
                if (maxHour > 0) {
                    setPicker(mMinPicker, minMinActual, MAX_MIN, true);
                } else {
                    setPicker(mMinPicker, minMinActual, maxMinActual, true);
                }

                mHourPicker.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                        // At minHour the minutes start at minMinActual. At maxHour they stop at
                        // maxMinActual. Any other hour allows 00 to 50. If minHour equals maxHour,
                        // only the first branch runs.
                        if (newVal == minHour) {
                            mMinPicker.setMinValue(MAX_MIN);
                            mMinPicker.setMaxValue(MAX_MIN);
                            setPicker(mMinPicker, minMinActual, MAX_MIN, true);
                        } else if (newVal == maxHour) {
                            mMinPicker.setMinValue(MIN_MIN);
                            mMinPicker.setMaxValue(MIN_MIN);
                            setPicker(mMinPicker, MIN_MIN, maxMinActual, true);
                        } else {
                            mMinPicker.setMinValue(MIN_MIN);
                            mMinPicker.setMaxValue(MIN_MIN);
                            setPicker(mMinPicker, MIN_MIN, MAX_MIN, true);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reading again each time the fragment is shown keeps the budget and ranges in step with
        // the device.
        if (!hidden) {
            initEnduranceData();
        }
    }

    /**
     * Brightness percent chosen by calBright, shown in the confirm dialog and sent by its
     * callback.
     */
    private int bright;

    private void calBright() {
        // The picker contents are zero-padded strings such as "02" and "30". The minute string is
        // already in minutes, because setPicker multiplies by 10.
        int hour = Integer.valueOf(mHourPicker.getContentByCurrValue()) * 60;
        int min = Integer.valueOf(mMinPicker.getContentByCurrValue());
        int mhour = hour + min;
        // A zero-minute choice gives brightness 0 and avoids a division by zero.
        if (mhour == 0)
            bright = 0;
        else {
            // Budget divided by the chosen minutes, truncated and capped at 100. For example, 1950
            // over 1 h 0 min gives 1950 / 60 = 32.
            bright = (int) Math.floor(con_value / mhour + 0.5);
            if (bright > 100)
                bright = 100;
        }

    }


    /**
     * Entry j shows value min + j. With isMinute, it shows tens of minutes, e.g. min 2, max 5 gives
     * "20","30","40","50". Requires max >= min, or the array size is negative.
     */
    protected void setPicker(NumberPickerView picker, int min, int max, boolean isMinute) {
        String[] display = null;
        int pickerMax = max - min + 1;
        display = new String[pickerMax];
        int n = 0;
        for (int j = 0; j < pickerMax; j++) {
            if (isMinute) {
                display[n++] = String.format("%02d", (j + min) * 10);
            } else {
                display[n++] = String.format("%02d", j + min);
            }

        }
        // The displayed values go in before the range, and entry 0 is shown for the value min.
        picker.setDisplayedValues(display);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setNormalTextColor(ContextCompat.getColor(getContext(), R.color.color_989898));
        picker.setSelectedTextColor(ContextCompat.getColor(getContext(), R.color.color_ea5504));
        picker.setDividerColor(ContextCompat.getColor(getContext(), R.color.color_000000));
    }
}
